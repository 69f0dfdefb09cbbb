/*
 * Maps NPC screen widgets to rectangles on one sprite sheet and sends them as draw calls through
 * Painter. Most widgets use nine, which splits the target into a 3×3 grid. Its corners come from
 * fixed-size source caps, and its edge strips and centre come from the middle strips of the
 * source. panel, row, check and divider place their patches directly. Zero-size pieces are skipped
 * in patch, so tiny widgets simply drop their middle strips.
 */
package net.lorvifen.npc.core;

/** Nine-slice sprite sheet coordinates for the NPC screens. */
public final class NpcUiSprites {
    @FunctionalInterface
    public interface Painter {
        void draw(int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight);
    }

    private NpcUiSprites() {}

    private static void patch(Painter painter, int x, int y, int width, int height,
                              int u, int v, int source, int sourceHeight) {
        // Drops pieces with zero or negative width or height, which nine and panel produce when a
        // widget is no bigger than its caps.
        if (width > 0 && height > 0) painter.draw(x, y, width, height, u, v, source, sourceHeight);
    }

    private static void nine(Painter painter, int x, int y, int width, int height,
                             int u, int v, int sourceWidth, int sourceHeight, int capX, int capY) {
        // Destination caps are limited to half the size. Example: width 10 with capX 8 gives cx 5
        // and a middle width of 0, which is skipped. The source corner stays capX wide.
        int cx = Math.min(capX, width / 2), cy = Math.min(capY, height / 2);
        int[] dx = { x, x + cx, x + width - cx }, dy = { y, y + cy, y + height - cy };
        int[] dw = { cx, width - cx * 2, cx }, dh = { cy, height - cy * 2, cy };
        int[] su = { u, u + capX, u + sourceWidth - capX }, sv = { v, v + capY, v + sourceHeight - capY };
        int[] sw = { capX, sourceWidth - capX * 2, capX }, sh = { capY, sourceHeight - capY * 2, capY };
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            patch(painter, dx[column], dy[row], dw[column], dh[row], su[column], sv[row], sw[column], sh[row]);
        }
    }

    public static void button(Painter painter, int x, int y, int width, int height,
                              boolean active, boolean selected) {
        // Source row by state: inactive v 1, selected v 39, otherwise v 20. The sheet cell is
        // 200×18 with 8×4 caps.
        nine(painter, x, y, width, height, 42, !active ? 1 : selected ? 39 : 20, 200, 18, 8, 4);
    }

    public static void field(Painter painter, int x, int y, int width, int height, boolean editing) {
        nine(painter, x, y, width, height, 70, editing ? 59 : 77, 74, 17, 4, 4);
    }

    public static void toggle(Painter painter, int x, int y, int width, int height, boolean on, boolean active) {
        boolean enabled = on && active;
        nine(painter, x, y, width, height, 145, enabled ? 59 : 75, 39, 15, 4, 4);
        // Knob size is the smaller of width−4 and height−4, clamped to 1..11. It sits 2 px in from
        // the right when on, from the left when off, and is centred vertically.
        int side = Math.min(11, Math.max(1, Math.min(width - 4, height - 4))), u = enabled ? 185 : 197;
        nine(painter, on ? x + width - side - 2 : x + 2, y + (height - side) / 2, side, side, u, 59, 11, 11, 3, 3);
    }

    public static void slot(Painter painter, int x, int y, int width, int height) {
        nine(painter, x, y, width, height, 1, 150, 18, 18, 3, 3);
    }

    public static void check(Painter painter, int x, int y, boolean checked) {
        patch(painter, x, y, 12, 12, checked ? 124 : 111, 124, 12, 12);
    }

    public static void panel(Painter painter, int x, int y, int width, int height) {
        // Corner size c is at most 13 and half the smaller side; edge thickness e is at most 3 and
        // never above c.
        int c = Math.min(13, Math.min(width, height) / 2), e = Math.min(3, c);
        // The centre fill is inset by e vertically and by c horizontally; the next two patches
        // fill the bands between the side edges and the corners.
        patch(painter, x + c, y + e, width - c * 2, height - e * 2, 1, 40, 19, 19);
        patch(painter, x + e, y + c, c - e, height - c * 2, 1, 40, 19, 19);
        patch(painter, x + width - c, y + c, c - e, height - c * 2, 1, 40, 19, 19);
        patch(painter, x, y, c, c, 6, 6, 13, 13);
        patch(painter, x + width - c, y, c, c, 19, 6, 13, 13);
        patch(painter, x, y + height - c, c, c, 6, 19, 13, 13);
        patch(painter, x + width - c, y + height - c, c, c, 19, 19, 13, 13);
        patch(painter, x + c, y, width - c * 2, e, 18, 6, 1, 3);
        patch(painter, x + c, y + height - e, width - c * 2, e, 18, 29, 1, 3);
        patch(painter, x, y + c, e, height - c * 2, 6, 18, 3, 1);
        patch(painter, x + width - e, y + c, e, height - c * 2, 29, 18, 3, 1);
    }

    public static void divider(Painter painter, int x, int y, int length, boolean vertical) {
        patch(painter, x, y, vertical ? 1 : length, vertical ? length : 1, 1, 38, 36, 1);
    }

    public static void row(Painter painter, int x, int y, int width, int height, boolean active, boolean selected) {
        // Corner size is at most 4 and half the smaller side. The middle column reads 11 source
        // pixels in the top row and 13 in the others.
        int c = Math.min(4, Math.min(width, height) / 2);
        int[] dx = { x, x + c, x + width - c }, dy = { y, y + c, y + height - c };
        int[] dw = { c, width - c * 2, c }, dh = { c, height - c * 2, c };
        int[] su = { 1, 5, 18 }, sv = { 80, 84, 92}, sh = { 4, 8, 4 };
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            patch(painter, dx[column], dy[row], dw[column], dh[row], su[column], sv[row],
                    column == 1 ? (row == 0 ? 11 : 13) : 4, sh[row]);
        }
    }

    public static void scrollbar(Painter painter, int x, int y, int height, int thumbY, int thumbHeight, boolean enabled) {
        patch(painter, x, y, 4, height, 43, 68, 11, 45);
        // Clamps the thumb inside the track and trims its height so it never extends past the
        // bottom.
        int grabY = Math.max(y, Math.min(y + height, thumbY));
        int grabHeight = Math.max(0, Math.min(thumbHeight, y + height - grabY));
        nine(painter, x, grabY, 4, grabHeight, 56, enabled ? 59 : 84, 13, 24, 3, 4);
    }

    public static boolean icon(Painter painter, int x, int y, String kind, boolean active, boolean selected) {
        if (kind.equals("BACK") || kind.equals("FORWARD")) {
            int u = active ? 59 : 93;
            // BACK uses the same 16-pixel cell as FORWARD, with the origin moved 16 right and a
            // source width of −16, so the cell is read right to left.
            patch(painter, x + 2, y + 2, 16, 16, kind.equals("BACK") ? u + 16 : u, 123,
                    kind.equals("BACK") ? -16 : 16, 16);
            return true;
        }

        // Sheet columns are 19 px apart starting at u 42; an unknown kind draws nothing and
        // returns false.
        int column = switch (kind) {
            case "SAVE_AS" -> 0;
            case "SAVE" -> 1;
            case "LOAD" -> 2;
            case "NEW", "CREATE_NEW" -> 3;
            case "HELP" -> 4;
            case "EDITORS" -> 5;
            case "RESET" -> 6;
            case "CLONE" -> 7;
            case "DELETE" -> 8;
            case "APPLY_UI" -> 9;
            default -> -1;
        };
        if (column < 0) return false;
        // The highlighted row (v 180) is used only when the icon is both active and selected.
        patch(painter, x + 1, y + 1, 18, 18, 42 + column * 19, active && selected ? 180 : 161, 18, 18);
        return true;
    }
}
