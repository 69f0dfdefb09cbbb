/*
 * Bounds model offsets and picks an integer preview scale that fits a posed model, plus any
 * offset, into a screen area.
 */
package net.lorvifen.npc.core;

/** Model offsets are bounded to a few blocks on each axis. */
public final class NpcModelOffset {
    public static final int MAX_BLOCKS = 4;

    private NpcModelOffset() {
    }

    public static boolean isValid(double x, double y, double z) {
        // NaN fails every comparison, so it is rejected.
        return Math.abs(x) <= MAX_BLOCKS
                && Math.abs(y) <= MAX_BLOCKS
                && Math.abs(z) <= MAX_BLOCKS;
    }

    /** Fit the pose and, when present, the offset into the preview area. */
    public static int previewScale(float zoomPercent, int width, int height,
                                   float poseWidth, float poseHeight,
                                   double modelScale, double offsetExtent) {
        // Example: a 400x300 area, pose 0.6x1.8, zoom 1 and modelScale 1 give min(72, 133.3,
        // 533.3) = 72; an offsetExtent of 1 lowers this to 240/3.8, which truncates to 63.
        float vertical = height * 0.8F / poseHeight;
        float horizontal = width * 0.8F / poseWidth;
        float base = Math.min(72.0F * zoomPercent, Math.min(vertical, horizontal));
        double scale = base / modelScale;
        if (offsetExtent > 0.0) {
            double margin = offsetExtent * 2.0;
            scale = Math.min(scale, Math.min(
                    height * 0.8 / (poseHeight * modelScale + margin),
                    width * 0.8 / (poseWidth * modelScale + margin)));
        }
        return Math.max(1, (int) scale);
    }
}
