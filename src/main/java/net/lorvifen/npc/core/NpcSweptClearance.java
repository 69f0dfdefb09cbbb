package net.lorvifen.npc.core;

/**
 * Tests whether a body moving in a straight horizontal line passes through a box.
 *
 * <p>Non-finite or degenerate input counts as intersecting.
 */
public final class NpcSweptClearance {
    /** Slab-clips the center path against the box grown by half the body width. */
    public static boolean intersects(
        double ax, double az, double bx, double bz,
        double feet, double width, double height,
        double minX, double minY, double minZ, double maxX, double maxY, double maxZ
    ) {
        // Checked first because any comparison with NaN is false and would slip past the tests
        // below.
        for (double value : new double[] {
            ax, az, bx, bz, feet, width, height, minX, minY, minZ, maxX, maxY, maxZ
        }) if (!Double.isFinite(value)) return true;
        if (width <= 0.0 || height <= 0.0
                || minX > maxX || minY > maxY || minZ > maxZ) return true;
        // Tolerance so that merely touching faces do not count as overlap.
        final double eps = 1.0e-7;
        // The path is horizontal, so feet height is constant and one vertical overlap test
        // suffices.
        if (feet + height <= minY + eps || feet >= maxY - eps) return false;
        double[] interval = {0.0, 1.0};
        double half = width * 0.5;
        // The box is grown by half the width in X and Z and shrunk by eps per side; t runs from 0
        // at a to 1 at b.
        return clip(ax, bx - ax, minX - half + eps, maxX + half - eps, interval)
            && clip(az, bz - az, minZ - half + eps, maxZ + half - eps, interval)
            && interval[0] < interval[1];
    }

    private static boolean clip(double start, double delta, double lower, double upper, double[] interval) {
        // A near-zero delta means the path runs parallel to this slab. It hits only if it starts
        // strictly inside, and the interval stays unchanged.
        if (Math.abs(delta) < 1.0e-12) return start > lower && start < upper;
        double a = (lower - start) / delta, b = (upper - start) / delta;
        // The swap handles negative delta.
        if (a > b) { double tmp = a; a = b; b = tmp; }
        interval[0] = Math.max(interval[0], a);
        interval[1] = Math.min(interval[1], b);
        return interval[0] < interval[1];
    }

    private NpcSweptClearance() {}
}
