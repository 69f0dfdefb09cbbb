// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The editor's modal flyouts: a dimmed backdrop, a panel, and the save-as and load layouts. */
public final class EditorFlyoutUi {
    public record SaveAsLayout(int x, int y, int width, int height, int nameLabelX, int nameLabelY,
            int nameX, int nameY, int nameWidth, int nameHeight, int footerY) {}

    public record LoadLayout(int x, int y, int width, int height, int searchX, int searchY, int searchWidth,
            int listX, int listY, int listWidth, int listHeight, int primaryX, int cancelX, int footerY) {}

    /** A 120 px high panel, w-80 wide within 280..420, centred. */
    public static SaveAsLayout jsonSaveAsLayout(int w, int h) {
        int width = Math.max(280, Math.min(420, w - 80)), height = 120, x = (w - width) / 2, y = (h - height) / 2;
        return new SaveAsLayout(x, y, width, height, x + 16, y + 34, x + 16, y + 48, width - 32, 20, y + height - 30);
    }

    /** A panel w-80 wide within 320..640 and h-100 high within 220..360, centred. */
    public static LoadLayout jsonLoadLayout(int w, int h) {
        int width = Math.max(320, Math.min(640, w - 80)), height = Math.max(220, Math.min(360, h - 100));
        int x = (w - width) / 2, y = (h - height) / 2;
        return new LoadLayout(x, y, width, height, x + 16, y + 36, width - 32, x + 16, y + 62, width - 32,
                height - 100, x + width - 204, x + width - 104, y + height - 30);
    }

    public static void begin(GuiGraphicsExtractor g, int w, int h) {
        g.nextStratum();
        g.fill(0, 0, w, h, 0x700B111A);
        g.pose().pushMatrix();
        g.nextStratum();
    }

    public static void end(GuiGraphicsExtractor g) {
        g.nextStratum();
        g.pose().popMatrix();
    }

    public static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF111820);
        g.outline(x, y, w, h, 0xFF445264);
    }
}
