// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Hover texts by screen region; the newest region under the mouse shows its text. */
public final class EditorHoverTextController {
    private record Region(int x, int y, int w, int h, Supplier<String> text) {}

    private final List<Region> regions = new ArrayList<>();

    public void clearRegions() {
        regions.clear();
    }

    public void addRegion(int x, int y, int w, int h, Supplier<String> text) {
        regions.add(new Region(x, y, w, h, text));
    }

    /** Shows nothing while the pointer is captured; the box stays 4 px inside the screen. */
    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, int width, int height, boolean captured) {
        if (captured) return;
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region r = regions.get(i);
            if (mouseX < r.x || mouseX >= r.x + r.w || mouseY < r.y || mouseY >= r.y + r.h) continue;
            String text = r.text.get();
            int w = font.width(text) + 12, h = font.lineHeight + 10;
            int x = Math.max(4, Math.min(mouseX + 12, width - w - 4)), y = Math.max(4, Math.min(mouseY + 12, height - h - 4));
            g.nextStratum();
            g.fill(x, y, x + w, y + h, 0xFF101820);
            g.text(font, text, x + 6, y + 5, 0xFFE5EAF1, false);
            return;
        }
    }
}
