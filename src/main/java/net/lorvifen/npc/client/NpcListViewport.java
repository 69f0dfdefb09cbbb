/*
 * Holds a fixed rectangle given as a corner plus a size. Hit tests and the scissor both use the
 * far edges x + w and y + h, and each begin must be matched by end on the same graphics.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A rectangle in logical coordinates that a list is drawn inside: begin and end clip the drawing
 * to it, and contains tells whether a pointer is over the visible part of the list.
 */
final class NpcListViewport {
    final int x;
    final int y;
    final int w;
    final int h;

    NpcListViewport(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    boolean contains(double mouseX, double mouseY) {
        // The ranges are half-open: with x = 10 and w = 20, 29.5 is inside and 30 is not.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Pair with end on the same graphics, also when drawing fails. */
    void begin(GuiGraphicsExtractor g) {
        g.enableScissor(x, y, x + w, y + h);
    }

    void end(GuiGraphicsExtractor g) {
        g.disableScissor();
    }
}
