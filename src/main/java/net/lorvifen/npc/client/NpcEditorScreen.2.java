package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDeathDrops;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcSkinSource;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NpcEditorScreen extends Screen {
    private enum Category {
        ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS,
        MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
    }

    private NpcMappingList houseList;
    private NpcMappingList relationList;
    private NpcMappingList workList;
    private NpcMappingList pickerList;
    private NpcCategoryList categoryList;
    private int categoryScroll;
    private final List<CookingRecipeText> cookingRecipeText = new ArrayList<>();
    private final int entityId;
    private NpcSettings draft;
    private NpcSettings saved;
    private final String sourceMode;
    private boolean firstInit = true;
    private boolean previewFollow = NpcPreviewPreferences.follow();
    private boolean previewHitbox = NpcPreviewPreferences.hitbox();
    private boolean drmActionPage;
    /**
     * Selections are kept by object identity, so two entries that compare equal are still checked
     * and unchecked independently.
     */
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NpcDeathDrops.Rule> checkedDrops = Collections.newSetFromMap(new IdentityHashMap<>());
    private NpcDropInventoryGrid dropGrid;
    private NpcMappingList dropList;
    private boolean inspectorActive;
    private final Set<Label> inspectorLabels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    private NpcItemBrowser dropBrowser;
    private boolean hitboxSide;

    private final Map<Category, Button> categoryButtons = new EnumMap<>(Category.class);
    private Category category = Category.IDENTITY;

    private boolean extraAnimations;
    private boolean externalController;

    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, String> fieldInitialValues = new HashMap<>();
    private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private float zoom = 1;
    private int logicalW = 960, logicalH = 540;
    private final NpcEditorLayout layout = new NpcEditorLayout();

    private List<NpcAddonPanels.Entry> addonEntries;
    private String addonId = "";
    private String loadedTemplate = "";
    private boolean previewDirty = true;
    private Map<String, String> inventoryDraftFields = Map.of();
    private boolean requestPending;
    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) { this(x, y, key, 0); }
    }
    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}

    @Override protected void init() {
        // Scale only ever shrinks the UI, never enlarges it. A 1280x720 window keeps zoom 1, and
        // an 800x450 window gets 0.833.
        zoom = Math.min(1f, Math.min(width / 960f, height / 540f));
        // The logical canvas is therefore at least 960 by 540. An 800x600 window gives zoom 0.833,
        // so logicalW is 960 and logicalH is 720. All layout coordinates below are in this logical
        // space.
        logicalW = Math.round(width / zoom);
        logicalH = Math.round(height / zoom);
        layout.fit(logicalW);
        // Checked rows must belong to the current draft. After "new", "reset" or a preset load has
        // replaced the entries, stale selections are dropped here so later bulk actions cannot
        // touch rows that are no longer shown.
        checkedTimes.retainAll(draft.dayCycle.entries);
        checkedDrops.retainAll(draft.deathDrops.rules);
        inspectorActive = false;
        inspectorWidgets.clear();
        inspectorLabels.clear();
        pickerList = null;
        workList = null;
        relationList = null;
        houseList = null;
        // The old browser is kept before clearWidgets so the one rebuilt for the drops page can
        // take over its state further down. Both must be non-null for that to happen.
        NpcItemBrowser previousBrowser = dropBrowser;
        clearWidgets();
        dropBrowser = null;
        dropGrid = null;
        dropList = null;
        setFocused(null);
        fields.clear();
        fieldInitialValues.clear();
        setters.clear();
        labels.clear();
        cookingRecipeText.clear();
        sectionDividers.clear();
        // The hover controller is created on the first init and only cleared on later ones.
        if (hover == null) hover = DrmClientBridge.hoverController();
        DrmClientBridge.hoverClear(hover);
        // The navigation callback tells the two arrows apart by x position only: x 16 gets the
        // BACK icon, any other x gets FORWARD.
        DrmClientBridge.navigation(this, (navX, navY, navW, navLabel, action) ->
                icon(navX, navX == 16 ? "BACK" : "FORWARD", Component.literal(navLabel), action));

        // Global database actions.
        icon(68, "EDITORS", t("editors"), b -> { if (captureForNavigation()) DrmClientBridge.selector(entityId); });
        icon(94, "CREATE_NEW", t("new"), b -> {
            // New and Reset are ignored while a request is pending or addons are busy. Either one
            // discards unsaved edits and clears the loaded template name.
            if (!requestPending && !addonsBusy()) { draft = new NpcSettings(); resetAddons(); loadedTemplate = ""; rebuild(); }
        });
        // The load modal opens first and the template list is then requested from the server, but
        // only if capture succeeds.
        icon(120, "LOAD", t("load"), b -> { if (capture()) { showModal("load"); send("templates", ""); } });
        icon(146, "SAVE", t("save"), b -> saveDraft());
        icon(172, "SAVE_AS", t("save_as"), b -> { if (capture()) showModal("export"); });
        icon(198, "RESET", t("reset"), b -> {
            // A copy of the saved settings is used so that later edits to the draft leave the
            // saved state unchanged.
            if (!requestPending && !addonsBusy()) { draft = saved.copy(); resetAddons(); loadedTemplate = ""; rebuild(); }
        });
        icon(224, "DELETE", t("delete"), b -> confirmDelete());

        // Current-category presets; disabled for addon categories.
        Component categoryLoad = t(category == Category.DAY_CYCLE ? "cycle.load" : "preset.load");
        Component categorySave = t(category == Category.DAY_CYCLE ? "cycle.save" : "preset.save");
        // Each preset button is at least 40 wide, otherwise its text width plus 22. With a text
        // width of 30 the button is 52 wide, so on a 960-wide canvas saveX is 884.
        int saveW = Math.max(40, font.width(categorySave) + 22);
        int loadW = Math.max(40, font.width(categoryLoad) + 22);
        int saveX = logicalW - 24 - saveW;
        // The load button sits 4 to the left of the save button, and both are right-aligned 24
        // from the logical edge.
        int loadX = saveX - 4 - loadW;
        // Category presets are not offered on addon pages.
        add(categoryLoad, b -> openCategoryPreset(false), loadX, 16, loadW).active = category != Category.ADDONS;
        add(categorySave, b -> openCategoryPreset(true), saveX, 16, saveW).active = category != Category.ADDONS;

        // Category list, grouped, with addon entries placed after their anchor category.
        categoryButtons.clear();
        // Addon entries are fetched once and then reused across every later rebuild.
        if (addonEntries == null) addonEntries = NpcAddonPanels.entries(entityId, this);
        Category[][] groups = {
                {Category.IDENTITY, Category.APPEARANCE, Category.PART_SCALES, Category.HITBOX, Category.ANIMATION},
                {Category.INVENTORY, Category.DROPS},
                {Category.DAY_CYCLE, Category.DRM, Category.MOVEMENT, Category.RESIDENCE},
                {Category.COMBAT, Category.STATS, Category.TACTICS, Category.RESPAWN, Category.RELATIONS}
        };
        String[] groupNames = {"display", "items", "day_cycle", "combat"};
        ArrayList<NpcCategoryList.Item> categoryRows = new ArrayList<>();
        for (int gi = 0; gi < groups.length; gi++) {
            // Group header rows have an empty id, are never reported as selected, and do nothing
            // when clicked.
            categoryRows.add(new NpcCategoryList.Item("", t("group." + groupNames[gi]), true, () -> false, () -> {}));
            for (Category target : groups[gi]) {
                // Native rows are prefixed "native:" so their ids cannot collide with addon entry
                // ids. The button lookup below depends on the same prefix.
                categoryRows.add(new NpcCategoryList.Item("native:" + key(target), t("category." + key(target)), false,
                        () -> category == target, () -> {
                            if (capture()) {
                                category = target;
                                rebuild();
                                // Choosing Inventory opens the inventory right after the page is
                                // rebuilt, without a second click.
                                if (target == Category.INVENTORY) openInventory();
                            }
                        }));
                for (NpcAddonPanels.Entry entry : addonEntries) {
                    // An addon row is listed directly after the category its afterCategory names.
                    // An entry whose anchor matches no grouped category is never shown.
                    if (entry.afterCategory().equals(key(target))) {
                        categoryRows.add(new NpcCategoryList.Item(entry.id(), entry.title(), false,
                                () -> category == Category.ADDONS && addonId.equals(entry.id()), () -> {
                                    if (capture()) { category = Category.ADDONS; addonId = entry.id(); rebuild(); }
                                }));
                    }
                }
            }
        }
        // The saved scroll offset goes in, and the list's value is read back. This keeps the
        // category list at the same position across rebuilds.
        categoryList = new NpcCategoryList(font, 30, 92, layout.left - 50, logicalH - 150,
                categoryScroll, categoryRows, b -> addRenderableWidget(b));
        categoryScroll = categoryList.scroll;
        for (Category target : Category.values()) {
            Button categoryButton = categoryList.buttons.get("native:" + key(target));
            // Only categories that appear in a group get a button. ADDONS is in no group, so it
            // never has an entry here.
            if (categoryButton != null) categoryButtons.put(target, categoryButton);
        }

        // ---------- Content ----------
        if (category != Category.ADDONS && category != Category.DAY_CYCLE && category != Category.RELATIONS && category != Category.DROPS) {
            int followW = font.width(t("preview.follow")) + 36;
            addRenderableWidget(NpcControls.toggle(middleLeft(), 98, followW, t("preview.follow"), () -> previewFollow, b -> {
                // Each toggle is stored as a preference immediately, so it carries over to the
                // next time the editor opens.
                previewFollow = !previewFollow; NpcPreviewPreferences.save(previewFollow, previewHitbox);
            }));
            addRenderableWidget(NpcControls.toggle(middleLeft() + followW + 12, 98, font.width(t("preview.hitbox")) + 36,
                    t("preview.hitbox"), () -> previewHitbox, b -> {
                        previewHitbox = !previewHitbox; NpcPreviewPreferences.save(previewFollow, previewHitbox);
                    }));
        }
        if (category == Category.HITBOX) {
            // This offset must match the widths of the two preview toggles above: follow width +
            // 36 + 12, plus hitbox width + 36, plus 8. If either toggle changes size, the reset
            // button will overlap it.
            int resetX = middleLeft() + font.width(t("preview.follow")) + 36 + 12
                    + font.width(t("preview.hitbox")) + 36 + 8;
            add(t("reset"), b -> {
                // Reset turns custom hitbox off and restores 0.6 x 1.8 x 0.6 with eye height 1.53.
                draft.customHitbox = false; draft.hitboxWidth = .6; draft.hitboxDepth = .6;
                draft.hitboxHeight = 1.8; draft.hitboxEye = 1.53; rebuild();
            }, resetX, 98, 70);
        }
        int x = inspectorX(), y = 114;
        switch (category) {
            case ADDONS -> buildAddons();
            case IDENTITY -> {
                 buildIdentity(x, y);
            }
            case APPEARANCE -> {
                // The offset block starts at y + 120 by default. The modded, Pokemon and Gecko
                // sections below each push it further down.
                int offsetY = y + 120;
                labels.add(new Label(x, y - 12, "model_kind"));
                select(t("model_kind." + key(draft.modelKind)), b -> modelPicker(b), x, y, 160);
                boolean pokemon = pokemonAppearance();
                // Pokemon models keep their own texture unless the profile overrides it.
                boolean nativePokemonTexture = pokemon
                        && (!draft.modelProfile.has("entityTextureMode")
                        || !"override".equals(draft.modelProfile.get("entityTextureMode").getAsString()));
                if (nativePokemonTexture) {
                    labels.add(new Label(x, y + 42, "model.pokemon_texture", Math.max(100, logicalW - x - 42)));
                } else {
                    field("texture", x, y + 44, 300, draft.texture, 2048, v -> draft.texture = v);
                    addFind(t("browse"), b -> browseTextures(), x + 310, y + 44, 82);
                }
                field("scale", x, y + 88, 76, Double.toString(draft.scale), 8, v -> draft.scale = Double.parseDouble(v));
                if (draft.modelKind == NpcSettings.ModelKind.HUMANOID) {
                    // Player skin sources choose the arm model automatically, so the slim toggle
                    // is hidden for them.
                    if (NpcSkinSource.type(draft.texture) == NpcSkinSource.Type.PLAYER) {
                        labels.add(new Label(x + 128, y + 93, "skin.model_auto", 240));
                    } else {
                        toggle(x + 128, y + 88, "slim", () -> draft.slim, () -> draft.slim = !draft.slim);
                    }
                }
                if (draft.modelKind == NpcSettings.ModelKind.MODDED) {
                    offsetY = y + 162;
                    // The entity type field fills the available width but stays between 100 and
                    // 300.
                    int width = Math.max(100, Math.min(300, logicalW - x - 64));
                    field("entityType", x, y + 132, width, draft.entityType, 128, v -> draft.entityType = v.strip());
                    addFind(t("entityType"), b -> entityPicker(), x + width + 8, y + 132, 24);
                    if (pokemon) {
                        offsetY = y + 206;
                        field("species", x, y + 176, width, draft.species, 64,
                                v -> draft.species = v.strip().toLowerCase(Locale.ROOT));
                        if (NpcPokemonVisual.installed()) {
                            addFind(t("model.pokemon_picker"), b -> pokemonPicker(), x + width + 8, y + 176, 24);
                        } else {
                            int widthHint = Math.max(100, logicalW - x - 42);
                            labels.add(new Label(x, y + 218, "model.pokemon_unavailable", widthHint));
                            // The offset moves down by the wrapped height of the notice, so a
                            // longer translation does not overlap the offset fields.
                            offsetY = y + 230 + NpcLabelUi.height(font, t("model.pokemon_unavailable"), widthHint);
                        }
                    }
                    // Non-Pokemon modded entities show the help text at the same y that the
                    // Pokemon notice uses.
                    if (!pokemon) labels.add(new Label(x, y + 218, "model.entity_help", Math.max(100, logicalW - x - 42)));
                }
                if (draft.modelKind == NpcSettings.ModelKind.GECKO) {
                    field("geometry", x, y + 132, 302, draft.geometry, 512, v -> draft.geometry = v);
                    addFind(t("find"), b -> assetPicker("geometry"), x + 312, y + 132, 70);
                    field("animation", x, y + 176, 302, draft.animation, 512, v -> draft.animation = v);
                    addFind(t("find"), b -> assetPicker("animation"), x + 312, y + 176, 70);
                    add(t("category.animation"), b -> { if (capture()) { category = Category.ANIMATION; rebuild(); } },
                            x, y + 220, buttonWidth(t("category.animation")));
                    labels.add(new Label(x, y + 262, DrmCapabilities.models() && GeckoLibCompat.isAvailable() ? "gecko.ready" : "gecko.missing"));
                    offsetY = y + 286;
                }
                buildModelOffset(x, offsetY);
            }
            case PART_SCALES -> buildPartScales(x, y);
            case HITBOX -> {
                toggle(x, y, "customHitbox", () -> draft.customHitbox, () -> draft.customHitbox = !draft.customHitbox);
                sectionDividers.add(y + 32);
                inlineField("hitboxWidth", x, y + 48, 110, 64, "" + draft.hitboxWidth, 6, v -> draft.hitboxWidth = Double.parseDouble(v));
                inlineField("hitboxHeight", x, y + 76, 110, 64, "" + draft.hitboxHeight, 6, v -> draft.hitboxHeight = Double.parseDouble(v));
                inlineField("hitboxDepth", x, y + 104, 110, 64, "" + draft.hitboxDepth, 6, v -> draft.hitboxDepth = Double.parseDouble(v));
                inlineField("hitboxEye", x, y + 132, 110, 64, "" + draft.hitboxEye, 6, v -> draft.hitboxEye = Double.parseDouble(v));
                add(t("hitbox.view"), b -> { hitboxSide = !hitboxSide; alignHitbox(); }, x, y + 172, buttonWidth(t("hitbox.view")));
                labels.add(new Label(x, y + 212, "hitbox.drag_help"));
            }
            case ANIMATION -> {
                inlineField("workSwingTicks", x, y, 240, 72, "" + draft.workSwingTicks, 20, v -> draft.workSwingTicks = Double.parseDouble(v));
                sectionDividers.add(y + 30);
                y += 42;
                if (draft.modelKind == NpcSettings.ModelKind.GECKO) {
                    if (extraAnimations) {
                        clipField("sprintClip", x, y, draft.sprintClip, v -> draft.sprintClip = v);
                        clipField("workClip", x, y + 42, draft.workClip, v -> draft.workClip = v);
                        clipField("restClip", x, y + 84, draft.restClip, v -> draft.restClip = v);
                        clipField("interactClip", x, y + 126, draft.interactClip, v -> draft.interactClip = v);
                    } else {
                        clipField("idleClip", x, y, draft.idleClip, v -> draft.idleClip = v);
                        clipField("walkClip", x, y + 42, draft.walkClip, v -> draft.walkClip = v);
                        clipField("attackClip", x, y + 84, draft.attackClip, v -> draft.attackClip = v);
                        clipField("hurtClip", x, y + 126, draft.hurtClip, v -> draft.hurtClip = v);
                        clipField("deathClip", x, y + 168, draft.deathClip, v -> draft.deathClip = v);
                        clipField("sleepClip", x, y + 210, draft.sleepClip, v -> draft.sleepClip = v);
                    }
                    add(t(extraAnimations ? "animation.basic" : "animation.extra"), b -> {
                        if (capture()) { extraAnimations = !extraAnimations; rebuild(); }
                    }, x, y + 256, 190);
                } else {
                    toggle(x, y, "useDefaultPoses", () -> draft.useDefaultPoses, () -> draft.useDefaultPoses = !draft.useDefaultPoses);
                    for (int i = 0; i < NpcMotion.STATES.size(); i++) {
                        String state = NpcMotion.STATES.get(i);
                        labels.add(new Label(x, y + 38 + i * 34, "global.state." + state));
                        String id = draft.motionBindings.get(state);
                        // No binding means the state inherits its motion, and "none" selects the
                        // vanilla pose. An id with no matching motion is shown as missing.
                        NpcMotion m = id == null ? null : NpcGlobalClient.settings.motions.get(id);
                        Component label = id == null ? t("global.inherit")
                                : id.equals("none") ? t("global.vanilla") : m == null ? t("global.missing") : NpcPoseName.label(m);
                        addRenderableWidget(NpcControls.choice(x + 112, y + 32 + i * 34, 260, label, b -> motionPicker(b, state)));
                    }
                }
            }
            case INVENTORY -> {
                add(t("inventory.open"), b -> openInventory(), x, y, buttonWidth(t("inventory.open")));
            }
            case DROPS -> {
                buildDrops(x, y);
            }
            case MOVEMENT -> {
                sectionDividers.add(y + 114);
                labels.add(new Label(x, y - 12, "mode"));
                // FOLLOW is left out of the mode dropdown, so it cannot be chosen here.
                select(t("mode." + key(draft.mode)), b -> enumDropdown(b, "mode", Arrays.stream(NpcSettings.Mode.values()).filter(v -> v != NpcSettings.Mode.FOLLOW).toArray(NpcSettings.Mode[]::new), draft.mode, v -> draft.mode = v), x, y, 156);
                field("speed", x, y + 44, 80, "" + draft.speed, 8, v -> draft.speed = Double.parseDouble(v));
                field("homeRadius", x + 180, y + 44, 80, "" + draft.homeRadius, 3, v -> draft.homeRadius = Integer.parseInt(v));
                field("wanderInterval", x, y + 88, 80, "" + draft.wanderInterval, 4, v -> draft.wanderInterval = Integer.parseInt(v));
                int moveEnd = toggleGrid(x, y + 130,
                        new ToggleSpec("returnHome", () -> draft.returnHome, () -> draft.returnHome = !draft.returnHome),
                        new ToggleSpec("openDoors", () -> draft.openDoors, () -> draft.openDoors = !draft.openDoors),
                        new ToggleSpec("swim", () -> draft.swim, () -> draft.swim = !draft.swim),
                        new ToggleSpec("lookAtPlayers", () -> draft.lookAtPlayers, () -> draft.lookAtPlayers = !draft.lookAtPlayers),
                        new ToggleSpec("pushable", () -> draft.pushable, () -> draft.pushable = !draft.pushable));
                sectionDividers.add(moveEnd + 4);
                int lockEnd = toggleGrid(x, moveEnd + 18,
                        new ToggleSpec("fixedPosition", () -> draft.fixedPosition, () -> draft.fixedPosition = !draft.fixedPosition),
                        new ToggleSpec("fixedRotation", () -> draft.fixedRotation, () -> {
                            // Toggling fixed rotation rebuilds the page so the rotation fields
                            // appear or disappear.
                            draft.fixedRotation = !draft.fixedRotation; rebuild();
                        }));
                if (draft.fixedRotation) {
                    rotationField("bodyYaw", x, lockEnd + 8, draft.bodyYaw, v -> draft.bodyYaw = Double.parseDouble(v));
                    rotationField("headYaw", x, lockEnd + 40, draft.headYaw, v -> draft.headYaw = Double.parseDouble(v));
                    rotationField("headPitch", x, lockEnd + 72, draft.headPitch, v -> draft.headPitch = Double.parseDouble(v));
                }
            }
            case COMBAT -> {
                sectionDividers.add(y + 160);
                labels.add(new Label(x, y - 12, "aggression"));
                select(t("aggression." + key(draft.aggression)), b -> enumDropdown(b, "aggression", NpcSettings.Aggression.values(), draft.aggression, v -> draft.aggression = v), x, y, 190);
                field("health", x, y + 44, 80, "" + draft.health, 8, v -> draft.health = Double.parseDouble(v));
                field("damage", x + 180, y + 44, 80, "" + draft.damage, 8, v -> draft.damage = Double.parseDouble(v));
                field("range", x, y + 88, 80, "" + draft.range, 3, v -> draft.range = Integer.parseInt(v));
                field("attackInterval", x + 180, y + 88, 80, "" + draft.attackInterval, 3, v -> draft.attackInterval = Integer.parseInt(v));
                field("chaseSpeed", x, y + 132, 80, "" + draft.chaseSpeed, 8, v -> draft.chaseSpeed = Double.parseDouble(v));
                field("meleeKnockback", x + 180, y + 132, 80, "" + draft.meleeKnockback, 8, v -> draft.meleeKnockback = Double.parseDouble(v));
                labels.add(new Label(x, y + 176, "meleeKnockback.hint", logicalW - x - 40));
                // The toggle grid starts below the wrapped knockback hint, whatever height that
                // hint wraps to.
                int knockbackEnd = y + 176 + NpcLabelUi.height(font, t("meleeKnockback.hint"), logicalW - x - 40) + 12;
                int combatEnd = toggleGrid(x, knockbackEnd,
                        new ToggleSpec("invulnerable", () -> draft.invulnerable, () -> draft.invulnerable = !draft.invulnerable),
                        new ToggleSpec("retaliate", () -> draft.retaliate, () -> draft.retaliate = !draft.retaliate),
                        new ToggleSpec("allowPlayerDamage", () -> draft.allowPlayerDamage, () -> draft.allowPlayerDamage = !draft.allowPlayerDamage));
                // The warning shows whenever player hits cannot land: the NPC is invulnerable or
                // player damage is off.
                if (draft.invulnerable || !draft.allowPlayerDamage)
                    labels.add(new Label(x, combatEnd + 14, "combat.damage_blocked", 340));
            }
            case STATS -> buildStats(x, y);
            case RESIDENCE -> {
                 buildHouses(x, y);
            }
            case DAY_CYCLE -> buildDayCycle(x, y);
            case DRM -> buildDrm(x, y, drmActionPage);
            case RELATIONS -> buildRelations(x, y);
            case TACTICS -> {
                sectionDividers.add(y + 24);
                sectionDividers.add(y + 196);
                select(t("combatStyle." + key(draft.combatStyle)),
                        b -> enumDropdown(b, "combatStyle", NpcSettings.CombatStyle.values(), draft.combatStyle, v -> draft.combatStyle = v),
                        x, y, 210);
                field("chaseDistance", x, y + 44, 82, "" + draft.chaseDistance, 6,
                        v -> draft.chaseDistance = Double.parseDouble(v));
                field("leashDistance", x + 190, y + 44, 82, "" + draft.leashDistance, 6,
                        v -> draft.leashDistance = Double.parseDouble(v));
                field("minCombatDistance", x, y + 86, 82, "" + draft.minCombatDistance, 6,
                        v -> draft.minCombatDistance = Double.parseDouble(v));
                field("maxCombatDistance", x + 190, y + 86, 82, "" + draft.maxCombatDistance, 6,
                        v -> draft.maxCombatDistance = Double.parseDouble(v));
                field("attackReach", x, y + 128, 82, "" + draft.attackReach, 6,
                        v -> draft.attackReach = Double.parseDouble(v));
                field("lostSightTicks", x + 190, y + 128, 82, "" + draft.lostSightTicks, 4,
                        v -> draft.lostSightTicks = Integer.parseInt(v));
                field("repathTicks", x, y + 170, 82, "" + draft.repathTicks, 3,
                        v -> draft.repathTicks = Integer.parseInt(v));
                int tacticsEnd = toggleGrid(x, y + 208,
                        new ToggleSpec("requireSight", () -> draft.requireSight, () -> draft.requireSight = !draft.requireSight),
                        new ToggleSpec("returnAfterCombat", () -> draft.returnAfterCombat, () -> draft.returnAfterCombat = !draft.returnAfterCombat));
                labels.add(new Label(x, tacticsEnd + 14, externalController
                        ? "ai.external_active" : "ai.dnpc_active"));
            }
            case RESPAWN -> buildRespawn(x, y);
        }
        // Field text saved before opening the inventory is written back into the rebuilt fields
        // once, then discarded. Ids with no matching field on the current page are silently
        // dropped.
        if (!inventoryDraftFields.isEmpty()) {
            inventoryDraftFields.forEach((fieldId, value) -> {
                if (fields.containsKey(fieldId)) fields.get(fieldId).setValue(value);
            });
            inventoryDraftFields = Map.of();
        }
        // This runs only when the drops page was shown both before and after this rebuild, because
        // only then do both browsers exist.
        if (dropBrowser != null && previousBrowser != null) dropBrowser.retain(previousBrowser);
        // Labels are reflowed only after every page has added all of its labels.
        reflowFormLabels();
        previewDirty = true;
        // The load modal for "load_existing" is shown only on the first init, not on resizes or
        // rebuilds.
        if (firstInit) {
            firstInit = false;
            if (sourceMode.equals("load_existing")) { showModal("load"); send("templates", ""); }
        }
    }

}
