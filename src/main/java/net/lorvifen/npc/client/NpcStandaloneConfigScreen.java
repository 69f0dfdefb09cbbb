/*
 * Builds a standalone settings screen with a fixed title, sidebar and footer around a scrollable
 * form holding a hotkey toggle, a key-bindings button, an edit-distance field and a
 * global-settings button, plus fixed Apply and Close buttons. init lays the form out top to
 * bottom, recording each scrolled widget's unscrolled Y in widgets and each wrapped text block in
 * captions, then setScroll shifts them by the current offset. Each frame the render method ticks
 * the draft, refreshes which controls are active, draws the chrome and clipped captions, and lets
 * the superclass draw the widgets. Wheel scrolling and scrollbar drags both end in setScroll.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.npc.core.NpcModsConfigLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class NpcStandaloneConfigScreen extends Screen {
    private static final int TITLE = 0xFFA7FF70;
    private static final int SECTION = 0xFF8DB7FF;
    private static final int TEXT = 0xFFE5EAF1;
    private static final int HELP = 0xFFD0DBDF;

    private final Screen parent;
    private final NpcEditorConfigDraft editor = new NpcEditorConfigDraft();
    private final List<FormWidget> widgets = new ArrayList<>();
    private final List<Caption> captions = new ArrayList<>();
    /**
     * Starts from the stored preference; toggling only flips this field, and the value leaves the
     * screen only when Apply passes it to editor.apply.
     */
    private boolean enabled = NpcClientPreferences.employmentKeyEnabled;
    private String status = "";
    private NpcModsConfigLayout layout;
    private NpcTextField distance;
    private Button apply;
    private Button global;
    private int contentHeight;
    /**
     * Kept across init calls, so a resize re-applies the same offset, clamped again by setScroll.
     */
    private int scroll;
    private boolean dragging;
    /**
     * Pixels from the thumb's top to the pointer when a drag starts, so the thumb keeps its place
     * under the cursor.
     */
    private double grab;

    public NpcStandaloneConfigScreen(Screen parent) {
        super(tr("standalone_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run again on resize, so the layout is refit and both lists are cleared before
        // re-adding; stale entries would otherwise be scrolled and drawn twice.
        layout = NpcModsConfigLayout.fit(width, height);
        widgets.clear();
        captions.clear();
        dragging = false;
        int x = layout.contentX();
        int w = Math.min(300, layout.contentWidth());
        // caption returns the Y just below its wrapped text, so each row's Y is chained from the
        // one before.
        int y = caption("section_keys", x, layout.contentTop(), w, SECTION) + 4;
        int switchW = 28;
        // The label gets the row width minus the 28 pixel switch and an 8 pixel gap (at least 1),
        // and the next row starts below whichever is lower, the label or the 20 pixel switch; with
        // w 300 the label gets 264 pixels, and if it wraps to two 11 pixel lines, labelY is y + 27
        // and the next row starts at y + 33.
        int labelY = caption("hotkey", x, y + 5, Math.max(1, w - (switchW + 8)), TEXT);
        addForm(NpcControls.standaloneToggle(x + w - switchW, y, tr("hotkey"), () -> enabled, b -> enabled = !enabled), 0);
        y = Math.max(labelY, y + 20) + 6;
        addForm(NpcControls.button(x, y, w, tr("controls"),
                b -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options))), 0);
        y = caption("section_editor", x, y + 34, w, SECTION) + 5;
        y = caption("edit_distance", x, y, w, TEXT) + 3;
        distance = new NpcTextField(font, x, y, Math.min(72, w), 18, tr("edit_distance"));
        distance.setMaxLength(3);
        distance.setValue(editor.distance);
        // Every edit is written straight into the draft, so editor.distance always holds what the
        // field shows.
        distance.setResponder(value -> editor.distance = value);
        // An inset of 5 hides the field until its surrounding frame also fits inside the viewport.
        addForm(distance, 5);
        y = caption("edit_distance.help", x, y + 24, w, HELP) + 6;
        global = NpcControls.button(x, y, w, tr("global"), b -> NpcGlobalClient.open());
        addForm(global, 0);
        // Measured from contentTop down to 4 pixels below the last button; layout.scroll compares
        // this with the viewport to get the scroll limit.
        contentHeight = y + global.getHeight() + 4 - layout.contentTop();

        int actionY = layout.footerY() + 8;
        // Apply and Close bypass addForm, so they stay in the footer and never scroll; they are
        // created at x 0 and placed by rightRow, and Apply hands the toggle state, a status sink
        // and a callback that reloads the field from the draft to editor.apply.
        apply = addRenderableWidget(NpcControls.button(0, actionY, 130, net.minecraft.network.chat.Component.translatable("lorvifen_npc.apply"),
                b -> editor.apply(enabled, value -> status = value,
                        () -> distance.setValue(editor.distance))));
        Button close = addRenderableWidget(NpcControls.button(0, actionY, 130, tr("close"), b -> onClose()));
        NpcControls.rightRow(layout.right(), apply, close);
        updateControls();
        // Clamps the kept offset to the new content height and places every form widget.
        setScroll(scroll);
    }

    /**
     * While a draft apply is pending, the field, the global button and Apply are all disabled;
     * this runs every frame, so the states follow the draft without any event.
     */
    private void updateControls() {
        boolean pending = editor.pending();
        boolean editable = NpcEditorConfigDraft.editable() && !pending;
        distance.setEditable(editable);
        global.active = editable;
        apply.active = !pending;
    }

    private void addForm(net.minecraft.client.gui.components.AbstractWidget widget, int frameInset) {
        addRenderableWidget(widget);
        // The layout Y is stored before any scrolling, and setScroll always works from it, so
        // repeated scrolls never pile up offsets.
        widgets.add(new FormWidget(widget, widget.getY(), frameInset));
    }

    private int caption(String key, int x, int y, int width, int color) {
        var lines = font.split(tr(key), width);
        captions.add(new Caption(lines, x, y, color));
        return y + lines.size() * lineHeight();
    }

    private void setScroll(int value) {
        // The requested value is clamped by layout.scroll; offset() is the clamped result.
        NpcModsConfigLayout.Scroll bar = layout.scroll(contentHeight, value);
        scroll = bar.offset();
        for (FormWidget entry : widgets) {
            var widget = entry.widget();
            int y = entry.y() - scroll;
            int clipInset = entry.frameInset();
            widget.setY(y);
            // A widget shows only if it and its inset lie wholly inside the viewport, so
            // part-visible widgets are hidden, not clipped; with contentTop 60, a field at y 63
            // with inset 5 tests 58 and is hidden.
            widget.visible = y - clipInset >= layout.contentTop()
                    && y + widget.getHeight() + clipInset <= layout.viewportBottom();
            // Focus is dropped from a hidden widget so key presses do not reach an unseen field.
            if (!widget.visible && getFocused() == widget) setFocused(null);
        }
    }

    /**
     * Left empty because extractRenderState fills the whole screen itself.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        // Ticking and refreshing each frame lets Apply re-enable as soon as a pending apply ends.
        NpcEditorConfigDraft.tick();
        updateControls();
        graphics.fill(0, 0, width, height, 0xEE111820);
        DrmClientBridge.panel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.nextStratum();
        int navX = layout.navX();
        int x = layout.contentX();
        int top = layout.contentTop();
        // Tall panels (height 220 or more) place the title 22 pixels down, shorter ones 10.
        int titleY = layout.y() + (layout.height() >= 220 ? 22 : 10);
        drawWrapped(graphics, title, navX + 4, titleY, layout.width() - layout.inset() * 2 - 8, TITLE);
        drawWrapped(graphics, tr("navigation"), navX + 4, layout.headerY(), layout.sidebar() - 18, SECTION);
        DrmClientBridge.divide(graphics, layout.dividerX(), layout.headerY(),
                Math.max(0, layout.footerY() - layout.headerY() - 6), true);
        var tab = tr("title");
        int tabW = Math.max(1, layout.sidebar() - 24);
        var tabLines = font.split(tab, Math.max(1, tabW - 12));
        // The single sidebar row is sized to the wrapped tab text plus 10 pixels of padding, and
        // each line is centered in it.
        DrmClientBridge.row(graphics, navX, top, tabW, tabLines.size() * lineHeight() + 10, true, false);
        int tabY = top + 5;
        for (var line : tabLines) {
            graphics.text(font, line, navX + (tabW - font.width(line)) / 2, tabY, TEXT, false);
            tabY += lineHeight();
        }
        int headingBottom = drawWrapped(graphics, tab, x, layout.headerY(), layout.contentWidth(), TITLE);
        // The min keeps this divider above the content top even when the heading wraps into it.
        DrmClientBridge.divide(graphics, x, Math.min(top - 4, headingBottom + 4), layout.contentWidth(), false);
        DrmClientBridge.divide(graphics, navX, layout.footerY(), layout.right() - navX, false);

        // Captions are clipped to the viewport, unlike widgets, which are hidden whole; the
        // finally keeps the scissor stack balanced if drawing throws.
        graphics.enableScissor(x, top, layout.right(), layout.viewportBottom());
        try {
            for (Caption caption : captions) {
                drawLines(graphics, caption.lines(), caption.x(), caption.y() - scroll, caption.color());
            }
        } finally {
            graphics.disableScissor();
        }
        NpcModsConfigLayout.Scroll bar = layout.scroll(contentHeight, scroll);
        // The scrollbar is drawn only when the content is taller than the viewport.
        if (bar.limit() > 0) DrmClientBridge.scrollbar(graphics, barX(), top,
                layout.viewportHeight(), bar.thumbY(), bar.thumbHeight(), dragging);

        // Status text sits in the footer left of Apply, clipped so long messages cannot spill over
        // the buttons.
        if (!status.isBlank()) {
            int right = apply.getX() - 8;
            graphics.enableScissor(navX, layout.footerY() + 4, right, layout.y() + layout.height() - 4);
            try {
                drawWrapped(graphics, Component.literal(status), navX, layout.footerY() + 6, right - navX, TITLE);
            } finally {
                graphics.disableScissor();
            }
        }
        // Widgets are drawn last, above the panel and captions.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    private int lineHeight() {
        // Adds 2 pixels of spacing; layout and drawing both use this, so captions land where init
        // measured them.
        return font.lineHeight + 2;
    }

    private int barX() {
        // The scrollbar takes the last 4 pixels of the content area; startScroll hit-tests the
        // same strip.
        return layout.right() - 4;
    }

    private int drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        return drawLines(g, font.split(text, Math.max(1, width)), x, y, color);
    }

    private int drawLines(GuiGraphicsExtractor g, List<FormattedCharSequence> lines, int x, int y, int color) {
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, y, color, false);
            y += lineHeight();
        }
        return y;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The wheel scrolls only over the viewport and only when there is something to scroll;
        // otherwise the event passes on.
        if (x >= layout.contentX() && x < layout.right() && y >= layout.contentTop() && y < layout.viewportBottom()
                && layout.scroll(contentHeight, scroll).limit() > 0) {
            // Each notch moves 24 pixels, and wheel-up (positive vertical) lowers the offset;
            // vertical 1.0 asks for scroll minus 24, which setScroll clamps at 0.
            setScroll(scroll - (int) Math.round(vertical * 24.0));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    private boolean startScroll(double x, double y, int button) {
        NpcModsConfigLayout.Scroll bar = layout.scroll(contentHeight, scroll);
        // Only a left press (button 0) inside the bar strip and viewport starts a drag.
        if (button != 0 || bar.limit() == 0 || x < barX() || x >= layout.right()
                || y < layout.contentTop() || y >= layout.viewportBottom()) return false;
        dragging = true;
        // A press on the thumb keeps its grip point, while a press on the track centers the thumb
        // on the pointer; with thumbY 100 and height 30, a press at 110 gives grab 10 and a press
        // at 200 gives 15.
        grab = y >= bar.thumbY() && y < bar.thumbY() + bar.thumbHeight() ? y - bar.thumbY() : bar.thumbHeight() / 2.0;
        dragScroll(y);
        return true;
    }

    private void dragScroll(double y) {
        setScroll(layout.scroll(contentHeight, scroll).fromPointer(y, layout.contentTop(), grab));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar is tested first, so a press on it never reaches the widgets.
        return startScroll(event.x(), event.y(), NpcInput.legacyButton(event.button()))
                || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags not started on the bar go to the widgets, such as text selection.
        if (!dragging) return super.mouseDragged(event, dx, dy);
        dragScroll(event.y());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging && NpcInput.legacyButton(event.button()) == 0) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        minecraft.gui.setScreen(parent);
    }

    private static net.minecraft.network.chat.Component tr(String key) {
        // Keys share one prefix, e.g. "hotkey" becomes "lorvifen_npc.config.hotkey".
        return net.minecraft.network.chat.Component.translatable("lorvifen_npc.config." + key);
    }

    /**
     * Pre-wrapped lines with their unscrolled Y; the offset is subtracted when drawing.
     */
    private record Caption(List<FormattedCharSequence> lines, int x, int y, int color) {}

    /**
     * y is the unscrolled layout Y; frameInset is extra margin used only by the visibility test.
     */
    private record FormWidget(net.minecraft.client.gui.components.AbstractWidget widget, int y, int frameInset) {}
}
