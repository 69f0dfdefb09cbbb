// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The editor's resize bar, drawn as a thin line that lights up while hovered or dragged. */
public final class EditorResizeBarUi {
    public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean horizontal, boolean hovered, boolean dragging) {
        int color = dragging ? 0xFFA7FF70 : hovered ? 0xFF8DB7FF : 0xFF445264;
        if (horizontal) g.fill(x, y + h / 2, x + w, y + h / 2 + 1, color);
        else g.fill(x + w / 2, y, x + w / 2 + 1, y + h, color);
    }
}
