package net.lorvifen.npc.core;

/** Per-attempt /go economics and arrival policy. */
public final class NpcTravelPolicy {
    public static final int MAX_SEARCH_RANGE = 272;
    public static final int MAX_VISITED_NODES = 512;

    private NpcTravelPolicy() {}

    /** Within 1/8 block of the target block centre horizontally and half a block vertically. */
    public static boolean arrived(double x, double y, double z, int targetX, int targetY, int targetZ) {
        // The block centre is at +0.5 on x and z. y is compared with the block's bottom face.
        double dx = x - targetX - 0.5, dz = z - targetZ - 0.5;
        return dx * dx + dz * dz <= 0.125D * 0.125D
                && Math.abs(y - targetY) <= 0.5D;
    }

    /** Distance plus 16, clamped to 16..272. */
    public static float searchRange(double horizontalDistanceSquared) {
        // Example: a squared distance of 100 gives 10 + 16 = 26. Zero gives 16.
        return (float) Math.min(MAX_SEARCH_RANGE, Math.max(16.0D,
                Math.ceil(Math.sqrt(horizontalDistanceSquared)) + 16.0D));
    }

    /** Capped re-search cadence: 2 → 4 → 8 → 10 s for repeated route failure. */
    public static int retryTicks(int consecutiveFailures) {
        // Failures 1, 2, 3 give 40, 80, 160 ticks, and 4 or more give 200. Zero or negative counts
        // give 40.
        return Math.min(200, 40 << Math.min(3, Math.max(0, consecutiveFailures - 1)));
    }

    /** Slows from full speed down to 0.2 within the last 0.75 blocks. */
    public static double finalSpeed(double horizontalDistanceSquared) {
        // Example: 0.375 blocks away gives speed 0.5.
        return Math.max(0.2D, Math.min(1.0D, Math.sqrt(horizontalDistanceSquared) / 0.75D));
    }
}
