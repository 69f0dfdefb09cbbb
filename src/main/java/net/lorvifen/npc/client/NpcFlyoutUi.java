/*
 * Static helpers for flyout editors that forward modal begin and end, panel drawing and layout
 * bounds to DrmClientBridge. Callers wrap their drawing in begin and end, as the item picker does
 * with try/finally.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared game-scaled modal surfaces for flyout editors. */
final class NpcFlyoutUi {
    static final int LAYER_Z = 900;

    /**
     * Splits text to the given width and centers each line in that width, moving down one font
     * line height per line.
     */
    static void centeredWrap(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            g.centeredText(font, line, x + width / 2, y, color);
            y += font.lineHeight;
        }
    }

    static void begin(GuiGraphicsExtractor g, int w, int h) {
        DrmClientBridge.beginModal(g, w, h);
    }

    static void end(GuiGraphicsExtractor g) {
        DrmClientBridge.endModal(g);
    }

    static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        DrmClientBridge.modalPanel(g, x, y, w, h);
    }

    /**
     * The category editor uses the same bounds as the load dialog.
     */
    static NpcEditorScreen.LoadBounds categoryLayout(int vw, int vh) {
        return NpcFlyoutUi.jsonLoadLayout(vw, vh);
    }

    static NpcSaveAsLayout jsonSaveAsLayout(int vw, int vh) {
        return DrmClientBridge.saveBounds(vw, vh);
    }

    static NpcEditorScreen.LoadBounds jsonLoadLayout(int vw, int vh) {
        return DrmClientBridge.loadBounds(vw, vh);
    }
}
