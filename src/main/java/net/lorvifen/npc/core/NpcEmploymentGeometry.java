/*
 * Picks a GUI zoom step and the virtual canvas size that fit the screen.
 */
package net.lorvifen.npc.core;

public final class NpcEmploymentGeometry {
    private NpcEmploymentGeometry() {}

    public record View(float scale, int width, int height) {
    }

    public static View fit(int width, int height, double guiScale, boolean editor) {
        return fit(width, height, editor ? 960 : 720, editor ? 540 : 420);
    }

    /**
     * For example, 800x500 against a 960x540 minimum fits at 0.833, which snaps down to 0.75 and
     * gives a canvas of 1067x667.
     */
    public static View fit(int width, int height, int minW, int minH) {
        double fit = Math.min(1.0D,
            Math.min(Math.max(1, width) / (double) minW, Math.max(1, height) / (double) minH));
        double scale = fit >= 1.0D ? 1.0D : fit >= 0.875D ? 0.875D :
            fit >= 0.75D ? 0.75D : fit >= 0.625D ? 0.625D : fit >= 0.5D ? 0.5D : Math.min(fit, 0.35D);
        return new View((float) scale, Math.max(minW, (int) Math.round(width / scale)),
            Math.max(minH, (int) Math.round(height / scale)));
    }
}
