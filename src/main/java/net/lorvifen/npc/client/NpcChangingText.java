/*
 * Draws colored, word-wrapped paragraphs in a clipped viewport that scrolls by wheel or by
 * dragging a scrollbar thumb. draw must run before click, drag or scroll, because it records the
 * viewport, the maximum scroll and the thumb position those methods read.
 */
package net.lorvifen.npc.client;

import java.util.List;

final class NpcChangingText {
    /**
     * scroll is a pixel offset in 0..max; grab is where the pointer sits inside the thumb.
     */
    private NpcListViewport viewport; private int scroll; private int max; private int thumb; private int thumbY; private int grab; private boolean dragging;

    record Paragraph(net.minecraft.network.chat.Component text, int color) {}

    void reset() { scroll = 0; dragging = false; }

    void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, int x, int y, int w, int h, List<Paragraph> paragraphs) {
        viewport = new NpcListViewport(x, y, w, h);
        int content = 0; for (Paragraph p : paragraphs) content += font.split(p.text, w - 18).size() * font.lineHeight + 8;
        // With h = 200 and content 500, max is 300 and thumb is 80, and scroll 150 puts thumbY at
        // y + 60. scroll is clamped again in case the content got shorter.
        max = Math.max(0, content - h); scroll = Math.min(scroll, max); thumb = Math.max(18, h * h / Math.max(h, content)); thumbY = y + (max == 0 ? 0 : (h - thumb) * scroll / max);
        viewport.begin(g);
        try {
            int top = y - scroll;
            for (Paragraph p : paragraphs) { g.textWithWordWrap(font, p.text, x, top, w - 18, p.color); top += font.split(p.text, w - 18).size() * font.lineHeight + 8; }
        } finally { viewport.end(g); }
        if (max > 0) DrmClientBridge.scrollbar(g, x + w - 10, y, h, thumbY, thumb, dragging);
    }

    // Only clicks on the scrollbar strip at the right edge are consumed
    boolean click(double x, double y) {
        if (viewport == null || max == 0 || !viewport.contains(x, y)) return false;
        // A press on the thumb keeps the grab point; a press elsewhere on the strip centers the
        // thumb under the pointer.
        if (x >= viewport.x + viewport.w - 14) { grab = y >= thumbY && y < thumbY + thumb ? (int)y - thumbY : thumb / 2; dragging = true; drag(y); return true; }
        return false;
    }

    void drag(double y) { if (dragging) scroll = (int)Math.max(0, Math.min(max, Math.round((y - viewport.y - grab) * max / Math.max(1, viewport.h - thumb)))); }
    /**
     * Each notch moves 30 px, whatever the size of amount.
     */
    boolean scroll(double x, double y, double amount) { if (viewport == null || !viewport.contains(x, y)) return false; scroll = Math.max(0, Math.min(max, scroll - (int)Math.signum(amount) * 30)); return true; }
    boolean dragging() { return dragging; }
    void release() { dragging = false; }
}
