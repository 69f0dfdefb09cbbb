/*
 * Shows a client screen with two modes. By default it is a bar of four icon buttons: list,
 * deleted, settings and templates. In list mode it shows a search box over the live or deleted
 * entries, per-row actions and a footer. Selecting, teleporting, removing, restoring and clearing
 * are sent as commands through the core controls. The widgets are rebuilt whenever the query,
 * offset or mode changes. Mouse scrolling, dragging a thin strip at the panel's right edge, and
 * the drawn scrollbar all share one first-entry offset.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

public final class NpcUtilityScreen extends Screen {
    private static final String[] ACTIONS = {"list", "deleted", "settings", "templates"};
    private static final Item[] ICONS = {Items.BOOK, Items.CHEST, Items.COMPARATOR, Items.ARMOR_STAND};
    /**
     * Tooltip areas are registered with this controller on every rebuild and drawn last in the
     * render pass.
     */
    private final Object hover = DrmClientBridge.hoverController();
    /**
     * deleted picks the source list; list switches between the action bar and the list view;
     * confirmClear arms the two-step clear; listDragging is set while the scroll strip is held.
     */
    private boolean deleted, list, confirmClear, listDragging;
    /**
     * page is the index of the first visible entry, not a page number, so scrolling moves one row
     * at a time.
     */
    private int page; private String query = "";
    private EditBox search;
    private int left, top, panelWidth, panelHeight, rows, stride = 22;
    public NpcUtilityScreen() { super(tr("title")); }
    private static Component tr(String key, Object... args) { return Component.translatable("lorvifen_npc.utility." + key, args); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) { }
    /**
     * Closes itself as soon as the core controls report they are unavailable.
     */
    @Override public void tick() { if (!NpcCoreControls.available()) onClose(); }
    public void refresh() { if (minecraft != null) init(); }

    private List<NpcCoreControls.Entry> filtered() {
        // Case-insensitive substring match on the name, so an empty query keeps every entry.
        return (deleted ? NpcCoreControls.deleted : NpcCoreControls.entries).stream()
                .filter(e -> e.name().toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT))).toList();
    }

    private Button button(int x, int y, int w, Component label, Button.OnPress run) {
        return addRenderableWidget(NpcControls.button(x, y, w, label, run));
    }

    @Override protected void init() {
        clearWidgets(); DrmClientBridge.hoverClear(hover); search = null;
        // The starting height allows one to five rows of 22. For example, three entries give 68 +
        // 66 = 134, capped at the screen height minus 16; rebuildRows then recomputes it with the
        // measured stride.
        panelWidth = Math.min(258, width - 16); panelHeight = Math.min(68 + 22 * Math.max(1, Math.min(5, (deleted ? NpcCoreControls.deleted : NpcCoreControls.entries).size())), height - 16);
        left = (width - panelWidth) / 2; top = (height - panelHeight) / 2;
        if (list) {
            search = new NpcTextField(font, left + 8, top + 8, panelWidth - 16, 18, tr(deleted ? "deleted_search" : "search"));
            search.setMaxLength(64); search.setValue(query); search.setHint(tr(deleted ? "deleted_search" : "search"));
            // Typing resets to the first entry and rebuilds only the rows. List mode returns here
            // so the action buttons are not added.
            search.setResponder(value -> { query = value; page = 0; rebuildRows(); }); addRenderableWidget(search); rebuildRows(); return;
        }
        // Four 24-pixel buttons with 4-pixel gaps span 4 * 28 - 4 = 108 pixels, centred both ways.
        int size = 24, gap = 4, x = (width - (ACTIONS.length * 28 - 4)) / 2, y = (height - size) / 2;
        for (int i = 0; i < ACTIONS.length; i++) {
            final int index = i;
            Button b = new Button(x + i * (size + gap), y, size, size, tr(ACTIONS[i]), v -> activate(index), Supplier::get) {
                // Draws the background highlighted on hover or focus, then the item icon inset by
                // 4, then a dark overlay if the button is inactive.
                @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) { DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(), active && isHoveredOrFocused(), active && isHoveredOrFocused()); g.item(new ItemStack(ICONS[index]), getX() + 4, getY() + 4); if (!active) g.fill(getX() + 1, getY() + 1, getX() + 23, getY() + 23, 0x880E1218); }
            };
            DrmClientBridge.hoverAdd(hover, x + i * (size + gap), y, size, size, tr(ACTIONS[i]).getString() + ": " + tr("help." + ACTIONS[i]).getString());
            addRenderableWidget(b);
        }
    }

    private void rebuildRows() {
        DrmClientBridge.hoverClear(hover);
        // The child list is copied before removal so the loop is not disturbed. The search box is
        // kept, so its text and focus survive a rebuild.
        for (var child : List.copyOf(children()))
            if (child != search) removeWidget(child);
        List<NpcCoreControls.Entry> data = filtered();
        stride = NpcLabelUi.stride(font, data.stream().map(e -> e.name()).toList(), panelWidth - 86, 22);
        panelHeight = Math.min(height - 16, 68 + stride * Math.max(1, Math.min(5, data.size())));
        top = (height - panelHeight) / 2; search.setPosition(left + 8, top + 8);
        // Counts the rows that fit between the search box and the footer. For example, a 134-high
        // panel with stride 22 gives (134 - 62) / 22 = 3.
        rows = Math.max(1, (panelHeight - 62) / stride);
        // Clamps the first visible entry so the last view stays full. For example, 20 matches and
        // 3 rows cap page at 17.
        page = Math.min(page, Math.max(0, data.size() - rows));
        for (int r = 0; r < rows && page + r < data.size(); r++) {
            NpcCoreControls.Entry entry = data.get(page + r); int y = top + 32 + r * stride;
            addRenderableWidget(NpcControls.tab(left + 8, y, panelWidth - 70, Component.literal(entry.name()),
                    () -> !deleted && entry.id().equals(NpcCoreControls.selected), b -> { if (!deleted) NpcCoreControls.send("select", entry.id()); }));
            if (deleted) button(left + panelWidth - 60, y, 50, tr("restore"), b -> NpcCoreControls.send("restore", entry.id()));
            else {
                button(left + panelWidth - 56, y, 22, Component.literal("↗"), b -> { NpcCoreControls.send("teleport", entry.id()); onClose(); });
                DrmClientBridge.hoverAdd(hover, left + panelWidth - 56, y, 22, 20, tr("teleport").getString() + ": " + tr("help.teleport").getString());
                button(left + panelWidth - 30, y, 22, Component.literal("×"), b -> NpcCoreControls.send("remove", entry.id()));
            }
        }
        int footer = top + panelHeight - 26; Button clear = null;
        // The first press only arms the button and relabels it; the second sends clear and disarms
        // it.
        if (!deleted) clear = button(left + 8, footer, 88, tr(confirmClear ? "confirm" : "clear"), b -> {
            if (confirmClear) { confirmClear = false; NpcCoreControls.send("clear", ""); }
            else { confirmClear = true; rebuildRows(); }
        });
        // Clear is disabled when there are no live entries.
        if (clear != null) clear.active = !NpcCoreControls.entries.isEmpty();
        // Back sits after clear, or at the left edge in the deleted view, and returns to the
        // action bar.
        button(clear == null ? left + 8 : NpcControls.after(clear), footer, 88, tr("back"), b -> { list = false; confirmClear = false; init(); });
    }

    private void activate(int index) {
        switch (index) {
            case 0 -> { deleted = false; list = true; page = 0; query = ""; init(); }
            case 1 -> { deleted = true; list = true; page = 0; query = ""; init(); }
            case 2 -> NpcGlobalClient.open();
            // Opens the template screen with this screen as its parent, then requests the template
            // list.
            case 3 -> { minecraft.gui.setScreen(new NpcTemplateSpawnScreen(this)); NpcCoreControls.send("templates", ""); }
            default -> { }
        }
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // A positive vertical scroll moves one row toward the first entry. The upper bound is
        // applied in rebuildRows.
        if (list) { page = Math.max(0, page - (int) Math.signum(vertical)); rebuildRows(); return true; }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    /**
     * Maps the pointer's height within the row area to a first entry. For example, 3 rows of 22
     * and 20 matches give max 17, and a pointer 33 pixels down gives round(0.5 * 17) = 9.
     */
    private void dragList(double y) { int max = Math.max(0, filtered().size() - rows); page = Math.max(0, Math.min(max, (int) Math.round(((y - top - 32.0) / (rows * stride)) * max))); rebuildRows(); }

    @Override public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) { NpcInput.doubleClick = doubleClick; double x = event.x(); double y = event.y(); int button = NpcInput.legacyButton(event.button());
        // A left click in the 8-pixel strip at the panel's right edge, beside the rows, starts a
        // drag and jumps straight to that position.
        if (list && button == 0 && x >= left + panelWidth - 8 && x < left + panelWidth && y >= top + 32 && y < top + 32 + rows * stride) {
            listDragging = true; dragList(y); return true;
        } return super.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick); }

    @Override public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) { double x = event.x(); double y = event.y(); int button = NpcInput.legacyButton(event.button());
        // While dragging, every drag event goes to the list, whatever button is held.
        if (listDragging) { dragList(y); return true; } return super.mouseDragged(NpcInput.click(x, y, button), dx, dy); }

    @Override public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) { double x = event.x(); double y = event.y(); int button = NpcInput.legacyButton(event.button());
        // Any release ends list dragging before the event is passed on.
        listDragging = false; return super.mouseReleased(NpcInput.click(x, y, button)); }

    @Override public boolean keyPressed(net.minecraft.client.input.KeyEvent event) { int key = NpcInput.legacyKey(event.key()); int scan = event.keycode(); int modifiers = NpcInput.legacyModifiers(event.modifiers());
        // Escape in the list view returns to the action bar instead of closing the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && list) { list = false; confirmClear = false; init(); return true; } return super.keyPressed(NpcInput.keyEvent(key, scan, modifiers)); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        if (!list) DrmClientBridge.panel(g, (width - (ACTIONS.length * 28 + 12)) / 2, (height - 40) / 2, ACTIONS.length * 28 + 12, 40);
        if (list) {
            NpcFlyoutUi.drawPanel(g, left, top, panelWidth, panelHeight);
            // The thumb's length is proportional to the visible share, with a 12-pixel minimum,
            // and its offset scales with page. For example, track 66, 3 rows and 20 matches give a
            // thumb of 12, and page 9 places it 54 * 9 / 17 = 28 pixels down.
            if (filtered().size() > rows) { int track = rows * stride; int thumb = Math.max(12, track * rows / filtered().size()); DrmClientBridge.scrollbar(g, left + panelWidth - 5, top + 32, track, top + 32 + (track - thumb) * page / (filtered().size() - rows), thumb, listDragging); }
            if (filtered().isEmpty()) g.centeredText(font, tr(deleted ? "deleted_empty" : "empty"), width / 2, top + 48, 0xFFAAB7C5); }
        // Tooltips are drawn after the widgets so they appear on top.
        super.extractRenderState(g, mx, my, partial); DrmClientBridge.hoverRender(hover, g, font, mx, my, width, height, false); }
}
