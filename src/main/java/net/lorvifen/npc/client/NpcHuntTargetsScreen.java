/*
 * Shows a modal picker where the player ticks up to 64 entity type ids from a searchable list,
 * drawn over the parent screen. The layout is fitted to a 960x540 logical area. init lays out the
 * widgets. refresh rebuilds the catalog when the language instance changes, refilters when the
 * query changes, and recreates the row widgets. toggle and the select-all checkbox change the
 * checked set and then call refresh. Apply hands a copy of the set to the callback. Mouse
 * coordinates are divided by zoom before any widget sees them.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcSearchCatalog;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

final class NpcHuntTargetsScreen extends Screen {
    private static Component t(String key) { return Component.translatable("lorvifen_npc." + key); }

    private final Screen parent;
    private final Consumer<List<String>> apply;
    /**
     * Insertion-ordered, so Apply passes ids in the order they were ticked.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    /**
     * Widgets created by the list; they are removed from the screen at the start of every refresh.
     */
    private final List<AbstractWidget> rows = new ArrayList<>();
    private NpcSearchCatalog catalog;
    /**
     * Compared by reference with Language.getInstance() to detect a language switch.
     */
    private Object catalogLanguage;
    /**
     * The last lowercased query that was filtered; null forces the next refresh to refilter.
     */
    private String filterQuery;
    private final Map<String, Component> labels = new TreeMap<>();
    private NpcMappingList list;
    private EditBox search;
    private Button selectAll;
    private List<String> filtered = List.of();
    private int scroll, x, y, w, h;
    private float zoom;
    private boolean dragging;

    NpcHuntTargetsScreen(Screen parent, List<String> checked, Consumer<List<String>> apply) {
        super(t("hunt.targets"));
        this.parent = parent;
        this.checked.addAll(checked);
        this.apply = apply;
    }

    @Override
    protected void init() {
        // A 1920x1080 window gives zoom 1. A 640x360 window gives min(1, 0.667, 0.667) = 0.667, so
        // the logical size becomes 960x540.
        zoom = Math.min(1f, Math.min(width / 960f, height / 540f));
        int sw = Math.round(width / zoom), sh = Math.round(height / zoom);
        w = Math.min(640, sw - 32);
        h = Math.min(360, sh - 32);
        x = (sw - w) / 2;
        y = (sh - h) / 2;
        // init runs again on resize, so the list is dropped to rebuild at the new geometry, and
        // the typed query is carried into the new search box.
        list = null;
        String query = search == null ? "" : search.getValue();
        search = addRenderableWidget(new NpcTextField(font, x + 16, y + 60, w - 32, 18, t("search")));
        search.setMaxLength(128);
        search.setValue(query);
        search.setHint(t("hunt.search"));
        search.setResponder(value -> { scroll = 0; refresh(); });
        Button cancel = addRenderableWidget(NpcControls.button(x + w - 96, y + h - 32, 80, t("cancel"), b -> onClose()));
        Button applyButton = addRenderableWidget(NpcControls.button(x + w - 190, y + h - 32, 88, t("apply"), b -> {
            apply.accept(new ArrayList<>(checked));
            onClose();
        }));
        NpcControls.rightRow(x + w - 16, applyButton, cancel);
        selectAll = addRenderableWidget(NpcControls.checkbox(x + 16, y + 38, t("hunt.select_filtered"),
                () -> !filtered.isEmpty() && checked.containsAll(filtered), b -> {
                    if (checked.containsAll(filtered)) checked.removeAll(filtered);
                    else if (NpcSearchCatalog.canSelectAll(checked, filtered, 64)) checked.addAll(filtered);
                    refresh();
                }));
        refresh();
        setInitialFocus(search);
    }

    /**
     * Falls back to the raw id for ids that have no catalog entry.
     */
    private Component label(String id) { return labels.getOrDefault(id, Component.literal(id)); }

    private void buildCatalog() {
        labels.clear();
        // Checked ids go in first with plain labels, so ids missing from the registry still
        // appear. Registry entries then overwrite them with richer labels.
        for (String id : checked) labels.put(id, Component.literal(id));
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Skips built-in MISC types, except the armor stand and the player.
            if (type.getCategory() == MobCategory.MISC && id.startsWith("minecraft:")
                    && !id.equals("minecraft:armor_stand") && !id.equals("minecraft:player")) continue;
            labels.put(id, type.getDescription().copy().append(" · " + id));
        }
        TreeMap<String, String> text = new TreeMap<>();
        labels.forEach((id, label) -> text.put(id, label.getString()));
        // The catalog searches the labels' rendered text, keyed by id in sorted order.
        catalog = new NpcSearchCatalog(text);
        catalogLanguage = Language.getInstance();
        filterQuery = null;
    }

    private void refresh() {
        rows.forEach(this::removeWidget);
        rows.clear();
        if (catalog == null || catalogLanguage != Language.getInstance()) {
            buildCatalog();
            list = null;
        }
        String query = search.getValue().toLowerCase(Locale.ROOT);
        if (!query.equals(filterQuery)) {
            filtered = catalog.filter(query);
            filterQuery = query;
            list = null;
        }
        if (selectAll != null)
            selectAll.active = !filtered.isEmpty() && (checked.containsAll(filtered)
                    || NpcSearchCatalog.canSelectAll(checked, filtered, 64));
        // A null list is built fresh; otherwise the existing list only refreshes its widgets at
        // the new scroll.
        if (list == null) {
            list = NpcMappingList.poses(font, x + 40, y + 92, w - 76, h - 140, zoom, scroll, filtered,
                    this::label, () -> "", this::toggle, b -> { rows.add(b); addRenderableWidget(b); });
        } else list.refreshWidgets(scroll, this::toggle, b -> { rows.add(b); addRenderableWidget(b); });
        // Adopts the list's scroll value, so later scroll math starts from what the list settled
        // on.
        scroll = list.scroll;
        list.checks(x + 16, checked, this::toggle, b -> { rows.add(b); addRenderableWidget(b); });
    }

    private void toggle(String id) {
        // A present id is removed. An absent id is added only while fewer than 64 are checked.
        // Either way the rows are redrawn.
        if (!checked.remove(id) && checked.size() < 64) checked.add(id);
        refresh();
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // The parent is drawn with the mouse far off-screen, so none of its widgets show hover.
        parent.extractRenderState(graphics, -1000, -1000, partial);
        graphics.pose().pushMatrix();
        graphics.pose().scale(zoom, zoom);
        int sw = Math.round(width / zoom), sh = Math.round(height / zoom);
        // The try/finally always pairs NpcFlyoutUi.end and popMatrix with the begin and push, even
        // if drawing throws.
        NpcFlyoutUi.begin(graphics, sw, sh);
        try {
            NpcFlyoutUi.drawPanel(graphics, x, y, w, h);
            graphics.centeredText(font, title, x + w / 2, y + 14, 0xFFFFFFFF);
            graphics.text(font, t("hunt.select_filtered"), x + 40, y + 42, 0xFF9DCAC3, false);
            graphics.text(font, t("hunt.selection").copy().append(" " + checked.size() + " / 64"),
                    x + w - 190, y + 42, 0xFF9DCAC3, false);
            // Child widgets receive mouse coordinates in the zoomed layout space.
            super.extractRenderState(graphics, (int) (mouseX / zoom), (int) (mouseY / zoom), partial);
            list.renderSections(graphics);
        } finally {
            NpcFlyoutUi.end(graphics);
            graphics.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean repeated) {
        // Stores the repeated flag in NpcInput.doubleClick before the click is forwarded.
        NpcInput.doubleClick = repeated;
        double mx = event.x(), my = event.y(); int button = NpcInput.legacyButton(event.button());
        mx /= zoom; my /= zoom;
        // A left click on the scrollbar starts a drag and jumps the scroll to the pointer.
        if (button == 0 && list.scrollbar(mx, my)) { dragging = true; scroll = list.dragged(my); refresh(); return true; }
        super.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick); return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        double mx = event.x(), my = event.y(); int button = NpcInput.legacyButton(event.button());
        if (dragging) { scroll = list.dragged(my / zoom); refresh(); return true; }
        return super.mouseDragged(NpcInput.click(mx / zoom, my / zoom, button), deltaX / zoom, deltaY / zoom);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mx = event.x(), my = event.y(); int button = NpcInput.legacyButton(event.button());
        dragging = false;
        return super.mouseReleased(NpcInput.click(mx / zoom, my / zoom, button));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, double vertical) {
        if (list.contains(mouseX / zoom, mouseY / zoom)
                || mouseX / zoom >= x && mouseX / zoom < x + w && mouseY / zoom >= y + 92
                && mouseY / zoom < y + h - 48) {
            // Each notch moves 28 pixels. For example, vertical=1 from scroll 40 gives 12, which
            // is clamped to 0..maxScroll.
            scroll = Math.max(0, Math.min(list.maxScroll, scroll - (int) Math.signum(vertical) * 28));
            refresh();
        }
        // Always reports the scroll as handled, even outside the list.
        return true;
    }
    /**
     * The parent keeps ticking underneath. A language change resets scroll and rebuilds the
     * catalog.
     */
    @Override public void tick() { parent.tick(); if (catalogLanguage != Language.getInstance()) { scroll = 0; refresh(); } }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
