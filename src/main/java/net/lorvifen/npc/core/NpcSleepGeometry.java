package net.lorvifen.npc.core;

/** Geometry constants and corrections for sleeping NPCs. */
public final class NpcSleepGeometry {
    /**
     * 11 model pixels, 0.6875 blocks.
     */
    public static final double BED_HEIGHT = 11 / 16.0;
    /** Foot pivot height: 24 model pixels, in blocks. */
    public static final double FOOT_PIVOT = 24 / 16.0;

    /** Difference between the standing eye height and the scaled humanoid eye height of 1.62. */
    public static double humanoidCorrection(double standingEye, double scale) {
        // For example, standing eye 1.62 gives 0 at scale 1 and 0.81 at scale 0.5.
        return standingEye - 1.62 * scale;
    }

    private NpcSleepGeometry() {}
}
