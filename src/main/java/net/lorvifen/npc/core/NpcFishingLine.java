/*
 * Computes the rod-cast animation from a compact cast record. `Cast` is stored as text with
 * `encode` and read back with `decode`, which returns null for anything malformed. `bobber` places
 * the float from the time since the cast or reel started, and `line` gives points on the sagging
 * line between bobber and hand.
 */
package net.lorvifen.npc.core;

/** Rod cast, bobber and fishing line geometry. */
public final class NpcFishingLine {
    public static final int THROW_TICKS = 8;
    public static final int REEL_TICKS = 6;

    private NpcFishingLine() {}

    public record Point(double x, double y, double z) {
    }

    /** Cast target block and timing, encoded as comma-separated text; a
     *  negative reeling time means the line is not being reeled in. */
    public record Cast(
        int x,
        int y,
        int z,
        long started,
        long reeling
    ) {
        public String encode() {
            return x + "," + y + "," + z + "," + started + "," + reeling;
        }

        public Cast reel(long time) {
            return new Cast(x, y, z, started, time);
        }
    }

    /**
     * Returns null for null, empty or over-128-character text, for anything other than five
     * fields, for numbers that do not parse, and for out-of-range values. The -1 split limit keeps
     * empty trailing fields, so "1,2,3,4," fails to parse instead of being shortened.
     */
    public static Cast decode(String text) {
        if (text == null || text.isEmpty() || text.length() > 128) {
            return null;
        }
        try {
            String[] p = text.split(",", -1);
            if (p.length != 5) {
                return null;
            }
            Cast c = new Cast(
                Integer.parseInt(p[0]),
                Integer.parseInt(p[1]),
                Integer.parseInt(p[2]),
                Long.parseLong(p[3]),
                Long.parseLong(p[4])
            );
            return Math.abs((long) c.x) <= 30_000_000L &&
                Math.abs((long) c.z) <= 30_000_000L &&
                c.y >= -2_048 && c.y <= 2_048 &&
                c.started >= 0 && c.reeling >= -1 ? c : null;
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    /**
     * The bobber shows while not reeling and for the first six ticks after reeling starts.
     */
    public static boolean visible(Cast cast, double time) {
        return cast != null && Double.isFinite(time) &&
            (cast.reeling < 0 || time - cast.reeling < REEL_TICKS);
    }

    /**
     * Progress runs from 0 to 1 over the eight throw ticks and back down over the six reel ticks.
     * The lift 4p(1-p) peaks at p = 0.5; for a horizontal distance of 5 that gives 0.35 + 0.3 =
     * 0.65 blocks. A small sine bob is added only after landing and while not reeling.
     */
    public static Point bobber(Cast cast, double time, Point hand,
        Point water) {
        double age = Math.max(0.0D, time - cast.started);
        double progress = Math.min(
            1.0D,
            age / (double) THROW_TICKS
        );
        if (cast.reeling >= 0) {
            progress = 1.0D - Math.max(
                0.0D,
                Math.min(
                    1.0D,
                    (time - cast.reeling) / REEL_TICKS
                )
            );
        }
        double dx = water.x - hand.x;
        double dz = water.z - hand.z;
        double arc =
            (0.35D +
                Math.min(8.0D, Math.sqrt(dx * dx + dz * dz)) * 0.06D) *
            4.0D * progress * (1.0D - progress);
        double bob = cast.reeling < 0 && age >= THROW_TICKS
            ? Math.sin(age * 0.22D) * 0.018D : 0.0D;
        return new Point(
            hand.x + (water.x - hand.x) * progress,
            hand.y + (water.y - hand.y) * progress + arc + bob,
            hand.z + (water.z - hand.z) * progress
        );
    }

    /**
     * Here t = 0 gives a point 0.25 above the bobber and t = 1 gives the hand. The height weight
     * (t² + t)/2 is 0.375 at t = 0.5, so the line sags below the straight chord.
     */
    public static Point line(Point bobber, Point hand, double t) {
        return new Point(
            bobber.x + (hand.x - bobber.x) * t,
            bobber.y + 0.25D +
                (hand.y - bobber.y - 0.25D) *
                (t * t + t) * 0.5D,
            bobber.z + (hand.z - bobber.z) * t
        );
    }
}
