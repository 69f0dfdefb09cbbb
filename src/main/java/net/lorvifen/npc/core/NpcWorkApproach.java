package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;

/** Shared, deterministic approach / completion policy for blocking finite work. */
public final class NpcWorkApproach {
    public static final int LUMBER_STALL_TICKS = 20;

    private NpcWorkApproach() {}

    public record Offset(int x, int y, int z) {}

    /**
     * Standing offsets whose eye lies within three blocks of the target block centre.
     * A non-zero layer count keeps only offsets above -layers.
     */
    public static List<Offset> candidates(double eye, int completeDownLayers) {
        ArrayList<Offset> offsets = new ArrayList<>();
        // Keeps |dy + eye - 0.5| ≤ 3. Example: eye 1.62 gives dy from -4 to 1.
        int minDy = (int) Math.ceil(0.50D - eye - 3.0D);
        int maxDy = (int) Math.floor(0.50D - eye + 3.0D);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            for (int dy = minDy; dy <= maxDy; dy++) {
                double blockDy = dy + eye - 0.5D;
                // Example: a layer count of 2 drops dy ≤ -2.
                if (completeDownLayers != 0 && dy <= -completeDownLayers) continue;
                if (dx * dx + dz * dz + blockDy * blockDy <= 9.0D) {
                    offsets.add(new Offset(dx, dy, dz));
                }
            }
        }
        return offsets;
    }

    public static final class LumberProgress {
        private double best = Double.POSITIVE_INFINITY;
        private int stalled;

        public void reset() { best = Double.POSITIVE_INFINITY; stalled = 0; }

        /** Mutates the stall counter. Only a gain of more than 0.25 in squared
         * distance resets it. */
        public boolean expired(double squaredDistance) {
            // Only an improvement of more than 0.25 resets the counter. Otherwise it grows on
            // every call.
            if (squaredDistance + 0.25D < best) { best = squaredDistance; stalled = 0; }
            else stalled++;
            // Expires after 40 calls without improvement, and stays expired until reset.
            return stalled >= LUMBER_STALL_TICKS * 2;
        }
    }
}
