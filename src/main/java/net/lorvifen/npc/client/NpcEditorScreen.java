package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDeathDrops;
import net.lorvifen.npc.NpcDrmBindings;
import net.lorvifen.npc.NpcGreeting;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.lorvifen.npc.mixin.NpcTextSelection;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {

    private enum Category { ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN }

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

    private final Set<NpcDayCycle.Entry> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Set<NpcDeathDrops.Rule> checkedDrops = Collections.newSetFromMap(new IdentityHashMap<>());
    private NpcDropInventoryGrid dropGrid;
    private NpcMappingList dropList;

    private boolean inspectorActive;
    private boolean inspectorDragging;
    private int inspectorScroll;
    private int inspectorMax;
    private Object inspectorEntry;
    private NpcDayCycle.Work inspectorWork;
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

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) { this(x, y, key, 0); }
    }

    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {}

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
    }

}
