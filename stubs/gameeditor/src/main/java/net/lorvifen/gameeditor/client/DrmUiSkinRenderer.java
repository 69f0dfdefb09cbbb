// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The editor's skin. The stand-in ships no skin textures: the plain parts draw nothing, and the
 * skinned controls report false so callers draw their own fallback.
 */
public final class DrmUiSkinRenderer {
    public enum ToolbarIcon { BACK, FORWARD, EDITORS, CREATE_NEW, SAVE, SAVE_AS, LOAD, RESET, DELETE }

    public static void drawClientToolbarButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
            ToolbarIcon icon, String label, boolean enabled, boolean hovered, boolean pressed) {
    }

    public static void drawClientMainPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
    }

    public static void drawClientVerticalDivider(GuiGraphicsExtractor g, int x, int y, int length, int color) {
    }

    public static void drawClientDivider(GuiGraphicsExtractor g, int x, int y, int length, int color) {
    }

    public static void drawClientControl(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered) {
    }

    public static void drawClientScrollTrack(GuiGraphicsExtractor g, boolean horizontal, int y, int x, int h, int w,
            int thumbY, int thumbH, boolean dragging) {
    }

    public static void drawClientCheck(GuiGraphicsExtractor g, int x, int y, int size, boolean checked) {
    }

    public static boolean drawClientTextField(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        return false;
    }

    public static boolean drawClientListCard(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        return false;
    }

    public static boolean drawClientSwitch(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean enabled) {
        return false;
    }

    public static boolean drawClientScaledItemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        return false;
    }

    public static boolean drawClientItemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        return false;
    }

    public static boolean drawClientNpcPreviewPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        return false;
    }

    public static void drawMainPanel(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int w, int h, int fill, int border) {
    }

    public static void drawVerticalDivider(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int length, int color) {
    }

    public static void drawDivider(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int length, int color) {
    }

    public static boolean drawButton(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int w, int h, boolean enabled, boolean hovered) {
        return false;
    }

    public static boolean drawListCard(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int w, int h, boolean selected, boolean hovered) {
        return false;
    }

    public static boolean drawTextField(GuiGraphicsExtractor g, UiRenderProfile profile, int x, int y, int w, int h, boolean focused) {
        return false;
    }
}
