/*
 * Sizes a choice panel and packs its action buttons into centred rows that wrap whenever the next
 * button plus an 8-pixel gap would overrun the panel's inner width. Cell coordinates are relative
 * to the panel's left edge and the top of the action area, and each cell can be hit-tested against
 * the mouse.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;

public final class NpcChoiceGeometry {
    private NpcChoiceGeometry() {
    }

    public static int width(int screenWidth, int titleWidth, int contentWidth) {
        // Example: title 300, content 100 gives max(160, 272+28, 124) = 300, which is then capped
        // at 420 and at the screen width minus 24, but never below 1.
        int ideal = Math.max(160, Math.max(Math.min(272, titleWidth) + 28, contentWidth + 24));
        return Math.max(1, Math.min(screenWidth - 24, Math.min(420, ideal)));
    }

    public static int actionWidth(int labelWidth, int panelWidth) {
        return Math.max(1, Math.min(panelWidth - 24, Math.max(52, labelWidth + 20)));
    }

    public static Actions actions(int panelWidth, int[] widths, int[] heights) {
        ArrayList<Cell> cells = new ArrayList<>();
        int y = 0;
        int start = 0;
        while (start < widths.length) {
            int end = start;
            int rowWidth = 0;
            int rowHeight = 0;
            while (end < widths.length
                    && (end == start || rowWidth + 8 + widths[end] <= panelWidth - 24)) {
                rowWidth += end == start ? widths[end] : 8 + widths[end];
                rowHeight = Math.max(rowHeight, heights[end]);
                end++;
            }
            // When one button is wider than the panel, this offset is negative and the row starts
            // left of the panel edge.
            int x = (panelWidth - rowWidth) / 2;
            for (int i = start; i < end; i++) {
                cells.add(new Cell(x, y, widths[i], rowHeight));
                x += widths[i] + 8;
            }
            y += rowHeight + 8;
            start = end;
        }
        // Drops the gap after the last row; no buttons gives height 0.
        return new Actions(List.copyOf(cells), Math.max(0, y - 8));
    }

    public record Cell(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    public record Actions(List<Cell> cells, int height) {
    }
}
