/*
 * Shows a modal screen for picking one item, either from the creative catalog (optionally narrowed
 * to one creative tab) or from the player's inventory, filtered by a search string and an
 * allowed-id predicate. refresh rebuilds the results list from the current mode, query, tab
 * category and predicate; it runs on every search edit, mode switch, tab click and tick. Drawing
 * and input use a virtual layout scaled by zoom, so mouse positions are divided by zoom before
 * hit-testing the 18-column by 6-row grid, the tab strip and the scrollbar. Apply sends either the
 * chosen item id to the string callback or a one-count copy of the chosen stack to the stack
 * callback, then returns to the parent screen.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.npc.NpcStackData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Searchable item picker over the creative catalog or the player's inventory. */
final class NpcFactoryItemPicker extends Screen {
    private final Screen parent;
    private final Consumer<String> apply;
    /**
     * Set only by the stack constructor; when non-null it wins at commit, and inventory results
     * are deduplicated by encoded stack data instead of by id.
     */
    private Consumer<ItemStack> stackApply;
    /**
     * Filters the listed results and also decides whether the current selection may be committed.
     */
    private final Predicate<String> allowed;
    private final List<ItemStack> results = new ArrayList<>();
    /**
     * Items from the selected tab's display list; it is empty while the all pseudo-tab
     * (selectedTab null) is active.
     */
    private final Set<Item> category = new HashSet<>();
    private List<CreativeModeTab> tabs = List.of();
    private CreativeModeTab selectedTab;
    private final Object hover = DrmClientBridge.hoverController();
    private EditBox search;
    private Button commit;
    private NpcEditorScreen.LoadBounds bounds;
    /**
     * selected is the registry id string of the chosen item and starts as whatever the caller
     * passed in.
     */
    private String query = "", selected;
    private ItemStack selectedStack;
    private boolean inventory;
    private boolean dragging;
    /**
     * row is the first visible grid row; tabOffset is the first visible tab slot, where slot 0 is
     * the all pseudo-tab; grab is the pixel offset inside the scrollbar thumb where a drag
     * started.
     */
    private int row, tabOffset, grab, gridX, gridY;
    /**
     * Scale from the virtual layout to the real screen, capped at 1 so the layout only ever
     * shrinks.
     */
    private float zoom;

    private static Component t(String key) {
        return NpcEditorScreen.t(key);
    }

    /**
     * String mode: the result is reported as an item id, and only ids passing allowed can be
     * listed or committed.
     */
    NpcFactoryItemPicker(Screen parent, String selected, Predicate<String> allowed, Consumer<String> apply) {
        super(t("factory.item_picker"));
        this.parent = parent;
        this.selected = selected;
        this.allowed = allowed;
        this.apply = apply;
    }

    /**
     * Stack mode: every id is allowed and the string callback does nothing, because commit calls
     * stackApply whenever it is set.
     */
    NpcFactoryItemPicker(Screen parent, String selected, Consumer<ItemStack> apply) {
        this(parent, selected, itemId -> true, stack -> {});
        this.stackApply = apply;
    }

    @Override
    protected void init() {
        // For a 1920x1080 window zoom is min(2, 2) capped to 1; for 800x450 it is about 0.833, so
        // vw and vh come out near 960x540.
        zoom = Math.min(1.0F, Math.min(width / 960.0F, height / 540.0F));
        int vw = Math.round(width / zoom);
        int vh = Math.round(height / zoom);
        bounds = NpcFlyoutUi.jsonLoadLayout(vw, vh);
        // Centers the 540-pixel grid (18 columns of 30) inside the panel, keeping at least 16
        // pixels of margin.
        gridX = bounds.x() + Math.max(16, (bounds.w() - 540) / 2);
        gridY = bounds.y() + 128;
        tabs = NpcCreativeCatalog.tabs();
        search = addRenderableWidget(new NpcTextField(font, bounds.x() + 16, bounds.y() + 66, bounds.w() - 32, 18, t("items.search")));
        search.setMaxLength(128);
        search.setHint(t("items.search"));
        // Restoring query keeps the filter when init runs again, such as after a resize.
        search.setValue(query);
        // Each edit jumps back to the top row because the new result count can be smaller than the
        // current scroll position.
        search.setResponder(v -> {
            query = v;
            row = 0;
            refresh();
        });
        Button mode = addRenderableWidget(NpcControls.tab(bounds.x() + 16, bounds.y() + 36, Math.max(90, font.width(t("items.all")) + 22), t("items.all"), () -> !inventory, b -> {
            inventory = false;
            row = 0;
            refresh();
        }));
        addRenderableWidget(NpcControls.tab(NpcControls.after(mode), bounds.y() + 36, Math.max(90, font.width(t("factory.player_inventory")) + 22), t("factory.player_inventory"), () -> inventory, b -> {
            inventory = true;
            row = 0;
            refresh();
        }));
        addRenderableWidget(NpcControls.icon(gridX, bounds.y() + 94, 24, Component.literal("‹"), t("factory.previous_categories"), b -> tabOffset = Math.max(0, tabOffset - 15)));
        // Forward paging is clamped to tabs.size() - 14; with 20 tabs, pressing it from offset 0
        // lands on 6, not 15.
        addRenderableWidget(NpcControls.icon(gridX + 516, bounds.y() + 94, 24, Component.literal("›"), t("factory.next_categories"), b -> tabOffset = Math.min(Math.max(0, tabs.size() - 14), tabOffset + 15)));
        commit = addRenderableWidget(NpcControls.button(bounds.primaryX(), bounds.footerY(), 88, t("apply"), b -> {
            if (stackApply != null) {
                // Both the stack path and the id path hand over the current selection; with no
                // stack chosen the stack path sends ItemStack.EMPTY.
                stackApply.accept(selectedStack == null ? ItemStack.EMPTY : selectedStack.copy());
            } else {
                apply.accept(selected);
            }
            onClose();
        }));
        var cancel = addRenderableWidget(NpcControls.button(bounds.cancelX(), bounds.footerY(), 88, t("cancel"), b -> onClose()));
        NpcControls.rightRow(bounds.x() + bounds.w() - 16, commit, cancel);
        // Runs after commit exists so the first refresh can set its active state.
        refresh();
        setInitialFocus(search);
    }

    private void refresh() {
        // Does nothing until a player exists, so a call made before then leaves the previous
        // results in place.
        if (minecraft == null || minecraft.player == null) return;
        results.clear();
        // An empty or all-space query becomes "", which every contains check accepts, so nothing
        // is filtered by text.
        String value = query.trim().toLowerCase(Locale.ROOT);
        // Inventory mode scans every slot; catalog mode keeps entries whose search text contains
        // the query, whose id is allowed, and that belong to the selected tab when one is chosen.
        if (inventory) {
            // In string mode one entry is kept per item id; in stack mode one per encoded stack,
            // so two stacks of the same item with different data both appear.
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < minecraft.player.getInventory().getContainerSize(); i++) {
                ItemStack stack = minecraft.player.getInventory().getItem(i);
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                // Text matching uses "id name" in lower case, so a query can hit either the
                // registry id or the display name.
                if (!stack.isEmpty() && seen.add(stackApply == null ? id : NpcStackData.encode(stack, minecraft.level.registryAccess()))
                        && allowed.test(id) && (id + " " + stack.getHoverName().getString()).toLowerCase(Locale.ROOT).contains(value)) results.add(stack.copy());
            }
        } else for (var entry : NpcCreativeCatalog.entries()) if (entry.search().contains(value) && allowed.test(entry.id()) && (selectedTab == null || category.contains(entry.item()))) results.add(entry.item().getDefaultInstance());
        // Clamps the scroll position after the result count changes.
        row = Math.max(0, Math.min(maxRow(), row));
        // The button stays disabled unless a non-blank selection exists and still passes allowed.
        if (commit != null) commit.active = selected != null && !selected.isBlank() && allowed.test(selected);
    }

    /**
     * Rows of 18 minus 6 visible rows: 100 results make 6 rows, so maxRow is 0; 200 results make
     * 12 rows, so maxRow is 6.
     */
    private int maxRow() { return Math.max(0, ((results.size() + 17) / 18) - 6); }

    /**
     * Thumb length is the visible share of a 180-pixel track, at least 14: 200 results give 12
     * rows, so 1080 / 12 = 90.
     */
    private int thumb() { return Math.max(14, (6 * 180) / Math.max(6, (results.size() + 17) / 18)); }

    /**
     * Maps row linearly onto the free track: with thumb 90 and maxRow 6, row 3 puts the top at
     * gridY + 3 * 90 / 6 = gridY + 45.
     */
    private int thumbTop() { return gridY + (maxRow() == 0 ? 0 : row * (180 - thumb()) / maxRow()); }

    /**
     * Draws nothing here; extractRenderState draws the parent screen behind the panel instead.
     */
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The parent gets an off-screen mouse position so none of its widgets show hover.
        parent.extractRenderState(g, -1000, -1000, partial);
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        int vw = Math.round(width / zoom);
        int vh = Math.round(height / zoom);
        int ux = (int) (mx / zoom);
        int uy = (int) (my / zoom);
        NpcFlyoutUi.begin(g, vw, vh);
        // The finally block ends the modal and pops the pose even if drawing throws.
        try {
        NpcFlyoutUi.drawPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
        g.centeredText(font, title, bounds.x() + bounds.w() / 2, bounds.y() + 14, 0xFFFFFFFF);
        super.extractRenderState(g, ux, uy, partial);
        // Hover regions are rebuilt each frame from the tabs drawn below.
        DrmClientBridge.hoverClear(hover);
        // Slot 0 is the all pseudo-tab with a compass icon and slot i shows tabs[tabOffset + i -
        // 1]; the loop stops after 15 slots or after the last tab.
        for (int i = 0; i < 15 && tabOffset + i <= tabs.size(); i++) {
            int x = gridX + 30 + i * 32, y = bounds.y() + 92;
            var tab = tabOffset + i == 0 ? null : tabs.get(tabOffset + i - 1);
            DrmClientBridge.row(g, x, y, 30, 24, selectedTab == tab, ux >= x && ux < x + 30 && uy >= y && uy < y + 24);
            g.item(tab == null ? Items.COMPASS.getDefaultInstance() : tab.getIconItem(), x + 7, y + 4);
            DrmClientBridge.hoverAdd(hover, x, y, 30, 24, (tab == null ? t("items.all") : tab.getDisplayName()).getString());
        }
        // Draws at most 108 cells (18 x 6), starting at result index row * 18.
        for (int i = 0; i < 108 && row * 18 + i < results.size(); i++) {
            int x = gridX + i % 18 * 30, y = gridY + i / 18 * 30;
            ItemStack stack = results.get(row * 18 + i);
            NpcSkin.drawClientScaledItemSlot(g, x, y, 28, 28);
            // The item is drawn at 1.5x, so 16 pixels become 24; the scissor keeps it inside the
            // cell.
            g.enableScissor(x + 1, y + 1, x + 27, y + 27);
            g.pose().pushMatrix();
            g.pose().translate(x + 2, y + 2);
            g.pose().scale(1.5F, 1.5F);
            g.item(stack, 0, 0);
            g.pose().popMatrix();
            g.disableScissor();
            // In stack mode with a selection, a cell is outlined only when item and components
            // match; otherwise every stack with the selected id is outlined.
            boolean sameStack = selectedStack != null && stackApply != null ?
                    ItemStack.isSameItemSameComponents(stack, selectedStack) :
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(selected);
            if (sameStack) g.outline(x, y, 28, 28, 0xFF9AE6C5);
        }
        if (maxRow() > 0) DrmClientBridge.scrollbar(g, gridX + 544, gridY, 180, thumbTop(), thumb(), dragging);
        DrmClientBridge.hoverRender(hover, g, font, ux, uy, vw, vh, false);
        if (ux >= gridX && ux < gridX + 540 && uy >= gridY && uy < gridY + 180) {
            // Worked case: row 2, cursor 95 right and 40 below the grid origin gives 36 + 18 + 3 =
            // 57.
            int index = row * 18 + (uy - gridY) / 30 * 18 + (ux - gridX) / 30;
            if (index < results.size()) NpcItemTooltip.schedule(g, results.get(index), ux, uy);
        }
        } finally {
            NpcFlyoutUi.end(g);
            g.pose().popMatrix();
        }
    }

    private boolean click(double x, double y, int button) {
        // Only the left button acts; other buttons are consumed without effect.
        if (button != 0) return true;
        // The scrollbar hit zone is 16 pixels wide, starting 2 pixels past the grid's right edge.
        if (maxRow() > 0 && x >= gridX + 542 && x < gridX + 558 && y >= gridY && y < gridY + 180) {
            dragging = true;
            int top = thumbTop();
            // Grabbing the thumb keeps the cursor's offset inside it; clicking elsewhere on the
            // track centers the thumb on the cursor.
            grab = y >= top && y < top + thumb() ? (int) y - top : thumb() / 2;
            drag(y);
            return true;
        }
        // The hit area covers 15 slots of 32 pixels; the slot is (x - gridX - 30) / 32 plus
        // tabOffset.
        if (x >= gridX + 30 && x < gridX + 510 && y >= bounds.y() + 92 && y < bounds.y() + 116) {
            int i = tabOffset + (int) (x - gridX - 30) / 32;
            if (i <= tabs.size()) {
                selectedTab = i == 0 ? null : tabs.get(i - 1);
                category.clear();
                // The catalog preparation call comes before the tab's display items are read into
                // category.
                if (selectedTab != null) NpcCreativeCatalog.prepareCategory();
                if (selectedTab != null) for (ItemStack s : selectedTab.getDisplayItems()) category.add(s.getItem());
                row = 0;
                refresh();
            }
            return true;
        }
        if (x >= gridX && x < gridX + 540 && y >= gridY && y < gridY + 180) {
            int index = row * 18 + (int) (y - gridY) / 30 * 18 + (int) (x - gridX) / 30;
            if (index < results.size()) {
                // A count-1 copy decouples the selection from the listed stack and commits a
                // single item.
                selectedStack = results.get(index).copy();
                selectedStack.setCount(1);
                selected = BuiltInRegistries.ITEM.getKey(selectedStack.getItem()).toString();
                commit.active = true;
            }
            return true;
        }
        return false;
    }

    private void drag(double y) {
        // Inverse of thumbTop: with maxRow 6, thumb 90 and grab 45, a cursor at gridY + 90 gives
        // 45 * 6 / 90 = row 3.
        row = Math.max(0, Math.min(maxRow(), (int) Math.round((y - gridY - grab) * maxRow() / Math.max(1, 180 - thumb()))));
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        // Converts to virtual coordinates before hit-testing, and passes super a rebuilt event in
        // the same space.
        x /= zoom; y /= zoom;
        if (click(x, y, button)) return true;
        super.mouseClicked(NpcInput.click(x, y, button), doubleClick);
        // Always reports the click as handled, so clicks never reach anything beneath the picker.
        return true;
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        // While the thumb is held, only the vertical position matters.
        if (dragging) { drag(y / zoom); return true; }
        return super.mouseDragged(NpcInput.click(x / zoom, y / zoom, button), dx / zoom, dy / zoom);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        // Any button release ends a thumb drag.
        dragging = false;
        return super.mouseReleased(NpcInput.click(x / zoom, y / zoom, button));
    }
    @Override public boolean mouseScrolled(double x, double y, double hx, double amount) {
        x /= zoom; y /= zoom;
        // Over the grid or scrollbar each wheel step moves one row; over the tab strip it shifts
        // the tabs by one, clamped like the next button.
        if (x >= gridX && x < gridX + 558 && y >= gridY && y < gridY + 180) row = Math.max(0, Math.min(maxRow(), row - (int) Math.signum(amount)));
        else if (y >= bounds.y() + 92 && y < bounds.y() + 116) tabOffset = Math.max(0, Math.min(Math.max(0, tabs.size() - 14), tabOffset - (int) Math.signum(amount)));
        return true;
    }
    /**
     * Refreshing each tick lets inventory changes show while the picker is open.
     */
    @Override public void tick() { parent.tick(); NpcCreativeCatalog.tick(); refresh(); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
