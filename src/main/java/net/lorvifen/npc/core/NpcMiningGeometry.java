/*
 * Computes where a figure can stand to mine a block and which points on a block to aim at.
 * standingOffsets scans a fixed grid around a unit block at the origin, filtering each stand with
 * height and then with distanceSquared from its eye. surfacePoints returns aim points for an
 * axis-aligned box, and atStand tests whether a figure has reached a stand. All methods are static
 * and keep no state.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;

/** Pure mining geometry helpers. */
public final class NpcMiningGeometry {
    public static final double REACH = 3.0;

    public record Point(double x, double y, double z) {
    }

    public record Offset(int x, int y, int z) {
    }

    private NpcMiningGeometry() {
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /** A zero height keeps ground-level selections valid; otherwise require clearance. */
    public static boolean height(double feetY, int blockY, int minHeight) {
        // Holds when the block is below feetY + minHeight; with feetY 64.0 and minHeight 2, block
        // rows up to 65 pass and 66 fails.
        return minHeight == 0 || blockY < feetY + minHeight;
    }

    /** Requires the actual position to be centred on the stand and within half a block vertically. */
    public static boolean atStand(double actualX, double actualY, double actualZ, int standX, int standY, int standZ) {
        double dx = actualX - standX - 0.5;
        double dz = actualZ - standZ - 0.5;
        // 0.0004 is 0.02 squared, so the figure must be horizontally within 0.02 of the stand
        // block's centre.
        return dx * dx + dz * dz <= 0.0004 && Math.abs(actualY - standY) <= 0.5;
    }

    /**
     * Squared distance from the eye to the nearest point of the unit block at the origin; it is 0
     * when the eye is inside that block.
     */
    public static double distanceSquared(double eyeX, double eyeY, double eyeZ) {
        double dx = eyeX - clamp(eyeX, 0.0, 1.0);
        double dy = eyeY - clamp(eyeY, 0.0, 1.0);
        double dz = eyeZ - clamp(eyeZ, 0.0, 1.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Relative stands from which the unit block at the origin lies within reach of the eyes. */
    public static List<Offset> standingOffsets(double eyeHeight, int minHeight) {
        List<Offset> targets = new ArrayList<>();
        // With eyeHeight 1.62, stand rows run from ceil(-4.62) = -4 to floor(2.38) = 2.
        int minY = (int) Math.ceil(-eyeHeight - REACH);
        int maxY = (int) Math.floor(1.0 - eyeHeight + REACH);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                for (int y = minY; y <= maxY; y++) {
                    // The block sits at y 0 and the stand's feet at y, so with minHeight 2 only
                    // stands with y of -1 or more remain.
                    if (!height(y, 0, minHeight)) {
                        continue;
                    }
                    if (distanceSquared(x + 0.5, y + eyeHeight, z + 0.5) <= 9.0) {
                        targets.add(new Offset(x, y, z));
                    }
                }
            }
        }
        return targets;
    }

    /** For each face visible from the eye: the nearest point on that face, then the face centre. */
    public static List<Point> surfacePoints(double eyeX, double eyeY, double eyeZ,
                                            double minX, double minY, double minZ,
                                            double maxX, double maxY, double maxZ) {
        List<Point> centres = new ArrayList<>(6);
        double e = 1.0 / 10_000.0;
        double centreX = (minX + maxX) / 2.0;
        double centreY = (minY + maxY) / 2.0;
        double centreZ = (minZ + maxZ) / 2.0;
        double faceX = clamp(eyeX, minX + e, maxX - e);
        double faceY = clamp(eyeY, minY + e, maxY - e);
        double faceZ = clamp(eyeZ, minZ + e, maxZ - e);
        // An axis adds points only when the eye lies beyond one of its faces, so an eye inside the
        // box gets an empty list, and at most six points come back.
        if (eyeX < minX) {
            centres.add(new Point(minX + e, faceY, faceZ));
            centres.add(new Point(minX + e, centreY, centreZ));
        } else if (eyeX > maxX) {
            centres.add(new Point(maxX - e, faceY, faceZ));
            centres.add(new Point(maxX - e, centreY, centreZ));
        }
        if (eyeY < minY) {
            centres.add(new Point(faceX, minY + e, faceZ));
            centres.add(new Point(centreX, minY + e, centreZ));
        } else if (eyeY > maxY) {
            centres.add(new Point(faceX, maxY - e, faceZ));
            centres.add(new Point(centreX, maxY - e, centreZ));
        }
        if (eyeZ < minZ) {
            centres.add(new Point(faceX, faceY, minZ + e));
            centres.add(new Point(centreX, centreY, minZ + e));
        } else if (eyeZ > maxZ) {
            centres.add(new Point(faceX, faceY, maxZ - e));
            centres.add(new Point(centreX, centreY, maxZ - e));
        }
        return centres;
    }
}
