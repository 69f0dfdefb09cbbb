/*
 * Each drawing method except drawClientButton checks nativeUi on every call and then tries the
 * native drawing; a LinkageError is passed to NpcOptionalApi.failed and the method falls through
 * to its own fallback. drawClientButton always goes to DrmClientBridge.control. The fallbacks
 * differ: some use NpcStandaloneSkin, while preview and resizeBar draw plain fills here.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws client controls through the native UI when it is available; if that call fails to link,
 * the failure is reported and the standalone drawing is used instead.
 */
final class NpcSkin {
    private static boolean nativeUi() {
        // Native drawing needs both the ui capability and the optional API reporting ready under
        // this key.
        return DrmCapabilities.ui() && NpcOptionalApi.ready("drm.chrome.NpcSkin", "net.lorvifen.npc.client.NpcSkin");
    }

    static void drawClientButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered) {
        DrmClientBridge.control(g, x, y, w, h, enabled, hovered);
    }

    static boolean drawClientSwitch(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean enabled) {
        if (nativeUi()) {
            try {
                return DrmNativeUi.switchControl(g, x, y, w, h, on, enabled);
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        return NpcStandaloneSkin.switchControl(g, x, y, w, h, on, enabled);
    }

    /**
     * If the native slot returns false, a flat fill and outline are drawn here; the standalone
     * slot is used only when native UI is unavailable or fails to link.
     */
    static void drawClientScaledItemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (nativeUi()) {
            try {
                if (DrmNativeUi.scaledItemSlot(g, x, y, w, h)) return;
                g.fill(x, y, x + w, y + h, 0xff171a20);
                g.outline(x, y, w, h, 0xff58606a);
                return;
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        NpcStandaloneSkin.itemSlot(g, x, y, w, h);
    }

    /**
     * Returns the native call's result, while the standalone fallback always reports true.
     */
    static boolean drawClientItemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (nativeUi()) {
            try {
                return DrmNativeUi.itemSlot(g, x, y, w, h);
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        NpcStandaloneSkin.itemSlot(g, x, y, w, h);
        return true;
    }

    static void checkbox(GuiGraphicsExtractor g, int x, int y, boolean checked) {
        if (nativeUi()) {
            try {
                DrmNativeUi.check(g, x, y, checked);
                return;
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        NpcStandaloneSkin.checkbox(g, x, y, checked);
    }

    static void preview(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (nativeUi()) {
            try {
                // A false result or a linkage failure both end in the flat panel drawn below.
                if (DrmNativeUi.previewPanel(g, x, y, w, h)) return;
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        g.fill(x, y, x + w, y + h, 0xff10161b);
        g.outline(x, y, w, h, 0xff52636b);
    }

    static void resizeBar(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered, boolean dragging) {
        if (nativeUi()) {
            try {
                DrmNativeUi.resizeBar(g, x, y, w, h, hovered, dragging);
                return;
            } catch (LinkageError ignored) {
                NpcOptionalApi.failed("drm.chrome.NpcSkin", ignored);
            }
        }
        // Colour brightens from idle to hovered to dragging, with dragging taking priority.
        int color = dragging ? 0xffb9d2db : hovered ? 0xff8baab8 : 0xff52636b;
        // A 1-pixel vertical line runs through the middle, crossed by three 5-pixel ticks 4 pixels
        // apart around the vertical centre. Example: with w 6 the line is at x+3 and the ticks
        // span x+1 to x+6.
        g.fill(x + w / 2, y, x + w / 2 + 1, y + h, color);
        for (int i = -1; i <= 1; i++) {
            g.fill(x + w / 2 - 2, y + h / 2 + i * 4, x + w / 2 + 3, y + h / 2 + i * 4 + 1, color);
        }
    }
}
