/*
 * Lays out and draws a one-row folder header, which is an up button followed by clickable
 * breadcrumbs, and also draws the folder and file rows listed below it. `layout` must run before
 * `render` or `click` do anything, since both return early while `folder` is null. `layout`
 * rebuilds crumb positions only when the folder, x, y or right edge changes. Crumbs are stored at
 * unscrolled positions and shifted by `offset` when drawn or hit-tested. When the trail is too
 * wide, a gutter on each side holds the scroll arrows. Clicks never change the folder directly;
 * they pass a path to the `navigate` callback.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** One-line file browser header: parent shortcut, breadcrumbs, and folder/file rows. */
final class NpcFolderNavigation {
    /**
     * Amount taken off the row width to get the label width in `entry`, leaving room for the icon
     * on the left and the chevron on the right.
     */
    static final int LABEL_PADDING = 38;
    /**
     * Width cut from each side of the breadcrumb area when scrolling is needed; the arrows are
     * drawn in these strips, and clicks there page the trail.
     */
    private static final int SCROLL_GUTTER = 15;

    private final Font font;
    private final Button up;
    private final Function<String, String> folderLabel;
    private final Consumer<String> navigate;
    /**
     * `x` is the crumb's position within the unscrolled trail, starting at 0; `width` is the label
     * width plus 6 pixels of padding on each side.
     */
    private record Crumb(String path, String label, int x, int width) {}
    private List<Crumb> crumbs = List.of();
    private String folder;
    private int left;
    private int right;
    private int top;
    private int offset;
    private int maxOffset;
    /**
     * These three start at -1, and `folder` starts null, so the first `layout` call always
     * rebuilds.
     */
    private int layoutX = -1;
    private int layoutRight = -1;
    private int layoutY = -1;

    NpcFolderNavigation(Font font, Function<String, String> folderLabel, Consumer<String> navigate) {
        this.font = font;
        this.folderLabel = folderLabel;
        this.navigate = navigate;
        MutableComponent upLabel = Component.literal("\u2191 ").append(NpcEditorScreen.t("texture.up"));
        // The parent is read from `folder` when the button is clicked, not when it is built; the
        // button is the label width plus 24 wide.
        up = NpcControls.button(0, 0, font.width(upLabel) + 24, upLabel, b -> navigate.accept(NpcTexturePaths.parent(folder)));
    }

    int height() {
        return up.getHeight();
    }

    void layout(int x, int y, int viewportRight, String currentFolder) {
        boolean folderChanged = !currentFolder.equals(folder);
        // Returning early here keeps the current scroll offset when nothing has moved.
        if (!folderChanged && layoutX == x && layoutRight == viewportRight && layoutY == y) {
            return;
        }
        folder = currentFolder;
        layoutX = x;
        layoutRight = viewportRight;
        layoutY = y;
        top = y;
        up.setPosition(x, y);
        List<Crumb> built = new ArrayList<>();
        // Example: labels 30 and 40 pixels wide give crumbs at x 0 (width 42) and x 52 (width 52),
        // and lx ends at 114.
        int lx = 0;
        for (String path : NpcTexturePaths.ancestors(folder)) {
            String label = path.isEmpty() ? NpcEditorScreen.t("texture.root").getString() : folderLabel.apply(path);
            int width = font.width(label) + 12;
            built.add(new Crumb(path, label, lx, width));
            lx += width + 10;
        }
        // The last loop step added a 10-pixel gap with no crumb after it, so it is removed here:
        // 114 becomes 104 in the example.
        int contentWidth = lx - 10;
        int viewportLeft = NpcControls.after(up);
        int fullWidth = viewportRight - viewportLeft;
        // Example: a 90-pixel area with 104 of content scrolls, so 15 is cut from each side,
        // leaving 60 visible and a maxOffset of 44.
        boolean scroll = contentWidth > fullWidth;
        left = viewportLeft + (scroll ? SCROLL_GUTTER : 0);
        right = viewportRight - (scroll ? SCROLL_GUTTER : 0);
        maxOffset = Math.max(0, contentWidth - (right - left));
        // A new folder scrolls fully right to show the end of the trail; a resize of the same
        // folder keeps the offset, clamped to the new range.
        offset = folderChanged ? maxOffset : Math.min(offset, maxOffset);
        crumbs = built;
        // The up button is disabled at the root, which is the empty path.
        up.active = !folder.isEmpty();
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, boolean active) {
        if (folder == null) {
            return;
        }
        // Set every frame, so an inactive screen also disables the up button, whatever `layout`
        // chose.
        up.active = active && !folder.isEmpty();
        up.extractRenderState(g, mouseX, mouseY, partialTick);
        int h = height();
        g.fill(left, top, right, top + h, 0xFF1D242C);
        g.fill(left, top + h - 1, right, top + h, 0xFF445264);
        // The scissor clips crumbs that are partly scrolled out; the finally block turns it off
        // even if drawing throws.
        g.enableScissor(left, top, right, top + h);
        try {
            int textY = top + (h - font.lineHeight) / 2;
            for (Crumb crumb : crumbs) {
                int drawX = left + crumb.x() - offset;
                boolean crumbCurrent = crumb.path().equals(folder);
                // Hover is tested against the visible, clipped span only, so the part of a crumb
                // hidden under a gutter does not count.
                boolean crumbHovered = active && mouseX >= Math.max(left, drawX) && mouseX < Math.min(right, drawX + crumb.width())
                        && mouseY >= top && mouseY < top + h;
                if (crumbCurrent || crumbHovered) {
                    DrmClientBridge.row(g, drawX, top, crumb.width(), h, crumbCurrent, crumbHovered);
                }
                g.text(font, crumb.label(), drawX + 6, textY, crumbCurrent ? 0xFFE5F3EB : 0xFFBBC7D6, false);
                if (!crumbCurrent) {
                    // A separator follows every crumb except the one for the current folder.
                    g.text(font, "\u203A", drawX + crumb.width() + 3, textY, 0xFF9AA9B8, false);
                }
            }
        } finally {
            g.disableScissor();
        }
        if (maxOffset > 0) {
            int arrowY = top + 6;
            // Each arrow dims when the trail cannot scroll further that way or the header is
            // inactive.
            g.text(font, "\u2039", left - 10, arrowY, active && offset > 0 ? 0xFFE3EAF1 : 0xFF697480, false);
            g.text(font, "\u203A", right + 5, arrowY, active && offset < maxOffset ? 0xFFE3EAF1 : 0xFF697480, false);
        }
    }

    boolean click(double mouseX, double mouseY, int button) {
        // Only left clicks inside the header row are handled.
        if (folder == null || button != 0 || mouseY < top || mouseY >= top + height()) {
            return false;
        }
        if (up.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) {
            return true;
        }
        if (maxOffset > 0 && mouseX >= left - SCROLL_GUTTER && mouseX < right + SCROLL_GUTTER
                && (mouseX < left || mouseX >= right)) {
            // A gutter click pages by half the visible width, at least 24. In the example the step
            // is 30: a left click at offset 44 moves to 14, and a right click stays clamped at 44.
            int step = Math.max(24, (right - left) / 2);
            offset = Math.max(0, Math.min(maxOffset, offset + (mouseX < left ? -step : step)));
            return true;
        }
        // Clicks in the row outside the crumb area, and not on the button or gutters, are left for
        // other widgets.
        if (mouseX < left || mouseX >= right) {
            return false;
        }
        // Converts the click to the same unscrolled positions the crumbs are stored in.
        double contentX = mouseX - left + offset;
        for (Crumb crumb : crumbs) {
            if (contentX >= crumb.x() && contentX < crumb.x() + crumb.width()) {
                navigate.accept(crumb.path());
                break;
            }
        }
        // Clicks that land in the gaps between crumbs are still consumed.
        return true;
    }

    /**
     * Draws one list row: the icon at (7,6), the label from x 25, and for folders a gold label
     * with a chevron 12 pixels from the right edge.
     */
    static void entry(GuiGraphicsExtractor g, Font font, Component label, int left, int top, int width, boolean folder) {
        drawIcon(g, left + 7, top + 6, folder);
        NpcLabelUi.left(g, font, label, left + 25, top + 6, width - LABEL_PADDING, folder ? 0xFFF0CA77 : 0xFFE3EAF1);
        if (folder) {
            g.text(font, "\u203A", left + width - 12, top + 6, 0xFFF0CA77, false);
        }
    }

    /**
     * Draws a 13x11 icon: for a folder, a tab plus a bordered body; otherwise a framed page with a
     * short bar near the bottom.
     */
    private static void drawIcon(GuiGraphicsExtractor g, int x, int y, boolean folder) {
        if (folder) {
            g.fill(x, y + 1, x + 6, y + 4, 0xFFF0CA77);
            g.fill(x, y + 3, x + 13, y + 11, 0xFFBD8C42);
            g.fill(x + 1, y + 4, x + 12, y + 10, 0xFFF0CA77);
        } else {
            g.fill(x + 2, y, x + 11, y + 11, 0xFF8299AF);
            g.fill(x + 3, y + 1, x + 10, y + 10, 0xFF1D242C);
            g.fill(x + 4, y + 7, x + 9, y + 9, 0xFF9DCAC3);
        }
    }
}
