package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcActionFilter;
import net.lorvifen.npc.NpcCategoryPresets;
import net.lorvifen.npc.NpcCreateJobsController;
import net.lorvifen.npc.NpcCuriosAccess;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDeathDrops;
import net.lorvifen.npc.NpcDrmBindings;
import net.lorvifen.npc.NpcGreeting;
import net.lorvifen.npc.NpcHouse;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcKineticWorkController;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcProbability;
import net.lorvifen.npc.NpcRelations;
import net.lorvifen.npc.NpcRespawnSettings;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcText;
import net.lorvifen.npc.NpcTransferSettings;
import net.lorvifen.npc.NpcWorkSiteSettings;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcFormFlow;
import net.lorvifen.npc.core.NpcKineticWorkSettings;
import net.lorvifen.npc.core.NpcModelOffset;
import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.lorvifen.npc.core.NpcPartScales;
import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.lorvifen.npc.core.NpcRideSettings;
import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.lorvifen.npc.core.NpcSkinSource;
import net.lorvifen.npc.core.NpcTexturePaths;
import net.lorvifen.npc.mixin.NpcTextSelection;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Editor screen that works on a settings draft. The page flags pick which panel the build methods
 * lay out, and each rebuild() recreates the widgets from the current state.
 */
public final class NpcEditorScreen extends Screen {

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

    private NpcTextStyleFlyout textStyle;
    private NpcGreetingFlyout greetings;
    private NpcMappingList houseList;
    private NpcMappingList relationList;
    private NpcMappingList workList;
    private NpcMappingList pickerList;
    private NpcCategoryList categoryList;
    private int categoryScroll;
    private boolean categoryDragging;
    private final List<CookingRecipeText> cookingRecipeText = new ArrayList<>();
    private final int entityId;
    private final UUID uuid;
    private long revision;
    private NpcSettings draft;
    private NpcSettings saved;
    private NpcSettings submitted;
    private final String sourceMode;
    private boolean firstInit = true;
    private boolean previewFollow = NpcPreviewPreferences.follow();

    private boolean previewDragging;
    private boolean previewHitbox = NpcPreviewPreferences.hitbox();
    private final Set<Integer> expandedTimes = new HashSet<>();
    private int cycleRowCount;
    private int cycleMaxScroll;
    private int cycleVisibleRows = 10;
    private float previewYaw = 180f;
    private float previewPitch;
    private int cycleScroll;
    private int relationScroll;

    private int dropIndex;
    private int dropScroll;
    private int patrolScroll;

    private int patrolIndex;
    private int sectionDrag;
    private String drmDomain = "";
    private NpcDrmBindings drmPickerTarget;
    private String drmPickerKind = "";

    private boolean drmActionPage;

    private boolean openDrmAfterSave;

    private boolean reopenInventoryAfterSave;
    /**
     * Entries are tracked by identity, so two equal entries are checked separately. Any step that
     * swaps in new entry objects must clear both sets.
     */
    private final Set<NpcDayCycle.Entry> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Selections are kept by object identity, so two entries that compare equal are still checked
     * and unchecked independently.
     */
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Compared by identity, so two rules with equal fields are still checked and removed one at a
     * time.
     */
    private final Set<NpcDeathDrops.Rule> checkedDrops = Collections.newSetFromMap(new IdentityHashMap<>());
    private NpcDropInventoryGrid dropGrid;
    private NpcMappingList dropList;

    private boolean inspectorActive;
    private boolean inspectorDragging;
    private int inspectorScroll;
    private int inspectorMax;
    private Object inspectorEntry;
    private NpcDayCycle.Work inspectorWork;
    /**
     * Identity-based sets, because Label is a record: two labels with the same position and key
     * are equal by value and would merge into one entry in an ordinary hash set.
     */
    private final Set<Label> inspectorLabels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());

    private NpcDayCycle.Entry rideTarget;
    private boolean transferFilterPage;
    private boolean workPage;

    private boolean actionPage;
    private int actionIndex;
    private NpcItemBrowser dropBrowser;
    private JsonArray dropInventory = new JsonArray();
    private boolean cycleDragging;
    private NpcColorFlyout color;
    private JsonObject customNpcFactions = new JsonObject();
    private String customFaction = "";
    private boolean hitboxSide;
    private int hitboxDrag;
    private double hitboxDragScale;
    /**
     * Checked houses are tracked by house id, not by position, so the checks survive reordering
     * and are pruned against the list on each build.
     */
    private final Set<String> checkedHouses = new HashSet<>();
    private final Map<Category, Button> categoryButtons = new EnumMap<>(Category.class);
    private Category category = Category.IDENTITY;
    private int cycleIndex;
    private int relationIndex;
    private int houseIndex;
    private int houseScroll;
    private String workCatalog = "blocks";
    private boolean extraAnimations;
    private boolean externalController;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, String> fieldInitialValues = new HashMap<>();
    private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();

    // Vertical positions of the rules that separate a page into titled sections.
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private float zoom = 1F;
    private int logicalW = 960;
    private int logicalH = 540;
    private final NpcEditorLayout layout = new NpcEditorLayout();
    private int splitter;

    private List<NpcAddonPanels.Entry> addonEntries;
    private final Map<String, NpcAddonPanels.Panel> addonSessions = new LinkedHashMap<>();
    private String addonId = "";
    private boolean saveAddonsAfterAck;

    private String createJobStatus = "create_job.status.idle";

    private String kineticStatus = "kinetic.status.idle";

    private String cookingStatus = "idle";

    private String status = "";
    private String bedLabel = "";
    private String loadedTemplate = "";
    private LorvifenNpcEntity preview;
    private boolean previewDirty = true;
    private final NpcAppearancePreview candidatePreview = new NpcAppearancePreview();
    private static final String NO_DRM_BINDING = "\u0000";
    private List<String> drmSources = List.of();

    private NpcFolderNavigation modalPath;
    private String modalFolder = "";
    private List<String> modalFileRows = List.of();
    private String modal = "";
    private NpcChoiceFlyout choice;
    private EditBox modalField;
    private LoadBounds bounds;
    /**
     * This is the geometry of the load modal. dragScroll reads listY and listH from it.
     */
    public record LoadBounds(int x, int y, int w, int h, int searchX, int searchY, int searchW,
                              int listX, int listY, int listW, int listH,
                              int primaryX, int cancelX, int footerY) {}
    private NpcSaveAsLayout saveBounds;

    private int heartbeatTicks;
    private boolean inventoryView;
    private NpcInventoryMenu inventorySlots;
    private NpcTextureFlyout textures;
    private String previewTexture = "";

    private boolean inventoryPending;

    private boolean inventoryResumePending;

    private boolean inventoryReopenQueued;
    private boolean inventoryWeapons;
    private Map<String, String> inventoryDraftFields = Map.of();
    private final List<Button> modalButtons = new ArrayList<>();
    private List<String> templates = List.of();
    private List<String> assets = List.of();
    private List<String> clips = List.of();
    private boolean worldMobGriefing = true;
    private int blockScroll;
    private String blockInput = "";
    private final Set<String> checkedBlocks = new HashSet<>();
    private String identityPage = "info";
    private int greetingIndex;
    private int greetingScroll;
    private final Set<NpcGreeting> checkedGreetings = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<String> pickerOriginal = new HashSet<>();
    private final LinkedHashSet<String> pickerRows = new LinkedHashSet<>();
    private String presetCategory = "";
    private List<String> presets = List.of();
    private String selection = "";
    private int scroll;
    private boolean dragging;
    private boolean requestPending;
    private long requestDeadline;
    private int coordinateEnd;
    private Map<String, String> pokemonCatalog = Map.of();
    private List<String> pokemonMatches = List.of();
    private int pokemonStride;

    private int middleLeft() { return layout.left + 22; }
    private int inspectorX() { return layout.right + 20; }
    private int middleRight() { return layout.right - 18; }
    private int middleWidth() { return middleRight() - middleLeft(); }

    private NpcAddonPanels.Panel addon() { return category == Category.ADDONS ? addonSessions.get(addonId) : null; }

    private boolean addonsBusy() { return addonSessions.values().stream().anyMatch(NpcAddonPanels.Panel::busy); }

    private boolean addonsDirty() { return addonSessions.values().stream().anyMatch(NpcAddonPanels.Panel::changed); }

    private void resetAddons() { addonSessions.values().forEach(NpcAddonPanels.Panel::reset); }

    private void buildAddons() {
        if (addonEntries == null) addonEntries = NpcAddonPanels.entries(entityId, this);
        NpcAddonPanels.Entry selected = addonEntries.stream().filter(e -> e.id().equals(addonId)).findFirst().orElse(null);
        if (selected == null) { labels.add(new Label(middleLeft(), 114, "addons.empty")); return; }
        try {
            NpcAddonPanels.Panel panel = addonSessions.computeIfAbsent(addonId, id -> selected.factory().get());
            panel.resize(logicalW, logicalH, zoom, middleLeft());
        } catch (RuntimeException | LinkageError failure) {
            status = t("addons.failed").getString();
            LorvifenNpc.LOGGER.warn("NPC addon panel {} failed", addonId, failure);
        }
    }

    private void drawSplitters(GuiGraphicsExtractor g, int mx, int my) {
        boolean handlesActive = !modalOpen() && !requestPending && !addonsBusy();
        // Move the pointer far away so no handle shows as hovered while input is blocked
        if (!handlesActive) { my = -1000; mx = -1000; }
        for (int i = 1; i <= 2; i++) {
            if (i == 2 && category == Category.ADDONS) continue;
            int x = i == 1 ? layout.left : layout.right;
            boolean over = my >= 68 && my < logicalH - 28 && Math.abs(mx - x) <= 4;
            NpcSkin.resizeBar(g, x - 4, 68, 8,
                    logicalH - 96, over, handlesActive && splitter == i);
        }
    }

    private void rebuildGeometry() {
        LinkedHashMap<String, String> raw = new LinkedHashMap<>();
        String focusedField = null;
        int caret = 0;
        int anchor = 0;
        for (Map.Entry<String, EditBox> entry : fields.entrySet()) {
            EditBox box = entry.getValue();
            raw.put(entry.getKey(), box.getValue());
            if (box == getFocused()) {
                focusedField = entry.getKey();
                caret = box.getCursorPosition();
                anchor = ((NpcTextSelection) box).lorvifen$highlight();
            }
        }
        capture();
        rebuild();
        raw.forEach((id, value) -> { if (fields.containsKey(id)) fields.get(id).setValue(value); });
        EditBox box = fields.get(focusedField);
        if (box != null && box.visible) { setFocused(box); box.setCursorPosition(caret); box.setHighlightPos(anchor); }
    }

    public NpcEditorScreen(NpcNetwork.Response packet) {
        super(t("editor"));
        this.entityId = packet.entityId();
        this.uuid = packet.uuid();
        this.revision = packet.revision();
        this.draft = NpcSettings.fromJson(packet.data());
        this.saved = draft.copy();
        this.sourceMode = packet.info();
        readBed(packet.data());
        if (sourceMode.equals("create_new") || sourceMode.equals("use_default")) this.draft = new NpcSettings();

    }

    static Component t(String key) {
        MutableComponent text = Component.translatable("lorvifen_npc." + key);
        return key.equals("train.experimental") ? text.withStyle(ChatFormatting.RED) : text;
    }

    /**
     * The three-argument form sets maxWidth to 0.
     */
    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) {
            this(x, y, key, 0);
        }
    }

    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {}

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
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

    private void reflowFormLabels() {
        boolean rideInspector = category == Category.DAY_CYCLE && actionPage && !draft.dayCycle.entries.isEmpty()
                && cycleAction().activity == NpcDayCycle.Activity.RIDE;
        // When the ride inspector moves to a different day-cycle entry, any selected work is
        // dropped and scrolling starts again at the top.
        if (rideInspector && (inspectorEntry != cycleAction() || inspectorWork != null)) {
            inspectorEntry = cycleAction();
            inspectorWork = null;
            inspectorScroll = 0;
        }
        boolean existing = inspectorActive;
        if (!existing && (category == Category.ADDONS || category == Category.DAY_CYCLE && !rideInspector
                || category == Category.DROPS || category == Category.RESIDENCE
                || category == Category.IDENTITY && identityPage.equals("messages")))
            return;
        // Categories that build their own inspector layout skip this reflow until an inspector is
        // already active.
        ArrayList<AbstractWidget> widgets = new ArrayList<>();
        // On the first pass, inspector elements are picked by position: at or right of inspectorX
        // and at or below y 96. Later passes have moved them by scrolling, so the identity sets
        // recorded at the end of the previous pass are used instead.
        for (var child : children())
            if (child instanceof AbstractWidget w && (existing ? inspectorWidgets.contains(w)
                    : w.getX() >= inspectorX() && w.getY() >= 96))
                widgets.add(w);
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            var l = labels.get(i);
            if (existing ? inspectorLabels.contains(l) : l.x >= inspectorX() && l.y >= 96)
                indexes.add(i);
        }
        ArrayList<NpcFormFlow.Part> parts = new ArrayList<>();
        HashMap<Integer, Integer> widths = new HashMap<>();
        // Stored y values already have the scroll subtracted. Adding it back gives content
        // coordinates, so the layout does not depend on the current scroll.
        int unscroll = existing ? inspectorScroll : 0;
        for (int index : indexes) {
            var l = labels.get(index);
            // A label may run to the nearest label or widget on roughly its row (within 8 px) to
            // its right, less a 6 px gap, or else to 38 px from the right edge. E.g. logicalW 960,
            // label at x 500 and a field at x 700 on its row: right is 694 and width is 194.
            int right = logicalW - 38;
            for (var other : labels)
                if (other != l && Math.abs(other.y - l.y) <= 8 && other.x > l.x)
                    right = Math.min(right, other.x - 6);
            for (var w : widgets)
                if (Math.abs(w.getY() - l.y) <= 8 && w.getX() > l.x)
                    right = Math.min(right, w.getX() - 6);
            // Width is never below 1, and a positive maxWidth caps it.
            int width = Math.max(1, l.maxWidth > 0 ? Math.min(l.maxWidth, right - l.x) : right - l.x);
            widths.put(index, width);
            // Wrapped label height depends on this width, so narrowing a row pushes everything
            // below it down.
            parts.add(new NpcFormFlow.Part(index, l.y + unscroll, font.lineHeight, NpcLabelUi.height(font, t(l.key), width)));
        }
        // Flow keys must not collide: labels use their index (0 and up), widgets use -1, -2, … and
        // cooking rows use Integer.MIN_VALUE + i.
        for (int i = 0; i < widgets.size(); i++) {
            var w = widgets.get(i);
            // Buttons take a fixed 20-pixel row in the flow; other widgets use their own height.
            parts.add(new NpcFormFlow.Part(-i - 1, w.getY() + unscroll,
                    w instanceof Button ? 20 : w.getHeight(), w.getHeight()));
        }
        for (int i = 0; i < cookingRecipeText.size(); i++) {
            var row = cookingRecipeText.get(i);
            int height = NpcCookingItemUi.height(font, row.text, row.width, row.item);
            parts.add(new NpcFormFlow.Part(Integer.MIN_VALUE + i, row.y + unscroll, height, height));
        }
        var flow = NpcFormFlow.layout(parts);
        // The scroll range is the content bottom plus an 8 px margin, minus the visible band that
        // ends 52 px above the bottom. E.g. logicalH 540 and bottom 600 give 608 - 488 = 120.
        inspectorMax = Math.max(0, flow.bottom() + 8 - (logicalH - 52));
        // Keeps the scroll in range when the content shrinks.
        inspectorScroll = Math.min(inspectorScroll, inspectorMax);
        inspectorActive = true;
        inspectorLabels.clear();
        inspectorWidgets.clear();
        for (int index : indexes) {
            var old = labels.get(index);
            // Label is a record, so it is replaced rather than moved. The identity set keeps apart
            // labels whose fields are equal.
            var label = new Label(old.x, flow.tops().get(index) - inspectorScroll, old.key, widths.get(index));
            labels.set(index, label);
            inspectorLabels.add(label);
        }
        for (int i = 0; i < widgets.size(); i++) {
            var w = widgets.get(i);
            w.setY(flow.tops().get(-i - 1) - inspectorScroll);
            // Widgets wholly outside the band from y 96 to logicalH - 52 are hidden, so they
            // neither draw nor take clicks over the header or footer.
            w.visible = w.getY() + w.getHeight() > 96 && w.getY() < logicalH - 52;
            inspectorWidgets.add(w);
        }
        // Dividers above y 96 belong to the header and are left alone.
        for (int i = 0; i < sectionDividers.size(); i++)
            if (sectionDividers.get(i) + unscroll >= 96)
                sectionDividers.set(i, flow.at(sectionDividers.get(i) + unscroll) - inspectorScroll);
        for (int i = 0; i < cookingRecipeText.size(); i++) {
            var row = cookingRecipeText.get(i);
            cookingRecipeText.set(i, new CookingRecipeText(row.x, flow.tops().get(Integer.MIN_VALUE + i)
                    - inspectorScroll, row.width, row.text, row.item));
        }
        // Snapshot of this pass's scroll for the hover mapping below.
        int offset = inspectorScroll;
        DrmClientBridge.reflowHover(hover, inspectorX(), existing ? 96 - unscroll : 96,
                y -> flow.at(y + unscroll) - offset);
    }

    /**
     * Rows are 32 px apart, and the gaps at y + 124 and y + 330 hold the dividers between groups.
     * Each setter throws NumberFormatException on non-numeric text.
     */
    private void buildStats(int x, int y) {
        inlineField("health", x, y, 240, 82, "" + draft.health, 8, v -> draft.health = Double.parseDouble(v));
        inlineField("damage", x, y + 32, 240, 82, "" + draft.damage, 8, v -> draft.damage = Double.parseDouble(v));
        inlineField("traits.healthRegen", x, y + 64, 240, 82, "" + draft.traits.healthRegen, 4, v -> draft.traits.healthRegen = Integer.parseInt(v));
        inlineField("traits.combatRegen", x, y + 96, 240, 82, "" + draft.traits.combatRegen, 4, v -> draft.traits.combatRegen = Integer.parseInt(v));
        sectionDividers.add(y + 124);
        inlineField("traits.armor", x, y + 140, 240, 82, "" + draft.traits.armor, 8, v -> draft.traits.armor = Double.parseDouble(v));
        inlineField("traits.armorToughness", x, y + 172, 240, 82, "" + draft.traits.armorToughness, 8, v -> draft.traits.armorToughness = Double.parseDouble(v));
        inlineField("traits.knockbackResistance", x, y + 204, 240, 82, "" + draft.traits.knockbackResistance, 8, v -> draft.traits.knockbackResistance = Double.parseDouble(v));
        inlineField("traits.meleeResistance", x, y + 236, 240, 82, "" + draft.traits.meleeResistance, 8, v -> draft.traits.meleeResistance = Double.parseDouble(v));
        inlineField("traits.projectileResistance", x, y + 268, 240, 82, "" + draft.traits.projectileResistance, 8, v -> draft.traits.projectileResistance = Double.parseDouble(v));
        inlineField("traits.explosionResistance", x, y + 300, 240, 82, "" + draft.traits.explosionResistance, 8, v -> draft.traits.explosionResistance = Double.parseDouble(v));
        sectionDividers.add(y + 330);
        toggleGrid(x, y + 346,
                new ToggleSpec("traits.immuneToFire", () -> draft.traits.immuneToFire, () -> draft.traits.immuneToFire = !draft.traits.immuneToFire),
                new ToggleSpec("traits.potionImmune", () -> draft.traits.potionImmune, () -> draft.traits.potionImmune = !draft.traits.potionImmune),
                new ToggleSpec("traits.noFallDamage", () -> draft.traits.noFallDamage, () -> draft.traits.noFallDamage = !draft.traits.noFallDamage),
                new ToggleSpec("traits.canDrown", () -> draft.traits.canDrown, () -> draft.traits.canDrown = !draft.traits.canDrown));
    }

    /**
     * True when the preview faces straight on (pitch 0) at the side yaw 90 or the front yaw 180,
     * within 0.1 degrees.
     */
    private boolean hitboxAligned() {
        return Math.abs(previewPitch) < .1f && Math.abs(previewYaw - (hitboxSide ? 90 : 180)) < .1f;
    }

    private void alignHitbox() {
        // Follow is turned off so the fixed angle stays put, and the choice is persisted together
        // with the hitbox flag.
        previewFollow = false;
        previewYaw = hitboxSide ? 90f : 180f;
        previewPitch = 0;
        NpcPreviewPreferences.save(previewFollow, previewHitbox);
    }

    private void buildModelOffset(int x, int y) {
        int available = logicalW - x - 38;
        sectionDividers.add(y);
        labels.add(new Label(x, y + 10, "modelOffset", available));
        String[] axes = {"modelOffsetX", "modelOffsetY", "modelOffsetZ"};
        int labelWidth = 48;
        for (String axis : axes)
            labelWidth = Math.max(labelWidth, font.width(t(axis)) + 10);
        labelWidth = Math.min(labelWidth, available - 88);
        inlineField(axes[0], x, y + 32, labelWidth, 88, Double.toString(draft.modelOffsetX), 24, value -> draft.modelOffsetX = Double.parseDouble(value));
        inlineField(axes[1], x, y + 58, labelWidth, 88, Double.toString(draft.modelOffsetY), 24, value -> draft.modelOffsetY = Double.parseDouble(value));
        inlineField(axes[2], x, y + 84, labelWidth, 88, Double.toString(draft.modelOffsetZ), 24, value -> draft.modelOffsetZ = Double.parseDouble(value));
        // Only the field text is reset here; draft.modelOffset* changes when the field setters
        // run.
        add(t("reset"), button -> {
            for (String axis : axes)
                fields.get(axis).setValue("0.0");
        }, x, y + 110, buttonWidth(t("reset")));
        labels.add(new Label(x, y + 138, "modelOffset.hint", available));
    }


    private void buildPartScales(int x, int y) {
        // Modded models get a notice instead of the part scale grid.
        if (draft.modelKind == NpcSettings.ModelKind.MODDED) {
            labels.add(new Label(x, y, "part_scales.modded"));
            return;
        }
        int available = logicalW - 38 - x;
        int cell = 64, gap = 8, resetWidth;
        var resetGlyph = Component.literal("\u21ba");
        resetWidth = Math.max(20, font.width(resetGlyph) + 8);
        // Each axis column holds the 64 px field, a 6 px gap and the reset button. E.g. resetWidth
        // 20 gives column 90, and with available 400 the part label column is min(140, 400 - 3 *
        // 98) = 106.
        int column = cell + 6 + resetWidth;
        int labelWidth = Math.min(140, available - 3 * (column + gap));
        addRenderableWidget(NpcControls.icon(x + font.width(t("category.part_scales")) + 8, 70,
                buttonWidth(t("reset")), t("reset"), t("part_scales.reset"), b -> {
                    // Replaces the whole scale set and resets every partScales field to 1.0.
                    // Cursor and highlight go to 0 so the start of the text shows.
                    draft.partScales = new NpcPartScales();
                    fields.forEach((fieldId, fieldBox) -> {
                        if (fieldId.startsWith("partScales.")) {
                            fieldBox.setValue("1.0");
                            fieldBox.setCursorPosition(0);
                            fieldBox.setHighlightPos(0);
                        }
                    });
                    previewDirty = true;
                }));
        String[] axes = {"x", "y", "z"};
        int headerHeight = font.lineHeight;
        labels.add(new Label(x, y, "part_scales.part", labelWidth - gap));
        for (int axis = 0; axis < 3; axis++) {
            String key = "part_scales.axis." + axes[axis];
            headerHeight = Math.max(headerHeight, NpcLabelUi.height(font, t(key), column));
            labels.add(new Label(x + labelWidth + axis * (column + gap), y, key, column));
        }
        y += headerHeight + 12;
        for (String part : NpcPartScales.PARTS) {
            // Rows are at least 44 px so the field at y + 2 and the slider at y + 24 both fit. A
            // taller wrapped part name grows the row, and its label is centred vertically.
            int height = Math.max(44, NpcLabelUi.height(font, t("global.part." + part), labelWidth - gap) + 10);
            labels.add(new Label(x, y + (height - font.lineHeight) / 2, "global.part." + part, labelWidth - gap));
            for (int axis = 0; axis < 3; axis++) {
                // Copy of the loop index for the lambdas, which need an effectively final value.
                int component = axis;
                String id = "partScales." + part + "." + axes[axis];
                var narration = Component.translatable("lorvifen_npc.part_scales.narration",
                        t("global.part." + part), t("part_scales.axis." + axes[axis]));
                var box = new NpcTextField(font, x + labelWidth + axis * (column + gap), y + 2, cell, 18, narration);
                String value =
                        Double.toString(draft.partScales.value(part, axis));
                box.setMaxLength(12);
                box.setValue(value);
                // Dragging writes two decimals in Locale.ROOT, so the text always uses '.' and
                // parses back with Double.parseDouble.
                var slider = new NpcPartScaleSlider(x + labelWidth + axis * (column + gap), y + 24, column,
                        draft.partScales.value(part, axis), narration,
                        n -> box.setValue(String.format(Locale.ROOT, "%.2f", n)));
                // Every text change marks the preview dirty and moves the slider. Text that does
                // not parse, such as an empty box or a lone '-', leaves the slider where it is.
                box.setResponder(v -> {
                    previewDirty = true;
                    try { slider.display(Double.parseDouble(v)); } catch (NumberFormatException ignored) { }
                });
                addRenderableWidget(slider);
                var resetLabel = Component.translatable("lorvifen_npc.part_scales.reset_axis",
                        t("global.part." + part), t("part_scales.axis." + axes[axis]));
                // The per-axis reset updates the draft directly as well as the text.
                var reset = addRenderableWidget(NpcControls.resetIcon(x + labelWidth + axis * (column + gap) + cell + 6, y + 1,
                        resetWidth, resetGlyph, resetLabel, b -> {
                            box.setValue("1.0");
                            box.setCursorPosition(0);
                            box.setHighlightPos(0);
                            draft.partScales.set(part, component, 1.0);
                        }));
                DrmClientBridge.hoverAdd(hover, reset.getX(), reset.getY(), reset.getWidth(), reset.getHeight(), resetLabel.getString());
                fields.put(id, box);
                fieldInitialValues.put(id, value);
                setters.put(id, v -> draft.partScales.set(part, component, Double.parseDouble(v)));
                addRenderableWidget(box);
            }
            y += height + 4;
        }
        sectionDividers.add(y + 4);
        labels.add(new Label(x, y + 18, "part_scales.help", available));
    }

    private void buildIdentity(int x, int y) {
        String[] pages = {"info", "messages", "nameplate"};
        for (int i = 0; i < pages.length; i++) {
            String page = pages[i];
            addRenderableWidget(NpcControls.tab(x + i * 126, y, 120, t("identity." + page),
                    () -> identityPage.equals(page), b -> {
                        // Pages switch only if capture() succeeds, so input that fails to apply
                        // keeps the user on the current page.
                        if (capture()) {
                            identityPage = page;
                            rebuild();
                        }
                    }));
        }
        y += 36;
        if (identityPage.equals("messages")) {
            buildGreetings(x, y);
            return;
        }
        if (identityPage.equals("nameplate")) {
            int end = toggleGrid(x, y,
                    new ToggleSpec("show_name", () -> draft.showName, () -> draft.showName = !draft.showName),
                    new ToggleSpec("showNameWhileSleeping", () -> draft.showNameWhileSleeping, () -> draft.showNameWhileSleeping = !draft.showNameWhileSleeping),
                    new ToggleSpec("nameBackground", () -> draft.nameBackground, () -> draft.nameBackground = !draft.nameBackground),
                    new ToggleSpec("nameplateGlobal", () -> draft.nameplateGlobal, () -> draft.nameplateGlobal = !draft.nameplateGlobal));
            // The colour is parsed as hex with any '#' removed; 7 characters fit "#RRGGBB".
            field("nameColor", x, end + 24, 108, String.format("#%06X", draft.nameColor), 7,
                    v -> draft.nameColor = Integer.parseInt(v.replace("#", ""), 16));
            colorSwatch(x + 120, end + 24, "nameColor", () -> draft.nameColor, value -> draft.nameColor = value);
            field("nameDistance", x + 244, end + 24, 80, "" + draft.nameDistance, 3, v -> draft.nameDistance = Integer.parseInt(v));
            sectionDividers.add(end + 58);
            inlineField("nameOffsetX", x, end + 76, 110, 80, "" + draft.nameOffsetX, 8, v -> draft.nameOffsetX = Double.parseDouble(v));
            inlineField("nameOffsetY", x, end + 106, 110, 80, "" + draft.nameOffsetY, 8, v -> draft.nameOffsetY = Double.parseDouble(v));
            inlineField("nameOffsetZ", x, end + 136, 110, 80, "" + draft.nameOffsetZ, 8, v -> draft.nameOffsetZ = Double.parseDouble(v));
            // Capture first so other pending edits survive the rebuild that refreshes the offset
            // fields.
            add(t("reset"), b -> { if (capture()) { draft.nameOffsetX = draft.nameOffsetY = draft.nameOffsetZ = 0; rebuild(); } }, x + 212, end + 106, 80);
            labels.add(new Label(x, end + 174, "title.position"));
            select(t(draft.titleAbove ? "title.above" : "title.below"), b -> {
                if (!capture()) return;
                choice = new NpcChoiceFlyout(t("title.position"), List.of(new NpcChoiceFlyout.Choice("above", t("title.above")),
                        new NpcChoiceFlyout.Choice("below", t("title.below"))), id -> { draft.titleAbove = id.equals("above"); rebuild(); },
                        () -> choice = null).dropdown(b, draft.titleAbove ? "above" : "below");
            }, x + 110, end + 168, 150);
            labels.add(new Label(x, end + 210, "nameOffset.hint"));
            return;
        }
        var nameStyle = styledField("name", x, y, 296, draft.name, () -> draft.nameStyles, v -> {
            // Typing a different name turns off random naming. Style ranges are shifted to the
            // edited text before the name is stored.
            if (!v.equals(draft.name))
                draft.randomName.enabled = false;
            draft.nameStyles = NpcText.adjust(draft.nameStyles, draft.name, v);
            draft.name = v;
        }, v -> draft.nameStyles = v);
        addFind(NpcNamePoolScreen.text("pick"), b -> openNamePool(), NpcControls.after(nameStyle), y, 24);
        styledField("title", x, y + 40, 326, draft.title, () -> draft.titleStyles, v -> {
            draft.titleStyles = NpcText.adjust(draft.titleStyles, draft.title, v);
            draft.title = v;
        }, v -> draft.titleStyles = v);
        sectionDividers.add(y + 74);
        int end = toggleGrid(x, y + 88,
                new ToggleSpec("interaction.options", () -> draft.chatInteraction, () -> draft.chatInteraction = !draft.chatInteraction),
                new ToggleSpec("interaction.look", () -> draft.lookAtInteraction, () -> draft.lookAtInteraction = !draft.lookAtInteraction));
        sectionDividers.add(end + 16);
        toggleGrid(x, end + 30, new ToggleSpec("bossbar", () -> draft.bossbar, () -> draft.bossbar = !draft.bossbar));
        field("bossbarColor", x, end + 84, 108, String.format("#%06X", draft.bossbarColor), 7,
                v -> draft.bossbarColor = Integer.parseInt(v.replace("#", ""), 16));
        colorSwatch(x + 120, end + 84, "bossbarColor", () -> draft.bossbarColor, value -> draft.bossbarColor = value);
    }

    private void openNamePool() {
        // Ignored while a request or addon operation is in flight. capture() runs before leaving
        // the screen so current field edits are kept in the draft.
        if (requestPending || addonsBusy())
            return;
        if (!capture())
            return;
        String language = NpcGlobalClient.settings.nameSpawn.resolveLanguage(minecraft.options.languageCode);
        minecraft.gui.setScreen(NpcNamePoolScreen.pick(this, language, entityId, uuid, name -> {
            // Styles belong to the old text, so a different picked name starts unstyled.
            if (!name.equals(draft.name))
                draft.nameStyles = new JsonArray();
            draft.name = name;
            draft.randomName.enabled = false;
            previewDirty = true;
        }));
    }

    private void buildGreetings(int x, int y) {
        int end = toggleGrid(x, y, new ToggleSpec("interaction.inherit",
                () -> draft.inheritInteraction, () -> { draft.inheritInteraction = !draft.inheritInteraction; rebuild(); }));
        // Local settings are locked only when this NPC inherits and the global interaction is
        // enabled.
        boolean shared = draft.inheritInteraction && NpcGlobalClient.settings.interaction.enabled;
        // The child count before the next toggles marks where the widgets to lock begin.
        int first = children().size();
        end = toggleGrid(x, end + 10, new ToggleSpec("interaction.options",
                () -> draft.chatInteraction, () -> draft.chatInteraction = !draft.chatInteraction)
                , new ToggleSpec("interaction.sound",
                () -> draft.interactionSound, () -> draft.interactionSound = !draft.interactionSound));
        // Local interaction toggles are locked while the global settings apply.
        for (int i = first; i < children().size(); i++) if (children().get(i) instanceof AbstractWidget w) w.active = !shared;
        Button edit = add(t("interaction.mapping"), b -> {
            // Saving replaces the whole greeting list and clears the single greeting text.
            if (capture()) greetings = new NpcGreetingFlyout(draft.greetings,
                    rows -> { draft.greetings = rows; draft.greeting = ""; rebuild(); }, () -> greetings = null);
        }, x, end + 20, Math.max(120, font.width(t("interaction.mapping")) + 22));
        edit.active = !shared;
        add(t("interaction.global_settings"), b -> {
            if (capture()) NpcGlobalClient.open();
        }, NpcControls.after(edit), end + 20, Math.max(100, font.width(t("interaction.global_settings")) + 22));
        labels.add(new Label(x, end + 58, shared ? "interaction.using_global" : "interaction.using_local", 380));
        labels.add(new Label(x, end + 96, "interaction.mapping_help", 380));
    }

    private ItemStack blockIcon(String id) {
        // A leading "#" marks a tag id, and the "#" is stripped before parsing. Ids that fail to
        // parse get an empty icon.
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id);
        if (key == null) return ItemStack.EMPTY;
        if (id.startsWith("#")) {
            net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, key);
            // The icon comes from the first block in the tag that has an item form.
            for (var holder : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
                ItemStack stack = holder.value().asItem().getDefaultInstance();
                if (!stack.isEmpty()) return stack;
            }
            // An empty tag, or one with no block that has an item, shows a name tag.
            return Items.NAME_TAG.getDefaultInstance();
        }
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(key).asItem().getDefaultInstance();
    }

    /**
     * The catalog name decides the registry: a "tool" prefix means items, anything else means
     * blocks.
     */
    private boolean toolList() { return workCatalog.startsWith("tool"); }
    private boolean pickingWork() { return workCatalog.endsWith("_picker"); }
    /**
     * The tools list is filled from toolFilters() on first use. The live list is returned, so
     * toggles change the entry directly.
     */
    private List<String> workIds() { var e = cycleAction(); if (e.tools == null) e.tools = new ArrayList<>(e.toolFilters()); return toolList() ? e.tools : e.blocks; }
    /**
     * In block mode the stack must hold a BlockItem, or the cast throws.
     */
    private String workId(ItemStack stack) { return toolList() ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString() : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(((net.minecraft.world.item.BlockItem) stack.getItem()).getBlock()).toString(); }
    private ItemStack workIcon(String id) {
        if (!toolList()) return blockIcon(id);
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id);
        if (key == null) return ItemStack.EMPTY;
        // For item tags the first entry is used as it is. An empty tag falls through to the name
        // tag below.
        if (id.startsWith("#")) for (var holder : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, key))) return holder.value().getDefaultInstance();
        else return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key).getDefaultInstance();
        return Items.NAME_TAG.getDefaultInstance();
    }
    private Component workLabel(String id) { return !toolList() ? blockLabel(id) : id.startsWith("#") ? Component.literal(id) : Component.literal(workIcon(id).getHoverName().getString() + " · " + id); }

    private void buildBlockSelection() {
        List<String> ids = workIds();
        // pickerRows only grows, so an id unticked in this session stays listed and can be ticked
        // again. LinkedHashSet keeps first-seen order and drops duplicates.
        pickerRows.addAll(ids);
        java.util.ArrayList<String> rows = new java.util.ArrayList<>(pickerRows);
        cycleRowCount = rows.size();
        pickerList = NpcMappingList.items(font, middleLeft() + 24, 140, middleWidth() - 44, logicalH - 220, zoom, cycleScroll, rows, id -> t(pickerOriginal.contains(id) ? "work.existing" : "work.new").copy().append(" · ").append(workLabel(id)), this::workIcon,
                () -> blockInput, id -> { if (capture()) { blockInput = id; if (!ids.remove(id) && ids.size() < 1024) ids.add(id); rebuild(); } }, this::addRenderableWidget);
        // The list may adjust the scroll it was given, and the stored value is reused on the next
        // rebuild.
        cycleScroll = pickerList.scroll;
        // The ticks show a snapshot of the current ids, taken for this build.
        pickerList.checks(middleLeft(), new java.util.HashSet<>(ids), id -> {
            if (capture()) { blockInput = id; if (!ids.remove(id) && ids.size() < 1024) ids.add(id); rebuild(); }
        }, this::addRenderableWidget);
    }
    private Component blockLabel(String id) {
        if (id.startsWith("#")) return Component.literal(id);
        Identifier key = Identifier.tryParse(id);
        if (key == null) return Component.literal(id);
        var block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(key);
        return Component.literal(block.getName().getString() + " · " + id);
    }

    private void buildRespawn(int x, int y) {
        NpcRespawnSettings r = draft.respawn;
        toggleGrid(x, y, new ToggleSpec("respawn.enabled", () -> r.enabled, () -> { r.enabled = !r.enabled; rebuild(); }));
        labels.add(new Label(x, y + 32, r.enabled ? "respawn.active" : "respawn.inactive"));
        sectionDividers.add(y + 56);
        labels.add(new Label(x, y + 78, "respawn.timing"));
        inlineField("respawn.delaySeconds", x, y + 102, 180, 90, r.delaySeconds + "", 5, v -> r.delaySeconds = Integer.parseInt(v));
        labels.add(new Label(x, y + 142, "respawn.location"));
        select(t("respawn.location." + key(r.location)), b -> enumDropdown(b, "respawn.location",
                NpcRespawnSettings.Location.values(), draft.respawn.location,
                        v -> draft.respawn.location = v), x + 150, y + 136, 220);
        // bottom moves down when the custom point rows are shown, so the divider and hints follow
        // them.
        int bottom = y + 180;
        if (r.location == NpcRespawnSettings.Location.CUSTOM) {
            coordinates("respawn.point", x, y + 182, r.point.x, r.point.y, r.point.z, (axis, v) -> {
                if (axis == 0) r.point.x = v; else if (axis == 1) r.point.y = v; else r.point.z = v;
            });
            add(t("cycle.here"), b -> {
                if (capture()) { BlockPos p = minecraft.player.blockPosition();
                    // The current dimension is stored along with the block position, so the point
                    // refers to where the player stands.
                    r.point.x = p.getX(); r.point.y = p.getY(); r.point.z = p.getZ(); r.dimension = minecraft.level.dimension().identifier().toString(); rebuild(); }
            }, coordinateEnd, y + 182, logicalW - 28 - coordinateEnd);
            field("respawn.dimension", x, y + 228, 300, r.dimension, 128, v -> r.dimension = v);
            bottom = y + 262;
        }
        sectionDividers.add(bottom);
        labels.add(new Label(x, bottom + 22, "respawn.hint"));
        if (draft.invulnerable) labels.add(new Label(x, bottom + 86, "respawn.invulnerable"));
    }

    private int buildUnloadedExecution(int x, int y, int width) {
        // Room is left at the right for the toggle, and the width stays at least 1.
        int labelWidth = Math.max(1, width - 42);
        int top = y + 8;
        labels.add(new Label(x, top, "cycle.unloaded.enabled", labelWidth));
        // The row is at least 20 high to fit the toggle.
        int height = Math.max(20, NpcLabelUi.height(font, t("cycle.unloaded.enabled"), labelWidth));
        addRenderableWidget(NpcControls.standaloneToggle(x + width - 28, top,
                t("cycle.unloaded.enabled"), () -> draft.dayCycle.unloadedExecution.enabled,
                b -> { if (capture()) { draft.dayCycle.unloadedExecution.enabled
                        = !draft.dayCycle.unloadedExecution.enabled; rebuild(); } }));
        labels.add(new Label(x, top + height + 8, "cycle.unloaded.hint", width));
        // The result is the y just below the hint, where the rest of the page continues.
        return top + height + 16 + NpcLabelUi.height(font, t("cycle.unloaded.hint"), width);
    }

    private void buildDayCycle(int x, int y) {
        sectionDividers.add(y + 30);
        boolean picking = workPage && pickingWork();
        if (!picking) {
                addRenderableWidget(NpcControls.toggle(middleLeft() + 144, 100,
                        Math.min(160, middleWidth() - 144), t("cycle.enabled"), () -> draft.dayCycle.enabled,
                        b -> draft.dayCycle.enabled = !draft.dayCycle.enabled));
                // New entries take the first free 1000-tick slot of the day.
                add(t("cycle.add"), b -> { if (capture()) {
                    // At 12 times the button does nothing, and no status is shown.
                    if (draft.dayCycle.entries.size() >= 12) return;
                    var e = new net.lorvifen.npc.NpcDayCycle.Entry(); boolean free = false;
                    // Candidate starts are 0, 1000, … 23000. A slot is taken if an existing entry
                    // contains its first or last tick, or starts strictly inside it. With entries
                    // 0–1000 and 2000–3000, the first free slot is 1000, giving 1000–2000. The
                    // last slot wraps, so 23000 gives end 0.
                    for (int start = 0; start < 24_000; start += 1_000) {
                        boolean overlap = false;
                        for (var old : draft.dayCycle.entries) if (old.contains(start) || old.contains(start + 999)
                                || old.start > start && old.start < start + 1_000) { overlap = true; break; }
                        if (!overlap) { e.start = start; e.end = (start + 1_000) % 24_000; free = true; break; }
                    }
                    // All 24 slots overlap something, so nothing is added.
                    if (!free) { status = t("cycle.full").getString(); return; }
                    locate(e);
                    draft.dayCycle.entries.add(e); cycleIndex = draft.dayCycle.entries.size() - 1;
                    // actionsDefined keeps addCycleAction from copying this new time into a first
                    // sub-action.
                    e.activity = net.lorvifen.npc.NpcDayCycle.Activity.WAIT; e.actionsDefined = true;
                    // The new time is expanded and every sub-page is closed, so its own settings
                    // are shown.
                    expandedTimes.add(cycleIndex); actionPage = false; workPage = false; drmActionPage = false;
                    rebuild();
                } }, middleLeft(), 100, 76);
        }
        // The unloaded-execution block shows only on the time page, and it pushes the page content
        // down.
        if (!actionPage && !workPage && !drmActionPage) {
        y = buildUnloadedExecution(x, y, logicalW - 38 - x);
        }
        // Return before any index access when there are no times.
        if (draft.dayCycle.entries.isEmpty()) { labels.add(new Label(x, y + 48, "cycle.empty")); return; }
        // The list is non-empty here, but cycleIndex may point past its end after edits elsewhere.
        cycleIndex = Math.min(cycleIndex, draft.dayCycle.entries.size() - 1);
        var entry = draft.dayCycle.entries.get(cycleIndex);
        var e = cycleAction();
        // The warning shows only for MINE, FARM or LUMBER work that respects mob griefing while
        // the world rule is off. It is also suppressed on the plain action page.
        if ((!actionPage || workPage) && !worldMobGriefing && e.respectMobGriefing
                && e.activity == net.lorvifen.npc.NpcDayCycle.Activity.WORK
                && (e.work == net.lorvifen.npc.NpcDayCycle.Work.MINE
                || e.work == net.lorvifen.npc.NpcDayCycle.Work.FARM || e.work == net.lorvifen.npc.NpcDayCycle.Work.LUMBER)) {
            labels.add(new Label(x, y, "cycle.blocked_griefing"));
            add(t("work.allow"), b -> {
                if (capture()) { cycleAction().respectMobGriefing = false; saveDraft(); rebuild(); }
            }, x + 260, y - 6, 114);
        }
        // Time/sub-action tree first, then the selected settings page.
        buildTimeTree();
        if (!picking) {
        add(t("cycle.remove"), b -> removeCheckedTimes(), middleLeft() + Math.min(76, Math.max(40, font.width(t("cycle.add")) + 22)) + 6, 100, 80)
                .active = !checkedTimes.isEmpty();
        }
        // The transfer filter page applies only to these activities. For any other activity the
        // flag is ignored and the normal page is built.
        if (actionPage && transferFilterPage && (e.activity == net.lorvifen.npc.NpcDayCycle.Activity.TAKE_ITEMS
                || e.activity == net.lorvifen.npc.NpcDayCycle.Activity.MOVE_BLOCK
                || e.activity == net.lorvifen.npc.NpcDayCycle.Activity.WORK
                && (net.lorvifen.npc.NpcJobTask.handles(e.work)
                        || e.work == net.lorvifen.npc.NpcDayCycle.Work.GATHER))) { buildTransferFilter(x, y, e); return; }
        if (drmActionPage) { buildDrm(x, y, true); return; }
        if (workPage) { buildWork(x, y, e); return; }
        if (actionPage) { buildAction(x, y, e); return; }
        // The field callbacks look up the entry through cycleIndex when the value is written, not
        // through the captured entry.
        field("cycle.name", x, y + 48, 256, entry.name, 40, v -> draft.dayCycle.entries.get(cycleIndex).name = v);
        Button applyName = addRenderableWidget(NpcControls.icon(x + 262, y + 47, 20,
                Component.literal("✓"), t("cycle.name.apply"), b -> {
                    if (capture()) rebuild();
                }));
        DrmClientBridge.hoverAdd(hover, applyName.getX(), applyName.getY(), applyName.getWidth(), applyName.getHeight(), t("cycle.name.apply").getString());
        field("cycle.start", x, y + 90, 100, entry.start + "", 5, v -> draft.dayCycle.entries.get(cycleIndex).start = Integer.parseInt(v));
        field("cycle.end", x + 190, y + 90, 100, entry.end + "", 5, v -> draft.dayCycle.entries.get(cycleIndex).end = Integer.parseInt(v));
        int hintWidth = logicalW - 38 - x;
        labels.add(new Label(x, y + 118, "cycle.ticks.hint", hintWidth));
        int selectionY = y + 138 + NpcLabelUi.height(font, t("cycle.ticks.hint"), hintWidth);
        labels.add(new Label(x, selectionY, "cycle.selection"));
        select(t("cycle.selection." + key(entry.selection)), b -> enumPicker("cycle.selection", net.lorvifen.npc.NpcDayCycle.Selection.values(),
                v -> draft.dayCycle.entries.get(cycleIndex).selection = v), x + 128, selectionY - 6, 246);
        sectionDividers.add(selectionY + 24);
        labels.add(new Label(x, selectionY + 42, "cycle.tree.hint"));
        // Splitting evenly also switches selection to RANDOM, since equal chances only matter
        // there.
        add(t("probability.equal"), b -> { if (capture()) {
            NpcProbability.equal(entry.actions, (row, v) -> row.chance = v); entry.selection = net.lorvifen.npc.NpcDayCycle.Selection.RANDOM; rebuild(); } }, x, selectionY + 70, 180)
                .active = !entry.actions.isEmpty();
        labels.add(new Label(x, selectionY + 108, "cycle.probability.hint"));
    }

    private void removeCheckedTimes() {
        if (!capture()) return;
        // Expanded rows are remembered by entry so they stay open after indices shift.
        Set<net.lorvifen.npc.NpcDayCycle.Entry> expanded = Collections.newSetFromMap(new IdentityHashMap<>());
        // Stale indices past the end of the list are skipped.
        for (int i : expandedTimes) if (i < draft.dayCycle.entries.size()) expanded.add(draft.dayCycle.entries.get(i));
        // checkedTimes compares by identity, so only the exact checked Entry objects are removed,
        // even if others are equal.
        draft.dayCycle.entries.removeIf(checkedTimes::contains);
        checkedTimes.clear(); checkedActions.clear(); expandedTimes.clear();
        for (int i = 0; i < draft.dayCycle.entries.size(); i++) {
            if (expanded.contains(draft.dayCycle.entries.get(i))) expandedTimes.add(i);
        }
        // Math.max keeps cycleIndex at 0 when every time was removed.
        cycleIndex = Math.min(cycleIndex, Math.max(0, draft.dayCycle.entries.size() - 1));
        actionIndex = 0; actionPage = false; workPage = false; drmActionPage = false; rebuild();
    }

    private void addCycleAction(int index, net.minecraft.client.gui.components.Button anchor) {
        if (!capture()) return;
        cycleIndex = index;
        var root = draft.dayCycle.entries.get(index);
        // A time holds at most 16 sub-actions.
        if (root.actions.size() >= 16) return;
        List<NpcChoiceFlyout.Choice> options = scheduleActionChoices();
        choice = new NpcChoiceFlyout(t("activity"), options, id -> {
            // A time without sub-actions keeps its own settings as the first sub-action.
            if (root.actions.isEmpty() && !root.actionsDefined) {
                // The JSON round trip builds a separate Entry from the time's current settings.
                // Clearing the copy's actions and name then leaves the root untouched.
                var legacy = net.lorvifen.npc.NpcSettings.GSON.fromJson(
                        net.lorvifen.npc.NpcSettings.GSON.toJson(root), net.lorvifen.npc.NpcDayCycle.Entry.class);
                legacy.actions.clear(); legacy.name = ""; root.actions.add(legacy);
            }
            root.actionsDefined = true;
            var action = new net.lorvifen.npc.NpcDayCycle.Entry(); applyScheduleAction(action, id); locate(action);
            // The new sub-action gets whatever share of 100 is left, with null chances counted as
            // 0. Existing chances of 60 and 25 give 15. A total of 100 or more gives 0. A copied
            // legacy row counts toward the total too.
            action.chance = Math.max(0, 100 - root.actions.stream().mapToDouble(a -> a.chance == null ? 0 : a.chance).sum());
            // A sub-action added under a checked time is checked too, so the two checked sets stay
            // consistent.
            root.actions.add(action); if (checkedTimes.contains(root)) checkedActions.add(action); actionIndex = root.actions.size() - 1; expandedTimes.add(index); actionPage = true; transferFilterPage = false; workPage = false; drmActionPage = false;
            rebuild();
        }, () -> choice = null).schedule(anchor, "");
    }

    private List<net.lorvifen.npc.core.NpcScheduleActionTypes.Choice> scheduleActionTypes() {
        return net.lorvifen.npc.core.NpcScheduleActionTypes.choices(
                java.util.Arrays.stream(net.lorvifen.npc.NpcDayCycle.Activity.values()).map(Enum::name).toList(),
                java.util.Arrays.stream(net.lorvifen.npc.NpcDayCycle.Work.values()).map(Enum::name).toList());
    }
    private List<NpcChoiceFlyout.Choice> scheduleActionChoices() {
        return scheduleActionTypes().stream().map(v -> new NpcChoiceFlyout.Choice(v.id(), t(v.id()), true,
                v.work().equals("STATION") ? t("work.station.hint") : Component.empty())).toList();
    }
    private Component scheduleActionLabel(net.lorvifen.npc.NpcDayCycle.Entry entry) {
        return t(net.lorvifen.npc.core.NpcScheduleActionTypes.current(entry.activity.name(), entry.work.name()).id());
    }
    private void applyScheduleAction(net.lorvifen.npc.NpcDayCycle.Entry entry, String id) {
        // The id must be one of scheduleActionTypes(), or orElseThrow fails.
        var selected = scheduleActionTypes().stream().filter(v -> v.id().equals(id)).findFirst().orElseThrow();
        // Choosing REST on an entry that is already SLEEP keeps SLEEP. Every other choice
        // overwrites the activity.
        if (!selected.activity().equals("REST") || entry.activity != net.lorvifen.npc.NpcDayCycle.Activity.SLEEP)
            entry.activity = net.lorvifen.npc.NpcDayCycle.Activity.valueOf(selected.activity());
        // An empty work id leaves the entry's current work unchanged.
        if (!selected.work().isEmpty()) entry.work = net.lorvifen.npc.NpcDayCycle.Work.valueOf(selected.work());
    }
    private void scheduleActionPicker(net.lorvifen.npc.NpcDayCycle.Entry entry, net.minecraft.client.gui.components.Button anchor) {
        if (!capture()) return;
        choice = new NpcChoiceFlyout(t("activity"), scheduleActionChoices(), id -> {
            // Changing the action type resets the inspector, because its entry and scroll belong
            // to the previous type.
            applyScheduleAction(entry, id); actionPage = true; drmActionPage = false; transferFilterPage = false; workPage = false; inspectorEntry = null; inspectorScroll = 0;
            rebuild();
        }, () -> choice = null).schedule(anchor, net.lorvifen.npc.core.NpcScheduleActionTypes.current(entry.activity.name(), entry.work.name()).id());
    }
    private void scheduleActionControl(int x, int y, int minimum, net.lorvifen.npc.NpcDayCycle.Entry entry) {
        Component label = scheduleActionLabel(entry);
        // The width is at least the minimum or the label plus padding, but never past 28 px from
        // the right edge.
        select(label, b -> scheduleActionPicker(entry, b), x, y,
                Math.min(logicalW - x - 28, Math.max(minimum, font.width(label) + 28)));
    }

    private void buildDormantMusic(int x, int y, NpcDayCycle.Entry e) {
        // The text column is the space left of a 40-unit right margin, never below 120. For
        // example, logicalW 960 and x 200 give 720.
        int available = Math.max(120, logicalW - x - 40);
        int row = cookingText(x, y, available, t("music.dormant"));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_melody", e.music.melody));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_instrument", e.music.instrument));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_hand", t("music.hand." + key(e.music.hand))));
        row = cookingText(x, row, available, Component.translatable("lorvifen_npc.music.saved_resume", t("music.resume." + key(e.music.resume))));
        cookingText(x, row, available, t(e.music.loop ? "music.saved_loop" : "music.saved_once"));
    }

    private void buildAction(int x, int y, NpcDayCycle.Entry e) {
        // Work entries are laid out by buildWorkAction alone. Nothing below is added for them from
        // this call.
        if (e.activity == NpcDayCycle.Activity.WORK) {
            buildWorkAction(x, e);
            return;
        }
        inlineField("cycle.action.name", x, y + 44, 110, 152, e.name, 40, v -> cycleAction().name = v);
        // A null chance is shown as 100.0. Once this box is saved, the entry holds an explicit
        // value.
        field("greetings.chance", x + 282, y + 44, 92, "" + (e.chance == null ? 100.0 : e.chance), 7, v -> cycleAction().chance = Double.parseDouble(v));
        labels.add(new Label(x, y + 78, "activity"));
        scheduleActionControl(x + 110, y + 72, 264, e);
        sectionDividers.add(y + 102);
        // Default position of the closing divider. The REST/SLEEP branch moves it to y + 216 and
        // the MINE branch to y + 280, so the pause toggle and pose selector sit below whatever was
        // laid out.
        int bottom = y + 182;
        // These activities return early, so they get no closing divider, pause toggle or pose
        // selector from this method.
        if (e.activity == NpcDayCycle.Activity.PLAY_MUSIC) {
            buildDormantMusic(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.RIDE) {
            buildRide(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.TAKE_ITEMS || e.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
            buildTransfer(x, y, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.DRM) {
            buildDrmAction(x, y + 116, e);
            return;
        } else if (e.activity == NpcDayCycle.Activity.REST || e.activity == NpcDayCycle.Activity.SLEEP) {
            labels.add(new Label(x, y + 122, "rest.mode"));
            select(t(e.activity == NpcDayCycle.Activity.SLEEP ? "rest.bed" : "rest.location"), b -> {
                // Every action that mutates and rebuilds first calls capture(). When it returns
                // false, the action stops before anything is changed or rebuilt.
                if (!capture()) {
                    return;
                }
                choice = new NpcChoiceFlyout(t("rest.mode"), List.of(
                    new NpcChoiceFlyout.Choice("REST", t("rest.location")),
                    new NpcChoiceFlyout.Choice("SLEEP", t("rest.bed"))), id -> {
                    // The choice ids must match the Activity constant names exactly, or valueOf
                    // throws.
                    e.activity = NpcDayCycle.Activity.valueOf(id);
                    rebuild();
                }, () -> choice = null);
            }, x + 110, y + 116, 264);
            if (e.activity == NpcDayCycle.Activity.SLEEP) {
                add(t("houses.title"), b -> {
                    if (capture()) {
                        category = Category.RESIDENCE;
                        rebuild();
                    }
                }, x, y + 150, 180);
                toggleGrid(x, y + 182, new ToggleSpec("sleepOpenDoors", () -> draft.sleepOpenDoors, () -> draft.sleepOpenDoors = !draft.sleepOpenDoors),
                    new ToggleSpec("sleepEmptyHands", () -> draft.sleepEmptyHands, () -> draft.sleepEmptyHands = !draft.sleepEmptyHands));
            } else {
                if (!e.relativeToNpc) {
                    coordinates("cycle", x, y + 150, e.x, e.y, e.z, (axis, v) -> {
                        if (axis == 0) {
                            e.x = v;
                        } else if (axis == 1) {
                            e.y = v;
                        } else {
                            e.z = v;
                        }
                    });
                    add(t("cycle.here"), b -> {
                        if (capture()) {
                            locate(e);
                            rebuild();
                        }
                    }, coordinateEnd, y + 150, logicalW - 28 - coordinateEnd);
                } else {
                    labels.add(new Label(x, y + 156, "cycle.npc_center"));
                }
                centerChoice(x + 184, y + 182, e);
            }
            bottom = y + 216;
        } else if (e.activity == NpcDayCycle.Activity.FOLLOW) {
            // Until an entry owns its follow distances it shows the global values from draft. On
            // the first edit of either box, both global values are copied into the entry before
            // the flag is set, so the box the player did not touch keeps the value it showed
            // instead of an unset one.
            inlineField("followStart", x, y + 116, 190, 70, "" + (e.followDistances ? e.followStart : draft.followStart), 8, v -> {
                NpcDayCycle.Entry a = cycleAction();
                if (!a.followDistances) {
                    a.followStart = draft.followStart;
                    a.followStop = draft.followStop;
                }
                a.followDistances = true;
                a.followStart = Double.parseDouble(v);
            });
            // Same copy-on-first-edit rule as followStart, so either box can be edited first.
            inlineField("followStop", x, y + 144, 190, 70, "" + (e.followDistances ? e.followStop : draft.followStop), 8, v -> {
                NpcDayCycle.Entry a = cycleAction();
                if (!a.followDistances) {
                    a.followStart = draft.followStart;
                    a.followStop = draft.followStop;
                }
                a.followDistances = true;
                a.followStop = Double.parseDouble(v);
            });
        } else {
            if (!e.relativeToNpc) {
                coordinates("cycle", x, y + 116, e.x, e.y, e.z, (axis, v) -> {
                    NpcDayCycle.Entry a = cycleAction();
                    if (axis == 0) {
                        a.x = v;
                    } else if (axis == 1) {
                        a.y = v;
                    } else {
                        a.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(cycleAction());
                        rebuild();
                    }
                }, coordinateEnd, y + 116, logicalW - 28 - coordinateEnd);
            } else {
                labels.add(new Label(x, y + 122, "cycle.npc_center"));
            }
            if (e.activity == NpcDayCycle.Activity.WANDER || e.activity == NpcDayCycle.Activity.WORK) {
                inlineField("cycle.radius", x, y + 148, 110, 48, "" + e.radius, 2, v -> cycleAction().radius = Integer.parseInt(v));
            }
            centerChoice(x + 184, y + 148, e);
            if (e.activity == NpcDayCycle.Activity.WORK) {
                labels.add(new Label(x, y + 186, "activity"));
                scheduleActionControl(x + 110, y + 180, 264, e);
                bottom = y + 210;
                if (e.work == NpcDayCycle.Work.MINE) {
                    select(t("blockFilter." + key(e.blockFilter)), b -> enumPicker("blockFilter", NpcDayCycle.Filter.values(), v -> cycleAction().blockFilter = v), x, y + 208, 190);
                    Button blocksButton = add(t("work.choose_blocks").copy().append(" (" + e.blocks.size() + ")"), b -> {
                        if (capture()) {
                            workPage = true;
                            workCatalog = "blocks";
                            rebuild();
                        }
                    }, x + 200, y + 208, 100);
                    add(t("work.choose_tool"), b -> {
                        if (capture()) {
                            workPage = true;
                            workCatalog = "tool";
                            rebuild();
                        }
                    }, NpcControls.after(blocksButton), y + 208, 66);
                    toggleGrid(x, y + 244, new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> { e.respectMobGriefing = !e.respectMobGriefing; rebuild(); }));
                    bottom = y + 280;
                }
            }
        }
        sectionDividers.add(bottom);
        toggleGrid(x, bottom + 14, new ToggleSpec("cycle.pause", () -> cycleAction().pauseForInteraction, () -> cycleAction().pauseForInteraction = !cycleAction().pauseForInteraction));
        labels.add(new Label(x, bottom + 54, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        // An empty pose means the global pose is inherited. A key with no matching motion is shown
        // as the raw key, and a known motion gets its display name.
        select(e.pose.isEmpty() ? t("global.inherit") : pose == null ? Component.literal(e.pose) : NpcPoseName.label(pose),
            this::cyclePosePicker, x + 110, bottom + 48, 264);
    }

    private void createJobField(String id, int x, int y, int labelWidth, int width, String value, int max, Consumer<String> setter) {
        inlineField(id, x, y, labelWidth, width, value, max, setter);
        // Indexed ids fall back to a shared key. For example, "create_job.address.2" becomes
        // "create_job.address" and "factory.material.count.0" becomes "factory.material.count".
        // Any other id keeps its own label.
        String label = id.startsWith("create_job.address.") ? "create_job.address"
            : id.startsWith("factory.material.count.") ? "factory.material.count" : id;
        if (!label.equals(id)) {
            // Indexed fields share one label: replace the label inlineField just added.
            labels.remove(labels.size() - 1);
            labels.add(new Label(x, y + 5, label, labelWidth - 6));
            // The box's message uses the shared key too, so it matches the label drawn beside it.
            fields.get(id).setMessage(t(label));
        }
    }

    private int buildKinetics(int x, int y, NpcDayCycle.Entry e) {
        return new NpcKineticWorkForm(font, b -> addRenderableWidget(b), this::inlineField,
            (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
            .build(this, x, y, Math.max(180, logicalW - x - 40), e, kineticStatus, () -> {
                if (!capture()) {
                    return;
                }
                // Valve work passes 2 to the picker and every other kinetic work passes 1.
                NpcCookingBlockPicker.startKinetic(this, e.work == NpcDayCycle.Work.CREATE_VALVE ? 2 : 1, pos -> {
                    NpcKineticWorkSettings p = e.kinetics;
                    String dimension = minecraft.level.dimension().identifier().toString();
                    // A saved position only makes sense in the dimension it was recorded in.
                    // Picking a target in another dimension clears positionSet, so the old
                    // coordinates are not paired with the new dimension.
                    if (!p.dimension.equals(dimension)) {
                        p.positionSet = false;
                    }
                    p.targetSet = true;
                    p.dimension = dimension;
                    p.x = pos.getX();
                    p.y = pos.getY();
                    p.z = pos.getZ();
                    // Picking a block switches the entry to NPC-centred.
                    e.relativeToNpc = true;
                });
            }, () -> {
                BlockPos pos = minecraft.player.blockPosition();
                NpcKineticWorkSettings p = e.kinetics;
                // The position and its dimension are written only when the form allows a position.
                // Otherwise nothing changes, including the dimension.
                if (!NpcKineticWorkForm.canPosition(p)) {
                    return;
                }
                p.dimension = minecraft.level.dimension().identifier().toString();
                p.positionSet = true;
                p.positionX = pos.getX();
                p.positionY = pos.getY();
                p.positionZ = pos.getZ();
            });
    }

    private void pickCreateSeat(NpcDayCycle.Entry e) {
        if (!capture()) {
            return;
        }
        NpcCookingBlockPicker.startSeat(this, pos -> {
            NpcRideSettings policy = e.ride;
            policy.seatDimension = minecraft.level.dimension().identifier().toString();
            policy.seatX = pos.getX();
            policy.seatY = pos.getY();
            policy.seatZ = pos.getZ();
            // Picking a seat stores its dimension and block position and switches the entry to
            // NPC-centred.
            e.relativeToNpc = true;
        });
    }

    private void editTrainRide(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        // The binding screen receives this entity's id, uuid and revision along with the entry's
        // work site. The callback stores the result on the entry and rebuilds.
        minecraft.gui.setScreen(new NpcTrainBindingScreen(this, entityId, uuid, revision, entry.workSite.id,
            entry.ride.train, binding -> {
                entry.ride.train = binding;
                rebuild();
            }));
    }

    private void chooseTrainRide(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        choice = new NpcChoiceFlyout(t("ride.target_kind"), List.of(
            new NpcChoiceFlyout.Choice("vehicle", t("ride.vehicle")),
            new NpcChoiceFlyout.Choice("seat", t("ride.create_seat")),
            new NpcChoiceFlyout.Choice("train", t("train.mode").copy().append(" ")
                .append(t("train.experimental.short").copy().withStyle(ChatFormatting.RED)), true,
                t("train.experimental"))), id -> {
            // The flyout is closed before the train screen opens, so it is not left set when this
            // screen is shown again.
            choice = null;
            if (id.equals("train")) {
                editTrainRide(entry);
                return;
            }
            // Choosing vehicle or seat keeps the train binding and only deselects it, so switching
            // back to train reopens the same binding.
            if (entry.ride.train != null) {
                entry.ride.train.selected = false;
            }
            entry.ride.createSeat = id.equals("seat");
            rebuild();
        }, () -> choice = null);
    }

    private void buildRide(int x, int y, NpcDayCycle.Entry e) {
        NpcRideSettings policy = e.ride;
        int row = y;
        // Train mode needs both a binding and its selected flag. A binding left with selected ==
        // false keeps its settings but shows vehicle or seat mode.
        boolean train = policy.train != null && policy.train.selected;
        if (train) {
            int trainWarningWidth = Math.max(120, logicalW - x - 40);
            labels.add(new Label(x, row, "train.experimental", trainWarningWidth));
            // The warning may wrap, so the next row starts below its measured height plus a
            // 10-unit gap.
            row += NpcLabelUi.height(font, t("train.experimental"), trainWarningWidth) + 10;
        }
        select(t(train ? "train.mode" : policy.createSeat ? "ride.create_seat" : "ride.vehicle"),
            b -> chooseTrainRide(e), x, row, 240);
        row += 34;
        if (train) {
            Button configured = select(t("train.configure"), b -> editTrainRide(e), x, row,
                Math.max(180, logicalW - x - 72));
            addFind(t("train.configure"), b -> editTrainRide(e), NpcControls.after(configured), row, 24);
            row += 34;
            row = toggleGrid(x, row, new ToggleSpec("train.enabled", () -> policy.train.enabled,
                () -> policy.train.enabled = !policy.train.enabled));
            // Train mode shows only the enable toggle, timeout and pause, then returns before the
            // radius and seat fields.
            inlineField("ride.timeout", x, row, 190, 64, "" + policy.timeout, 4, v -> policy.timeout = Integer.parseInt(v));
            row += 34;
            row = toggleGrid(x, row, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> e.pauseForInteraction = !e.pauseForInteraction));
            labels.add(new Label(x, row + 6, "train.binding_help", Math.max(120, logicalW - x - 40)));
            return;
        }
        if (policy.createSeat) {
            int width = Math.max(120, logicalW - x - 72);
            // An empty seat dimension means no Create seat has been picked yet.
            Component point = policy.seatDimension.isEmpty() ? t("ride.create_unselected")
                : Component.translatable("lorvifen_npc.ride.create_selected", policy.seatDimension,
                    policy.seatX, policy.seatY, policy.seatZ);
            Button seatControl = select(point, b -> pickCreateSeat(e), x, row, width);
            addFind(t("ride.create_pick"), b -> pickCreateSeat(e), NpcControls.after(seatControl), row, 24);
            row += 34;
        } else {
            labels.add(new Label(x, row + 6, "ride.target"));
            row += 24;
            // An empty target means the nearest vehicle is used. Otherwise the stored name is
            // shown, or the raw target when no name was saved.
            Button target = select(policy.target.isEmpty() ? t("ride.nearest") : Component.literal(policy.name.isEmpty() ? policy.target : policy.name), b -> {
                if (capture()) {
                    // rideTarget marks this entry as the one the ride_targets request was made
                    // for.
                    rideTarget = e;
                    send("ride_targets", "");
                }
            }, x, row, Math.max(120, Math.min(280, logicalW - x - 92)));
            addFind(t("ride.catalog"), b -> {
                if (capture()) {
                    rideTarget = e;
                    send("ride_targets", "");
                }
            }, NpcControls.after(target), row, 24);
            row += 32;
            add(t("ride.use_nearest"), b -> {
                if (capture()) {
                    // Clearing both name and target returns the entry to nearest-vehicle mode.
                    policy.name = "";
                    policy.target = "";
                    rebuild();
                }
            }, x, row, 180);
            row += 34;
            select(t(e.relativeToNpc ? "cycle.npc_center" : "cycle.fixed_center"), b -> {
                if (capture()) {
                    e.relativeToNpc = !e.relativeToNpc;
                    rebuild();
                }
            }, x, row, 240);
            row += 34;
            if (!e.relativeToNpc) {
                coordinates("cycle", x, row, e.x, e.y, e.z, (axis, v) -> {
                    if (axis == 0) {
                        e.x = v;
                    } else if (axis == 1) {
                        e.y = v;
                    } else {
                        e.z = v;
                    }
                    // Typing any coordinate marks the entry as located.
                    e.located = true;
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(e);
                        rebuild();
                    }
                }, coordinateEnd, row, logicalW - 28 - coordinateEnd);
                row += 40;
            }
        }
        inlineField("ride.radius", x, row, 190, 64, "" + policy.radius, 2, v -> policy.radius = Integer.parseInt(v));
        row += 30;
        // The seat index is offered only for vehicle targets, not for a picked Create seat.
        if (!policy.createSeat) {
            inlineField("ride.seat", x, row, 190, 64, "" + policy.seat, 3, v -> policy.seat = Integer.parseInt(v));
            row += 30;
        }
        inlineField("ride.timeout", x, row, 190, 64, "" + policy.timeout, 4, v -> policy.timeout = Integer.parseInt(v));
        row += 32;
        row = toggleGrid(x, row, new ToggleSpec("ride.dismount", () -> policy.dismountAtEnd, () -> policy.dismountAtEnd = !policy.dismountAtEnd));
        row = toggleGrid(x, row, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction, () -> e.pauseForInteraction = !e.pauseForInteraction));
        int width = Math.max(120, logicalW - x - 40);
        labels.add(new Label(x, row + 6, policy.createSeat ? "ride.create_help" : "ride.help", width));
    }

    private void centerChoice(int x, int y, NpcDayCycle.Entry e) {
        select(t(e.relativeToNpc ? "cycle.npc_center" : "cycle.fixed_center"), b -> {
            if (capture()) {
                e.relativeToNpc = !e.relativeToNpc;
                rebuild();
            }
        }, x, y, 190);
    }

    private void buildTransfer(int x, int y, NpcDayCycle.Entry e) {
        NpcTransferSettings policy = e.transfer;
        // A block move starts out targeting its own source position.
        if (e.activity == NpcDayCycle.Activity.MOVE_BLOCK && !policy.destinationSet) {
            policy.destination.x = e.x; policy.destination.y = e.y; policy.destination.z = e.z;
            policy.destinationSet = true;
        }
        if (!e.relativeToNpc) coordinates("cycle", x, y + 116, e.x, e.y, e.z,
                (axis, value) -> { NpcDayCycle.Entry a = cycleAction();
                    if (axis == 0) a.x = value; else if (axis == 1) a.y = value; else a.z = value; });
        if (e.relativeToNpc) labels.add(new Label(x, y + 122, "cycle.npc_center"));
        else add(t("cycle.here"), button -> { if (capture()) {
                locate(cycleAction()); rebuild(); } }, coordinateEnd, y + 116, logicalW - 28 - coordinateEnd);

        // Choosing "npc" also sets area to true. Only "block" clears area.
        select(t(e.relativeToNpc ? "cycle.npc_center" : policy.area ? "transfer.fixed_area" : "transfer.fixed_block"),
                button -> { if (!capture()) return;
                choice = new NpcChoiceFlyout(t("cycle.center"), List.of(new NpcChoiceFlyout.Choice("block", t("transfer.fixed_block")),
                        new NpcChoiceFlyout.Choice("area", t("transfer.fixed_area")), new NpcChoiceFlyout.Choice("npc", t("cycle.npc_center"))),
                        id -> { e.relativeToNpc = id.equals("npc"); policy.area = !id.equals("block"); rebuild(); },
                        () -> choice = null); },
                x, y + 146, 176);
        // The radius field takes at most two characters.
        inlineField("cycle.radius", x + 188, y + 146, 98, 48, e.radius + "", 2,
                value -> cycleAction().radius = Integer.parseInt(value));
        int row = y + 178;
        if (e.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
            coordinates("destination", x, row, policy.destination.x, policy.destination.y, policy.destination.z,
                    (axis, value) -> { NpcTransferSettings p = cycleAction().transfer; p.destinationSet = true;
                        if (axis == 0) p.destination.x = value; else if (axis == 1) p.destination.y = value; else p.destination.z = value; });
            add(t("cycle.here"), button -> { if (capture()) {
                    BlockPos pos = minecraft.player.blockPosition();
                    policy.destination.x = pos.getX(); policy.destination.y = pos.getY(); policy.destination.z = pos.getZ();
                    policy.destinationSet = true; rebuild(); } }, coordinateEnd, row, logicalW - 28 - coordinateEnd);
            row += 32;
        } else {
            labels.add(new Label(x, row + 6, "transfer.amount"));
            select(t("amount." + key(policy.amount)), button -> enumPicker("amount",
                    NpcTransferSettings.Amount.values(),
                    v -> cycleAction().transfer.amount = v),
                    x + 80, row, 280);
            row += 32;
            // Kinds and count only apply to the BATCH amount, so they are laid out only then.
            if (policy.amount == NpcTransferSettings.Amount.BATCH) {
                inlineField("transfer.kinds", x, row, 94, 48, policy.kinds + "", 2,
                        value -> cycleAction().transfer.kinds = Integer.parseInt(value));
                inlineField("transfer.count", x + 180, row, 124, 48, policy.count + "", 4,
                        value -> cycleAction().transfer.count = Integer.parseInt(value));
                row += 32;
            }
        }
        labels.add(new Label(x, row + 6, "transfer.filter"));
        Button transferFilter = select(t("filter." + key(policy.filter.mode)), button -> enumPicker("filter",
                NpcActionFilter.Mode.values(), value -> cycleAction().transfer.filter.mode = value),
                x + 80, row, 150);
        add(t(e.activity == NpcDayCycle.Activity.MOVE_BLOCK ? "work.choose_blocks" : "transfer.choose"),
                button -> { if (capture()) { transferFilterPage = true; rebuild(); } },
                NpcControls.after(transferFilter), row, logicalW - 28 - NpcControls.after(transferFilter));
        row += 32;

        labels.add(new Label(x, row + 6, "transfer.hand"));
        select(t("hand." + key(policy.hand)), button -> enumPicker("hand",
                NpcTransferSettings.Hand.values(), value -> cycleAction().transfer.hand = value),
                x + 80, row, 150);
        inlineField("transfer.interval", x + 240, row, 80, 54, policy.interval + "", 4,
                value -> cycleAction().transfer.interval = Integer.parseInt(value));
        row += 30; sectionDividers.add(row);

        toggleGrid(x, row + 12, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> cycleAction().pauseForInteraction = !cycleAction().pauseForInteraction));
        labels.add(new Label(x, row + 46, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        // An empty pose shows "inherit". A pose name with no matching motion is shown literally.
        Component poseLabel = e.pose.isEmpty() ? t("global.inherit") : pose == null
                ? Component.literal(e.pose) : NpcPoseName.label(pose);
        select(poseLabel, this::cyclePosePicker, x + 110, row + 40, 220);
        // The help area starts at the coordinate row and spans 52 units, covering the center and
        // radius row below it too.
        DrmClientBridge.hoverAdd(hover, x, y + 116, 370, 52,
                t("transfer.search.help").getString());
    }

    private void buildTransferFilter(int x, int y, NpcDayCycle.Entry e) {
        NpcActionFilter filter = e.transfer.filter;
        boolean blocks = e.activity == NpcDayCycle.Activity.MOVE_BLOCK;
        Button overview = add(t("cycle.overview"), b -> { if (capture()) {
                transferFilterPage = false; rebuild(); } }, x, y + 44, 150);
        select(t("filter." + key(filter.mode)), button -> enumPicker("filter",
                NpcActionFilter.Mode.values(), value -> cycleAction().transfer.filter.mode = value),
                NpcControls.after(overview), y + 44, 204);
        // Comma-separated ids are trimmed and blanks are dropped, so " a, ,b " stores [a, b].
        // Typed input is not held to the 64-id cap that the browser applies.
        inlineField("transfer.ids", x, y + 82, 64, 306, String.join(",", filter.ids), 8192,
                value -> cycleAction().transfer.filter.ids = value.isBlank() ? new ArrayList<>()
                        : new ArrayList<>(Arrays.stream(value.split(",")).map(String::trim)
                        .filter(id -> !id.isEmpty()).toList()));
        dropBrowser = new NpcItemBrowser(x, y + 116,
                stack -> { if (!capture()) return;
                    // The BlockItem cast relies on the browser's filter, which lists only
                    // BlockItem stacks in block mode.
                    String id = blocks ? BuiltInRegistries.BLOCK.getKey(((BlockItem) stack.getItem()).getBlock()).toString()
                            : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    // Clicking toggles the id. It is removed if present, and otherwise added only
                    // while fewer than 64 ids are stored.
                    if (!filter.ids.remove(id) && filter.ids.size() < 64) filter.ids.add(id);
                    rebuild(); })
                .title(blocks ? "work.choose_blocks" : "transfer.choose")
                .filter(stack -> !blocks || stack.getItem() instanceof BlockItem)
                .marked(stack -> filter.ids.contains(blocks ? BuiltInRegistries.BLOCK
                        .getKey(((BlockItem) stack.getItem()).getBlock()).toString()
                        : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        // The browser's search and count widgets must be registered to receive input.
        addRenderableWidget(dropBrowser.search); addRenderableWidget(dropBrowser.count);
    }

    private void buildDrmAction(int x, int y, NpcDayCycle.Entry e) {
        String[] domains = {"dialogue", "shop", "teleporter"};
        // Index-aligned with domains. Rows are 48 units apart, so the divider at y + 140 falls
        // below the third row at y + 96.
        String[] values = {e.drm.dialogue, e.drm.shop, e.drm.teleporter};
        for (int i = 0; i < 3; i++) {
            String domain = domains[i];
            int yy = y + i * 48;
            // Each edit writes to the action selected when it fires. Unknown domains fall to
            // teleporter.
            inlineField("drm." + domain, x, yy, 90, 204, values[i], 256, value -> {
                switch (domain) {
                    case "dialogue" -> cycleAction().drm.dialogue = value;
                    case "shop" -> cycleAction().drm.shop = value;
                    default -> cycleAction().drm.teleporter = value;
                }
            });
            addFind(t("find"), button -> { if (capture()) pickDrmBinding(domain, e.drm); }, x + 302, yy, 80);
        }
        sectionDividers.add(y + 140);
        labels.add(new Label(x, y + 162, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        Component poseLabel = e.pose.isEmpty() ? t("global.inherit") : pose == null
                ? Component.literal(e.pose) : NpcPoseName.label(pose);
        select(poseLabel, this::cyclePosePicker, x + 110, y + 156, 220);
    }

    private void buildHouses(int x, int y) {
        // Clamps after deletions. An empty list gives index 0, and the detail section below is
        // then skipped.
        houseIndex = Math.min(houseIndex, Math.max(0, draft.houses.size() - 1));
        // At most 16 houses. A new house is numbered size + 1, so the third one gets " 3" appended
        // to the default name.
        Button addHouse = add(t("houses.add"), button -> { if (capture() && draft.houses.size() < 16) {
                BlockPos p = minecraft.player.blockPosition();
                NpcHouse h = new NpcHouse(); h.name = t("houses.default_name").getString() + " " + (draft.houses.size() + 1);
                h.x = p.getX(); h.y = p.getY(); h.z = p.getZ(); h.dimension = minecraft.level.dimension().identifier().toString();
                draft.houses.add(h); houseIndex = draft.houses.size() - 1;
                // Scrolls so the new house sits four rows below the top, e.g. index 7 gives scroll
                // 3.
                houseScroll = Math.max(0, houseIndex - 4); rebuild(); } }, x, y, 90);
        add(t("houses.delete"), button -> { if (capture() && !draft.houses.isEmpty()) {
                draft.houses.removeIf(h -> checkedHouses.contains(h.id)); checkedHouses.clear();
                // Once no house is left, the home no longer counts as configured.
                if (draft.houses.isEmpty()) draft.homeConfigured = false; rebuild(); } }, NpcControls.after(addHouse), y, 90)
                .active = !checkedHouses.isEmpty();
        // Drops checks for ids no longer in the list.
        checkedHouses.retainAll(draft.houses.stream().map(h -> h.id).toList());
        List<String> houseIds = draft.houses.stream().map(h -> h.id).toList();
        houseList = NpcMappingList.poses(this.font, x + 24, y + 30, 334, 120, this.zoom,
                houseScroll, houseIds, id -> {
                    // The id comes from houseIds, built from this same list, so a match is
                    // expected.
                    NpcHouse a = draft.houses.stream().filter(v -> v.id.equals(id)).findFirst().orElseThrow();
                    return a.name.isBlank() ? t("houses.default_name") : Component.literal(a.name);
                }, () -> draft.houses.isEmpty() ? "" : draft.houses.get(houseIndex).id, id -> { if (capture()) {
                // Selects the last house whose id matches.
                for (int a = 0; a < draft.houses.size(); a++) if (draft.houses.get(a).id.equals(id)) houseIndex = a;
                rebuild(); } }, this::addRenderableWidget);
        // The list may clamp the scroll it was given, so the clamped value is read back.
        houseScroll = houseList.scroll;
        houseList.checks(x, checkedHouses, id -> { if (!checkedHouses.remove(id)) checkedHouses.add(id); rebuild(); }, this::addRenderableWidget);
        if (draft.houses.isEmpty()) return;
        NpcHouse h = draft.houses.get(houseIndex); sectionDividers.add(y + 154);
        // Edits look up the house by houseIndex when they fire rather than using h.
        inlineField("houses.name", x, y + 166, 66, 292, h.name, 40,
                value -> draft.houses.get(houseIndex).name = value);
        coordinates("home", x, y + 200, h.x, h.y, h.z, (axis, value) -> { NpcHouse a = draft.houses.get(houseIndex);
                if (axis == 0) a.x = value; else if (axis == 1) a.y = value; else a.z = value; });
        add(t("cycle.here"), button -> { if (capture()) {
                NpcHouse a = draft.houses.get(houseIndex);
                BlockPos p = minecraft.player.blockPosition();
                a.x = p.getX(); a.y = p.getY(); a.z = p.getZ();
                a.dimension = minecraft.level.dimension().identifier().toString();
                rebuild(); } }, coordinateEnd, y + 200, logicalW - 28 - coordinateEnd);
        sectionDividers.add(y + 230);
        Button bind = add(t("houses.bed_assign"), button -> { if (capture()) send("bind_bed", draftJson()); },
                x, y + 242, 140);
        // A bed can only be bound while the player stands in the house's dimension.
        bind.active = h.dimension.equals(minecraft.level.dimension().identifier().toString());
        add(t("houses.bed_clear"), button -> { if (capture()) { h.bedAssigned = false; rebuild(); } },
                NpcControls.after(bind), y + 242, 120).active = h.bedAssigned;
        labels.add(new Label(x, y + 270, h.bedAssigned ? "houses.has_bed" : "bed.none"));
        toggleGrid(x, y + 292,
                new ToggleSpec("sleepOpenDoors", () -> draft.sleepOpenDoors,
                        () -> draft.sleepOpenDoors = !draft.sleepOpenDoors),
                new ToggleSpec("sleepEmptyHands", () -> draft.sleepEmptyHands,
                        () -> draft.sleepEmptyHands = !draft.sleepEmptyHands));
    }

    private void buildTimeTree() {
        // While picking work blocks, the block selection replaces the tree.
        if (workPage && pickingWork() && !draft.dayCycle.entries.isEmpty()) { buildBlockSelection(); return; }
        // One tree row: a time entry (action == -1) or one of its actions.
        record Row(int time, int action) {}
        ArrayList<Row> rows = new ArrayList<>();
        for (int i = 0; i < draft.dayCycle.entries.size(); i++) {
            rows.add(new Row(i, -1));
            if (!expandedTimes.contains(i)) continue;
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(i);
            // A time with no actions that has never had actions defined still shows one row,
            // standing for the time entry itself. Once actionsDefined is set, an empty list shows
            // none.
            for (int a = 0; a < (root.actionsDefined ? root.actions.size() : Math.max(1, root.actions.size())); a++)
                rows.add(new Row(i, a));
        }
        cycleRowCount = rows.size();
        List<Integer> heights = new ArrayList<>();
        int w = middleWidth();
        for (Row row : rows) {
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(row.time());
            NpcDayCycle.Entry item = row.action() < 0 ? root : root.actions.isEmpty() ? root : root.actions.get(row.action());
            Component label = row.action() < 0
                    ? (root.name.isBlank() ? t("cycle.unnamed") : Component.literal(root.name))
                    : Component.literal((root.selection == NpcDayCycle.Selection.RANDOM
                    ? String.format(Locale.ROOT, "%.2f%% \u00b7 ", item.chance == null ? 100 : item.chance) : "") + actionName(item));
            // Time rows are 110 narrower, leaving room for the three icon buttons at the right.
            heights.add(NpcControls.textRowHeight(row.action() < 0 ? w - 110 : w - 46, label, row.action() < 0 ? 98 : 14));
        }
        // Counts from the bottom how many rows fit in 260 units, always at least one, so scrolling
        // fully down fills the last page. With 15 rows of height 20 (26 with gaps), 10 fit and the
        // max scroll is 5.
        int maximumRows = 0, used = 0;
        for (int i = heights.size() - 1; i >= 0; i--) { int next = heights.get(i) + 6;
            if (maximumRows > 0 && used + next > 260) break; used += next; maximumRows++; }
        cycleMaxScroll = Math.max(0, cycleRowCount - maximumRows);
        cycleScroll = Math.max(0, Math.min(cycleScroll, cycleMaxScroll));
        // Rows are laid out from 140 and stop before one would pass 400, the same 260-unit span,
        // but at least one row is always placed.
        cycleVisibleRows = 0; int yy = 140;
        for (int row_index = cycleScroll; row_index < rows.size(); row_index++) {
            Row row = rows.get(row_index); int rowY = yy, rowHeight = heights.get(row_index); if (cycleVisibleRows > 0 && rowY + rowHeight > 400) break;
            yy += rowHeight + 6; cycleVisibleRows++;
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(row.time());
            if (row.action() == -1) {
                addRenderableWidget(NpcControls.expand(middleLeft(), rowY, () -> expandedTimes.contains(row.time()), button -> { if (capture()) {
                        if (!expandedTimes.remove(row.time())) expandedTimes.add(row.time()); rebuild(); } }));
                addRenderableWidget(NpcControls.checkbox(middleLeft() + 22, rowY, t("cycle.check_time"),
                        () -> checkedTimes.contains(root), b -> { if (capture()) {
                            // Unchecking a time clears its actions' checks too, including the time
                            // itself when it stands in as its own action.
                            if (checkedTimes.remove(root)) {
                                checkedActions.remove(root); checkedActions.removeAll(root.actions);
                            } else { checkedTimes.add(root);
                                // Checking a time checks all its actions, or the time itself when
                                // it has only the placeholder row.
                                if (root.actions.isEmpty() && !root.actionsDefined) checkedActions.add(root);
                                else checkedActions.addAll(root.actions); } rebuild(); } }));
                addRenderableWidget(NpcControls.schedule(middleLeft() + 44, rowY, w - 110,
                        root.start + "\u2013" + root.end,
                        () -> root.name.isBlank() ? t("cycle.unnamed") : Component.literal(root.name),
                        () -> cycleIndex == row.time() && !actionPage, b -> { if (capture()) {
                            cycleIndex = row.time(); actionPage = false; workPage = false; drmActionPage = false;
                            rebuild(); } }));
                int icons = middleLeft() + w - 64;
                addRenderableWidget(NpcControls.quiet(icons, rowY, 20, Component.literal("+"), b -> addCycleAction(row.time(), b)));
                Button trash = addRenderableWidget(NpcControls.trash(icons + 22, rowY, t("cycle.delete_checked"), b -> { if (capture()) {
                            // Deleting a checked time clears its actions but keeps the time.
                            // Setting actionsDefined keeps the placeholder row from coming back.
                            if (checkedTimes.remove(root)) { root.actions.clear(); root.actionsDefined = true; }
                            else { root.actions.removeIf(checkedActions::contains); if (checkedActions.remove(root)) root.actionsDefined = true; }
                            // Action indices may now be stale, so the action and sub-pages are
                            // reset.
                            checkedActions.clear(); actionPage = false; workPage = false; drmActionPage = false;
                            actionIndex = 0; rebuild(); } }));
                // Enabled only when this time, or one of its actions, is checked.
                trash.active = checkedTimes.contains(root) || checkedActions.contains(root)
                        || root.actions.stream().anyMatch(checkedActions::contains);
                addRenderableWidget(NpcControls.quiet(icons + 44, rowY, 20, Component.literal("✎"), b -> { if (capture()) {
                            cycleIndex = row.time(); actionPage = false; workPage = false; drmActionPage = false;
                            // The field is fetched after rebuild() because rebuilding replaces the
                            // fields.
                            rebuild(); EditBox field = fields.get("cycle.name"); setFocused(field); field.setFocused(true); } }));
                DrmClientBridge.hoverAdd(hover, icons, rowY, 20, 20, t("cycle.action.add").getString());
                DrmClientBridge.hoverAdd(hover, icons + 22, rowY, 20, 20, t("cycle.delete_checked").getString());
                DrmClientBridge.hoverAdd(hover, icons + 44, rowY, 20, 20, t("cycle.rename").getString());
            } else {
                // For the placeholder row the time entry acts as its own action.
                NpcDayCycle.Entry item = root.actions.isEmpty() ? root : root.actions.get(row.action());
                addRenderableWidget(NpcControls.checkbox(middleLeft() + 24, rowY, t("cycle.delete_checked"), () -> checkedActions.contains(item), b -> {
                            // Unchecking an action also unchecks its time, since the time is no
                            // longer fully checked. Checking an action does not re-check the time.
                            if (capture()) { if (!checkedActions.remove(item)) checkedActions.add(item); else checkedTimes.remove(root); rebuild(); } }));
                addRenderableWidget(NpcControls.wrappedTab(middleLeft() + 46, rowY, w - 46,
                        () -> Component.literal((root.selection == NpcDayCycle.Selection.RANDOM
                        ? String.format(Locale.ROOT, "%.2f%% \u00b7 ", item.chance == null ? 100 : item.chance) : "") + actionName(item)),
                        () -> cycleIndex == row.time() && actionIndex == row.action() && actionPage,
                        b -> { if (capture()) { cycleIndex = row.time(); actionIndex = row.action(); actionPage = true;
                                transferFilterPage = false; workPage = false; drmActionPage = false; rebuild(); } }));
            }
        }
    }

    /**
     * An entry without sub-actions acts as its own single action. Otherwise actionIndex is clamped
     * to the last sub-action and written back. cycleIndex must already be a valid entry index.
     */
    private NpcDayCycle.Entry cycleAction() {
        NpcDayCycle.Entry action = draft.dayCycle.entries.get(cycleIndex);
        if (action.actions.isEmpty()) return action;
        actionIndex = Math.min(actionIndex, action.actions.size() - 1);
        return action.actions.get(actionIndex);
    }
    private String actionName(NpcDayCycle.Entry action) {
        // A blank name falls back to a translated label, and SLEEP uses REST's label.
        return action.name.isBlank() ? t(action.activity == NpcDayCycle.Activity.WORK
                ? "work." + key(action.work) : "activity." + key(
                        action.activity == NpcDayCycle.Activity.SLEEP ? NpcDayCycle.Activity.REST : action.activity))
                .getString() : action.name;
    }
    private void cycleActionPicker() {
        if (!capture()) return;
        NpcDayCycle.Entry entry = draft.dayCycle.entries.get(cycleIndex);
        // Mirrors cycleAction: an entry without sub-actions is offered as one choice with id "0".
        List<NpcDayCycle.Entry> actions = entry.actions.isEmpty() ? List.of(entry) : entry.actions;
        var choices = new ArrayList<NpcChoiceFlyout.Choice>();
        for (int i = 0; i < actions.size(); i++) choices.add(new NpcChoiceFlyout.Choice(
                String.valueOf(i), Component.literal((i + 1) + ". " + actionName(actions.get(i)))));
        choice = new NpcChoiceFlyout(t("cycle.actions"), choices, id -> {
            // Ids are the list indexes built above, so parsing cannot fail.
            actionIndex = Integer.parseInt(id); rebuild();
        }, () -> choice = null).dataRows();
    }
    private void cyclePosePicker(Button anchor) {
        if (!capture()) return;
        NpcDayCycle.Entry action = cycleAction();
        choice = NpcChoiceFlyout.animations(t("cycle.pose"), anchor, action.pose,
                NpcGlobalClient.settings.motions, id -> { action.pose = id; rebuild(); }, () -> choice = null,
                logicalW, logicalH);
    }
    private void pickDrmBinding(String domain, NpcDrmBindings target) {
        drmDomain = domain;
        drmPickerTarget = target;
        // Any domain other than "dialogue" or "shop" maps to the teleporter kind.
        drmPickerKind = switch (domain) {
            case "dialogue" -> "dialogue_set"; case "shop" -> "npc_shop"; default -> "teleporter_set";
        };
        send("drm_sources", drmPickerKind);
    }
    /**
     * Bindings are matched by identity, not content, so this is false once the picker's target
     * object is no longer in the always-slot or in any entry or sub-action of the draft.
     */
    private boolean drmPickerAttached() {
        return drmPickerTarget != null && (draft.drmAlways == drmPickerTarget
                || draft.dayCycle.entries.stream().anyMatch(entry -> entry.drm == drmPickerTarget
                        || entry.actions.stream().anyMatch(action -> action.drm == drmPickerTarget)));
    }
    private NpcDrmBindings drmBindings(boolean dayCycle) {
        return dayCycle ? cycleAction().drm : draft.drmAlways;
    }
    private void buildDrm(int x, int y, boolean dayCycle) {
        if (!dayCycle) {
            // Ignored while a request is pending. The flag is set before the save starts.
            Button apply = add(t("drm.native_apply"), button -> { if (!requestPending && capture()) {
                openDrmAfterSave = true; saveDraft();
            } }, x, y, 382);
            apply.active = DrmCapabilities.ui();
            DrmClientBridge.hoverAdd(hover, x, y, 382, 20,
                    t("drm.native_apply").getString() + ": " + t("drm.native_apply_help").getString());
            labels.add(new Label(x, y + 34, DrmCapabilities.ui() ? "drm.native_apply.hint" : "drm.missing.hint"));
            sectionDividers.add(y + 98);
            toggle(x, y + 118, "drmScheduled", () -> draft.drmScheduled,
                    () -> draft.drmScheduled = !draft.drmScheduled);
            labels.add(new Label(x, y + 152, "drm.priority"));
            // Shown only when at least one always-binding field is non-empty.
            if (!draft.drmAlways.dialogue.isEmpty() || !draft.drmAlways.shop.isEmpty()
                    || !draft.drmAlways.teleporter.isEmpty()) add(t("drm.legacy_bindings"), button -> {
                if (capture()) { drmActionPage = true; rebuild(); }
            }, x, y + 240, 210);
            return;
        }
        toggle(x, y, "drmScheduled", () -> draft.drmScheduled, () -> draft.drmScheduled = !draft.drmScheduled);
        labels.add(new Label(x, y + 42, category == Category.DAY_CYCLE ? "drm.action" : "drm.always"));
        sectionDividers.add(y + 66);
        NpcDrmBindings target = drmBindings(category == Category.DAY_CYCLE);
        String[] domains = { "dialogue", "shop", "teleporter" };
        String[] values = { target.dialogue, target.shop, target.teleporter };
        for (int i = 0; i < 3; i++) {
            String domain = domains[i];
            int rowY = y + 98 + i * 56;
            field("drm." + domain, x, rowY, 276, values[i], 256, value -> {
                // The target is looked up again when the edit happens rather than captured, so the
                // write goes to whichever bindings are current then. The values array above only
                // seeds the initial text.
                NpcDrmBindings current = drmBindings(category == Category.DAY_CYCLE);
                switch (domain) { case "dialogue" -> current.dialogue = value; case "shop" -> current.shop = value;
                    default -> current.teleporter = value; }
            });
            addFind(t("find"), button -> { if (capture()) pickDrmBinding(domain, drmBindings(category == Category.DAY_CYCLE)); },
                    x + 286, rowY, 96);
        }
        labels.add(new Label(x, y + 262, "drm.priority"));
        if (dayCycle) add(t("cycle.overview"), button -> { if (capture()) { drmActionPage = false; rebuild(); } },
                x, y + 324, 180);
    }
    private void locate(NpcDayCycle.Entry entry) {
        // Requires a player and a level. The position is the player's block position.
        BlockPos pos = minecraft.player.blockPosition();
        entry.x = pos.getX(); entry.y = pos.getY(); entry.z = pos.getZ();
        entry.dimension = minecraft.level.dimension().identifier().toString(); entry.located = true;
    }
    private void buildWork(int cx, int top, NpcDayCycle.Entry entry) {
        Button back = add(t("cycle.overview"), button -> { if (capture()) { workPage = false; rebuild(); } },
                cx, top + 44, 150);
        scheduleActionControl(NpcControls.after(back), top + 44, 190, entry);
        if (entry.work == NpcDayCycle.Work.MINE || entry.work == NpcDayCycle.Work.LUMBER) {
            addRenderableWidget(NpcControls.tab(cx, top + 82, 180, t("work.choose_blocks"), () -> !toolList(),
                    button -> { if (capture()) { workCatalog = "blocks"; blockScroll = 0; checkedBlocks.clear();
                        rebuild(); } }));
            addRenderableWidget(NpcControls.tab(cx + 190, top + 82, 180, t("work.choose_tool"),
                    () -> toolList(), button -> { if (capture()) { workCatalog = "tool"; blockScroll = 0;
                        checkedBlocks.clear(); rebuild(); } }));
            List<String> ids = workIds();
            if (!pickingWork()) {
                // Drops checks for ids no longer in the list, so the remove button is enabled only
                // for entries that still exist.
                checkedBlocks.retainAll(ids);
                Button add = add(t("add"), button -> {
                    if (!capture()) return;
                    workCatalog = toolList() ? "tool_picker" : "block_picker"; blockInput = "";
                    // Snapshot of the list when the picker opens. pickerRows keeps insertion
                    // order.
                    pickerOriginal.clear(); pickerOriginal.addAll(ids); pickerRows.clear(); pickerRows.addAll(ids);
                    cycleScroll = 0; rebuild();
                }, cx, top + 120, 70);
                Button remove = add(t("cycle.remove"), button -> { if (capture()) {
                    ids.removeIf(checkedBlocks::contains); checkedBlocks.clear(); rebuild();
                } }, NpcControls.after(add), top + 120, 76);
                remove.active = !checkedBlocks.isEmpty();
                if (!toolList()) select(t("blockFilter." + key(entry.blockFilter)), button ->
                        enumPicker("blockFilter", NpcDayCycle.Filter.values(),
                                value -> cycleAction().blockFilter = value),
                        NpcControls.after(remove), top + 120, 190);
                if (ids.isEmpty()) labels.add(new Label(cx, top + 164,
                        toolList() ? "work.tools.empty" : "work.blocks.empty"));
                workList = NpcMappingList.items(font, cx + 24, top + 154, 340, 120, zoom, blockScroll, ids,
                        this::workLabel, this::workIcon, () -> blockInput, id -> { if (capture()) {
                            // Clicking toggles the check, because remove returns false when the id
                            // was not checked.
                            blockInput = id; if (!checkedBlocks.remove(id)) checkedBlocks.add(id); rebuild(); } },
                        widget -> addRenderableWidget(widget));
                // Stores the scroll the list ends up with, so it is kept across rebuilds.
                blockScroll = workList.scroll;
                workList.checks(cx, checkedBlocks, id -> { if (capture()) {
                    blockInput = id; if (!checkedBlocks.remove(id)) checkedBlocks.add(id); rebuild(); } },
                        widget -> addRenderableWidget(widget));
            } else {
                inlineField("work.block_id", cx, top + 120, 76, 216, blockInput, 128, value -> blockInput = value.trim());
                add(t("add"), button -> { if (capture()) {
                    String value = blockInput;
                    // A leading "#" is stripped only for validation, so a tag such as
                    // "#minecraft:logs" passes, while the stored value keeps the "#".
                    if (Identifier.tryParse(value.startsWith("#") ? value.substring(1) : value) == null) {
                        status = t("error.invalid").getString(); return;
                    }
                    // Duplicates and additions past 1024 are skipped, yet the value is still added
                    // to pickerRows.
                    if (!ids.contains(value) && ids.size() < 1024) ids.add(value);
                    pickerRows.add(value); rebuild();
                } }, cx + 302, top + 120, 68);
                dropBrowser = new NpcItemBrowser(cx, top + 152, stack -> { if (!capture()) return;
                    // Toggles membership. Adding is refused once the list holds 1024 ids.
                    String id = workId(stack); blockInput = id; pickerRows.add(id); if (!ids.remove(id)
                            && ids.size() < 1024) ids.add(id); rebuild(); })
                        .title(toolList() ? "work.choose_tool" : "work.choose_blocks").selectionOnly()
                        .filter(stack -> toolList() || stack.getItem() instanceof BlockItem)
                        .marked(stack -> ids.contains(workId(stack)));
                addRenderableWidget(dropBrowser.search);
                Button addMatching = add(t("work.add_matching"), button -> { if (capture()) {
                    for (ItemStack stack : dropBrowser.matching()) {
                        String id = workId(stack); if (ids.contains(id)) continue;
                        // Stops at the cap. Items added before it stay.
                        if (ids.size() >= 1024) { status = t("work.blocks.limit").getString(); break; }
                        ids.add(id); pickerRows.add(id);
                    } rebuild();
                } }, cx, top + 300, 210);
                add(t("work.done"), button -> { if (capture()) { workCatalog = toolList() ? "tool" : "blocks";
                    rebuild(); } }, NpcControls.after(addMatching), top + 300, 90);
            }
            // Picker mode places these rows 18 lower than list mode.
            toggleGrid(cx, top + (pickingWork() ? 334 : 316), new ToggleSpec("work.correctTool",
                    () -> entry.correctTool, () -> cycleAction().correctTool = !cycleAction().correctTool));
            toggleGrid(cx, top + (pickingWork() ? 366 : 348), new ToggleSpec("work.respectMobGriefing",
                    () -> entry.respectMobGriefing, () -> { entry.respectMobGriefing = !entry.respectMobGriefing;
                        rebuild(); }));
        } else if (entry.work == NpcDayCycle.Work.PATROL) {
            // At most 16 points. The new point is selected, and the scroll shows it as the last of
            // five rows. For example, with 8 points the index is 7 and the scroll is 3, so rows 3
            // to 7 are shown.
            add(t("patrol.add"), button -> { if (capture() && entry.patrol.size() < 16) {
                BlockPos pos = minecraft.player.blockPosition();
                var point = new NpcDayCycle.Point(); point.x = pos.getX(); point.y = pos.getY(); point.z = pos.getZ();
                cycleAction().patrol.add(point); patrolIndex = entry.patrol.size() - 1;
                patrolScroll = Math.max(0, patrolIndex - 4); rebuild();
            } }, cx, top + 82, 180);
            // Clamps the scroll into [0, size - 5], so 3 points give 0 and 9 points allow at most
            // 4.
            patrolScroll = Math.max(0, Math.min(patrolScroll, Math.max(0, entry.patrol.size() - 5)));
            // Five visible rows, 26 apart.
            for (int i = patrolScroll; i < Math.min(entry.patrol.size(), patrolScroll + 5); i++) {
                final int index = i; var point = entry.patrol.get(i); int rowY = top + 116 + (i - patrolScroll) * 26;
                addRenderableWidget(NpcControls.tab(cx, rowY, 280, Component.literal((i + 1) + ". " +
                        point.position().toShortString()), () -> patrolIndex == index,
                        button -> { if (capture()) { patrolIndex = index; rebuild(); } }));
                // Removes by the index captured at build time. The rebuild then re-clamps the
                // scroll and selection.
                add(t("cycle.remove"), button -> { if (capture()) { cycleAction().patrol.remove(index); rebuild(); } },
                        cx + 294, rowY, 80);
            }
            if (!entry.patrol.isEmpty()) {
                // Re-clamps the selection after removals. This runs only when points exist, since
                // size - 1 would be -1.
                patrolIndex = Math.min(patrolIndex, entry.patrol.size() - 1);
                var point = entry.patrol.get(patrolIndex);
                coordinates("patrol", cx, top + 264, point.x, point.y, point.z, (axis, value) -> {
                    // Reads patrolIndex when the edit happens, so the write goes to the currently
                    // selected point.
                    var target = cycleAction().patrol.get(patrolIndex);
                    if (axis == 0) target.x = value; else if (axis == 1) target.y = value; else target.z = value;
                });
            }
            labels.add(new Label(cx, top + 308, "patrol.hint"));
        } else labels.add(new Label(cx, top + 100, "work.station.hint"));
    }

    /**
     * Builds the inspector for one day-cycle entry, picking its controls by work type and tracking
     * its widgets for scrolling. Each button calls capture() first and changes the entry or page
     * only when that returns true.
     */
    private void buildWorkAction(int x, NpcDayCycle.Entry e) {
        // A different entry or work type starts the inspector at the top again.
        if (inspectorEntry != e || inspectorWork != e.work) {
            inspectorEntry = e;
            inspectorWork = e.work;
            inspectorScroll = 0;
        }
        inspectorActive = true;
        // Record the child and label counts before building, so the loop at the end tags only what
        // this call adds.
        int first = children().size();
        int firstLabel = labels.size();
        // Every row is placed in scrolled coordinates, so a scroll of 40 puts the first row at 72,
        // above the viewport.
        int y = 112 - inspectorScroll;
        // The banner appears only when the world disables mob griefing, the entry obeys that rule,
        // and the work is MINE, FARM or LUMBER. Its button turns the obedience off for this entry.
        if (!worldMobGriefing && e.respectMobGriefing && (e.work == NpcDayCycle.Work.MINE
                || e.work == NpcDayCycle.Work.FARM || e.work == NpcDayCycle.Work.LUMBER)) {
            labels.add(new Label(x, y + 6, "cycle.blocked_griefing", 248));
            add(t("work.allow"), b -> {
                if (capture()) {
                    e.respectMobGriefing = false;
                    saveDraft();
                    rebuild();
                }
            }, x + 260, y, 114);
            y += 36;
        }
        // Cleared after the banner, so dividers from a previous build never carry over into this
        // layout.
        sectionDividers.clear();
        inlineField("cycle.action.name", x, y, 100, 156, e.name, 40, v -> e.name = v);
        // Chance takes at most 7 characters and is parsed as a double.
        field("greetings.chance", x + 282, y, 82, "" + (e.chance == null ? 100.0 : e.chance), 7, v -> e.chance = Double.parseDouble(v));
        labels.add(new Label(x, y + 34, "activity"));
        scheduleActionControl(x + 100, y + 28, 154, e);
        sectionDividers.add(y + 56);
        y += 68;
        // Cooking and controller-driven jobs have no position, radius or work-site section.
        if (e.work != NpcDayCycle.Work.COOK && !NpcKineticWorkController.handles(e)
                && !NpcCreateJobsController.handles(e)) {
            // Absolute coordinates only make sense when the entry is not relative to the NPC.
            if (!e.relativeToNpc) {
                coordinates("cycle", x, y, e.x, e.y, e.z, (axis, v) -> {
                    if (axis == 0) {
                        e.x = v;
                    } else if (axis == 1) {
                        e.y = v;
                    } else {
                        e.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(e);
                        rebuild();
                    }
                }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
                y += 28;
            }
            inlineField("cycle.radius", x, y, 100, 48, "" + e.radius, 2, v -> e.radius = Integer.parseInt(v));
            centerChoice(x + 174, y, e);
            y += 28;
            sectionDividers.add(y - 6);
            labels.add(new Label(x, y + 6, "work_site.title"));
            y += 28;
            labels.add(new Label(x, y + 6, "work_site.origin"));
            select(t("work_site.origin." + key(e.workSite.origin)),
                    b -> enumPicker("work_site.origin", NpcWorkSiteSettings.Origin.values(), v -> {
                e.workSite.origin = v;
                // Switching to CUSTOM seeds the point and dimension from the player, so the fields
                // below start with a real location.
                if (v == NpcWorkSiteSettings.Origin.CUSTOM) {
                    BlockPos pos = minecraft.player.blockPosition();
                    e.workSite.point.x = pos.getX();
                    e.workSite.point.y = pos.getY();
                    e.workSite.point.z = pos.getZ();
                    e.workSite.dimension = minecraft.level.dimension().identifier().toString();
                }
            }), x + 120, y, Math.max(120, font.width(t("work_site.origin." + key(e.workSite.origin))) + 22));
            y += 30;
            if (e.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
                coordinates("work_site", x, y, e.workSite.point.x, e.workSite.point.y, e.workSite.point.z,
                        (axis, v) -> {
                    if (axis == 0) {
                        e.workSite.point.x = v;
                    } else if (axis == 1) {
                        e.workSite.point.y = v;
                    } else {
                        e.workSite.point.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        BlockPos pos = minecraft.player.blockPosition();
                        e.workSite.point.x = pos.getX();
                        e.workSite.point.y = pos.getY();
                        e.workSite.point.z = pos.getZ();
                        e.workSite.dimension = minecraft.level.dimension().identifier().toString();
                        rebuild();
                    }
                }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
                y += 40;
                field("work_site.dimension", x, y, 300, e.workSite.dimension, 128, v -> e.workSite.dimension = v);
                y += 36;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work_site.return", () -> e.workSite.returnToStart,
                    () -> e.workSite.returnToStart = !e.workSite.returnToStart));
            // The hover area covers the 30 units above y, which is the toggle row just added.
            DrmClientBridge.hoverAdd(hover, x, y - 30, 380, 30, t("help.work_site.origin").getString());
            y += 10;
        }
        sectionDividers.add(y - 6);
        labels.add(new Label(x, y + 6, "job.settings"));
        y += 28;
        // Create jobs are tested before kinetic work and cooking, so an entry claimed by both
        // controllers gets the Create form.
        if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcKineticWorkController.handles(e)) {
            y = buildKinetics(x, y, e);
        } else if (e.work == NpcDayCycle.Work.COOK) {
            y = buildCooking(x, y, e);
        } else if (NpcNatureWorkSettings.handles(e.work.name())) {
            int available = Math.max(180, logicalW - x - 40);
            // Any nature work other than BEEKEEPER gets the fishing hint and the wait fields.
            String hint = e.work == NpcDayCycle.Work.BEEKEEPER ? "nature.bee.hint" : "nature.fish.hint";
            labels.add(new Label(x, y + 4, hint, available));
            y += NpcLabelUi.height(font, t(hint), available) + 14;
            if (e.work == NpcDayCycle.Work.BEEKEEPER) {
                labels.add(new Label(x, y + 5, "nature.product"));
                y += 18;
                select(t("nature.product." + key(e.nature.honeyProduct)),
                        b -> enumDropdown(b, "nature.product", NpcNatureWorkSettings.HoneyProduct.values(),
                        e.nature.honeyProduct, v -> e.nature.honeyProduct = v), x, y,
                        Math.max(180, font.width(t("nature.product.honey_bottle")) + 32));
                y += 30;
                y = toggleGrid(x, y,
                        new ToggleSpec("nature.require_smoke", () -> e.nature.requireSmoke,
                        () -> e.nature.requireSmoke = !e.nature.requireSmoke));
                y = toggleGrid(x, y,
                        new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> e.respectMobGriefing = !e.respectMobGriefing));
            } else {
                inlineField("nature.wait_min", x, y, 230, 80, "" + e.nature.fishingMinTicks, 5,
                        v -> e.nature.fishingMinTicks = Integer.parseInt(v));
                y += 30;
                inlineField("nature.wait_max", x, y, 230, 80, "" + e.nature.fishingMaxTicks, 5,
                        v -> e.nature.fishingMaxTicks = Integer.parseInt(v));
                y += 30;
            }
            inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                    v -> e.job.interval = Integer.parseInt(v));
            y += 30;
            y = inlineDelivery(x, y, e);
        } else if (e.work != NpcDayCycle.Work.MINE && e.work != NpcDayCycle.Work.LUMBER) {
            if (e.work == NpcDayCycle.Work.HUNT) {
                labels.add(new Label(x, y + 6, "hunt.targets"));
                addFind(t("hunt.targets"), b -> {
                    if (capture()) {
                        // The picker's result is copied into a new list rather than kept as given.
                        minecraft.gui.setScreen(new NpcHuntTargetsScreen(this, e.job.huntTargets,
                                ids -> e.job.huntTargets = new ArrayList<>(ids)));
                    }
                }, x + font.width(t("hunt.targets")) + 10, y, 24);
                y += 32;
                Component hint = t("hunt.help");
                labels.add(new Label(x, y + 6, "hunt.help", Math.max(180, logicalW - x - 40)));
                int size = font.split(hint, Math.max(180, logicalW - x - 40)).size();
                // The help text reserves at least 40 units. Three wrapped lines at a line height
                // of 9 need 3 * 9 + 18 = 45.
                y += Math.max(40, size * font.lineHeight + 18);
            } else if (e.work == NpcDayCycle.Work.FARM) {
                labels.add(new Label(x, y + 6, "job.crop"));
                // The namespace is dropped, so "minecraft:wheat" becomes "job.crop.wheat". With no
                // colon, indexOf gives -1 and the whole id is kept.
                select(t("job.crop." + e.job.crop.substring(e.job.crop.indexOf(':') + 1)), b -> cropPicker(e), x + 100,
                        y, 154);
                y += 28;
                y = toggleGrid(x, y, new ToggleSpec("job.till", () -> e.job.till, () -> e.job.till = !e.job.till),
                        new ToggleSpec("job.plant", () -> e.job.plant, () -> e.job.plant = !e.job.plant),
                        new ToggleSpec("job.harvest", () -> e.job.harvest, () -> e.job.harvest = !e.job.harvest),
                        new ToggleSpec("job.replant", () -> e.job.replant, () -> e.job.replant = !e.job.replant));
                inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                        v -> e.job.interval = Integer.parseInt(v));
                y += 28;
                y = toggleGrid(x, y,
                        new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> e.respectMobGriefing = !e.respectMobGriefing));
                y = inlineDelivery(x, y, e);
            } else if (e.work != NpcDayCycle.Work.GATHER && e.work != NpcDayCycle.Work.HAUL) {
                if (e.work == NpcDayCycle.Work.PATROL) {
                    add(t("patrol.add"), b -> {
                        // The patrol holds at most 16 points, and further clicks do nothing.
                        if (capture() && e.patrol.size() < 16) {
                            BlockPos pos = minecraft.player.blockPosition();
                            NpcDayCycle.Point added = new NpcDayCycle.Point();
                            added.x = pos.getX();
                            added.y = pos.getY();
                            added.z = pos.getZ();
                            e.patrol.add(added);
                            rebuild();
                        }
                    }, x, y, 180);
                    y += 28;
                    for (int i = 0; i < e.patrol.size(); i++) {
                        // The index is captured per row. Removing a point shifts the later ones,
                        // and rebuild() recreates the buttons with fresh indices.
                        int index = i;
                        NpcDayCycle.Point point = e.patrol.get(i);
                        coordinates("patrol." + i, x, y, point.x, point.y, point.z, (axis, v) -> {
                            if (axis == 0) {
                                point.x = v;
                            } else if (axis == 1) {
                                point.y = v;
                            } else {
                                point.z = v;
                            }
                        });
                        add(t("cycle.remove"), b -> {
                            if (capture()) {
                                e.patrol.remove(index);
                                rebuild();
                            }
                        }, coordinateEnd, y, 76);
                        y += 28;
                    }
                }
            } else {
                Button itemFilter = select(t("filter." + key(e.transfer.filter.mode)),
                        b -> enumPicker("filter", NpcActionFilter.Mode.values(), v -> e.transfer.filter.mode = v), x, y,
                        190);
                add(t("transfer.choose"), b -> {
                    if (capture()) {
                        transferFilterPage = true;
                        rebuild();
                    }
                }, NpcControls.after(itemFilter), y, 174);
                y += 28;
                inlineField("transfer.count", x, y, 190, 64, "" + e.transfer.count, 4,
                        v -> e.transfer.count = Integer.parseInt(v));
                y += 28;
                // Only HAUL has a kinds limit and a delivery section.
                if (e.work == NpcDayCycle.Work.HAUL) {
                    inlineField("transfer.kinds", x, y, 190, 64, "" + e.transfer.kinds, 2,
                            v -> e.transfer.kinds = Integer.parseInt(v));
                    y += 28;
                }
                inlineField("transfer.interval", x, y, 190, 64, "" + e.transfer.interval, 4,
                        v -> e.transfer.interval = Integer.parseInt(v));
                y += 28;
                select(t("amount." + key(e.transfer.amount)),
                        b -> enumPicker("amount", NpcTransferSettings.Amount.values(), v -> e.transfer.amount = v), x,
                        y, 200);
                y += 28;
                select(t("hand." + key(e.transfer.hand)),
                        b -> enumPicker("hand", NpcTransferSettings.Hand.values(), v -> e.transfer.hand = v), x, y, 160);
                y += 28;
                if (e.work == NpcDayCycle.Work.HAUL) {
                    y = inlineDelivery(x, y, e);
                }
            }
        } else {
            // LUMBER with no chosen blocks shows the all-logs label instead of the filter mode.
            Button filter = select(e.work == NpcDayCycle.Work.LUMBER && e.blocks.isEmpty() ? t("work.all_logs")
                    : t("blockFilter." + key(e.blockFilter)),
                    b -> enumPicker("blockFilter", NpcDayCycle.Filter.values(), v -> e.blockFilter = v), x, y, 190);
            // The chosen-block count is part of the button text, so it only updates on rebuild.
            Button blocks = add(t("work.choose_blocks").copy().append(" (" + e.blocks.size() + ")"), b -> {
                if (capture()) {
                    workPage = true;
                    workCatalog = "blocks";
                    rebuild();
                }
            }, NpcControls.after(filter), y, 100);
            add(t("work.choose_tool"), b -> {
                if (capture()) {
                    workPage = true;
                    workCatalog = "tool";
                    rebuild();
                }
            }, NpcControls.after(blocks), y, 78);
            y += 28;
            if (e.work == NpcDayCycle.Work.MINE) {
                inlineField("work.miningHeight", x, y, 190, 48, "" + e.miningHeight, 1,
                        v -> e.miningHeight = Integer.parseInt(v));
                DrmClientBridge.hoverAdd(hover, x, y, 248, 20, t("help.work.miningHeight").getString());
                y += 28;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work.correctTool", () -> e.correctTool, () -> e.correctTool = !e.correctTool));
            if (e.work == NpcDayCycle.Work.LUMBER) {
                inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                        v -> e.job.interval = Integer.parseInt(v));
                y += 28;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work.pickupDrops", () -> e.pickupDrops, () -> e.pickupDrops = !e.pickupDrops));
            y = toggleGrid(x, y,
                    new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                    () -> e.respectMobGriefing = !e.respectMobGriefing));
            if (e.work == NpcDayCycle.Work.LUMBER) {
                // The hover area reaches 76 units up, over the toggle rows added above.
                DrmClientBridge.hoverAdd(hover, x, y - 76, 374, 76, t("job.lumber.hint").getString());
                y = inlineDelivery(x, y, e);
            }
        }
        sectionDividers.add(y + 2);
        y += 14;
        y = toggleGrid(x, y,
                new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> e.pauseForInteraction = !e.pauseForInteraction));
        labels.add(new Label(x, y + 6, "cycle.pose"));
        // An empty pose means inherit. An id with no matching motion is shown as the raw id.
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        select(e.pose.isEmpty() ? t("global.inherit")
                : pose == null ? Component.literal(e.pose) : NpcPoseName.label(pose), this::cyclePosePicker, x + 100, y,
                180);
        y += 28;
        // Adding inspectorScroll back gives the unscrolled bottom of the content, and logicalH -
        // 52 is the bottom of the viewport. For example, logicalH 540, scroll 40 and a final y of
        // 560 give 600 - 488 = 112. Short content clamps to 0.
        inspectorMax = Math.max(0, y + inspectorScroll - (logicalH - 52));
        // Labels added by this build become inspector labels, in line with the widgets below.
        inspectorLabels.addAll(labels.subList(firstLabel, labels.size()));
        // Only widgets lying fully inside the inspector viewport are shown.
        for (int i = first; i < children().size(); i++) {
            if (children().get(i) instanceof AbstractWidget widget) {
                inspectorWidgets.add(widget);
                // The viewport runs from 96 to logicalH - 52 (488 at the default 540). A widget
                // that is even partly outside it is hidden rather than clipped.
                widget.visible = widget.getY() >= 96 && widget.getY() + widget.getHeight() <= logicalH - 52;
            }
        }
    }

    void cookingRequest(String action, String data) {
        send(action, data);
    }

    void cookingRecipesChanged() {
        // Recipe data only triggers a rebuild while the day-cycle page is open and capture()
        // succeeds.
        if (category == Category.DAY_CYCLE && capture()) {
            rebuild();
        }
    }

    private void cookingRecipePicker(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        // The id and definition are stored together, so a later change to the recipe can be
        // detected against the saved definition.
        minecraft.gui.setScreen(new NpcCookingRecipeScreen(this, entry.cooking.recipe, detail -> {
            entry.cooking.recipe = detail.id;
            entry.cooking.definition = detail.definition;
        }));
    }

    private int cookingText(int x, int y, int width, Component value) {
        return cookingText(x, y, width, value, ItemStack.EMPTY);
    }

    private int cookingText(int x, int y, int width, Component value, ItemStack item) {
        int h = NpcCookingItemUi.height(font, value, width, item);
        cookingRecipeText.add(new CookingRecipeText(x, y, width, value, item));
        // Returns the next y: the text height plus a 12-unit gap.
        return y + h + 12;
    }

    private int cookingRecipeFields(int x, int y, NpcDayCycle.Entry entry) {
        int available = Math.max(180, logicalW - x - 40);
        sectionDividers.add(y - 4);
        labels.add(new Label(x, y + 6, "cook.recipe"));
        Button find = addFind(t("cook.choose_recipe"), b -> cookingRecipePicker(entry),
                x + font.width(t("cook.recipe")) + 12, y, 24);
        // Clear is offered only for a set recipe, and it resets the definition too, so no stale
        // change warning remains.
        if (!entry.cooking.recipe.isEmpty()) {
            add(t("clear"), b -> {
                if (capture()) {
                    entry.cooking.recipe = "";
                    entry.cooking.definition = "";
                    rebuild();
                }
            }, NpcControls.after(find), y, 70);
        }
        y += 30;
        // The checks run in order: no recipe, still loading (null detail), then an error reported
        // by the detail.
        if (entry.cooking.recipe.isEmpty()) {
            return cookingText(x, y, available, t("cook.recipe_required"));
        }
        NpcCookingRecipeView.Detail detail = NpcCookingRecipeClient.detail(this, entry.cooking.recipe);
        if (detail == null) {
            return cookingText(x, y, available, t("loading"));
        }
        if (!detail.error.isEmpty()) {
            return cookingText(x, y, available, t("cook.status." + detail.error));
        }
        y = cookingText(x, y, available,
                NpcCookingRecipeClient.name(detail.result).copy().append(" \u00d7 " + detail.count),
                NpcCookingRecipeClient.stack(detail.result));
        y = cookingText(x, y, available,
                Component.translatable("lorvifen_npc.cook.uses_block", t("cook.kind." + detail.kind)));
        // A definition that differs from the one saved with the entry means the recipe changed
        // since it was picked.
        if (!detail.definition.equals(entry.cooking.definition)) {
            y = cookingText(x, y, available, t("cook.status.recipe_changed"));
        }
        if (detail.containers > 0) {
            y = cookingText(x, y, available,
                    Component.translatable("lorvifen_npc.cook.serving",
                    NpcCookingRecipeClient.name(detail.container), detail.containers),
                    NpcCookingRecipeClient.stack(detail.container));
        }
        for (NpcCookingRecipeView.Ingredient group : detail.ingredients) {
            y = cookingText(x, y, available,
                    Component.translatable("lorvifen_npc.cook.ingredient_count", group.count));
            for (int i = 0; i < group.examples.size(); i++) {
                String item = group.examples.get(i);
                y = cookingText(x, y, available,
                        Component.literal(i == 0 ? "" : "/ ").append(NpcCookingRecipeClient.name(item)),
                        NpcCookingRecipeClient.stack(item));
            }
            // The variant count is shown only when more items match than are listed as examples.
            if (group.total > group.examples.size()) {
                y = cookingText(x, y, available,
                        Component.translatable("lorvifen_npc.cook.show_variants", group.total));
            }
        }
        return y;
    }

    /**
     * Draws the wrapped cooking recipe rows clipped to the inspector band from y 96 to logicalH -
     * 52, and shows a tooltip for the row under the mouse.
     */
    private void drawCookingRecipeText(GuiGraphicsExtractor g, int mx, int my) {
        if (cookingRecipeText.isEmpty()) return;
        NpcCookingItemUi.clip(g, zoom, inspectorX(), 96, logicalW - 32, logicalH - 52);
        ItemStack hovered = ItemStack.EMPTY;
        try {
            for (CookingRecipeText row : cookingRecipeText) {
                int h = NpcCookingItemUi.height(font, row.text, row.width, row.item);
                // Only rows overlapping the visible inspector area are drawn or hoverable.
                if (row.y < logicalH - 52 && row.y + h > 96) NpcCookingItemUi.draw(g, font, row.text, row.item, row.x, row.y, row.width);
                // Hover uses only the visible part of the row, so a row scrolled half out of the
                // band cannot be hovered outside it.
                if (mx >= row.x && mx < row.x + row.width && my >= Math.max(96, row.y) && my < Math.min(logicalH - 52, row.y + h)) hovered = row.item;
            }
        } finally {
            NpcCookingItemUi.unclip(g);
        }
        // No item tooltip while a modal is open.
        if (!modalOpen()) NpcCookingItemUi.tooltip(g, font, hovered, mx, my);
    }

    /**
     * Sends a heartbeat before rebuilding, so the server hears from the editor as soon as the
     * block picker hands control back.
     */
    void cookingPickerReturned() {
        send("heartbeat", "");
        rebuild();
    }

    private void cookingPick(NpcCookingSettings.Point point, boolean station) {
        if (!capture()) return;
        NpcCookingBlockPicker.start(this, station, pos -> {
            point.set = true;
            point.x = pos.getX(); point.y = pos.getY(); point.z = pos.getZ();
            // Stores the dimension the player is in at pick time, not the dimension the block was
            // chosen from elsewhere.
            point.dimension = minecraft.level.dimension().identifier().toString();
        });
    }

    /**
     * Lays out one cooking point and returns the y where the next section starts. Editing any
     * coordinate or the dimension marks the point as set.
     */
    private int cookingPoint(int x, int y, String role, NpcCookingSettings.Point point) {
        sectionDividers.add(y - 4);
        labels.add(new Label(x, y + 6, "cook." + role));
        addFind(t("cook.pick." + role), b -> cookingPick(point, role.equals("station")),
                x + font.width(t("cook." + role)) + 12, y, 24);
        y += 28;
        if (!point.set) {
            // The wrap width has a floor of 180. With logicalW 960 and x 500 it is 420.
            int available = Math.max(180, logicalW - x - 40);
            labels.add(new Label(x, y + 6, "cook.unset", available));
            // Adds the wrapped hint's height plus 14. Two lines at a line height of 9 add 32.
            y += font.split(t("cook.unset"), available).size() * font.lineHeight + 14;
        }
        coordinates("cook." + role, x, y, point.x, point.y, point.z, (axis, v) -> {
            if (axis == 0) point.x = v; else if (axis == 1) point.y = v; else point.z = v;
            point.set = true;
        });
        y += 28;
        inlineField("cook." + role + ".dimension", x, y, 110, 228, point.dimension, 128,
                v -> { point.dimension = v; point.set = true; });
        return y + 38;
    }

    /**
     * Returns the y below the last field so the caller can continue the layout.
     */
    private int buildCooking(int x, int y, NpcDayCycle.Entry entry) {
        y = cookingRecipeFields(x, y, entry);
        int available = Math.max(180, logicalW - x - 40);
        y = cookingText(x, y, available, t("cook.hint"));
        y = cookingText(x, y, available, t("cook.status." + cookingStatus));
        y = cookingPoint(x, y, "source", entry.cooking.source);
        y = cookingPoint(x, y, "station", entry.cooking.station);
        y = cookingPoint(x, y, "output", entry.cooking.output);
        // The field takes at most two characters, so the batch typed here is at most 99.
        inlineField("cook.batch", x, y, 190, 64, "" + entry.cooking.batch, 2,
                v -> entry.cooking.batch = Integer.parseInt(v)); y += 28;
        inlineField("job.interval", x, y, 190, 64, "" + entry.job.interval, 4,
                v -> entry.job.interval = Integer.parseInt(v));
        return y + 32;
    }

    private void cropPicker(NpcDayCycle.Entry e) {
        if (!capture()) return;
        // Crop ids are stored with the minecraft: namespace, for example minecraft:wheat.
        choice = new NpcChoiceFlyout(t("job.crop"), List.of("wheat", "carrots", "potatoes", "beetroots").stream()
                .map(id -> new NpcChoiceFlyout.Choice("minecraft:" + id, t("job.crop." + id))).toList(), id -> {
            e.job.crop = id;
            rebuild();
        }, () -> choice = null);
    }

    /**
     * Returns the y below the delivery block. A non-haul job with delivery off stops right after
     * its toggle.
     */
    private int inlineDelivery(int x, int y, NpcDayCycle.Entry e) {
        sectionDividers.add(y + 2);
        labels.add(new Label(x, y + 12, "job.delivery")); y += 30;
        // Haul jobs always deliver, so they get no deliver toggle.
        if (e.work != NpcDayCycle.Work.HAUL) {
            y = toggleGrid(x, y, new ToggleSpec("job.deliver", () -> e.job.deliver, () -> { e.job.deliver = !e.job.deliver; rebuild(); }));
            if (!e.job.deliver) return y;
        }
        // Typing coordinates leaves outputSet as it is. Only the here button and the toggle change
        // it.
        coordinates("job.output", x, y, e.job.output.x, e.job.output.y, e.job.output.z,
                (axis, v) -> { if (axis == 0) e.job.output.x = v; else if (axis == 1) e.job.output.y = v; else e.job.output.z = v; });
        add(t("cycle.here"), b -> {
            if (capture()) {
                BlockPos pos = minecraft.player.blockPosition();
                e.job.output.x = pos.getX(); e.job.output.y = pos.getY(); e.job.output.z = pos.getZ();
                e.job.dimension = minecraft.level.dimension().identifier().toString(); e.job.outputSet = true; rebuild();
            }
        }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
        y += 28;
        y = toggleGrid(x, y, new ToggleSpec("job.outputSet", () -> e.job.outputSet,
                () -> { e.job.outputSet = !e.job.outputSet; if (e.job.outputSet) e.job.dimension = minecraft.level.dimension().identifier().toString(); }));
        if (e.work == NpcDayCycle.Work.HAUL) {
            inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                    v -> e.job.interval = Integer.parseInt(v)); y += 28;
        } else {
            Button itemFilter = select(t("filter." + key(e.transfer.filter.mode)), b -> enumPicker("filter", NpcActionFilter.Mode.values(),
                    v -> e.transfer.filter.mode = v), x, y, 190);
            add(t("transfer.choose"), b -> {
                if (capture()) { transferFilterPage = true; rebuild(); }
            }, NpcControls.after(itemFilter), y, 174); y += 28;
            select(t("hand." + key(e.transfer.hand)), b -> enumPicker("hand", NpcTransferSettings.Hand.values(),
                    v -> e.transfer.hand = v), x, y, 160); y += 28;
            inlineField("job.batch", x, y, 190, 64, "" + e.job.batch, 4, v -> e.job.batch = Integer.parseInt(v)); y += 28;
        }
        if (e.work == NpcDayCycle.Work.FARM) {
            inlineField("job.reserve", x, y, 190, 64, "" + e.job.reserve, 2, v -> e.job.reserve = Integer.parseInt(v)); y += 28;
        }
        return y;
    }

    /**
     * Clamped to 0 through inspectorMax before rebuilding.
     */
    private void scrollInspector(int value) { if (capture()) { inspectorScroll = Math.max(0, Math.min(inspectorMax, value)); rebuild(); } }

    /**
     * Maps a drag position on the track to a scroll value. The track starts at y 96 and is
     * logicalH - 148 tall, with a floor of 1 against division by zero. With logicalH 540 the track
     * is 392, so y 292 gives half of inspectorMax.
     */
    private void dragInspector(double y) { scrollInspector((int) ((y - 96D) / Math.max(1, logicalH - 148) * inspectorMax)); }

    private void buildRelations(int x, int y) {
        labels.add(new Label(x, y - 12, "relations.group"));
        Button relationGroup = addRenderableWidget(NpcControls.choice(x, y, 240,
                draft.relations.group.isEmpty() ? t("global.no_faction") : Component.literal(draft.relations.group),
                b -> relationGroupPicker(b)));
        add(t("relations.manage"), b -> { if (capture()) NpcGlobalClient.openRelations(); }, NpcControls.after(relationGroup), y, 130);
        sectionDividers.add(y + 32);
        buildRelationshipPenalty(x, y + 56);
        y += 54;
        // The empty name stands for no faction. A group that no longer exists is appended so the
        // current selection stays visible.
        ArrayList<String> names = new ArrayList<>(); names.add(""); names.addAll(NpcGlobalClient.settings.factions.keySet());
        if (!names.contains(draft.relations.group)) names.add(draft.relations.group);
        relationList = NpcMappingList.poses(font, middleLeft(), 110, middleWidth() - 20, logicalH - 184, zoom, relationScroll, names,
                name -> name.isEmpty() ? t("global.no_faction") : Component.literal(name), () -> draft.relations.group,
                name -> { if (capture()) { draft.relations.group = name; rebuild(); } }, w -> addRenderableWidget(w));
        // The list may clamp the scroll, so the clamped value is kept for the next rebuild.
        relationScroll = relationList.scroll;
        select(t("relations.players").copy().append(": ").append(t("attitude." + key(draft.relations.players))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.players, v -> draft.relations.players = v),
                x, y + 72, 186);
        select(t("relations.monsters").copy().append(": ").append(t("attitude." + key(draft.relations.monsters))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.monsters, v -> draft.relations.monsters = v),
                x + 196, y + 72, 186);
        select(t("relations.others").copy().append(": ").append(t("attitude." + key(draft.relations.others))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.others, v -> draft.relations.others = v),
                x, y + 106, 186);
        sectionDividers.add(y + 148);
        int end = toggleGrid(x, y + 172, new ToggleSpec("relations.protect", () -> draft.relations.protectFriends,
                () -> draft.relations.protectFriends = !draft.relations.protectFriends), new ToggleSpec("relations.help",
                () -> draft.relations.helpFriends, () -> draft.relations.helpFriends = !draft.relations.helpFriends));
        sectionDividers.add(end + 20);
        // Old per-rule overrides only get a hint and a clear button when some exist. Clearing asks
        // for confirmation first.
        if (!draft.relations.rules.isEmpty()) {
            labels.add(new Label(x, end + 44, "relations.legacy.hint"));
            add(t("relations.clear_overrides"), b -> choice = new NpcChoiceFlyout(t("relations.clear_overrides"),
                    List.of(new NpcChoiceFlyout.Choice("cancel", t("cancel")), new NpcChoiceFlyout.Choice("clear", t("confirm"))), id -> {
                        if (id.equals("clear")) { draft.relations.rules.clear(); rebuild(); }
                    }, () -> choice = null).actions(), x, end + 68, 240);
        }
    }

    /** Death penalty mode selector, plus an amount field when the mode is custom. */
    private void buildRelationshipPenalty(int x, int y) {
        NpcRelations relations = draft.relations;
        NpcRelationScorePolicy.PenaltyMode[] modes = NpcRelationScorePolicy.PenaltyMode.values();
        String modeKey = "relations.death_penalty";
        // Width clamped to 150 through 244. With logicalW 960 and x 500 the raw 320 becomes 244.
        int choiceWidth = Math.max(150, Math.min(244, logicalW - x - 140));
        labels.add(new Label(x, y - 12, modeKey));
        select(t(modeKey + "." + key(relations.deathPenaltyMode)), b -> enumDropdown(b, modeKey, modes,
                relations.deathPenaltyMode, value -> relations.deathPenaltyMode = value), x, y, choiceWidth);
        if (relations.deathPenaltyMode == NpcRelationScorePolicy.PenaltyMode.CUSTOM) {
            field("global.score.death_amount", x + choiceWidth + 12, y, 90, Integer.toString(relations.deathPenalty),
                    7, value -> {
                        int amount = Integer.parseInt(value);
                        // The amount passes through the policy before it is stored. If that call
                        // throws, the draft keeps its old penalty.
                        NpcRelationScorePolicy.deathPenalty(true, amount);
                        relations.deathPenalty = amount;
                    });
        }
    }

    /** Dropdown of the known factions, plus the current group if it is no longer defined. */
    private void relationGroupPicker(Button anchor) {
        if (!capture()) return;
        ArrayList<NpcChoiceFlyout.Choice> options = new ArrayList<>();
        options.add(new NpcChoiceFlyout.Choice("", t("global.no_faction")));
        NpcGlobalClient.settings.factions.keySet().forEach(name -> options.add(new NpcChoiceFlyout.Choice(name, Component.literal(name))));
        if (!draft.relations.group.isEmpty() && !NpcGlobalClient.settings.factions.containsKey(draft.relations.group)) {
            options.add(new NpcChoiceFlyout.Choice(draft.relations.group, Component.literal(draft.relations.group)));
        }
        choice = new NpcChoiceFlyout(t("global.factions"), options, id -> { draft.relations.group = id; rebuild(); }, () -> choice = null).dropdown(anchor, draft.relations.group);
    }

    private void buildDrops(int x, int y) {
        Button addDropButton = add(t("drops.add"), b -> { if (capture()) addDrop(new NpcDeathDrops.Rule()); }, middleLeft(), 100, 140);
        add(t("cycle.remove"), b -> {
            // After removal the index is clamped to the new last rule, or to 0 when the list is
            // empty.
            if (capture()) { draft.deathDrops.rules.removeIf(checkedDrops::contains); checkedDrops.clear(); dropIndex = Math.min(dropIndex, Math.max(0, draft.deathDrops.rules.size() - 1)); rebuild(); }
        }, NpcControls.after(addDropButton), 100, 100).active = !checkedDrops.isEmpty();
        HashMap<String, ItemStack> icons = new HashMap<>();
        // List ids are rule indices as strings. They shift after any removal, which is why every
        // change rebuilds.
        ArrayList<String> ids = new ArrayList<>(); HashSet<String> checked = new HashSet<>();
        for (int i = 0; i < draft.deathDrops.rules.size(); i++) {
            ids.add("" + i); icons.put("" + i, dropStack(draft.deathDrops.rules.get(i)));
            if (checkedDrops.contains(draft.deathDrops.rules.get(i))) checked.add("" + i);
        }
        addRenderableWidget(NpcControls.checkbox(middleLeft(), 132, t("list.select_all"),
                () -> !ids.isEmpty() && checked.size() == ids.size(), b -> {
                    if (capture()) { if (checked.size() == ids.size()) checkedDrops.clear(); else checkedDrops.addAll(draft.deathDrops.rules); rebuild(); }
                }));
        labels.add(new Label(middleLeft() + 26, 138, "equipment.candidate"));
        dropList = NpcMappingList.items(font, middleLeft() + 26, 158, middleWidth() - 44, logicalH - 220, zoom, dropScroll, ids,
                id -> { NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(Integer.parseInt(id));
                    ItemStack stack = icons.get(id); var label = stack.isEmpty() ? t("equipment.empty") : stack.getHoverName().copy();
                    // Slots are shown starting at 1 while the rule stores them starting at 0.
                    if (rule.source == NpcDeathDrops.Source.INVENTORY) label = label.copy().append(" · ").append(t("drops.slot")).append(" " + (rule.slot + 1));
                    return label.copy().append(" ×" + rule.count); }, icons::get, () -> "" + dropIndex,
                id -> { if (capture()) { dropIndex = Integer.parseInt(id); rebuild(); } }, w -> addRenderableWidget(w));
        dropScroll = dropList.scroll;
        dropList.checks(middleLeft(), checked, id -> { if (capture()) { NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(Integer.parseInt(id)); if (!checkedDrops.remove(rule)) checkedDrops.add(rule); rebuild(); } }, w -> addRenderableWidget(w));
        if (draft.deathDrops.rules.isEmpty()) { labels.add(new Label(x, y + 20, "drops.empty.hint")); return; }
        // The list is non-empty here, so the index ends up between 0 and the last rule.
        dropIndex = Math.min(dropIndex, draft.deathDrops.rules.size() - 1);
        NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(dropIndex);
        int formWidth = logicalW - x - 40;
        // Row height is at least 24 and grows with the label wrapped to the width left of the 90
        // px field.
        int countHeight = Math.max(24, font.split(t("drops.count"), formWidth - 112).size() * font.lineHeight + 12);
        int chanceHeight = Math.max(24, font.split(t("drops.chance"), formWidth - 112).size() * font.lineHeight + 12);
        // Looks up the rule by dropIndex at edit time and does not hold the rule captured at build
        // time.
        field("drops.count", x + formWidth - 90, y + (countHeight - 20) / 2, 90, "" + rule.count, 2, v -> draft.deathDrops.rules.get(dropIndex).count = Integer.parseInt(v));
        // Replaces the last label, the one added with the field, with a wrapped label centered on
        // the row.
        labels.remove(labels.size() - 1); labels.add(new Label(x, y + (countHeight - font.split(t("drops.count"), formWidth - 112).size() * font.lineHeight) / 2, "drops.count", formWidth - 112));
        // Chance is edited as a percent and stored as a fraction, so 0.25 shows as 25.0.
        field("drops.chance", x + formWidth - 90, y + countHeight + 8 + (chanceHeight - 20) / 2, 90, "" + rule.chance * 100.0, 6,
                v -> draft.deathDrops.rules.get(dropIndex).chance = Double.parseDouble(v) / 100.0);
        labels.remove(labels.size() - 1); labels.add(new Label(x, y + countHeight + 8 + (chanceHeight - font.split(t("drops.chance"), formWidth - 112).size() * font.lineHeight) / 2, "drops.chance", formWidth - 112));
        sectionDividers.add(y + countHeight + chanceHeight + 18);
        NpcDeathDrops.Rule selected = draft.deathDrops.rules.get(dropIndex);
        labels.add(new Label(x, y + 88, "drops.source"));
        select(t(selected.source == NpcDeathDrops.Source.ITEM ? "drops.source.item" : "drops.source.inventory"),
                b -> { if (capture()) choice = new NpcChoiceFlyout(t("drops.source"), List.of(
                        new NpcChoiceFlyout.Choice("ITEM", t("drops.source.item")), new NpcChoiceFlyout.Choice("INVENTORY", t("drops.source.inventory"))), id -> {
                            NpcDeathDrops.Rule drop = draft.deathDrops.rules.get(dropIndex);
                            if (id.equals("INVENTORY")) {
                                // Picks the lowest slot that no other inventory rule uses. If
                                // every slot is taken, it sets a status and leaves the source
                                // unchanged.
                                int free = -1;
                                for (int slot = 0; slot < draft.inventorySlots; slot++) { int candidate = slot;
                                    if (draft.deathDrops.rules.stream().noneMatch(r -> r != drop && r.source == NpcDeathDrops.Source.INVENTORY && r.slot == candidate)) { free = slot; break; } }
                                if (free < 0) { status = t("drops.full").getString(); return; }
                                drop.slot = free;
                            }
                            // The choice ids match the enum constant names, which valueOf
                            // requires.
                            drop.source = NpcDeathDrops.Source.valueOf(id); rebuild();
                        }, () -> choice = null); }, x + 100, y + 82, 240);
        if (selected.source == NpcDeathDrops.Source.INVENTORY) {
            labels.add(new Label(x, y + 112, "drops.inventory_grid"));
            dropGrid = new NpcDropInventoryGrid(x, y + 130, draft.inventorySlots, dropInventory,
                    slot -> draft.deathDrops.rules.stream().noneMatch(r -> r != selected && r.source == NpcDeathDrops.Source.INVENTORY && r.slot == slot),
                    () -> selected.slot, slot -> { if (capture()) { selected.slot = slot; rebuild(); } });
            // The grid has 9 slots per row at 22 px each. With 27 slots that is 3 rows, so the
            // hint sits at y + 208.
            labels.add(new Label(x, y + 142 + 22 * ((draft.inventorySlots + 8) / 9), "drops.inventory.hint"));
        } else {
            sectionDividers.add(y + 150);
            dropBrowser = new NpcItemBrowser(x, y + 174, stack -> {
                // The drop count is taken from the browser stack along with the item.
                if (capture()) { NpcDeathDrops.Rule drop = draft.deathDrops.rules.get(dropIndex); drop.item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); drop.count = stack.getCount(); rebuild(); }
            });
            addRenderableWidget(dropBrowser.search); addRenderableWidget(dropBrowser.count);
        }
    }

    private ItemStack dropStack(NpcDeathDrops.Rule rule) {
        // Inventory drops show whatever the cached inventory holds in that slot.
        if (rule.source == NpcDeathDrops.Source.INVENTORY) return NpcDropInventoryGrid.stack(dropInventory, rule.slot);
        Identifier id = Identifier.tryParse(rule.item);
        // An item id that cannot be parsed gives an empty icon.
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(id));
    }

    private final class IconButton extends Button {
        private final String icon;

        IconButton(int x, String icon, Component label, Button.OnPress action) {
            // Icon buttons sit in the top bar at y 16 and are always 20×20.
            super(x, 16, 20, 20, label, action, DEFAULT_NARRATION);
            this.icon = icon;
        }

        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
            DrmClientBridge.icon(g, NpcEditorScreen.this.font, getX(), getY(), icon, getMessage().getString(), active,
                    isHoveredOrFocused());
        }
    }

    private void addDrop(NpcDeathDrops.Rule rule) {
        // The rule list is capped at 32 entries. A full list only sets a status message.
        if (draft.deathDrops.rules.size() >= 32) {
            status = t("drops.full").getString();
            return;
        }
        draft.deathDrops.rules.add(rule);
        dropIndex = draft.deathDrops.rules.size() - 1;
        // The largest int asks for the furthest scroll, toward the newly selected last rule.
        dropScroll = Integer.MAX_VALUE;
        rebuild();
    }

    private static String key(Enum<?> value) {
        // Enum names are lower-cased with ROOT so translation keys do not depend on the locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The width is the label plus 22, kept within 70..210. A 30 px label gets 70, 100 px gets 122
     * and 300 px gets 210.
     */
    private int buttonWidth(Component label) {
        return Math.min(210, Math.max(70, font.width(label) + 22));
    }

    private Button select(Component label, Button.OnPress action, int x, int y, int w) {
        return addRenderableWidget(NpcControls.choice(x, y, w, label, action));
    }

    private Button addFind(Component label, Button.OnPress action, int x, int y, int w) {
        return addRenderableWidget(NpcControls.find(x, y, 24, label, action));
    }

    private Button add(Component label, Button.OnPress action, int x, int y, int w) {
        return addRenderableWidget(NpcControls.button(x, y, Math.min(w, buttonWidth(label)), label, action));
    }

    private void colorSwatch(int x, int y, String id, IntSupplier value, IntConsumer change) {
        Button b = addRenderableWidget(NpcControls.swatch(x, y, value, t(id), v -> {
            if (capture()) {
                color = new NpcColorFlyout(value.getAsInt(), c -> {
                    change.accept(c);
                    rebuild();
                }, () -> color = null);
            }
        }));
        DrmClientBridge.hoverAdd(hover, x, y, b.getWidth(), 20, t("text.color_help").getString());
    }

    private Button styledField(String id, int x, int y, int width, String text, Supplier<JsonArray> ranges, Consumer<String> change, Consumer<JsonArray> styleChange) {
        labels.add(new Label(x, y - 12, id));
        NpcStyledField box = new NpcStyledField(font, x, y, width, 18, t(id), ranges);
        box.setMaxLength(64);
        box.setValue(text);
        box.setResponder(v -> previewDirty = true);
        fields.put(id, box);
        fieldInitialValues.put(id, text);
        setters.put(id, change);
        addRenderableWidget(box);
        int styleX = x + width + 6;
        Button style = add(t("text.style.short"), b -> {
            // Styling is not offered for empty text.
            if (capture() && !box.getValue().isEmpty()) {
                int cursor = box.getCursorPosition();
                // The anchor may lie before or after the cursor, so the two are ordered into start
                // and end.
                int anchor = ((NpcTextSelection) (Object) box).lorvifen$highlight();
                int start = Math.min(cursor, anchor);
                int end = Math.max(cursor, anchor);

                // Without a selection the style applies to the whole text.
                if (start == end) {
                    start = 0;
                    end = box.getValue().length();
                }
                textStyle = new NpcTextStyleFlyout(box.getValue(), start, end, ranges.get(),
                        styles -> {
                            styleChange.accept(styles);
                            previewDirty = true;
                        }, () -> textStyle = null);
            }
        }, styleX, y, 42);
        DrmClientBridge.hoverAdd(hover, styleX, y, style.getWidth(), 20, t("text.guide").getString());
        return style;
    }

    private void field(String id, int x, int y, int w, String text, int max, Consumer<String> setter) {
        labels.add(new Label(x, y - 12, id));
        NpcTextField box = new NpcTextField(font, x, y, w, 18, t(id));
        box.setMaxLength(max);
        box.setValue(text);
        box.setResponder(v -> previewDirty = true);
        fields.put(id, box);
        fieldInitialValues.put(id, text);
        setters.put(id, setter);
        addRenderableWidget(box);
        // Ids ending in .x, .y or .z share one coordinates help text. Numbered factory material
        // and job address ids share one key per prefix.
        DrmClientBridge.hoverAdd(hover, x, y - 12, w, 30,
                t(id.matches(".*\\.[xyz]$") ? "help.coordinates"
                        : "help." + (id.startsWith("factory.material.count.") ? "factory.material.count"
                        : id.startsWith("create_job.address.") ? "create_job.address" : id)).getString());
    }

    private void inlineField(String id, int x, int y, int labelWidth, int width, String value, int max, Consumer<String> setter) {
        field(id, x + labelWidth, y, width, value, max, setter);
        // Replaces the label that field() placed above the box with one to its left, limited to
        // labelWidth-6.
        labels.remove(labels.size() - 1);
        labels.add(new Label(x, y + 5, id, labelWidth - 6));
    }

    private void rotationField(String id, int x, int y, double value, Consumer<String> setter) {
        int valueWidth = 82;
        // The label takes the width left of the value box and button, clamped to 48..240. With
        // logicalW 960 and x 600 that is 960-38-600-82-26 = 214.
        int labelWidth = Math.min(240, Math.max(48,
                logicalW - 38 - x - valueWidth - 26));
        inlineField(id, x, y, labelWidth, valueWidth,
                String.format(Locale.ROOT, "%.1f", value), 8, setter);
        Component narration = Component.translatable(
                "lorvifen_npc.rotation.unify.row", t(id));
        Button button = addRenderableWidget(NpcControls.icon(
                x + labelWidth + valueWidth + 6, y - 1, 20,
                Component.literal("\u2261"), narration, b -> applyUnifiedRotation(id)));
        button.setHeight(20);
        DrmClientBridge.hoverAdd(hover, button.getX(), button.getY(), 20, 20,
                narration.getString());
    }

    private void applyUnifiedRotation(String source) {
        if (!capture()) {
            return;
        }
        double angle = switch (source) {
            case "bodyYaw" -> draft.bodyYaw;
            case "headYaw" -> draft.headYaw;
            case "headPitch" -> draft.headPitch;
            // Only these three ids are valid sources. Any other id passed to rotationField throws
            // here when its button is pressed.
            default -> throw new IllegalArgumentException(source);
        };
        // All three angles receive the source angle, so it must be finite and within ±90. Anything
        // else leaves the draft unchanged.
        if (!Double.isFinite(angle) || Math.abs(angle) > 90D) {
            status = t("rotation.unify.range").getString();
            return;
        }
        draft.bodyYaw = angle;
        draft.headYaw = angle;
        draft.headPitch = angle;
        rebuild();
    }

    private void coordinates(String prefix, int x, int y, int a, int b, int c, BiConsumer<Integer, Integer> setter) {
        String labelKey = prefix.equals("home") ? "coordinates.home"
                : prefix.startsWith("patrol") ? "coordinates.point"
                : prefix.equals("destination") || prefix.equals("job.output") ? "coordinates.destination" : "coordinates.target";
        labels.add(new Label(x, y + 5, labelKey));
        x += font.width(t(labelKey)) + 7;
        int[] values = {a, b, c};
        String[] axes = {"x", "y", "z"};

        for (int i = 0; i < 3; i++) {
            int axis = i;
            // Home axes become homeX/homeY/homeZ without a dot, so they get their own help keys
            // rather than the shared coordinates text.
            String id = prefix.equals("home")
                    ? "home" + axes[i].toUpperCase(Locale.ROOT)
                    : prefix + "." + axes[i];
            field(id, x + 12, y, 48, values[i] + "", 9,
                    v -> setter.accept(axis, Integer.parseInt(v)));
            labels.remove(labels.size() - 1);
            labels.add(new Label(x, y + 5, "coordinates." + axes[i]));
            x += 66;
        }

        // Records the right edge after three 66 px axis columns, so callers can place controls
        // after the row.
        coordinateEnd = x + 2;
    }

    private void motionPicker(Button anchor, String state) {
        if (!capture()) {
            return;
        }
        choice = NpcChoiceFlyout.animations(t("global.state." + state), anchor,
                draft.motionBindings.getOrDefault(state, ""), NpcGlobalClient.settings.motions, id -> {
                    // An empty id clears the binding for this state instead of storing an empty
                    // one.
                    if (id.isEmpty()) {
                        draft.motionBindings.remove(state);
                    } else {
                        draft.motionBindings.put(state, id);
                    }

                    rebuild();
                }, () -> choice = null, logicalW, logicalH);
    }

    private void clipField(String id, int x, int y, String value, Consumer<String> setter) {
        field(id, x, y, 282, value, 96, setter);
        add(t("choose"), b -> {
            if (capture()) {
                // The clips are the ones GeckoLib loaded from the draft's animation file, taken
                // anew for each chooser; without the game editor's models or GeckoLib there are none.
                BakedAnimations baked = DrmCapabilities.models() && GeckoLibCompat.isAvailable()
                        ? GeckoLibCache.getBakedAnimations().get(Identifier.tryParse(draft.animation)) : null;
                clips = baked == null ? List.of() : baked.animations().keySet().stream().sorted().toList();
                showModal("clip:" + id);
            }

        }, x + 292, y, 80);
    }

    private int toggleGrid(int x, int y, ToggleSpec... specs) {
        int cell = 186;
        // Two columns are used only without the inspector, at zoom 0.7 or more, and when every
        // label plus 40 fits the 186 px cell.
        boolean paired = !inspectorActive && zoom >= .7F;

        for (ToggleSpec spec : specs) {
            paired &= font.width(t(spec.key())) + 40 <= cell;
        }

        int columns = paired ? 2 : 1;

        for (int i = 0; i < specs.length; i++) {
            ToggleSpec spec = specs[i];
            int xx = x + i % columns * 206;
            int yy = y + i / columns * 30;
            int w = paired ? cell : 300;
            addRenderableWidget(NpcControls.toggle(xx, yy, w, t(spec.key()), spec.value(), b -> {
                if (capture()) {
                    spec.action().run();
                    previewDirty = true;
                }
            }));
            DrmClientBridge.hoverAdd(hover, xx, yy, w, 20, t("help." + spec.key()).getString());
        }

        // Returns the y below the last row. For example, 5 toggles in 2 columns make 3 rows, so
        // y+90.
        return y + (specs.length + columns - 1) / columns * 30;
    }

    private void toggle(int x, int y, String id, BooleanSupplier value, Runnable action) {
        // Toggles right of the inspector edge stretch to logicalW-124. The others end at the
        // middle column, at most 300 wide.
        addRenderableWidget(NpcControls.toggle(x, y, x >= inspectorX() ? logicalW - 124 - x : Math.min(300, middleRight() - x), t(id), value, b -> {
            if (capture()) {
                action.run();
                previewDirty = true;
            }
        }));
        DrmClientBridge.hoverAdd(hover, x, y, x >= inspectorX() ? logicalW - 124 - x : Math.min(300, middleRight() - x), 20,
                t(id.matches(".*\\.[xyz]$") ? "help.coordinates" : "help." + id).getString());
    }

    private Button icon(int x, String icon, Component label, Button.OnPress action) {
        IconButton button = addRenderableWidget(new IconButton(x, icon, label, action));
        DrmClientBridge.hoverAdd(hover, x, 16, 20, 20, label.getString());
        return button;
    }

    private <E extends Enum<E>> void enumDropdown(Button anchor, String title, E[] values, E current,
            Consumer<E> setter) {
        if (!capture()) {
            return;
        }
        List<NpcChoiceFlyout.Choice> options = Arrays.stream(values)
                .map(v -> new NpcChoiceFlyout.Choice(v.name(), t(title + "." + key(v)))).toList();
        choice = new NpcChoiceFlyout(t(title), options, id -> {
            // Ids are matched by enum name. An unmatched id changes nothing but still rebuilds.
            for (E value : values) {
                if (value.name().equals(id)) {
                    setter.accept(value);
                }
            }
            rebuild();
        }, () -> choice = null).dropdown(anchor, current.name());
    }

    private <E extends Enum<E>> void enumPicker(String title, E[] values, Consumer<E> setter) {
        if (!capture()) {
            return;
        }
        List<NpcChoiceFlyout.Choice> options = Arrays.stream(values)
                .map(v -> new NpcChoiceFlyout.Choice(v.name(), t(title + "." + key(v)))).toList();
        choice = new NpcChoiceFlyout(t(title), options, id -> {
            for (E v : values) {
                if (v.name().equals(id)) {
                    setter.accept(v);
                }
            }
            rebuild();
        }, () -> choice = null);
    }

    private boolean pokemonAppearance() {
        return draft.modelKind == NpcSettings.ModelKind.MODDED && "cobblemon:pokemon".equals(draft.entityType);
    }

    private void pokemonPicker() {
        // Reading the species catalog may fail at runtime. The error is logged, a status is shown
        // and no modal opens.
        if (captureExcept("species") && pokemonAppearance()) {
            try {
                pokemonCatalog = NpcPokemonVisual.catalog();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                LorvifenNpc.LOGGER.warn("Cannot read Cobblemon species catalog", error);
                status = t("model.pokemon_unavailable").getString();
                return;
            }
            showModal("pokemon_species");
        }
    }

    private void updatePokemonSearch() {
        // Matching is a case-insensitive substring search on display names. An empty query matches
        // every species.
        String query = modalField.getValue().strip().toLowerCase(Locale.ROOT);
        pokemonMatches = pokemonCatalog.entrySet().stream()
                .filter(entry -> entry.getValue().toLowerCase(Locale.ROOT).contains(query)).map(Map.Entry::getKey)
                .toList();
        pokemonStride = NpcLabelUi.stride(font, pokemonMatches.stream().map(pokemonCatalog::get).toList(),
                modalListWidth() - 24, 22);
    }

    private void entityPicker() {
        if (!capture()) {
            return;
        }
        ArrayList<NpcChoiceFlyout.Choice> rows = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            // Miscellaneous entities are skipped, except Cobblemon's Pokémon; the NPC itself is never offered.
            if (type.getCategory() == MobCategory.MISC && !id.toString().equals("cobblemon:pokemon")
                    || id.toString().equals("lorvifen_npc:npc")) {
                continue;
            }
            rows.add(new NpcChoiceFlyout.Choice(id.toString(), Component.literal(id.toString())));
        }
        // Rows are sorted by id string so the list order does not depend on registry order.
        rows.sort(Comparator.comparing(NpcChoiceFlyout.Choice::id));
        choice = new NpcChoiceFlyout(t("model_kind.modded"), rows, selected -> {
            draft.entityType = selected;
            rebuild();
        }, () -> choice = null).preview((g, candidate, x, y, w, h) -> {
            // The preview draws a copy, so hovering candidates never changes the draft.
            NpcSettings value = draft.copy();
            value.modelKind = NpcSettings.ModelKind.MODDED;
            value.entityType = candidate;
            candidatePreview.draw(g, value, x, y, w, h);
        });
    }

    private void modelPicker(Button anchor) {
        if (!capture()) {
            return;
        }
        choice = new NpcChoiceFlyout(t("model_kind"),
                List.of(new NpcChoiceFlyout.Choice("HUMANOID", t("model_kind.humanoid"), true, t("model.humanoid_help")),
                        new NpcChoiceFlyout.Choice("GECKO", t("model_kind.gecko"),
                                DrmCapabilities.models() && GeckoLibCompat.isAvailable(), t("model.gecko_help")),
                        new NpcChoiceFlyout.Choice("MODDED", t("model_kind.modded"))), id -> {
            draft.modelKind = NpcSettings.ModelKind.valueOf(id);
            // Switching to Gecko replaces the default texture with the slim Alex skin. Switching
            // back to humanoid with that skin restores the default, and custom textures are kept
            // either way.
            if (draft.modelKind == NpcSettings.ModelKind.GECKO && draft.texture.equals(new NpcSettings().texture)) {
                draft.texture = "minecraft:textures/entity/player/slim/alex.png";
            }
            if (draft.modelKind == NpcSettings.ModelKind.HUMANOID
                    && draft.texture.equals("minecraft:textures/entity/player/slim/alex.png")) {
                draft.texture = new NpcSettings().texture;
            }
            rebuild();
        }, () -> choice = null).dropdown(anchor, draft.modelKind.name());
    }

    private void schedulePicker() {
        if (!capture()) {
            return;
        }
        choice = new NpcChoiceFlyout(t("sleep_preset"),
                List.of(new NpcChoiceFlyout.Choice("night", t("sleep.night")),
                        new NpcChoiceFlyout.Choice("day", t("sleep.day")),
                        new NpcChoiceFlyout.Choice("custom", t("sleep.custom"))), id -> {
            if (id.equals("night")) {
                draft.sleepStart = 12542;
                draft.sleepEnd = 23460;
            } else if (id.equals("day")) {
                draft.sleepStart = 0;
                draft.sleepEnd = 12000;
            }
            rebuild();
        }, () -> choice = null);
    }

    private void assetPicker(String type) {
        if (capture()) {
            // The modal is opened before the asset request is sent, so the reply has a place to
            // show.
            showModal(type);
            send("model_assets", "");
        }
    }

    private void closeTextures() {
        if (textures != null) {
            textures.close();
            textures = null;
        }

        // Always clears the hovered texture preview, even when no flyout is open.
        previewTexture = "";
        previewDirty = true;
    }

    private void browseTextures() {
        if (capture()) {
            textures = new NpcTextureFlyout(font, draft.texture, id -> {
                previewTexture = id;
                previewDirty = true;
            }, id -> {
                // Only one texture change may be in flight. The current saved texture goes with it
                // as "original".
                if (!requestPending) {
                    requestPending = true;
                    JsonObject change = new JsonObject();
                    change.addProperty("texture", id);
                    change.addProperty("original", saved.texture);
                    send("texture", change.toString());
                }
            }, this::closeTextures);
        }
    }

    /**
     * While a resume is pending the open request is only queued. It is not sent twice.
     */
    private void openInventory() {
        if (inventoryResumePending) {
            inventoryReopenQueued = true;
            return;
        }
        if (!inventoryView && !inventoryPending && !requestPending) {
            // Field text that differs from its initial value is captured before capture() runs.
            inventoryDraftFields = new LinkedHashMap<>();
            fields.forEach((id, box) -> {
                if (!box.getValue().equals(fieldInitialValues.get(id))) {
                    inventoryDraftFields.put(id, box.getValue());
                }
            });
            // The snapshot is kept only when capture() returns false. On success it is dropped,
            // and the request is sent in both cases.
            if (capture()) {
                inventoryDraftFields = Map.of();
            }
            inventoryPending = true;
            status = t("inventory.opening").getString();
            send("inventory", "");
        }
    }

    NpcSettings inventorySettings() {
        return draft;
    }

    void inventoryView(boolean value) {
        inventoryView = value;
        // Leaving the inventory view drops the slot menu.
        if (!value) {
            inventorySlots = null;
        }
    }

    void inventorySlots(NpcInventoryMenu value) {
        inventorySlots = value;
        // The new menu starts in the weapon or regular view last chosen.
        value.weaponView(inventoryWeapons);
    }

    void inventoryPane(boolean weapons) {
        category = Category.INVENTORY;
        inventoryWeapons = weapons;
    }

    Boolean inventoryCategoryAt(double x, double y) {
        Button button = categoryButtons.get(Category.INVENTORY);
        // Mouse coordinates are divided by zoom to reach layout space. Null means the pointer is
        // off the inventory button.
        return button != null && button.isMouseOver(x / zoom, y / zoom)
                ? Boolean.valueOf(inventoryWeapons) : null;
    }

    boolean weaponInventory() {
        return inventoryWeapons;
    }

    /**
     * Setting requestPending also blocks openInventory and texture apply until it is cleared or
     * the deadline passes, which is 10 000 ms from now.
     */
    void beginInventoryResume() {
        inventoryResumePending = true;
        requestPending = true;
        requestDeadline = Util.getMillis() + 10_000L;
    }

    void copyEquipmentAndOpen() {
        send("equipment", "");
        openInventory();
    }

    public void inventoryOpened() {
        inventoryPending = false;
        status = "";
    }

    public boolean matches(NpcNetwork.Response packet) {
        // Both entity id and UUID must match, so a reused entity id cannot deliver another NPC's
        // reply.
        return packet.entityId() == entityId && packet.uuid().equals(uuid);
    }

    private void resumeInventory(NpcNetwork.Response packet) {
        JsonObject baseline = JsonParser.parseString(saved.toJson()).getAsJsonObject();
        JsonObject edits = JsonParser.parseString(draft.toJson()).getAsJsonObject();
        JsonObject latest = JsonParser.parseString(packet.data()).getAsJsonObject();
        saved = NpcSettings.fromJson(packet.data());
        // Local edits that differ from the last saved state (or all of them for a loaded template) win.
        for (Map.Entry<String, JsonElement> entry : edits.entrySet()) {
            if (!loadedTemplate.isEmpty()
                    || !entry.getValue().equals(baseline.get(entry.getKey()))) {
                latest.add(entry.getKey(), entry.getValue());
            }
        }
        try {
            draft = NpcSettings.fromJson(latest.toString());
            revision = packet.revision();
            status = "";
        } catch (IllegalArgumentException conflict) {
            status = t("error.conflict").getString();
        }
        readBed(packet.data());
        inventoryPending = false;
        previewDirty = true;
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
        // when a later setter or validate() throws. Its values are put back into the draft's own
        // objects, because the page's controls hold those objects.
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
            restore(draft, old);
            status = t("error.invalid").getString();
            return false;
        }
    }

    /**
     * Copies every field that the JSON copy carries from {@code from} into {@code into}, going into
     * the mod's own objects, and into lists of them of the same length, instead of replacing them.
     */
    private static void restore(Object into, Object from) {
        for (Class<?> type = into.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The same fields as the JSON copy: no static, transient or synthetic ones.
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic()) continue;
                try {
                    field.setAccessible(true);
                    Object live = field.get(into);
                    Object value = field.get(from);
                    if (own(live) && value != null && live.getClass() == value.getClass()) {
                        restore(live, value);
                    } else if (live instanceof List<?> list && value instanceof List<?> values && list.size() == values.size()
                            && list.stream().allMatch(NpcEditorScreen::own)) {
                        for (int i = 0; i < list.size(); i++) restore(list.get(i), values.get(i));
                    } else {
                        field.set(into, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean own(Object value) {
        return value != null && !(value instanceof Enum<?>) && !value.getClass().isRecord()
                && value.getClass().getName().startsWith("net.lorvifen.npc.");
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
        if (count >= 1 && count <= NpcSettings.MAX_INVENTORY_SLOTS) {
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

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The screen is laid out on a fixed logical canvas, so mouse coordinates are divided by
        // zoom to match the scale applied just below.
        int mx = (int) (mouseX / zoom), my = (int) (mouseY / zoom);
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        // The try/finally pops the pose matrix even when a panel throws, so the scale never leaks
        // into later frames.
        try {
            g.fill(0, 0, logicalW, logicalH, 0xf012151b);
            DrmClientBridge.panel(g, 6, 6, logicalW - 12, logicalH - 12);
            drawSplitters(g, mx, my); g.text(font, title, 256, 22, 0xffe5eaf1, false);
            DrmClientBridge.divide(g, 16, 44, logicalW - 32, false);
            categoryList.render(g);
            if (category == Category.ADDONS) {
                Component title = addonEntries.stream().filter(e -> e.id().equals(addonId))
                    .map(NpcAddonPanels.Entry::title).findFirst().orElse(t("addons.empty"));
                g.textWithWordWrap(font, title, middleLeft(), 76,
                        logicalW - middleLeft() - 24, 0xff9dcac3);
            }
            g.text(font, t("categories"), 24, 76, 0xff9dcac3, false);
            if (category != Category.ADDONS) g.text(font,
                    t(category == Category.DAY_CYCLE ? workPage && pickingWork()
                    ? "work.selected" : "category.day_cycle" : category == Category.RELATIONS
            ? "category.relations" : category == Category.DROPS ? "category.drops" : "preview"),
                middleLeft(), 76, 0xff9dcac3, false);
            if (!inventoryView && category != Category.ADDONS) g.text(font, t("category."
                + key(inventoryView ? Category.INVENTORY : category)), inspectorX(),
                76, 0xff9dcac3, false);
            // When the inspector scrolls, dividers are drawn only inside its viewport, from y 96
            // up to logicalH - 52, the same band the scissor uses.
            for (int line : sectionDividers) if (!inspectorActive || line >= 96
                    && line < logicalH - 52) DrmClientBridge.divide(g, inspectorX(), line,
                392, false);
            if (category != Category.ADDONS && category != Category.DAY_CYCLE
                    && category != Category.RELATIONS && category != Category.DROPS) drawPreview(g, mx, my);
            if (category == Category.DAY_CYCLE && pickerList == null && cycleMaxScroll > 0) {
                // The thumb is track times the visible share of rows, for example 260 * 10 / 26 =
                // 100. The visible row count is held at one or more so the thumb never collapses
                // to zero.
                int track = 260, thumb = track * Math.max(1, cycleVisibleRows) / cycleRowCount;
                DrmClientBridge.scrollbar(g, layout.right - 12, 140,
                    track, 140 + (track - thumb) * cycleScroll / cycleMaxScroll, thumb, cycleDragging);
            }
            for (Label label : labels) {
                boolean clipped = inspectorLabels.contains(label);
                // Inspector labels are scissored to the inspector viewport. A label wholly above y
                // 96 or starting at or below logicalH - 52 is skipped, and its scissor is released
                // before moving on.
                if (clipped) { g.nextStratum(); g.enableScissor(inspectorX(), 96, logicalW - 32, logicalH - 52); }
                if (inspectorLabels.contains(label) && (label.y + NpcLabelUi.height(font,
                        t(label.key), Math.max(1, label.maxWidth)) <= 96 || label.y >= logicalH - 52)) {
                    g.disableScissor();
                    continue;
                }
                // The inventory view hides labels in the inspector column. A clipped label must
                // still release its scissor before continuing.
                if (inventoryView && label.x >= inspectorX()) { if (clipped) { g.nextStratum(); g.disableScissor(); } continue; }
                if (label.key.equals("workSwingTicks") || label.key.equals("hunt.help")
                        || label.key.startsWith("drops.") && label.maxWidth > 0) g.textWithWordWrap(font,
                    t(label.key), label.x, label.y, label.maxWidth, 0xffbec9d6);
                else if (label.maxWidth > 0) NpcLabelUi.left(g, font, t(label.key), label.x, label.y, label.maxWidth, 0xffbec9d6);
                else if (label.key.endsWith(".hint") || label.key.endsWith(".drag_help") || label.key.equals("drm.priority"))
                    g.textWithWordWrap(font, t(label.key), label.x, label.y, 382, 0xffbec9d6);
                else g.text(font, t(label.key), label.x, label.y, 0xffbec9d6, false);
                if (clipped) { g.nextStratum(); g.disableScissor(); }
            }
            if (!inventoryView && category == Category.INVENTORY) g.textWithWordWrap(font,
                t("inventory.hint"), inspectorX(), 214, 388, 0xffb8c4d2);
            for (GuiEventListener child : children()) if (child instanceof Renderable widget) {
                // The inventory view draws its own inspector area, so inspector widgets are hidden there
                if (inventoryView && child instanceof AbstractWidget control && (control.getX() >= inspectorX() - 12 && control.getY() >= 60)) continue;
                boolean clipped = child instanceof AbstractWidget control && inspectorWidgets.contains(control);
                if (clipped) { g.nextStratum(); g.enableScissor(inspectorX(), 96, logicalW - 32, logicalH - 52); }
                // While a modal is open, widgets get a mouse position far off-canvas so none of
                // them shows hover under the modal.
                widget.extractRenderState(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my, partialTick);
                if (clipped) { g.nextStratum(); g.disableScissor(); }
            }
            if (dropBrowser != null) dropBrowser.render(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my);
            if (dropList != null) dropList.renderSections(g);
            for (NpcMappingList list : new NpcMappingList[]{houseList, relationList, workList, pickerList})
                if (list != null) list.renderSections(g);
            if (dropGrid != null) dropGrid.render(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my);
            if (addon() != null) addon().render(g, modal.isEmpty() && choice == null ? mx : -1000, modal.isEmpty() && choice == null ? my : -1000, partialTick);
            drawCookingRecipeText(g, mx, my);
            drawSectionScrollbars(g);
            if (inspectorActive && inspectorMax > 0) {
                // The thumb is sized by the share of content in view, with a floor of 24. For
                // example h = 392 and inspectorMax = 392 give 392 * 392 / 784 = 196.
                int h = logicalH - 148, thumb = Math.max(24, h * h / (h + inspectorMax));
                DrmClientBridge.scrollbar(g, logicalW - 24, 96, h,
                    96 + (h - thumb) * inspectorScroll / inspectorMax, thumb, inspectorDragging);
            }
            g.textWithWordWrap(font, Component.literal(status), middleLeft(), logicalH - 48, layout.right - middleLeft(), 0xffe9cd82);
            if (!modal.isEmpty()) renderModal(g, mx, my, partialTick);
            if (choice != null) choice.render(g, font, mx, my, logicalW, logicalH);
            if (color != null) color.render(g, mx, my, logicalW, logicalH);
            if (textStyle != null) textStyle.render(g, mx, my, logicalW, logicalH);
            if (textures != null) textures.render(g, font, mx, my, partialTick, logicalW, logicalH);
            if (greetings != null) greetings.render(g, mx, my, logicalW, logicalH);
            // Tooltips are suppressed under a modal, over the inspector in inventory view, and
            // over the clipped header and footer bands of a scrolled inspector.
            DrmClientBridge.hoverRender(hover, g, font, mx, my, logicalW, logicalH, modalOpen()
                || inventoryView && mx >= inspectorX() - 12
                || inspectorActive && mx >= inspectorX() && (my >= 60 && my < 96 || my >= logicalH - 52));
            g.nextStratum();
        } finally { g.pose().popMatrix(); }
    }

    private void drawSectionScrollbars(GuiGraphicsExtractor g) {
        int count = 0;
        int offset = category == Category.DROPS ? dropScroll : relationScroll;
        int top = category == Category.DROPS ? 134 : 110;
        if (count > 12) DrmClientBridge.scrollbar(g, layout.right - 12, top, 312, (top + (312 - Math.max(16, 3744 / count)) * offset / (count - 12)), Math.max(16, 3744 / count), false);
        if (category == Category.DAY_CYCLE && workPage && !draft.dayCycle.entries.isEmpty()) {
            // Five patrol rows are visible, so the thumb is 130 * 5 / n. For example n = 10 gives
            // a thumb of 65 over a travel of 65.
            int n = cycleAction().patrol.size(); if (n > 5) DrmClientBridge.scrollbar(g, logicalW - 36, 230, 130,
            (230 + (130 - (650 / n)) * patrolScroll / (n - 5)), (650 / n), false);
        }
    }

    private void drawPreview(GuiGraphicsExtractor g, int mx, int my) {
        if (minecraft.level == null) return;
        if (preview == null) preview = NpcPreviewEntity.create(minecraft.level);
        // The rebuild runs only when capture() succeeds. Otherwise previewDirty stays set and the
        // rebuild is retried on the next frame.
        if (previewDirty && capture()) {
            // This works on a copy so the texture override applies to the preview only and never
            // to the draft.
            NpcSettings appearance = draft.copy();
            if (!previewTexture.isEmpty()) appearance.texture = previewTexture;
            preview.applySettings(appearance);
            preview.setCustomNameVisible(false);
            if (minecraft.level.getEntity(entityId) instanceof LorvifenNpcEntity npc) for (EquipmentSlot slot : EquipmentSlot.values())
                preview.setItemSlot(slot, npc.getItemBySlot(slot).copy());
            previewDirty = false;
        }
        // Outside inventory view, live equipment is copied every frame so the preview follows
        // changes to the real entity.
        if (!inventoryView && minecraft.level.getEntity(entityId) instanceof LorvifenNpcEntity live)
            for (EquipmentSlot slot : NpcInventoryMenu.EQUIPMENT)
                preview.setItemSlot(slot, live.getItemBySlot(slot).copy());
        // Inventory slots 45 to 50 map in order to NpcInventoryMenu.EQUIPMENT[0..5]. A stack is
        // replaced only when it differs, to avoid a fresh copy each frame.
        if (inventoryView && inventorySlots != null) for (int i = 0; i < 6; i++) {
            EquipmentSlot slot = NpcInventoryMenu.EQUIPMENT[i]; ItemStack stack = inventorySlots.slots.get(45 + i).getItem();
            if (!ItemStack.matches(preview.getItemBySlot(slot), stack)) preview.setItemSlot(slot, stack.copy());
        }
        // In weapon view, the loadout pair at start and start + 1 takes precedence. An empty
        // loadout slot falls back to slot 49 or 50, which are EQUIPMENT[4] and [5] in the mapping
        // above.
        if (inventoryView && inventorySlots != null && inventorySlots.weaponView) {
            int start = inventorySlots.loadoutStart();
            ItemStack main = inventorySlots.slots.get(start).getItem();
            if (main.isEmpty()) main = inventorySlots.slots.get(49).getItem();
            ItemStack off = inventorySlots.slots.get(start + 1).getItem();
            if (off.isEmpty()) off = inventorySlots.slots.get(50).getItem();
            preview.setItemSlot(EquipmentSlot.MAINHAND, main.copy());
            preview.setItemSlot(EquipmentSlot.OFFHAND, off.copy());
        }
        if (NpcCuriosAccess.rendering()) NpcCuriosLayer.preview(preview,
                minecraft.level.getEntity(entityId) instanceof LorvifenNpcEntity live ? live : null,
                inventoryView ? inventorySlots : null);
        int x = middleLeft(), y = 128, w = middleWidth(), h = logicalH - 210;
        NpcSkin.preview(g, x, y, w, h);
        g.pose().pushMatrix();
        // Zoom is undone here so the preview is drawn in physical pixels. The box is therefore
        // rescaled by zoom on the next lines.
        g.pose().scale(1 / zoom, 1 / zoom);
        try {
            int px = Math.round(x * zoom), py = Math.round(y * zoom), pw = Math.round(w * zoom), ph = Math.round(h * zoom);
            // In follow mode the yaw turns 0.38 degrees per pixel from the box centre, clamped to
            // 180 ± 75. For example, 100 px to the right gives 218. Pitch uses 0.2 degrees per
            // pixel, clamped to ±30.
            float yaw = previewFollow ? 180 + Math.max(-75, Math.min(75, (mx - x - w / 2) * 0.38f)) : previewYaw;
            float pitch = previewFollow ? Math.max(-30, Math.min(30, (my - y - h / 2) * 0.2f)) : previewPitch;
            float visualHeight = previewHeight(), visualWidth = previewWidth();
            int renderScale = previewRenderScale(pw, ph, visualWidth, visualHeight);
            g.nextStratum();
            g.enableScissor(px, py, px + pw, py + ph);
            // The feet are anchored half the scaled model height below the centre so the model
            // sits centred. For example 1.8 * 50 * 1.0 / 2 = 45 px.
            try { NpcPreview.draw(g, preview, px + pw / 2, py + ph / 2
                + Math.round(visualHeight * renderScale * (float) draft.scale / 2), renderScale, yaw, pitch, previewHitbox);
            } finally { g.nextStratum(); g.disableScissor(); }
        } finally { g.pose().popMatrix(); }
        if (category == Category.HITBOX && previewHitbox && !previewFollow && hitboxAligned()) drawHitboxHandles(g);
    }

    private float previewHeight() { return draft.modelKind == NpcSettings.ModelKind.MODDED && preview != null
            ? NpcModdedVisual.previewHeight(preview) : 1.8f * (float) draft.partScales.previewFactor(1); }
    private float previewWidth() { return draft.modelKind == NpcSettings.ModelKind.MODDED && preview != null
            ? NpcModdedVisual.previewWidth(preview) : 0.6f * (float) draft.partScales.previewWidthFactor(); }
    private double previewUnits() {
        float visualHeight = previewHeight(), visualWidth = previewWidth();
        // This must use the same box as drawPreview, middleWidth() by logicalH - 210, or the
        // hitbox handles drift off the model. The result is pixels per block in logical units.
        return previewRenderScale(Math.round(middleWidth() * zoom),
                Math.round((logicalH - 210) * zoom), visualWidth, visualHeight)
                * draft.scale / zoom;
    }
    private int previewRenderScale(int width, int height, float modelWidth, float modelHeight) {
        double offsetRadius = preview == null ? 0.0d : preview.modelOffset().length();
        return NpcModelOffset.previewScale(zoom, width, height, modelWidth, modelHeight,
                draft.scale, offsetRadius);
    }
    /**
     * During a drag, the scale captured when the drag began is reused so the pixel-to-block
     * conversion stays fixed for the whole drag.
     */
    private double hitboxScale() { return hitboxDrag != 0 ? hitboxDragScale : previewUnits(); }
    /**
     * This is the logical y of the model's feet, matching the anchor in drawPreview: box top 128,
     * plus half the box, plus half the model height.
     */
    private double hitboxBase() { float h = previewHeight(); return 128 + (logicalH - 210) / 2.0 + h * previewUnits() / 2; }
    /**
     * The input band, y 98 to logicalH - 82, is not the same as the drawn preview box.
     */
    boolean previewInput(double x, double y) { x /= zoom; y /= zoom; return x >= middleLeft()
            && x < middleRight() && y >= 98 && y < logicalH - 82; }

    private void drawHitboxHandles(GuiGraphicsExtractor g) {
        double scale = hitboxScale(); int cx = middleLeft() + middleWidth() / 2, base = (int) hitboxBase();
        int half = (int) ((hitboxSide ? draft.hitboxDepth : draft.hitboxWidth) * scale / 2), top = (int) (base - draft.hitboxHeight * scale), eye = (int) (base - draft.hitboxEye * scale);
        g.nextStratum(); g.enableScissor(middleLeft(), 128, middleRight(), logicalH - 82);
        g.pose().pushMatrix(); g.pose().translate(0, 0);
        g.outline(cx - half, top, Math.max(1, half * 2), Math.max(1, base - top), 0xff52e3c1);
        for (int x : new int[]{cx - half, cx + half}) for (int y : new int[]{top}) g.fill(x - 3, y - 3, x + 4, y + 4, 0xff52e3c1);
        g.fill(cx - half - 8, eye, cx + half + 8, eye + 1, 0xffffd66a); g.fill(cx + half + 5, eye - 3, cx + half + 12, eye + 4, 0xffffd66a);
        g.nextStratum(); g.pose().popMatrix(); g.disableScissor();
    }

    // hitboxDrag: 1 = width/height corner handles, 2 = eye line
    private boolean startHitboxDrag(double x, double y) {
        double scale = hitboxScale(); double cx = middleLeft() + middleWidth() / 2.0, half = (hitboxSide ? draft.hitboxDepth : draft.hitboxWidth) * scale / 2, base = hitboxBase();
        // The eye line is tested first, so it wins when it coincides with the top edge. Both
        // handles use a 7 px tolerance, and the eye line can also be grabbed up to 15 px beyond
        // the box sides.
        if (Math.abs(y - (base - draft.hitboxEye * scale)) <= 7 && Math.abs(x - cx) <= half + 15) hitboxDrag = 2;
        else if (Math.abs(Math.abs(x - cx) - half) <= 7 && Math.abs(y - (base - draft.hitboxHeight * scale)) <= 7) hitboxDrag = 1;
        // Any successful grab switches the draft to a custom hitbox.
        if (hitboxDrag == 0) return false; hitboxDragScale = scale; draft.customHitbox = true; return true;
    }

    private void dragHitbox(double x, double y) {
        double cx = middleLeft() + middleWidth() / 2.0, base = hitboxBase();
        // The eye is held between 0 and the current hitbox height.
        if (hitboxDrag == 2) draft.hitboxEye = Math.max(0, Math.min(draft.hitboxHeight, (base - y) / hitboxDragScale));
        else {
            // Width or depth is clamped to 0.05 to 6 blocks and height to 0.05 to 8. The eye is
            // then pulled down so it never sits above the new height.
            double span = Math.max(0.05, Math.min(6, Math.abs(x - cx) * 2 / hitboxDragScale));
            if (hitboxSide) draft.hitboxDepth = span; else draft.hitboxWidth = span;
            draft.hitboxHeight = Math.max(0.05, Math.min(8, (base - y) / hitboxDragScale));
            draft.hitboxEye = Math.min(draft.hitboxEye, draft.hitboxHeight);
        }
        // Dragged values are mirrored into their edit boxes with two decimals in Locale.ROOT, so
        // the separator is always a dot. For example, 0.6 becomes "0.60".
        for (String id : List.of("hitboxWidth","hitboxHeight","hitboxDepth","hitboxEye")) {
            double v = switch (id) { case "hitboxWidth" -> draft.hitboxWidth; case "hitboxHeight" -> draft.hitboxHeight; case "hitboxDepth" -> draft.hitboxDepth; default -> draft.hitboxEye; };
            if (fields.containsKey(id)) fields.get(id).setValue(String.format(Locale.ROOT, "%.2f", v));
        }
        previewDirty = true;
    }

    public void openCategoryPreset(boolean save) {
        // Nothing opens for ADDONS or when capture() fails.
        if (category == Category.ADDONS || !capture()) return;
        presetCategory = key(category); presets = List.of(); status = "";
        showModal(save ? "preset_export" : "preset_load");
        if (!save) {
            // Only loading asks for the preset list. The request body is {"category":
            // presetCategory}.
            JsonObject body = new JsonObject(); body.addProperty("category", presetCategory);
            send("preset_list", body.toString());
        }
    }

    /**
     * After rebuilding, the inventory is reopened when the current category is INVENTORY.
     */
    private void finishPresetModal() { modal = ""; rebuild(); if (category == Category.INVENTORY) openInventory(); }
    private boolean exporting() { return modal.equals("export") || modal.equals("preset_export"); }
    private boolean modelAssetModal() { return modal.equals("geometry") || modal.equals("animation"); }
    private boolean teleporterModal() { return modal.equals("drm_binding") && drmDomain.equals("teleporter"); }

    private void openFolderNavigation() {
        modalPath = null;
        modalFolder = "";
        if (modelAssetModal() || teleporterModal()) {
            String current = teleporterModal() ? drmPickerTarget.teleporter
                    : modal.equals("geometry") ? draft.geometry : draft.animation;
            List<String> catalog = teleporterModal() ? drmSources : assets;
            // The default Steve geometry and animation open at their parent folder even when they
            // are not in the catalog.
            if (catalog.contains(current) || current.equals("lorvifen_npc:geo/dnpc_default_steve_model.geo.json")
                    || current.equals("lorvifen_npc:animations/dnpc_default_steve_model.animation.json")) {
                modalFolder = NpcTexturePaths.parent(current);
            }
            modalPath = new NpcFolderNavigation(font, NpcTexturePaths::name, this::navigateModalFolder);
        }
        refreshModalFiles();
    }

    private void navigateModalFolder(String target) {
        // Reselecting the current folder is a no-op, so the search text and selection survive.
        if (target.equals(modalFolder)) return;
        modalFolder = target;
        scroll = 0;
        dragging = false;
        selection = "";
        modalField.setValue("");
        refreshModalFiles();
        refreshModalButtons();
        layoutModalPath();
    }

    private void layoutModalPath() {
        if (modalPath != null) modalPath.layout(bounds.searchX, bounds.searchY - modalPath.height() - 5,
                bounds.searchX + bounds.searchW, modalFolder);
    }

    private void refreshModalFiles() {
        if (modalPath == null) return;
        String query = modalField.getValue().strip().toLowerCase(Locale.ROOT);
        if (teleporterModal()) {
            // The "\0" none entry is taken out before folder grouping so it is never treated as a
            // path, and it is put back below.
            List<String> files = drmSources.stream().filter(id -> !id.equals("\0")).toList();
            ArrayList<String> rows = new ArrayList<>(NpcTexturePaths.entries(files, modalFolder, query));
            // "\0" is the "none" entry, placed right after the folders
            if (query.isEmpty() || t("drm.none").getString().toLowerCase(Locale.ROOT).contains(query)) {
                // This counts the leading folder rows; with no folders, or with no rows at all,
                // the none entry lands at index 0.
                int afterFolders = 0;
                while (afterFolders < rows.size() && NpcTexturePaths.isFolder(rows.get(afterFolders))) afterFolders++;
                rows.add(afterFolders, "\0");
            }
            modalFileRows = rows;
        } else {
            String suffix = modal.equals("geometry") ? ".geo.json" : ".animation.json";
            List<String> files = assets.stream().filter(id -> id.endsWith(suffix)).toList();
            modalFileRows = NpcTexturePaths.entries(files, modalFolder, query);
        }
    }

    private void showModal(String type) {
        modal = type;
        status = "";
        choice = null;
        modalButtons.clear();
        scroll = 0; selection = ""; dragging = false;
        saveBounds = exporting() ? NpcFlyoutUi.jsonSaveAsLayout(logicalW, logicalH) : null;
        // In save-as mode the list height, primaryX and cancelX are 0, because no list is drawn
        // while exporting.
        bounds = saveBounds == null ? NpcFlyoutUi.jsonLoadLayout(logicalW, logicalH)
            : new LoadBounds(saveBounds.x(), saveBounds.y(), saveBounds.width(), saveBounds.height(),
                    saveBounds.nameX(), saveBounds.nameY(), saveBounds.nameWidth(),
                    saveBounds.x() + 18, saveBounds.y() + 92,
                    saveBounds.width() - 36, 0, 0, 0, saveBounds.footerY());
        modalField = new NpcTextField(font, bounds.searchX, bounds.searchY, bounds.searchW,
                exporting() ? saveBounds.nameHeight() : 18, t(exporting() ? "name" : "search"));
        if (!exporting()) modalField.setHint(t("search"));
        modalField.setMaxLength(64);
        modalField.setFocused(true);
        // Every edit resets scroll and selection, because row indices and matches change with the
        // query.
        modalField.setResponder(v -> { scroll = 0; selection = ""; if (modal.equals("pokemon_species")) updatePokemonSearch(); refreshModalFiles(); refreshModalButtons(); });
        openFolderNavigation();
        layoutModalPath();
        if (modal.equals("pokemon_species")) updatePokemonSearch();
        // Preset modals close through finishPresetModal instead of just clearing modal.
        Button cancel = NpcControls.button(0, bounds.footerY, 100, t("cancel"), b -> { if (modal.startsWith("preset_")) finishPresetModal(); else modal = ""; });
        Button primary = NpcControls.button(0, bounds.footerY, 120, t(exporting() ? "template_save" : "choose"), b -> applyModal());
        NpcControls.rightRow(bounds.x + bounds.w - (exporting() ? 18 : 16), primary, cancel);
        modalButtons.add(primary); modalButtons.add(cancel);
        refreshModalButtons();
    }

    private void resizeModal() {
        // Without an open modal there are no widgets to rebuild.
        if (modal.isEmpty() || modalField == null) return;
        String value = modalField.getValue();
        String selected = selection;
        String message = status;
        int offset = scroll;
        String folder = modalFolder;
        // showModal resets the search text, selection, scroll, status and folder, so they are
        // saved first and restored after the widgets are rebuilt at the new size.
        showModal(modal);
        // This must come after showModal, because openFolderNavigation picks a folder from the
        // current value and would override the saved one.
        modalFolder = folder;
        modalField.setValue(value);
        refreshModalFiles();
        layoutModalPath(); selection = selected; scroll = offset; status = message; refreshModalButtons();
    }

    private void refreshModalButtons() {
        if (modalButtons.isEmpty() || modalField == null) return;
        modalButtons.get(0).active = exporting() ? !modalField.getValue().isBlank() : !selection.isEmpty() && filtered().contains(selection);
    }

    private void applyModal() {
        // While browsing folders, only a file still present in the current rows can be applied;
        // folder rows and stale selections do nothing.
        if (modalPath != null && (NpcTexturePaths.isFolder(selection) || !modalFileRows.contains(selection))) return;
        if (modal.equals("pokemon_species")) {
            if (!pokemonMatches.contains(selection)) return;
            draft.species = selection;
            modal = "";
            rebuild();
            return;
        }
        if (modal.equals("preset_export") || modal.equals("preset_load")) {
            // Loading needs a selection; saving takes its name from the field instead.
            if (!exporting() && selection.isEmpty()) return;
            JsonObject body = new JsonObject();
            body.addProperty("category", presetCategory);
            body.addProperty("name", exporting() ? modalField.getValue() : selection);
            if (exporting()) body.add("settings", JsonParser.parseString(draft.toJson()));
            send(exporting() ? "preset_save" : "preset_load", body.toString());
            return;
        }
        if (modal.equals("export")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", modalField.getValue());
            o.add("settings", JsonParser.parseString(draft.toJson()));
            // templateName is sent only when a template was loaded in this session.
            if (!loadedTemplate.isEmpty()) o.addProperty("templateName", loadedTemplate);
            send("export", o.toString());
            return;
        }
        // The export modes above do not need a selection; every mode below does.
        if (selection.isEmpty()) return;
        if (modal.equals("load")) send("load", selection);
        else if (modal.equals("drm_binding")) {
            // The "\0" none entry clears the binding by storing an empty id.
            String id = selection.equals("\0") ? "" : selection;
            // If the picker target has been detached meanwhile, the modal closes without writing
            // anything.
            if (!drmPickerAttached()) { modal = ""; return; }
            NpcDrmBindings binding = drmPickerTarget;
            switch (drmDomain) {
                case "dialogue" -> binding.dialogue = id;
                case "shop" -> binding.shop = id;
                default -> binding.teleporter = id;
            }
            // Only a non-blank binding sets drmScheduled; clearing one never resets it.
            if (!id.isBlank()) draft.drmScheduled = true;
            drmPickerTarget = null;
            modal = "";
            rebuild();
        } else {
            if (modal.equals("geometry")) draft.geometry = selection;
            else if (modal.equals("animation")) draft.animation = selection;
            else if (modal.startsWith("clip:")) { Consumer<String> setter = setters.get(modal.substring(5)); if (setter != null) setter.accept(selection); }
            modal = "";
            rebuild();
        }
    }

    private List<String> filtered() {
        if (modalPath != null) return modalFileRows;
        if (modal.equals("pokemon_species")) return pokemonMatches;
        List<String> base = modal.equals("drm_binding") ? drmSources : modal.equals("preset_load") ? presets : modal.equals("load") ? templates : modal.startsWith("clip:") ? clips : assets;
        String query = modalField.getValue().toLowerCase(Locale.ROOT);
        return base.stream().filter(s -> modalLabel(s).toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private String modalLabel(String id) {
        if (modalPath != null && !id.equals("\0")) return modalField.getValue().isBlank() || NpcTexturePaths.isFolder(id)
                ? NpcTexturePaths.name(id) : id.substring(modalFolder.length());
        if (modal.equals("pokemon_species")) return pokemonCatalog.get(id);
        return id.equals("\0") ? t("drm.none").getString() : id;
    }

    private int modalListWidth() {
        // The geometry picker narrows the list by 220 to leave room for the 208-wide preview drawn
        // 8 past the list.
        return bounds.listW - (modal.equals("geometry") ? 220 : 0);
    }

    private int modalStride() {
        if (modal.equals("pokemon_species")) return pokemonStride;
        // Labels get 24 more pixels of inset when folder navigation is active.
        return NpcLabelUi.stride(font, filtered().stream().map(this::modalLabel).toList(),
                modalListWidth() - (modalPath == null ? 24 : 48), 22);
    }

    /**
     * This is always at least 1, even when listH is 0 or smaller than the stride, so division and
     * paging stay defined.
     */
    private int rows() { return Math.max(1, bounds.listH / modalStride()); }

    private void renderModal(GuiGraphicsExtractor g, int mx, int my, float partial) {
        NpcFlyoutUi.begin(g, logicalW, logicalH);
        try {
            NpcFlyoutUi.drawPanel(g, bounds.x, bounds.y, bounds.w, bounds.h);
        g.centeredText(font, t(modal.equals("pokemon_species") ? "model.pokemon_picker" : modal.equals("drm_binding") ? "drm." + drmDomain : modal.startsWith("preset_") ? presetCategory.equals("day_cycle") ? exporting() ? "cycle.save" : "cycle.load" : exporting() ? "preset.save" : "preset.load" : exporting() ? "save_as" : modal.equals("load") ? "load" : "choose"), bounds.x + bounds.w / 2, bounds.y + 16, 0xFFFFFFFF);
        if (exporting()) g.text(font, t("name"), saveBounds.labelX(), saveBounds.labelY(), 0xFFBBC7D6, false);
        else if (modal.startsWith("preset_")) g.centeredText(font, Component.translatable("lorvifen_npc.preset.scope", t("category." + presetCategory)), bounds.x + bounds.w / 2, bounds.y + 38, 0xFFBBC7D6);
        if (modalPath != null) modalPath.render(g, mx, my, partial, true);
        modalField.extractRenderState(g, mx, my, partial);
        if (!exporting()) {
            List<String> list = filtered();
            int stride = modalStride();
            int visibleRows = Math.max(1, bounds.listH / stride);
            // Scroll is clamped to the range 0 through size minus visible. For example, 30 items
            // with 10 visible gives a maximum of 20.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visibleRows)));
            g.enableScissor(bounds.listX, bounds.listY, bounds.listX + modalListWidth(), bounds.listY + bounds.listH);
            for (int i = scroll; i < Math.min(list.size(), scroll + visibleRows); i++) {
                int y = bounds.listY + (i - scroll) * stride;
                DrmClientBridge.row(g, bounds.listX, y, modalListWidth() - 10, stride - 1, list.get(i).equals(selection),
                        mx >= bounds.listX && mx < bounds.listX + modalListWidth() - 10 && my >= y && my < y + stride - 1);
                if (modalPath != null && !list.get(i).equals("\0")) {
                    String id = list.get(i);
                    NpcFolderNavigation.entry(g, font, Component.literal(modalLabel(id)), bounds.listX, y, modalListWidth() - 10, NpcTexturePaths.isFolder(id));
                } else {
                    NpcLabelUi.left(g, font, modalLabel(list.get(i)), bounds.listX + 7, y + 6, modalListWidth() - 24, 0xFFE0E6ED);
                }
            }
            if (list.isEmpty()) g.centeredText(font, t("empty"), bounds.listX + (modalListWidth() - 10) / 2, bounds.listY + 8, 0xFF9CAABD);
            g.disableScissor();
            if (list.size() > visibleRows) {
                // The thumb is at least 18 and at most listH-1. For example, listH 200 with 10 of
                // 40 visible gives 50.
                int thumb = Math.min(Math.max(1, bounds.listH - 1), Math.max(18, bounds.listH * visibleRows / list.size()));
                // The thumb position is proportional to scroll. For example, scroll 15 of a
                // maximum of 30 with a 50 thumb gives (200-50)*15/30 = 75.
                int y = bounds.listY + (bounds.listH - thumb) * scroll / (list.size() - visibleRows);
                DrmClientBridge.scrollbar(g, bounds.listX + modalListWidth() - 5, bounds.listY, bounds.listH, y, thumb, dragging);
            }
            if (modal.equals("geometry") && !selection.isEmpty()) {
                // The preview works on a copy so the candidate geometry never touches the draft
                // until it is applied.
                NpcSettings value = draft.copy();
                value.modelKind = NpcSettings.ModelKind.GECKO;
                value.geometry = selection;
                candidatePreview.draw(g, value, bounds.listX + modalListWidth() + 8, bounds.listY, 208, bounds.listH);
            }
        }
        // This runs every frame so the primary button follows list and selection changes.
        refreshModalButtons();
        for (Button b : modalButtons) b.extractRenderState(g, mx, my, partial);
        NpcLabelUi.left(g, font, status, bounds.x + 16, bounds.footerY - NpcLabelUi.height(font, status, bounds.w - 32) - 6, bounds.w - 32, 0xFFE9CD82);
        } finally { NpcFlyoutUi.end(g); }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        NpcInput.doubleClick = doubleClick;
        double x = event.x();
        double y = event.y();
        int button = NpcInput.legacyButton(event.button());
        // Event coordinates are converted into the unscaled logical layout before any hit test.
        x /= zoom; y /= zoom;
        // An open flyout takes every click, checked in this fixed order, before any modal or
        // screen control.
        if (greetings != null) { greetings.click(x, y, button); return true; }
        if (textStyle != null) { textStyle.click(x, y, button); return true; }
        if (color != null) { color.click(x, y, button); return true; }
        if (textures != null) { textures.click(x, y, button); return true; }
        if (choice != null) { choice.click(x, y, button); return true; }
        if (!modal.isEmpty()) {
            if (modalPath != null && modalPath.click(x, y, button)) return true;
            if (modalField.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), doubleClick)) return true;
            for (Button b : modalButtons) if (b.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) return true;
            // With folder navigation, only the left button hits the list.
            if ((modalPath == null || button == 0) && !exporting() && y >= bounds.listY && y < bounds.listY + bounds.listH) {
                // The rightmost 10 pixels of the list are the scrollbar strip.
                if (x >= bounds.listX + modalListWidth() - 10 && x <= bounds.listX + modalListWidth()) {
                    dragging = true; dragScroll(y);
                } else if (x >= bounds.listX && x < bounds.listX + modalListWidth() - 10) {
                    int index = scroll + (int) (y - bounds.listY) / modalStride();
                    List<String> list = filtered();
                    if (index >= scroll && index < Math.min(list.size(), scroll + rows())) {
                        // Rows are drawn one pixel shorter than the stride, so a click on that
                        // last gap pixel is swallowed rather than opening a folder or selecting an
                        // entry.
                        if (modalPath != null && (int) (y - bounds.listY) % modalStride() == modalStride() - 1) return true;
                        String id = list.get(index);
                        if (modalPath != null && NpcTexturePaths.isFolder(id)) { navigateModalFolder(id); return true; }
                        selection = id;
                        refreshModalButtons();
                    }
                }
            }
            // An open modal consumes every click, even one outside its panel.
            return true;
        }
        if (addon() != null && addon().modal()) { addon().click(x, y, button); return true; }
        // This consumes the click even when capture() refuses the drag.
        if (button == 0 && categoryList.scrollbar(x, y)) { if (capture()) { categoryDragging = true; categoryScroll = categoryList.dragged(y); rebuild(); } return true; }
        if (button == 0 && y >= 68 && y < logicalH - 28) {
            // The splitters grab within 4 pixels of a column edge. There is no right splitter on
            // the add-ons page.
            if (Math.abs(x - layout.left) <= 4) { splitter = 1; return true; }
            if (category != Category.ADDONS && Math.abs(x - layout.right) <= 4) { splitter = 2; return true; }
        }
            if (addon() != null && x >= middleLeft() && y >= 102) { addon().click(x, y, button); return true; }
        if (button == 0 && inspectorActive && inspectorMax > 0 && x >= logicalW - 30 && x < logicalW - 16 && y >= 96 && y < logicalH - 52) { inspectorDragging = true; dragInspector(y); return true; }
        if (button == 0 && category == Category.IDENTITY && identityPage.equals("messages") && x >= logicalW - 54 && x < logicalW - 38 && y >= 176 && y < 296) { sectionDrag = 6; dragSection(y); return true; }
        // The sectionDrag codes 20 to 23 map to the house, relation, work and picker lists in that
        // order.
        if (button == 0) for (int i = 0; i < 4; i++) { NpcMappingList list = switch (i) { case 0 -> houseList; case 1 -> relationList; case 2 -> workList; default -> pickerList; }; if (list != null && list.scrollbar(x, y)) { sectionDrag = 20 + i; dragSection(y); return true; } }
        if (button == 0 && dropList != null && dropList.scrollbar(x, y)) { sectionDrag = 2; dragSection(y); return true; }
        if (button == 0 && category == Category.DAY_CYCLE && workPage && x >= logicalW - 40 && x < logicalW - 24 && y >= 230 && y < 360) { sectionDrag = 3; dragSection(y); return true; }
        if (dropGrid != null && dropGrid.click(x, y, button)) return true;
        if (dropBrowser != null && dropBrowser.click(x, y, button)) return true;
            if (category == Category.HITBOX && previewHitbox && !previewFollow && hitboxAligned() && button == 0 && x >= middleLeft() && x < middleRight() && y >= 128 && y < logicalH - 82 && startHitboxDrag(x, y)) return true;
            if (!previewFollow && category != Category.ADDONS && category != Category.DAY_CYCLE && category != Category.RELATIONS && category != Category.DROPS && button == 0 && x >= middleLeft() && x < middleRight() && y >= 128 && y < logicalH - 82) { previewDragging = true; return true; }
        if (category == Category.DAY_CYCLE && cycleMaxScroll > 0 && x >= layout.right - 16 && x < layout.right && y >= 140 && y < 400) { cycleDragging = true; dragCycle(y); return true; }
        // A copy is iterated because a child's click handler may rebuild the children.
        for (GuiEventListener child : List.copyOf(children())) {
                // Inspector widgets that are hidden or scrolled outside the 96 to logicalH-52 band
                // cannot be clicked.
                if (child instanceof AbstractWidget w && inspectorWidgets.contains(w) && (!w.visible || y < 96 || y >= logicalH - 52)) continue;
                if (child.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), doubleClick)) { setFocused(child); if (button == 0) setDragging(true); return true; }
            }
        // A click on nothing clears keyboard focus.
        setFocused(null);
        return false;
    }

    private void dragSection(double y) {
        // Codes 20-23 address the mapping lists in this order.
        if (sectionDrag >= 20 && sectionDrag < 24) {
            NpcMappingList[] lists = {houseList, relationList, workList, pickerList};
            NpcMappingList list = lists[sectionDrag - 20];
            if (list != null) {
                int scroll = list.dragged(y);
                if (sectionDrag == 20) {
                    houseScroll = scroll;
                } else if (sectionDrag == 21) {
                    relationScroll = scroll;
                } else if (sectionDrag == 22) {
                    blockScroll = scroll;
                } else {
                    cycleScroll = scroll;
                }
                rebuild();
            }
            return;
        }
        // If capture() returns false, the drag leaves every scroll field unchanged.
        if (!capture()) {
            return;
        }
        // Code 2 uses the drop list's own drag mapping when that list exists; otherwise it falls
        // through to the fixed-geometry mapping below.
        if (sectionDrag == 2 && dropList != null) {
            dropScroll = dropList.dragged(y);
            rebuild();
            return;
        }
        int total;
        int rows;
        int top;
        int height;
        if (sectionDrag == 6) {
            total = draft.greetings.size();
            rows = 5;
            top = 176;
            height = 120;
        } else if (sectionDrag == 5) {
            total = workIds().size();
            rows = 5;
            top = 268;
            height = 120;
        } else if (sectionDrag == 4) {
            total = draft.houses.size();
            rows = 5;
            top = 144;
            height = 120;
        } else if (sectionDrag == 3) {
            // The patrol list belongs to cycleAction(), so this returns before calling it when
            // there are no day-cycle entries.
            if (draft.dayCycle.entries.isEmpty()) {
                return;
            }
            total = cycleAction().patrol.size();
            rows = 5;
            top = 230;
            height = 130;
        } else {
            // The relations list has one row more than the number of factions.
            total = sectionDrag == 1 ? 1 + NpcGlobalClient.settings.factions.size()
                    : draft.deathDrops.rules.size();
            rows = 12;
            top = sectionDrag == 1 ? 110 : 134;
            height = 312;
        }
        // The track from top to top + height maps linearly onto 0..max. For example, 20 rows with
        // 5 visible give max 15, and y = 236 with top 176 and height 120 gives 60 / 120 * 15 =
        // 7.5, which rounds to 8. A y outside the track is clamped to 0 or max.
        int max = Math.max(0, total - rows);
        int scroll = Math.max(0, Math.min(max, (int) Math.round(
                (y - top) / height * max)));
        if (sectionDrag == 6) {
            greetingScroll = scroll;
        } else if (sectionDrag == 5) {
            blockScroll = scroll;
        } else if (sectionDrag == 4) {
            houseScroll = scroll;
        } else if (sectionDrag == 1) {
            relationScroll = scroll;
        } else if (sectionDrag == 2) {
            dropScroll = scroll;
        } else {
            patrolScroll = scroll;
        }
        rebuild();
    }

    /**
     * This maps y from 140 to 400 onto 0..cycleMaxScroll. With cycleMaxScroll 10, y = 270 gives
     * 130 / 260 * 10 = 5.
     */
    private void dragCycle(double y) {
        if (capture()) {
            cycleScroll = Math.max(0, Math.min(cycleMaxScroll, (int) Math.round(
                    (y - 140.0) / 260.0 * cycleMaxScroll)));
            rebuild();
        }
    }

    /**
     * This uses the modal list area from bounds and sets scroll without rebuilding. It is only
     * reached while a modal is open and dragging is set.
     */
    private void dragScroll(double y) {
        int max = Math.max(0, filtered().size() - rows());
        scroll = Math.max(0, Math.min(max, (int) Math.round((y - bounds.listY) / bounds.listH * max)));
    }

    /**
     * All coordinates are divided by zoom into the logical layout space. The checks run in
     * priority order, and the first open flyout or active drag takes the event.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent mouse, double dx, double dy) {
        double mx = mouse.x();
        double my = mouse.y();
        int button = NpcInput.legacyButton(mouse.button());
        if (greetings != null) {
            greetings.drag(my / zoom);
            return true;
        }
        if (categoryDragging) {
            if (capture()) {
                categoryScroll = categoryList.dragged(my / zoom);
                rebuild();
            }
            return true;
        }
        if (splitter != 0) {
            layout.drag(splitter, mx / zoom, logicalW);
            rebuildGeometry();
            return true;
        }
        // The addon panel gets input when it is modal itself, or when no other modal is open.
        if (addon() != null && (addon().modal() || !modalOpen())) {
            return addon().drag(mx / zoom, my / zoom, button, dx / zoom, dy / zoom);
        }
        if (textStyle != null) {
            textStyle.drag(mx / zoom, my / zoom, button);
            return true;
        }
        if (inspectorDragging) {
            dragInspector(my / zoom);
            return true;
        }
        if (hitboxDrag != 0) {
            dragHitbox(mx / zoom, my / zoom);
            return true;
        }
        if (color != null) {
            color.drag(mx / zoom, my / zoom);
            return true;
        }
        if (choice != null) {
            choice.drag(mx / zoom, my / zoom, button, dx / zoom, dy / zoom);
            return true;
        }
        // This does not return, so a section drag can still be handled by the same event.
        if (dropBrowser != null && !modalOpen()) {
            dropBrowser.drag(my / zoom);
        }
        if (sectionDrag != 0) {
            dragSection(my / zoom);
            return true;
        }
        if (cycleDragging) {
            dragCycle(my / zoom);
            return true;
        }
        // Yaw turns 0.8 degrees per logical pixel without limit. Pitch turns 0.5 degrees per
        // logical pixel and is kept within -75 to 75 degrees.
        if (previewDragging) {
            previewYaw += (float) (dx / zoom) * 0.8F;
            previewPitch = Math.max(-75.0F, Math.min(75.0F, previewPitch + (float) (dy / zoom) * 0.5F));
            return true;
        }
        if (textures != null) {
            textures.drag(my / zoom);
            return true;
        }
        if (modalOpen()) {
            if (dragging) {
                dragScroll(my / zoom);
            }
            return true;
        }
        // The base screen receives a new event in logical coordinates, not the raw one.
        return super.mouseDragged(new MouseButtonEvent(mx / zoom, my / zoom, mouse.buttonInfo()), dx / zoom, dy / zoom);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent mouse) {
        double mx = mouse.x();
        double my = mouse.y();
        int button = NpcInput.legacyButton(mouse.button());
        if (greetings != null) {
            greetings.release();
            return true;
        }
        if (categoryDragging) {
            categoryDragging = false;
            return true;
        }
        if (splitter != 0) {
            splitter = 0;
            // The new split position is saved only on release, not on every drag step.
            layout.save();
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen())) {
            setDragging(false);
            return addon().release(mx / zoom, my / zoom, button);
        }
        if (textStyle != null) {
            textStyle.release();
            return true;
        }
        // These lines end every remaining drag state together, whichever one was active.
        inspectorDragging = false;
        hitboxDrag = 0;
        if (dropBrowser != null) {
            dropBrowser.release();
        }
        dragging = false;
        previewDragging = false;
        cycleDragging = false;
        sectionDrag = 0;
        if (color != null) {
            color.release();
        }
        if (choice != null) {
            choice.release();
        }
        if (textures != null) {
            textures.release();
        }
        if (modalOpen()) {
            return true;
        }
        return super.mouseReleased(NpcInput.click(mx / zoom, my / zoom, button));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // The mapping lists take the wheel before any flyout, but only when no modal is open. They
        // store their result in the same fields as dragSection.
        if (!modalOpen()) {
            NpcMappingList[] lists = {houseList, relationList, workList, pickerList};
            for (int i = 0; i < lists.length; i++) {
                NpcMappingList list = lists[i];
                if (list != null && list.contains(mx / zoom, my / zoom)) {
                    if (capture()) {
                        // Lists measured in pixels move 28 per notch. The row-based scrolls below
                        // move 1, and the modal list moves 3. signum makes each event count as one
                        // notch whatever its magnitude.
                        int next = Math.max(0, Math.min(list.maxScroll, list.scroll
                                - (int) Math.signum(vertical) * 28));
                        if (i == 0) {
                            houseScroll = next;
                        } else if (i == 1) {
                            relationScroll = next;
                        } else if (i == 2) {
                            blockScroll = next;
                        } else {
                            cycleScroll = next;
                        }
                        rebuild();
                    }
                    return true;
                }
            }
        }
        if (greetings != null) {
            greetings.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && categoryList.contains(mx / zoom, my / zoom)) {
            if (capture()) {
                categoryScroll = Math.max(0, Math.min(categoryList.maxScroll, categoryScroll
                        - (int) Math.signum(vertical) * 28));
                rebuild();
            }
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen() && mx / zoom >= middleLeft() && my / zoom >= 102)) {
            return addon().scroll(mx / zoom, my / zoom, horizontal, vertical);
        }
        if (!modalOpen() && inspectorActive && mx / zoom >= inspectorX() && my / zoom >= 96
                && my / zoom < logicalH - 52) {
            scrollInspector(inspectorScroll - (int) Math.signum(vertical) * 28);
            return true;
        }
        if (!modalOpen() && category == Category.IDENTITY && identityPage.equals("messages")
                && mx / zoom >= inspectorX() && my / zoom >= 176 && my / zoom < 296) {
            if (capture()) {
                greetingScroll = Math.max(0, greetingScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // This row-based house scroll applies only when the house mapping list is not built. It is
        // capped so that the last 5 houses stay in view.
        if (!modalOpen() && mx / zoom >= inspectorX() && houseList == null && category == Category.RESIDENCE
                && my / zoom >= 144 && my / zoom < 274) {
            if (capture()) {
                houseScroll = Math.max(0, Math.min(Math.max(0, draft.houses.size() - 5),
                        houseScroll - (int) Math.signum(vertical)));
                rebuild();
            }
            return true;
        }
        if (choice != null) {
            choice.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && dropBrowser != null && mx / zoom >= inspectorX() && my / zoom >= 288) {
            dropBrowser.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && category == Category.DROPS && mx / zoom >= middleLeft()
                && mx / zoom < layout.right) {
            if (capture()) {
                dropScroll = Math.max(0, Math.min(dropList.maxScroll, dropScroll
                        - (int) Math.signum(vertical) * 28));
                rebuild();
            }
            return true;
        }
        if (!modalOpen() && category == Category.RELATIONS && mx / zoom >= middleLeft()
                && mx / zoom < layout.right) {
            if (capture()) {
                relationScroll = Math.max(0, relationScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // Block scrolling applies only to the MINE and LUMBER work types. The entries check comes
        // before cycleAction() is called.
        if (workList == null && !modalOpen() && category == Category.DAY_CYCLE && workPage && !pickingWork()
                && !draft.dayCycle.entries.isEmpty()
                && (cycleAction().work == NpcDayCycle.Work.MINE || cycleAction().work == NpcDayCycle.Work.LUMBER)
                && mx / zoom >= inspectorX() && my / zoom >= 268 && my / zoom < 388) {
            if (capture()) {
                blockScroll = Math.max(0, blockScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // Any other wheel event over the work page's inspector scrolls the patrol list.
        if (!modalOpen() && category == Category.DAY_CYCLE && workPage && mx / zoom >= inspectorX()) {
            if (capture()) {
                patrolScroll = Math.max(0, patrolScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        if (category == Category.DAY_CYCLE && mx / zoom >= middleLeft()
                && mx / zoom < middleRight()
                && !modalOpen()) {
            if (capture()) {
                cycleScroll = Math.max(0, cycleScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        if (textures != null) {
            textures.scroll(vertical);
            return true;
        }
        if (modalOpen()) {
            if (!modal.isEmpty()) {
                scroll = Math.max(0, scroll - (int) Math.signum(vertical) * 3);
            }
            return true;
        }
        return super.mouseScrolled(mx / zoom, my / zoom, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = NpcInput.legacyKey(event.key());
        int sc = event.keycode();
        int mod = NpcInput.legacyModifiers(event.modifiers());
        if (greetings != null) {
            greetings.key(key, sc, mod);
            return true;
        }
        // Escape and Ctrl+S stay with the screen unless the addon panel is modal.
        if (addon() != null && (addon().modal() || !modalOpen() && key != GLFW.GLFW_KEY_ESCAPE
                && (key != GLFW.GLFW_KEY_S || (mod & GLFW.GLFW_MOD_CONTROL) == 0))) {
            return addon().key(key, sc, mod);
        }
        if (textStyle != null) {
            textStyle.key(key, sc, mod);
            return true;
        }
        if (color != null) {
            color.key(key, sc, mod);
            return true;
        }
        if (textures != null) {
            textures.key(key, sc, mod);
            return true;
        }
        if (choice != null) {
            choice.key(event);
            return true;
        }
        // Escape closes a text modal. A modal whose name starts with "preset_" is closed through
        // finishPresetModal() instead of being cleared directly. Every other key goes to the
        // modal's field.
        if (!modal.isEmpty()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                if (modal.startsWith("preset_")) {
                    finishPresetModal();
                } else {
                    modal = "";
                }
            } else {
                modalField.keyPressed(NpcInput.keyEvent(key, sc, mod));
            }
            return true;
        }
        // Save is reached only after every flyout, addon panel and modal has passed on the key.
        if (key == GLFW.GLFW_KEY_S && (mod & GLFW.GLFW_MOD_CONTROL) != 0) {
            saveDraft();
            return true;
        }
        return super.keyPressed(NpcInput.keyEvent(key, sc, mod));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        // Modifiers are always passed as 0 for typed characters.
        int mod = 0;
        if (greetings != null) {
            greetings.character(c, mod);
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen())) {
            return addon().character(c, mod);
        }
        if (textStyle != null) {
            textStyle.character(c, mod);
            return true;
        }
        if (color != null) {
            color.character(c, mod);
            return true;
        }
        if (textures != null) {
            textures.character(c, mod);
            return true;
        }
        if (choice != null) {
            choice.character(c, mod);
            return true;
        }
        if (!modal.isEmpty()) {
            modalField.charTyped(new CharacterEvent(c));
            return true;
        }
        return super.charTyped(new CharacterEvent(c));
    }

    /**
     * The returning editor and action are set before the resume request is sent.
     */
    public void resumeAfterApply() {
        LorvifenNpcClient.returningEditor = this;
        LorvifenNpcClient.returningAction = null;
        send("resume", "");
    }

    /**
     * While addons are busy or a request is pending, closing only shows a status message and the
     * screen stays open.
     */
    @Override
    public void onClose() {
        if (addonsBusy() || requestPending) {
            status = t("addons.pending").getString();
            return;
        }
        if (addonsDirty()) {
            // When addons have unsaved changes, a choice decides the close. Cancel or dismissing
            // it only removes the choice, and only "discard" closes the editor.
            choice = new NpcChoiceFlyout(t("addons.discard"), List.of(
                    new NpcChoiceFlyout.Choice("cancel", t("cancel")),
                    new NpcChoiceFlyout.Choice("discard", t("addons.discard_action"))), id -> {
                choice = null;
                if (id.equals("discard")) {
                    closeEditor();
                }
            }, () -> choice = null).actions();
            return;
        }
        closeEditor();
    }

    /**
     * end_edit is sent before the screen itself closes.
     */
    private void closeEditor() {
        send("end_edit", "");
        super.onClose();
    }

    @Override
    public void removed() {
        // capture() runs before the textures flyout is closed and the screen is removed.
        capture();
        closeTextures();
        super.removed();
    }

    @Override
    public void resize(int w, int h) {
        // The field texts are copied before super.resize rebuilds the widgets and are restored
        // afterwards. Only ids that exist again after the rebuild get their text back.
        Map<String, String> values = new LinkedHashMap<>();
        fields.forEach((id, field) -> values.put(id, field.getValue()));
        capture();
        super.resize(w, h);
        values.forEach((id, value) -> {
            if (fields.containsKey(id)) {
                fields.get(id).setValue(value);
            }
        });
        resizeModal();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @FunctionalInterface
    public interface ButtonFactory {
        Button add(int x, int y, int width, String label, Button.OnPress action);
    }
}
