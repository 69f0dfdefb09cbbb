/*
 * Pops up a list that picks one choice by id. It works as a centered modal list (optionally with a
 * preview pane), a row of action buttons, or a dropdown anchored to a button. It can also hand all
 * drawing and input to an animation or schedule menu. In its own modes, render recomputes the
 * layout every frame, and the click, drag and scroll handlers use the geometry from the last
 * frame. The builder methods set the mode after construction, and choosing an enabled entry runs
 * close before select gets the id.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

final class NpcChoiceFlyout {
    /**
     * When set, rendering and most input are forwarded to it instead of this list.
     */
    private NpcScheduleActionMenu schedule;
    private NpcAnimationMenu animation;
    /**
     * Disabled choices are drawn grey and ignored by click and Enter; a non-empty detail adds a
     * "label: detail" hover tooltip.
     */
    record Choice(String id, net.minecraft.network.chat.Component label, boolean enabled, net.minecraft.network.chat.Component detail) {
        Choice(String id, net.minecraft.network.chat.Component label) { this(id, label, true, net.minecraft.network.chat.Component.empty()); }
        Choice(String id, net.minecraft.network.chat.Component label, boolean enabled) { this(id, label, enabled, net.minecraft.network.chat.Component.empty()); }
    }
    interface Preview { void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, String id, int x, int y, int w, int h); }
    /**
     * The flyout has no choices of its own; every event goes to the animation menu.
     */
    static NpcChoiceFlyout animations(net.minecraft.network.chat.Component title, net.minecraft.client.gui.components.Button source, String current,
            java.util.Map<String, net.lorvifen.npc.NpcMotion> motions, java.util.function.Consumer<String> select, Runnable close, int width, int height) {
        NpcChoiceFlyout flyout = new NpcChoiceFlyout(title, List.of(), select, close);
        flyout.animation = new NpcAnimationMenu(title, source, current, motions, select, close, width, height);
        return flyout;
    }
    NpcChoiceFlyout schedule(net.minecraft.client.gui.components.Button source, String value) {
        // The schedule menu shares this flyout's choices, select and close callbacks.
        schedule = new NpcScheduleActionMenu(source, value, choices, select, close);
        return this;
    }
    /**
     * Outside the animation menu, the key event is turned into legacy key and modifier codes.
     */
    void key(net.minecraft.client.input.KeyEvent event) { if (animation != null) animation.key(event); else key(NpcInput.legacyKey(event.key()), event.keycode(), NpcInput.legacyModifiers(event.modifiers())); }
    void key(int key, int scan, int mods) { if (schedule != null) schedule.key(key, scan, mods); else key(key); }
    void character(int c, int mods) { if (animation != null) animation.character(c, mods); else if (schedule != null) schedule.character(c, mods); }
    void drag(double x, double y, int button, double dx, double dy) { if (animation != null) animation.drag(x, y, button, dx, dy); else if (schedule != null) schedule.drag(x, y, button, dx, dy); else drag(y); }
    /**
     * CATEGORY draws centered captions, DATA left-aligned rows with a selection highlight, ACTION
     * buttons wrapped into lines.
     */
    private enum Role { CATEGORY, DATA, ACTION }
    private Role role = Role.CATEGORY;
    private Preview preview;
    NpcChoiceFlyout actions() { role = Role.ACTION; return this; }
    NpcChoiceFlyout dataRows() { role = Role.DATA; return this; }
    private String previewId = "";
    /**
     * Also switches to DATA and preselects the first choice, so the pane has something to show
     * before any hover.
     */
    NpcChoiceFlyout preview(Preview value) { preview = value; role = Role.DATA; if (!choices.isEmpty()) previewId = choices.get(0).id; return this; }
    private final Object hover = DrmClientBridge.hoverController();

    private final net.minecraft.network.chat.Component title;
    private final List<Choice> choices;
    private final java.util.function.Consumer<String> select;
    private final Runnable close;
    /**
     * Positions relative to the panel's top-left, one per visible row; cell i shows choices.get(i
     * + offset).
     */
    private final List<net.lorvifen.npc.core.NpcChoiceGeometry.Cell> cells = new ArrayList<>();
    private final Map<String, NpcCaptionUi> captions = new HashMap<>();
    /**
     * offset is the index of the first visible choice, stride the row pitch and header the height
     * above the first row.
     */
    private int x; private int y; private int w; private int h; private int offset; private int visible; private int stride = 26; private int header = 38;
    private int track; private int thumb; private int thumbY; private int grab; private boolean dragging;
    /**
     * focus -1 means no keyboard focus; firstLayout lets the first dropdown layout scroll the
     * focused entry into view once.
     */
    private net.minecraft.client.gui.components.Button anchor; private String selected = ""; private int focus = -1; private boolean firstLayout = true;
    /**
     * If ids repeat, focus lands on the last match.
     */
    NpcChoiceFlyout dropdown(net.minecraft.client.gui.components.Button source, String value) { anchor = source; selected = value; role = Role.DATA; for (int i = 0; i < choices.size(); i++) if (choices.get(i).id.equals(value)) focus = i; return this; }
    // Places the list below the anchor button, or above it when there is not enough room below
    private void dropdownLayout(net.minecraft.client.gui.Font font, int sw, int sh) {
        // below and above are the space next to the anchor after screen margins; rows are sized
        // from the larger.
        stride = 24; header = 4; cells.clear(); int below = sh - 16 - anchor.getY() - anchor.getHeight() - 2; int above = anchor.getY() - 18; int room = Math.max(below, above);
        // An empty list falls back to 96 px.
        int content = choices.stream().mapToInt(c -> font.width(c.label) + 40).max().orElse(96);
        // With room 200, (200 - 8) / 24 gives 8 rows, so 20 choices show 8 and h = 200.
        w = Math.min(sw - 32, Math.max(anchor.getWidth(), content)); visible = Math.min(choices.size(), Math.max(1, (room - 8) / stride)); h = 8 + Math.max(1, visible) * stride;
        // Makes the focused entry the last visible row: focus 12 with 8 rows gives offset 5.
        if (firstLayout) { if (focus >= 0) offset = Math.max(0, focus - visible + 1); firstLayout = false; }
        // Clamped each frame because the screen size, and so visible, can change.
        offset = Math.max(0, Math.min(offset, Math.max(0, choices.size() - visible)));
        // Opens below when the whole panel fits there, otherwise above, at least 16 px from the
        // top.
        x = Math.max(16, Math.min(sw - w - 16, anchor.getX())); y = below >= h ? anchor.getY() + anchor.getHeight() + 2 : Math.max(16, anchor.getY() - h - 2);
        // Rows lose 12 px of width when a scrollbar is shown.
        for (int i = 0; i < visible; i++) cells.add(new net.lorvifen.npc.core.NpcChoiceGeometry.Cell(4, header + i * stride, w - 8 - (choices.size() > visible ? 12 : 0), stride - 2));
        // The thumb is proportional to the visible share, at least 16 px: track 192 with 8 of 20
        // shown gives 76.
        track = visible * stride; thumb = choices.size() > visible ? Math.min(track, Math.max(16, track * visible / choices.size())) : track;
        thumbY = y + header + (choices.size() > visible ? (track - thumb) * offset / (choices.size() - visible) : 0);
    }

    // Escape closes; in a dropdown, Down/Up/Home/End move the focus and Enter selects it
    void key(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) { close.run(); return; }
        if (anchor == null) return;
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
            // Home and End jump to the ends; Up and Down step and stop at the ends without
            // wrapping, so from no focus both give 0.
            if (choices.isEmpty()) return; focus = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? choices.size() - 1 : Math.max(0, Math.min(choices.size() - 1, focus + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            // Scrolls just enough to keep the focused row inside the visible window.
            if (focus < offset) offset = focus; else if (focus >= offset + Math.max(1, visible)) offset = focus - Math.max(1, visible) + 1;
        } else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) if (focus >= 0 && focus < choices.size()) { Choice row = choices.get(focus); if (row.enabled) {close.run(); select.accept(row.id);} }
    }

    NpcChoiceFlyout(net.minecraft.network.chat.Component title, List<Choice> choices, java.util.function.Consumer<String> select, Runnable close) {
        this.title = title; this.choices = choices; this.select = select; this.close = close;
    }

    private void layout(net.minecraft.client.gui.Font font, int sw, int sh) {
        if (anchor != null) { dropdownLayout(font, sw, sh); return; }
        // Widest label plus padding, or 0 for an empty list.
        int content = choices.stream().mapToInt(c -> font.width(c.label) + 18).max().orElse(0);
        // Buttons sit on one line here: each at least 52 px wide, with 8 px between them.
        if (role == Role.ACTION) content = choices.stream().mapToInt(c -> Math.max(52, font.width(c.label) + 20)).sum() + Math.max(0, choices.size() - 1) * 8;
        // With a preview the panel has a fixed width of up to 640 px, whatever the labels.
        w = preview == null ? net.lorvifen.npc.core.NpcChoiceGeometry.width(sw, font.width(title), content) : Math.min(sw - 24, 640);
        // The header grows with the wrapped title, never below 32 px.
        header = Math.max(32, NpcLabelUi.height(font, title, w - 28) + 24);
        cells.clear();
        if (role == Role.ACTION) {
            int[] widths = choices.stream().mapToInt(c -> net.lorvifen.npc.core.NpcChoiceGeometry.actionWidth(font.width(c.label), w)).toArray();
            int[] heights = new int[choices.size()]; for (int i = 0; i < heights.length; i++) heights[i] = 20;
            net.lorvifen.npc.core.NpcChoiceGeometry.Actions actions = net.lorvifen.npc.core.NpcChoiceGeometry.actions(w, widths, heights);
            // Action cells are moved down below the header.
            for (net.lorvifen.npc.core.NpcChoiceGeometry.Cell cell : actions.cells()) cells.add(new net.lorvifen.npc.core.NpcChoiceGeometry.Cell(cell.x(), header + cell.y(), cell.width(), cell.height()));
            // Every action is visible, so this mode never scrolls.
            offset = 0; visible = choices.size(); h = header + actions.height() + 12;
        } else {
            // sh = 300 without a preview and header 32 gives (276 - 44) / 26 = 8 rows and h = 252;
            // a preview caps the list area at 360.
            stride = 26; int available = Math.min(sh - 24, preview == null ? sh - 24 : 360); visible = Math.min(choices.size(), Math.max(1, (available - header - 12) / stride)); offset = Math.max(0, Math.min(offset, choices.size() - visible)); h = header + 12 + visible * stride;
            // A preview keeps the panel at least 200 px tall, or the available height if that is
            // smaller.
            if (preview != null) h = Math.max(Math.min(200, available), h);
            // Rows are inset 12 px, 22 px tall with 4 px gaps, and 8 px narrower when the
            // scrollbar is shown.
            for (int i = 0; i < visible; i++) cells.add(new net.lorvifen.npc.core.NpcChoiceGeometry.Cell(12, header + i * stride, listWidth() - 24 - (choices.size() > visible ? 8 : 0), stride - 4));
        }
        x = (sw - w) / 2; y = (sh - h) / 2; track = visible * stride; thumb = choices.size() > visible ? Math.min(track, Math.max(16, track * visible / choices.size())) : track;
        thumbY = y + header + (choices.size() > visible ? (track - thumb) * offset / (choices.size() - visible) : 0);
    }

    void render(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font,
                int mx, int my, int sw, int sh) {
        if (animation != null) { animation.render(g, mx, my, sw, sh); return; }
        if (schedule != null) { schedule.render(g, mx, my, sw, sh); return; }
        layout(font, sw, sh);
        // Tooltips are registered again each frame from the cells drawn.
        DrmClientBridge.hoverClear(hover);
        // A dropdown draws on a higher layer instead of opening a modal backdrop.
        if (anchor == null) NpcFlyoutUi.begin(g, sw, sh); else g.nextStratum();
        try {
            NpcFlyoutUi.drawPanel(g, x, y, w, h);
            if (anchor == null) NpcLabelUi.centered(g, font, title, x + 14, y + 8, w - 28, header - 16, 0xFFFFFFFF);
            for (int i = 0; i < cells.size(); i++) {
                Choice c = choices.get(i + offset); net.lorvifen.npc.core.NpcChoiceGeometry.Cell cell = cells.get(i);
                // Hovering a row in preview mode switches the preview to it.
                int cx = x + cell.x(), cy = y + cell.y(); boolean hovered = cell.contains(mx - x, my - y); if (preview != null && hovered) previewId = c.id;
                if (!c.detail.getString().isEmpty()) DrmClientBridge.hoverAdd(hover, cx, cy, cell.width(), cell.height(), c.label.getString() + ": " + c.detail.getString());
                if (role == Role.ACTION) DrmClientBridge.control(g, cx, cy, cell.width(), cell.height(), c.enabled, c.enabled && hovered);
                else DrmClientBridge.row(g, cx, cy, cell.width(), cell.height(), anchor != null ? c.id.equals(selected) : preview != null && c.id.equals(previewId), c.enabled && (hovered || anchor != null && i + offset == focus));
                int color = c.enabled ? 0xFFE5EAF1 : 0xFF8894A2;
                // Captions are cached per id, so each row keeps its own caption state between
                // frames.
                if (role == Role.DATA) captions.computeIfAbsent(c.id, k -> new NpcCaptionUi()).draw(g, font, c.label, cx + 6, cy, cell.width() - 12, cell.height(), color, mx, my, false);
                else { int pad = role == Role.ACTION ? 10 : 6; captions.computeIfAbsent(c.id, k -> new NpcCaptionUi()).draw(g, font, c.label, cx + pad, cy, cell.width() - 2 * pad, cell.height(), color, mx, my, true); }
            }
            if (choices.size() > visible) DrmClientBridge.scrollbar(g, x + listWidth() - 12, y + header, track, thumbY, thumb, dragging);
            // The pane fills the space to the right of the list, with an 8 px gap.
            if (preview != null && !previewId.isEmpty()) preview.draw(g, previewId, x + listWidth() + 8, y + header, w - listWidth() - 24, h - header - 12);
            DrmClientBridge.hoverRender(hover, g, font, mx, my, sw, sh, false);
        } finally { if (anchor == null) NpcFlyoutUi.end(g); else g.nextStratum(); }
    }

    // With a preview, the right part of the panel is reserved for it
    private int listWidth() { return preview == null ? w : w - 230; }

    void click(double mx, double my, int button) {
        if (animation != null) { animation.click(mx, my, button); return; }
        if (schedule != null) { schedule.click(mx, my, button); return; }
        if (button != 0) return;
        // The scrollbar hit strip is 12 px wide, inside the list's right edge.
        if (choices.size() > visible && mx >= x + listWidth() - 16 && mx < x + listWidth() - 4 && my >= y + header && my < y + header + track) {
            grab = my >= thumbY && my < thumbY + thumb ? (int)my - thumbY : thumb / 2; dragging = true; drag(my); return;
        }
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).contains(mx - x, my - y)) {
            // A click on a disabled row is consumed but does nothing.
            Choice c = choices.get(i + offset); if (c.enabled) { close.run(); select.accept(c.id); } return;
        }
        // A click outside the panel closes it; empty space inside is ignored.
        if (mx < x || mx >= x + w || my < y || my >= y + h) close.run();
    }

    void drag(double my) {
        if (schedule != null) { schedule.drag(my); return; }
        // With track 192, thumb 76 and 12 hidden rows, a pointer 58 px down from the grab point
        // gives offset 6.
        if (dragging) { int max = Math.max(0, choices.size() - visible); offset = Math.max(0, Math.min(max, (int)Math.round((my - y - header - grab) / Math.max(1.0, track - thumb) * max))); }
    }

    void release() { if (animation != null) animation.release(); if (schedule != null) schedule.release(); dragging = false; }

    void scroll(double x, double y, double amount) { if (animation != null) animation.scroll(x, y, amount); else scroll(amount); }
    void scroll(double amount) {
        if (schedule != null) { schedule.scroll(amount); return; }
        // amount is truncated to an int, so fractional wheel steps below 1 do nothing; action rows
        // do not scroll.
        if (role != Role.ACTION) offset = Math.max(0, Math.min(Math.max(0, choices.size() - visible), offset - (int)amount));
    }
}
