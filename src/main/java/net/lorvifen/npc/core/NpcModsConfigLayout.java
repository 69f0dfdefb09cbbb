/*
 * Fits a centred configuration panel to a screen and converts between scroll offsets and a
 * scrollbar thumb. fit sets the panel box, padding, sidebar width and vertical bands, and the
 * accessors derive columns from them. scroll and Scroll.fromPointer map offsets to the thumb and
 * back within the content viewport.
 */
package net.lorvifen.npc.core;

/** Pure screen geometry and bounded scroll arithmetic for the mod configuration overlay. */
public record NpcModsConfigLayout(int x, int y, int width, int height, int inset,
                                  int sidebar, int headerY, int contentTop, int footerY) {
    public static NpcModsConfigLayout fit(int screenWidth, int screenHeight) {
        int available = Math.max(1, screenWidth - 12);
        int availableHeight = Math.max(1, screenHeight - 12);
        int width = Math.min(930, available);
        int height = Math.min(522, availableHeight);
        // On a 1920x1080 screen the panel is 930x522 at (495, 279), with the header at y 329,
        // content starting at 363 and the footer at 755.
        int outerX = (screenWidth - width) / 2;
        int outerY = (screenHeight - height) / 2;
        int padding = width >= 490 ? 20 : 10;
        int navWidth = width >= 800 ? 230 : width >= 490 ? 170 : Math.max(54, width / 3);
        int heading = outerY + (height >= 220 ? 50 : 29);
        int bodyTop = heading + (height >= 220 ? 34 : 25);
        int footer = outerY + height - (height >= 220 ? 46 : 32);
        return new NpcModsConfigLayout(outerX, outerY, width, height, padding,
                navWidth, heading, bodyTop, footer);
    }

    public int navX() {
        return x + inset;
    }

    public int dividerX() {
        return navX() + sidebar - 12;
    }

    public int contentX() {
        return navX() + sidebar;
    }

    public int right() {
        return x + width - inset;
    }

    public int contentWidth() {
        return Math.max(1, right() - contentX() - 12);
    }

    public int viewportBottom() {
        // Keeps the viewport at least one pixel tall even when the footer rises above the content
        // top.
        return Math.max(contentTop + 1, footerY - 5);
    }

    public int viewportHeight() {
        return viewportBottom() - contentTop;
    }

    public Scroll scroll(int contentHeight, int requestedOffset) {
        int viewport = viewportHeight();
        int maximum = Math.max(0, contentHeight - viewport);
        if (maximum == 0) {
            return new Scroll(0, 0, contentTop, viewport, 0);
        }
        int offset = Math.max(0, Math.min(maximum, requestedOffset));
        // Thumb length follows the visible share of the content, with a 10-pixel minimum, and uses
        // long arithmetic to avoid overflow. A 387-pixel viewport over 1000 pixels of content
        // gives a thumb of 149 and travel of 238, and offset 300 puts the thumb 116 below
        // contentTop.
        int thumb = Math.min(viewport, Math.max(10, (int) ((long) viewport * viewport / contentHeight)));
        int travel = viewport - thumb;
        int thumbY = contentTop + (int) Math.round((double) offset * travel / maximum);
        return new Scroll(offset, maximum, thumbY, thumb, travel);
    }

    public record Scroll(int offset, int limit, int thumbY, int thumbHeight, int travel) {
        public int fromPointer(double pointerY, int trackY, double grabFraction) {
            if (travel <= 0) {
                return offset;
            }
            double thumbTop = pointerY - trackY - grabFraction;
            double fraction = Math.max(0.0, Math.min(1.0, thumbTop / travel));
            return (int) Math.round(fraction * limit);
        }
    }
}
