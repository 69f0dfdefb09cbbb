// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

public final class EditorUiScale {
    /**
     * The scale that fits a minimum size into the screen, never above 1, rounded down so that a
     * GUI pixel covers whole window pixels at the given GUI scale.
     */
    public static double pixelAlignedRenderScale(int width, int height, int minWidth, int minHeight, double guiScale) {
        double fit = Math.min(1.0, Math.min(width / (double) minWidth, height / (double) minHeight));
        return Math.max(1.0, Math.floor(fit * guiScale)) / guiScale;
    }
}
