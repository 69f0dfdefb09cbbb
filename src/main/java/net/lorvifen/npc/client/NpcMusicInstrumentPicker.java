/*
 * A modal screen for choosing an Immersive Melodies instrument. It lists either catalog items
 * narrowed by a creative tab or the player's inventory, filtered by a search text and by the
 * instrument check. On Apply it passes the chosen item's registry id string to the consumer and
 * returns to the parent screen. Layout is built in logical coordinates for a 960 by 540 design and
 * scaled by zoom, so every mouse handler divides positions by zoom first. refresh rebuilds rows
 * from the current mode, tab and query after each change; the grid shows 18 by 4 cells and scrolls
 * by whole rows through offset, while the tab strip scrolls through tabOffset.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.npc.compat.ImmersiveMelodiesBridge;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class NpcMusicInstrumentPicker extends Screen {
    private final Screen parent;
    private final Consumer<String> apply;
    private final List<ItemStack> rows = new ArrayList<>();
    private final Object hover = DrmClientBridge.hoverController();
    private EditBox search;
    private Button commit;
    private Button previous;
    private Button next;
    private NpcEditorScreen.LoadBounds bounds;
    /**
     * zoom is at most 1, and logicalW and logicalH are the window size divided by it.
     */
    private float zoom;
    private int logicalW;
    private int logicalH;
    /**
     * offset counts grid rows scrolled. tabOffset counts tab-strip slots scrolled, where slot 0 is
     * the All entry and slot k is tabs[k-1].
     */
    private int offset;
    private int tabOffset;
    private boolean inventory;
    private boolean dragging;
    private CreativeModeTab category;
    /**
     * Items shown by the chosen tab. It is not consulted while category is null.
     */
    private Set<Item> categoryItems = Set.of();
    /**
     * Registry id string of the chosen item. It may be empty or may not name an instrument.
     */
    private String selected;
    private List<CreativeModeTab> tabs = List.of();
    private static final int COLS = 18;
    private static final int ROWS = 4;
    private static final int CELL = 30;

    private static Component t(String key) { return NpcEditorScreen.t(key); }

    NpcMusicInstrumentPicker(Screen parent, String selected, Consumer<String> apply) {
        super(t("music.instrument.catalog"));
        this.parent = parent;
        this.selected = selected;
        this.apply = apply;
    }

    @Override
    protected void init() {
        // For example, a 640x360 window gives min(1, 0.667, 0.667) = 0.667 and a 960x540 logical
        // area, while a 1920x1080 window stays at zoom 1 with a 1920x1080 logical area.
        zoom = Math.min(1.0F, Math.min(width / 960.0F, height / 540.0F));
        logicalW = Math.round(width / zoom);
        logicalH = Math.round(height / zoom);
        bounds = DrmClientBridge.loadBounds(logicalW, logicalH);
        int x = bounds.x(), y = bounds.y();
        // init runs again on resize, so the old search text is read before the field is replaced;
        // this keeps the query.
        String query = search == null ? "" : search.getValue();
        addRenderableWidget(NpcControls.tab(x + 16, y + 36, 130, t("items.all"), () -> !inventory, b -> {
            inventory = false;
            offset = 0;
            refresh();
        }));
        addRenderableWidget(NpcControls.tab(x + 152, y + 36, 154, t("music.instrument.player"), () -> inventory, b -> {
            inventory = true;
            offset = 0;
            refresh();
        }));
        search = addRenderableWidget(new NpcTextField(font, x + 16, y + 62, bounds.w() - 32, 18, t("items.search")));
        search.setMaxLength(128);
        search.setHint(t("items.search"));
        search.setValue(query);
        search.setResponder(v -> { offset = 0; refresh(); });
        previous = addRenderableWidget(NpcControls.icon(x + 16, y + 87, 20, Component.literal("←"), t("music.instrument.previous"), b -> { tabOffset = Math.max(0, tabOffset - 1); refresh(); }));
        // The strip shows 16 slots over tabs.size() + 1 entries, so the last start is tabs.size()
        // - 15. With 20 tabs, tabOffset stops at 5 and shows entries 5 through 20.
        next = addRenderableWidget(NpcControls.icon(x + 548, y + 87, 20, Component.literal("→"), t("music.instrument.next"), b -> { tabOffset = Math.min(Math.max(0, tabs.size() - 15), tabOffset + 1); refresh(); }));
        commit = addRenderableWidget(NpcControls.button(bounds.primaryX(), bounds.footerY(), 88, t("apply"), b -> { apply.accept(selected); onClose(); }));
        var cancel = addRenderableWidget(NpcControls.button(bounds.cancelX(), bounds.footerY(), 88, t("cancel"), b -> onClose()));
        NpcControls.rightRow(bounds.x() + bounds.w() - 16, commit, cancel);
        // tabs is filled before refresh, so the first arrow state uses the real count.
        tabs = NpcCreativeCatalog.tabs();
        refresh();
        setInitialFocus(search);
    }

    private void refresh() {
        // Without a search field or a player there is nothing to list.
        if (search == null || minecraft == null || minecraft.player == null) return;
        rows.clear();
        String query = search.getValue().trim().toLowerCase(Locale.ROOT);
        if (inventory) {
            Inventory source = minecraft.player.getInventory();
            for (int i = 0; i < source.getContainerSize(); i++) {
                ItemStack stack = source.getItem(i);
                // Inventory rows are copies, so later changes to the player's stacks are not seen
                // until the next refresh.
                if (matches(stack, query)) rows.add(stack.copy());
            }
        } else {
            for (NpcCreativeCatalog.Entry entry : NpcCreativeCatalog.entries()) {
                // A catalog row must pass the tab filter first. Then the entry's search text must
                // contain the query and its default stack must be an instrument.
                if (category == null || categoryItems.contains(entry.item()))
                    if (entry.search().contains(query) && ImmersiveMelodiesBridge.instrument(entry.item().getDefaultInstance())) rows.add(entry.item().getDefaultInstance());
            }
        }
        // A shorter list pulls offset back inside the new range.
        offset = Math.min(offset, maxOffset());
        previous.visible = next.visible = !inventory;
        previous.active = tabOffset > 0;
        next.active = tabOffset < Math.max(0, tabs.size() - 15);
        // Apply is enabled only when selected is non-empty and creates an instrument item.
        commit.active = !selected.isEmpty() && ImmersiveMelodiesBridge.instrument(ImmersiveMelodiesBridge.createInstrument(selected));
    }

    private boolean matches(ItemStack stack, String query) {
        return ImmersiveMelodiesBridge.instrument(stack) && (BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getHoverName().getString()).toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Row lines are the row count rounded up to multiples of 18, minus the 4 visible lines. For
     * example, 80 rows make 5 lines and allow offset 0 or 1.
     */
    private int maxOffset() { return Math.max(0, (rows.size() + COLS - 1) / COLS - ROWS); }
    private int gridX() { return bounds.x() + 34; }
    private int gridY() { return bounds.y() + 118; }
    private int trackX() { return gridX() + COLS * CELL + 4; }
    private int trackH() { return ROWS * CELL; }
    /**
     * Thumb height is the visible share of the 120 px track, at least 18. With 5 lines it is 120 *
     * 4 / 5 = 96.
     */
    private int thumbH() { return Math.max(18, trackH() * ROWS / Math.max(ROWS, (rows.size() + COLS - 1) / COLS)); }
    /**
     * With a 96 px thumb at offset 1 of 1, the thumb sits 24 px below the grid top.
     */
    private int thumbY() { return gridY() + (trackH() - thumbH()) * offset / Math.max(1, maxOffset()); }
    /**
     * Maps the pointer to an offset with the thumb centred on it, rounded and clamped to
     * 0..maxOffset.
     */
    private void drag(double y) { offset = Math.max(0, Math.min(maxOffset(), (int) Math.round((y - gridY() - thumbH() / 2.0) / Math.max(1, trackH() - thumbH()) * maxOffset()))); }

    @Override
    public void tick() {
        // The parent keeps ticking beneath this screen.
        parent.tick();
        // Inventory mode refreshes every tick so the list follows the player's inventory. The
        // catalog list is rebuilt only when NpcCreativeCatalog.tick reports a positive value.
        if (NpcCreativeCatalog.tick() > 0 || inventory) refresh();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // The parent is drawn underneath with the mouse far off-screen, so none of its widgets
        // show hover.
        parent.extractRenderState(g, -1000, -1000, partial);
        // Mouse positions become logical coordinates before any hit test.
        int mx = (int) (mouseX / zoom), my = (int) (mouseY / zoom);
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        NpcFlyoutUi.begin(g, logicalW, logicalH);
        try {
            NpcFlyoutUi.drawPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
            g.centeredText(font, title, bounds.x() + bounds.w() / 2, bounds.y() + 14, 0xFFE5EAF1);
            DrmClientBridge.hoverClear(hover);
            // Draws up to 16 slots and stops after the last tab. The slot where tabOffset + i is 0
            // shows a compass for All.
            if (!inventory) for (int i = 0; i < 16 && tabOffset + i <= tabs.size(); i++) {
                int x = bounds.x() + 40 + i * 30;
                var tab = tabOffset + i == 0 ? null : tabs.get(tabOffset + i - 1);
                DrmClientBridge.row(g, x, bounds.y() + 86, 28, 28, category == tab, mx >= x && mx < x + 28 && my >= bounds.y() + 86 && my < bounds.y() + 114);
                g.item(tab == null ? Items.COMPASS.getDefaultInstance() : tab.getIconItem(), x + 6, bounds.y() + 92);
                DrmClientBridge.hoverAdd(hover, x, bounds.y() + 86, 28, 28, (tab == null ? t("items.all") : tab.getDisplayName()).getString());
            }
            // Only cells of the 4 visible rows are drawn, starting at row offset.
            for (int i = 0; i < COLS * ROWS && offset * COLS + i < rows.size(); i++) {
                ItemStack stack = rows.get(offset * COLS + i);
                int x = gridX() + i % COLS * CELL, y = gridY() + i / COLS * CELL;
                boolean picked = (BuiltInRegistries.ITEM.getKey(stack.getItem()) + "").equals(selected);
                NpcSkin.drawClientScaledItemSlot(g, x, y, 28, 28);
                if (picked) g.outline(x, y, 28, 28, 0xFF8BE4CF);
                // A 16 px item scaled by 1.5 exactly fills the 24 px clip inside the 28 px cell.
                NpcListViewport clip = new NpcListViewport(x + 2, y + 2, 24, 24);
                clip.begin(g);
                g.pose().pushMatrix();
                try {
                    g.pose().translate(x + 2, y + 2);
                    g.pose().scale(1.5F, 1.5F);
                    g.item(stack, 0, 0);
                } finally {
                    g.pose().popMatrix();
                    clip.end(g);
                }
            }
            if (rows.isEmpty()) NpcLabelUi.centered(g, font, t("music.instrument.empty"), gridX(), gridY() + 20, COLS * CELL, 40, 0xFFBBC7D6);
            if (maxOffset() > 0) DrmClientBridge.scrollbar(g, trackX(), gridY(), trackH(), thumbY(), thumbH(), dragging);
            ItemStack choice = ImmersiveMelodiesBridge.createInstrument(selected);
            // When selected does not produce an item, the raw id string is shown alone.
            Component caption = choice.isEmpty() ? Component.literal(selected) : choice.getHoverName().copy().append(" · " + selected);
            NpcLabelUi.left(g, font, caption, bounds.x() + 16, bounds.y() + 248, bounds.w() - 32, 0xFFBBC7D6);
            super.extractRenderState(g, mx, my, partial);
            DrmClientBridge.hoverRender(hover, g, font, mx, my, logicalW, logicalH, false);
            if (mx >= gridX() && mx < gridX() + COLS * CELL && my >= gridY() && my < gridY() + ROWS * CELL) {
                // Uses the same cell arithmetic as mouseClicked, so the tooltip matches the item a
                // click would pick.
                int index = offset * COLS + (my - gridY()) / CELL * COLS + (mx - gridX()) / CELL;
                if (index < rows.size()) NpcItemTooltip.schedule(g, rows.get(index), mx, my);
            }
        } finally {
            NpcFlyoutUi.end(g);
            g.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        x /= zoom; y /= zoom;
        // The scrollbar hit zone is 12 px wide around the track and is tested before the tab strip
        // and the grid.
        if (button == 0 && maxOffset() > 0 && x >= trackX() - 3 && x < trackX() + 9 && y >= gridY() && y < gridY() + trackH()) { dragging = true; drag(y); return true; }
        if (button == 0 && !inventory && y >= bounds.y() + 86 && y < bounds.y() + 114 && x >= bounds.x() + 40 && x < bounds.x() + 520) {
            // Each tab slot is 30 px wide over a 480 px strip. A click 95 px right of the strip
            // start with tabOffset 2 picks entry 2 + 3 = 5, which is tabs[4].
            int index = tabOffset + (int) (x - bounds.x() - 40) / 30;
            if (index <= tabs.size()) {
                category = index == 0 ? null : tabs.get(index - 1);
                // A new set is built on every tab click; the All slot leaves it empty.
                categoryItems = new HashSet<>();
                if (category != null) for (ItemStack row : category.getDisplayItems()) categoryItems.add(row.getItem());
                offset = 0;
                refresh();
            }
            return true;
        }
        if (button == 0 && x >= gridX() && x < gridX() + COLS * CELL && y >= gridY() && y < gridY() + ROWS * CELL) {
            // For example, offset 1 with cell row 2 and column 5 gives 1*18 + 2*18 + 5 = 59.
            int index = offset * COLS + (int) (y - gridY()) / CELL * COLS + (int) (x - gridX()) / CELL;
            if (index < rows.size()) {
                selected = BuiltInRegistries.ITEM.getKey(rows.get(index).getItem()).toString();
                refresh();
            }
            return true;
        }
        // Other clicks reach the widgets in logical coordinates. The result is ignored and the
        // click is always reported as handled.
        super.mouseClicked(NpcInput.click(x, y, button), doubleClick);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // During a thumb drag only y matters, and the widgets do not see the drag.
        if (dragging) { drag(event.y() / zoom); return true; }
        return super.mouseDragged(NpcInput.click(event.x() / zoom, event.y() / zoom, NpcInput.legacyButton(event.button())), dx / zoom, dy / zoom);
    }

    /**
     * A release always ends a thumb drag, wherever it happens.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event) { dragging = false; return super.mouseReleased(NpcInput.click(event.x() / zoom, event.y() / zoom, NpcInput.legacyButton(event.button()))); }
    /**
     * Scrolling anywhere in the grid's vertical band moves one row per notch against the wheel
     * direction, clamped to the valid range. The event is always consumed.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) { if (y / zoom >= gridY() && y / zoom < gridY() + trackH()) offset = Math.max(0, Math.min(maxOffset(), offset - (int) Math.signum(amount))); return true; }
    /**
     * Closing returns to the parent without calling apply.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
