/*
 * Draws UI elements as regions of one 256 by 256 texture atlas. Each static method builds a
 * painter and hands it to the matching NpcUiSprites routine, which chooses rectangles and source
 * coordinates while the painter blits them, so this class never deals with sprite positions
 * itself.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.core.NpcUiSprites;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class NpcStandaloneSkin {
    private static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("lorvifen_npc", "textures/gui/npc_ui.png");

    /**
     * Only static methods are used, so no instance is made.
     */
    private NpcStandaloneSkin() {}

    /**
     * A new painter is made per call and bound to the given graphics; the trailing 256, 256 give
     * the atlas size, so u and v are pixel positions in it.
     */
    private static NpcUiSprites.Painter painter(GuiGraphicsExtractor g) {
        // Arguments are reordered for blit: u and v come before the drawn size w, h, and sw, sh
        // are the source region size, so a region can be stretched.
        return (x, y, w, h, u, v, sw, sh) -> g.blit(
                RenderPipelines.GUI_TEXTURED, ATLAS,
                x, y, u, v, w, h, sw, sh, 256, 256);
    }

    static void control(GuiGraphicsExtractor g, int x, int y, int w, int h,
                        boolean enabled, boolean hovered) {
        NpcUiSprites.button(painter(g), x, y, w, h, enabled, hovered);
    }

    static void textField(GuiGraphicsExtractor g, int x, int y, int w, int h,
                          boolean focused) {
        NpcUiSprites.field(painter(g), x, y, w, h, focused);
    }

    static boolean switchControl(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                 boolean on, boolean enabled) {
        NpcUiSprites.toggle(painter(g), x, y, w, h, on, enabled);
        // Callers always get true back.
        return true;
    }

    static void itemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        NpcUiSprites.slot(painter(g), x, y, w, h);
    }

    static void checkbox(GuiGraphicsExtractor g, int x, int y, boolean checked) {
        NpcUiSprites.check(painter(g), x, y, checked);
    }

    static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        NpcUiSprites.panel(painter(g), x, y, w, h);
    }

    static void divide(GuiGraphicsExtractor g, int x, int y, int length, boolean vertical) {
        NpcUiSprites.divider(painter(g), x, y, length, vertical);
    }

    static void row(GuiGraphicsExtractor g, int x, int y, int w, int h,
                    boolean selected, boolean hovered) {
        NpcUiSprites.row(painter(g), x, y, w, h, selected, hovered);
        // The tint is drawn 4 pixels inside the row and only when both sides exceed 8, since a
        // smaller row would leave no room; selected wins over hovered when both are set.
        if (w > 8 && h > 8 && (selected || hovered)) {
            g.fill(x + 4, y + 4, x + w - 4, y + h - 4,
                    selected ? 0x663A7BFF : 0x332F6FA8);
        }
    }

    static void scrollbar(GuiGraphicsExtractor g, int x, int y, int h,
                          int thumbY, int thumbH, boolean dragging) {
        NpcUiSprites.scrollbar(painter(g), x, y, h, thumbY, thumbH, dragging);
    }

    static boolean icon(GuiGraphicsExtractor g, int x, int y, String icon,
                        boolean enabled, boolean hovered) {
        // Passes NpcUiSprites.icon's result through unchanged.
        return NpcUiSprites.icon(painter(g), x, y, icon, enabled, hovered);
    }
}
