/*
 * Lays out a scrolling column of variable-height row buttons, optionally with a checkbox column,
 * creating widgets only for rows that fit fully inside the viewport. Wheel and drag never change
 * this instance's scroll; they compute a clamped offset and hand it to move, for the owner to
 * rebuild with.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NpcEmploymentRows {
    record Row(String id, Component label) {}

    private final int x, y, w, h, max; private final IntConsumer move; private int scroll; boolean dragging;

    NpcEmploymentRows(Font font, int x, int y, int w, int h, int scroll, List<Row> rows, String selected, Set<String> checked,
        java.util.function.Consumer<String> choose, java.util.function.Consumer<String> check,
        java.util.function.Consumer<AbstractWidget> add, IntConsumer move) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.move = move; int inset = checked == null ? 0 : 26;
        // Each row is max(32, lines × lineHeight + 10) tall plus a 4 px gap; with lineHeight 9, a
        // three-line label takes 37 + 4 = 41 px.
        int total = rows.stream().mapToInt(r -> { int lines = font.split(r.label, w - inset - 12).size(); return Math.max(32, lines * font.lineHeight + 10) + 4; }).sum();
        max = Math.max(0, total - h); this.scroll = Math.max(0, Math.min(max, scroll)); int top = y - this.scroll;
        for (Row row : rows) { int lines = font.split(row.label, w - inset - 12).size(); int height = Math.max(32, lines * font.lineHeight + 10);
            // Partly visible rows get no widgets, and the 20 px checkbox is centred vertically in
            // the 26 px inset.
            if (top >= y && top + height <= y + h) { Button button = NpcEmploymentControls.create(x + inset, top, w - inset, row.label, NpcEmploymentControls.Role.ROW, () -> selected.equals(row.id), b -> choose.accept(row.id)); button.setHeight(height); add.accept(button); if (checked != null) add.accept(NpcEmploymentControls.create(x, top + (height - 20) / 2, 20, row.label, NpcEmploymentControls.Role.CHECKBOX, () -> checked.contains(row.id), b -> check.accept(row.id))); }
            top += height + 4; }
    }

    boolean contains(double px, double py) { return px >= x && px < x + w + 10 && py >= y && py < y + h; }
    boolean scrollbar(double px, double py) { return max > 0 && px >= x + w && px < x + w + 12 && py >= y && py < y + h; }
    void wheel(double delta) { move.accept(Math.max(0, Math.min(max, scroll - (int) (delta * 32)))); }
    /**
     * The thumb is h·h/(h+max) long, at least 18 and below h, and the pointer maps to its centre:
     * h 100 and max 100 give a thumb of 50, and py = y + 50 gives scroll (50 − 25)/50 × 100 = 50.
     */
    void drag(double py) { int thumb = Math.min(Math.max(1, h - 1), Math.max(18, h * h / (h + max))); move.accept(Math.max(0, Math.min(max, (int) (((py - y - thumb / 2.0) / Math.max(1, h - thumb)) * max)))); }
    void render(GuiGraphicsExtractor g) { if (max > 0) { int thumb = Math.min(Math.max(1, h - 1), Math.max(18, h * h / (h + max))); DrmClientBridge.scrollbar(g, x + w + 4, y, h, y + ((h - thumb) * scroll / max), thumb, dragging); } }
}
