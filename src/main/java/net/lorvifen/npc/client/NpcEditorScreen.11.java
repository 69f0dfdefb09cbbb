package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcCategoryPresets;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

public final class NpcEditorScreen extends Screen {
    private NpcTextStyleFlyout textStyle;
    private NpcGreetingFlyout greetings;
    private final int entityId;
    private final UUID uuid;
    private long revision;
    private NpcSettings draft;
    private NpcSettings saved;
    private NpcSettings submitted;
    private int cycleScroll;
    private String drmPickerKind = "";
    private boolean drmActionPage;
    private boolean openDrmAfterSave;
    private boolean reopenInventoryAfterSave;
    /**
     * Entries are tracked by identity, so two equal entries are checked separately. Any step that
     * swaps in new entry objects must clear both sets.
     */
    private final Set<NpcDayCycle.Entry> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean inspectorActive;
    private int inspectorScroll;
    private int inspectorMax;
    private NpcDayCycle.Entry rideTarget;
    private boolean transferFilterPage;
    private boolean workPage;
    private boolean actionPage;
    private int actionIndex;
    private NpcItemBrowser dropBrowser;
    private JsonArray dropInventory = new JsonArray();
    private NpcColorFlyout color;
    private JsonObject customNpcFactions = new JsonObject();
    private Category category = Category.IDENTITY;
    private int cycleIndex;
    private int houseIndex;
    private boolean externalController;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
    private final Map<String, NpcAddonPanels.Panel> addonSessions = new LinkedHashMap<>();
    private boolean saveAddonsAfterAck;
    private String createJobStatus = "create_job.status.idle";
    private String kineticStatus = "kinetic.status.idle";
    private String cookingStatus = "idle";
    private String status = "";
    private String bedLabel = "";
    private String loadedTemplate = "";
    private LorvifenNpcEntity preview;
    private boolean previewDirty = true;
    private List<String> drmSources = List.of();
    private List<String> modalFileRows = List.of();
    private String modal = "";
    private NpcChoiceFlyout choice;
    private int heartbeatTicks;
    private NpcTextureFlyout textures;
    private boolean inventoryPending;
    private boolean inventoryResumePending;
    private boolean inventoryReopenQueued;
    private Map<String, String> inventoryDraftFields = Map.of();
    private List<String> templates = List.of();
    private List<String> assets = List.of();
    private boolean worldMobGriefing = true;
    private String presetCategory = "";
    private List<String> presets = List.of();
    private String selection = "";
    private int scroll;
    private boolean requestPending;
    private long requestDeadline;

    private enum Category {
        ADDONS,
        IDENTITY,
        APPEARANCE,
        PART_SCALES,
        HITBOX,
        ANIMATION,
        INVENTORY,
        DROPS,
        MOVEMENT,
        COMBAT,
        STATS,
        RESIDENCE,
        DAY_CYCLE,
        DRM,
        RELATIONS,
        TACTICS,
        RESPAWN
    }

    private String draftJson() {
        JsonObject json = JsonParser.parseString(draft.toJson()).getAsJsonObject();
        if (!loadedTemplate.isEmpty()) {
            json.addProperty("templateName", loadedTemplate);
        }
        if (!draft.houses.isEmpty()) {
            // houseIndex is clamped to the last house. For example, with 3 houses and houseIndex
            // 5, house 2 is sent.
            json.addProperty("houseId", draft.houses.get(Math.min(houseIndex, draft.houses.size() - 1)).id);
        }
        return json.toString();
    }

    private void confirmDelete() {
        if (!requestPending && !addonsBusy()) {
            choice = new NpcChoiceFlyout(t("delete.confirm"),
                    List.of(new NpcChoiceFlyout.Choice("cancel", t("cancel")),
                    new NpcChoiceFlyout.Choice("delete", t("delete.permanent"))), id -> {
                choice = null;
                if (id.equals("delete")) {
                    send("delete", "");
                }
            }, () -> choice = null).actions();
            return;
        }
        status = t("addons.pending").getString();
    }

    /**
     * While a request or add-on save is running, navigation is refused and the draft is left
     * untouched.
     */
    public boolean captureForNavigation() {
        if (!requestPending && !addonsBusy()) {
            return capture();
        }
        status = t("addons.pending").getString();
        return false;
    }

    public boolean capture() {
        return captureExcept(null);
    }

    /** Applies every field except {@code omitted} to the draft; restores the draft if validation fails. */
    private boolean captureExcept(String omitted) {
        // Before any boxes exist there is nothing to apply, so this counts as success.
        if (fields.isEmpty()) {
            return true;
        }
        // Setters write straight into the draft, so this copy is what undoes a partial application
        // when a later setter or validate() throws.
        NpcSettings old = draft.copy();
        try {
            fields.forEach((id, box) -> {
                if (!id.equals(omitted)) {
                    setters.get(id).accept(box.getValue());
                }
            });
            draft.validate();
            return true;
        } catch (RuntimeException e) {
            draft = old;
            status = t("error.invalid").getString();
            return false;
        }
    }

    private void rebuild() {
        previewDirty = true;
        init();
        // The clamp uses inspectorMax as it stands after the first init(). A second init() lays
        // the inspector out again at the clamped scroll.
        if (inspectorActive && inspectorScroll > inspectorMax) {
            inspectorScroll = inspectorMax;
            init();
        }
    }

    public void storageCapacity(int count) {
        // The accepted range is 1 to 45 inclusive. Anything else throws and leaves the draft
        // unchanged.
        if (count >= 1 && count <= 45) {
            draft.inventorySlots = count;
            return;
        }
        throw new IllegalArgumentException("capacity");
    }

    void saveInventoryDraft() {
        reopenInventoryAfterSave = true;
        saveDraft();
        // The reopen flag is kept only if a save request actually went out. Otherwise a later save
        // could reopen the inventory.
        if (!requestPending) {
            reopenInventoryAfterSave = false;
        }
    }

    public void saveDraft() {
        // The conditions short-circuit: the boxes are not captured while a modal is open or
        // add-ons are busy. capture() runs before the pending check, so the draft takes the typed
        // values even when no save is sent.
        if (!modalOpen() && !addonsBusy() && capture() && !requestPending) {
            if (addonSessions.values().stream().anyMatch(p -> p.changed() && !p.canSave())) {
                status = t("error.invalid").getString();
                return;
            }
            // Add-on panels are saved only after the server acknowledges the settings save. An
            // "error" reply drops this.
            saveAddonsAfterAck = addonsDirty();
            // This snapshot is what acceptSaved compares against to find edits made after this
            // point.
            submitted = draft.copy();
            requestPending = true;
            send("save", draftJson());
        }
    }

    private void send(String action, String data) {
        if (action.equals("save") || action.equals("texture") || action.equals("inventory")) {
            // Only these actions set a deadline, 10 s ahead. tick() drops requestPending and
            // inventoryPending once it passes.
            requestDeadline = Util.getMillis() + 10000L;
        }
        NpcNetwork.sendToServer(new NpcNetwork.Request(action, entityId, uuid, revision, data));
    }

    /**
     * Every key is optional. An absent key leaves the current value in place.
     */
    private void readBed(String json) {
        JsonObject cookingData = JsonParser.parseString(json).getAsJsonObject();
        if (cookingData.has("createJobStatus")) {
            createJobStatus = cookingData.get("createJobStatus").getAsString();
        }
        if (cookingData.has("kineticStatus")) {
            kineticStatus = cookingData.get("kineticStatus").getAsString();
        }
        if (cookingData.has("cookingStatus")) {
            cookingStatus = cookingData.get("cookingStatus").getAsString();
        }
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        if (o.has("worldMobGriefing")) {
            worldMobGriefing = o.get("worldMobGriefing").getAsBoolean();
        }
        if (o.has("customNpcFactions")) {
            customNpcFactions = o.getAsJsonObject("customNpcFactions");
        }
        if (o.has("dropInventory")) {
            dropInventory = o.getAsJsonArray("dropInventory");
        }
        if (o.has("externalController")) {
            externalController = o.get("externalController").getAsBoolean();
        }
        if (o.has("boundBed")) {
            bedLabel = o.get("boundBed").getAsString();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The appearance layout is rebuilt when the presence of the species box no longer matches
        // pokemonAppearance().
        if (category == Category.APPEARANCE && !modalOpen() && fields.containsKey("species") != pokemonAppearance()) {
            rebuildGeometry();
        }
        addonSessions.values().forEach(NpcAddonPanels.Panel::tick);
        if (dropBrowser != null) {
            dropBrowser.tick();
        }
        // At 20 ticks per second, this sends a heartbeat every 2 seconds.
        if (++heartbeatTicks % 40 == 0) {
            send("heartbeat", "");
        }
        if (preview != null) {
            preview.tickCount++;
        }
        // Give up on a request the server never answered.
        if ((requestPending || inventoryPending) && Util.getMillis() > requestDeadline) {
            // The follow-up flags are cleared too, so a late "saved" reply neither reopens the
            // inventory nor opens the apply overlay.
            requestPending = false;
            inventoryPending = false;
            inventoryResumePending = false;
            inventoryReopenQueued = false;
            openDrmAfterSave = false;
            reopenInventoryAfterSave = false;
            status = t("error.timeout").getString();
            if (textures != null) {
                textures.failed(status);
            }
        }
    }

    public void accept(NpcNetwork.Response packet) {
        // Replies for another entity id or UUID are ignored.
        if (packet.entityId() == entityId && packet.uuid().equals(uuid)) {
            // Only these four replies clear requestPending. Replies such as "bed" or "loaded"
            // leave it set until the deadline.
            if (Set.of("resume", "saved", "texture", "error").contains(packet.action())) {
                requestPending = false;
            }
            switch (packet.action()) {
                case "resume":
                    inventoryResumePending = false;
                    resumeInventory(packet);
                    if (inventoryReopenQueued) {
                        inventoryReopenQueued = false;
                        openInventory();
                    }
                    break;
                case "inventory_opened":
                    inventoryOpened();
                    break;
                case "texture":
                    revision = packet.revision();
                    draft.texture = packet.data();
                    saved.texture = packet.data();
                    closeTextures();
                    status = t("status.texture").getString();
                    rebuild();
                    break;
                case "saved":
                    acceptSaved(packet);
                    if (saveAddonsAfterAck) {
                        saveAddonsAfterAck = false;
                        for (NpcAddonPanels.Panel panel : addonSessions.values()) {
                            // Only changed panels are saved. One failure sets the status but the
                            // remaining panels are still tried.
                            if (panel.changed() && !panel.save()) {
                                status = t("addons.save_failed").getString();
                            }
                        }
                    }
                    if (openDrmAfterSave) {
                        openDrmAfterSave = false;
                        NpcApplyOverlay.open(this, entityId);
                    }
                    if (reopenInventoryAfterSave) {
                        reopenInventoryAfterSave = false;
                        // The reopen happens only if the inventory category is still shown when
                        // the reply arrives.
                        if (category == Category.INVENTORY) {
                            openInventory();
                        }
                    }
                    break;
                case "equipment":
                    revision = packet.revision();
                    previewDirty = true;
                    status = t("status.equipment").getString();
                    break;
                case "bed":
                    revision = packet.revision();
                    // Replaces both saved and draft, so unsaved edits are discarded.
                    saved = NpcSettings.fromJson(packet.data());
                    draft = saved.copy();
                    readBed(packet.data());
                    status = t("status." + packet.info()).getString();
                    break;
                case "bind_bed":
                    revision = packet.revision();
                    saved = NpcSettings.fromJson(packet.data());
                    draft = saved.copy();
                    loadedTemplate = "";
                    readBed(packet.data());
                    NpcBedSelection.start(this, packet);
                    break;
                case "deleted":
                    closeEditor();
                    break;
                case "loaded":
                    // Replaces only the draft, so the loaded template shows as unsaved changes.
                    // The data must contain templateName, or the lookup fails.
                    draft = NpcSettings.fromJson(packet.data());
                    loadedTemplate = JsonParser.parseString(packet.data()).getAsJsonObject().get("templateName")
                            .getAsString();
                    modal = "";
                    status = t("status.loaded").getString();
                    rebuild();
                    break;
                case "preset_list":
                    // Lists for another category, or arriving after the modal closed, are ignored.
                    if (modal.equals("preset_load") && presetCategory.equals(packet.info())) {
                        presets = strings(packet.data());
                        scroll = 0;
                        selection = "";
                    }
                    break;
                case "preset_loaded":
                    if (modal.equals("preset_load") && presetCategory.equals(packet.info())) {
                        try {
                            draft = NpcCategoryPresets.apply(presetCategory,
                                    JsonParser.parseString(packet.data()).getAsJsonObject(), draft);
                            modal = "";
                            cycleScroll = 0;
                            actionIndex = 0;
                            cycleIndex = 0;
                            transferFilterPage = false;
                            drmActionPage = false;
                            actionPage = false;
                            workPage = false;
                            // A preset can replace the day-cycle entries, so the identity sets and
                            // every index and page flag are reset. Without this, they would point
                            // at entries that are gone.
                            checkedActions.clear();
                            checkedTimes.clear();
                            status = t("preset.loaded").getString();
                            finishPresetModal();
                        } catch (RuntimeException e) {
                            status = t("error.invalid").getString();
                        }
                    }
                    break;
                case "ride_targets":
                    if (rideTarget != null && category == Category.DAY_CYCLE && !draft.dayCycle.entries.isEmpty()
                            && cycleAction() == rideTarget) {
                        // The entry is held locally so the picker's callback writes to the entry
                        // that asked for targets, even if rideTarget changes later. The picker
                        // opens only while that entry is still the selected action.
                        NpcDayCycle.Entry target = rideTarget;
                        minecraft.gui.setScreen(new NpcRideTargetPicker(this, target.ride.target,
                                JsonParser.parseString(packet.data()).getAsJsonArray(), row -> {
                            target.ride.target = row.get("uuid").getAsString();
                            target.ride.name = row.get("name").getAsString();
                            rebuild();
                        }));
                    }
                    break;
                case "templates":
                    templates = strings(packet.data());
                    scroll = 0;
                    selection = "";
                    break;
                case "drm_sources":
                    if (drmPickerAttached() && packet.info().equals(drmPickerKind)) {
                        ArrayList<String> ids = new ArrayList<>();
                        // A NUL entry is placed at index 0, ahead of the server's ids.
                        ids.add("\0");
                        ids.addAll(strings(packet.data()));
                        drmSources = List.copyOf(ids);
                        showModal("drm_binding");
                        break;
                    }
                    return;
                case "model_assets":
                    {
                        ArrayList<String> all = new ArrayList<>(strings(packet.data()));
                        // The two built-in default assets are always appended after the server's
                        // list. If the server lists them too, they appear twice.
                        all.add("lorvifen_npc:geo/dnpc_default_steve_model.geo.json");
                        all.add("lorvifen_npc:animations/dnpc_default_steve_model.animation.json");
                        assets = List.copyOf(all);
                        if (modelAssetModal()) {
                            refreshModalFiles();
                            // The selection is dropped if it is no longer among the rows shown.
                            if (!modalFileRows.contains(selection)) {
                                selection = "";
                            }
                            refreshModalButtons();
                        }
                        break;
                    }
                case "notice":
                    status = t("status." + packet.info()).getString();
                    // preset_saved closes the preset modal, exported closes the current modal, and
                    // any other notice only sets the status.
                    if (packet.info().equals("preset_saved")) {
                        finishPresetModal();
                        break;
                    }
                    if (packet.info().equals("exported")) {
                        modal = "";
                    }
                    break;
                case "error":
                    inventoryResumePending = false;
                    inventoryReopenQueued = false;
                    saveAddonsAfterAck = false;
                    openDrmAfterSave = false;
                    reopenInventoryAfterSave = false;
                    inventoryPending = false;
                    status = t("error." + packet.info()).getString();
                    if (textures != null) {
                        textures.failed(status);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Merges the server's saved copy with edits made while the save was in flight. capture() runs
     * first so the latest box text is in the draft. If validation fails, the raw box text is kept
     * in inventoryDraftFields so the rebuild can show it again.
     */
    private void acceptSaved(NpcNetwork.Response packet) {
        boolean valid = capture();
        LinkedHashMap<String, String> raw = new LinkedHashMap<>();
        if (!valid) {
            fields.forEach((id, box) -> raw.put(id, box.getValue()));
        }
        JsonObject current = JsonParser.parseString(draft.toJson()).getAsJsonObject();
        // With no submitted snapshot, the draft is compared with itself, so no key differs and the
        // server copy wins entirely.
        JsonObject sent = JsonParser.parseString((submitted == null ? draft : submitted).toJson()).getAsJsonObject();
        saved = NpcSettings.fromJson(packet.data());
        // Keep edits made after the save was submitted on top of the server's copy.
        JsonObject merged = JsonParser.parseString(saved.toJson()).getAsJsonObject();
        // The comparison is per top-level key. For example, if "A" was sent, the server stored "A"
        // and the user has since typed "B", then "B" differs from the sent "A" and is kept. A key
        // the user did not touch takes the server's value, even if the server changed it. A change
        // inside a nested object replaces that whole object.
        for (Map.Entry<String, JsonElement> e : current.entrySet()) {
            if (!e.getValue().equals(sent.get(e.getKey()))) {
                merged.add(e.getKey(), e.getValue());
            }
        }
        draft = NpcSettings.fromJson(merged.toString());
        submitted = null;
        revision = packet.revision();
        loadedTemplate = "";
        readBed(packet.data());
        status = t("status.saved").getString();
        inventoryDraftFields = raw;
        rebuild();
    }

    /**
     * The JSON must be an array of strings. The result is unmodifiable.
     */
    private static List<String> strings(String json) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(e.getAsString());
        }
        return List.copyOf(list);
    }

    private boolean modalOpen() {
        // && binds tighter than ||, so an add-on counts only when it exists and reports a modal.
        return greetings != null || addon() != null && addon().modal() || textStyle != null || color != null
                || textures != null || choice != null || !modal.isEmpty();
    }
}
