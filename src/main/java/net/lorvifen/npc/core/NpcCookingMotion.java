/*
 * Produces arm poses for the cooking animation phases and a slow nod angle, all from an age in
 * ticks. It also tests whether a speaker is close enough to a block to work it, and whether a head
 * turn reduced the aim error. Pose carries three angles for the main arm and three for the other
 * arm.
 */
package net.lorvifen.npc.core;

public final class NpcCookingMotion {
    /**
     * The length, in ticks, of the put and take swing.
     */
    public static final int REACH_TICKS = 10;

    private NpcCookingMotion() {
    }

    public static Pose sample(String phase, double age) {
        // A null result tells the caller that no cooking pose applies.
        if (phase == null || !phase.startsWith("cook_")) {
            return null;
        }
        // The stir completes one full sine cycle every 24 ticks; age 24 gives 2π.
        double angle = Math.PI * age / 12.0D;
        return switch (phase) {
            case "cook_stir" -> new Pose(-1.12F + (float) Math.sin(angle) * 0.06F,
                    -0.25F + (float) Math.cos(angle) * 0.16F,
                    0.16F + (float) Math.sin(angle) * 0.09F,
                    -0.25F, 0, -0.05F);
            case "cook_carry" -> new Pose(-0.65F, 0, 0.05F, -0.12F, 0, -0.04F);
            // The main arm swings out and back once over the reach ticks.
            case "cook_put", "cook_take" -> {
                // Example: age 5 gives progress 0.5 and sin(π/2) = 1, so mainX reaches -1.12 at
                // the midpoint. From age 10 on it stays at -0.72.
                double progress = Math.min(1, Math.max(0, age) / REACH_TICKS);
                yield new Pose(-0.72F - (float) Math.sin(Math.PI * progress) * 0.40F,
                        -0.14F, 0.08F, -0.15F, 0, -0.04F);
            }
            // Any other phase that starts with "cook_" gets this near-rest pose.
            default -> new Pose(0, 0, 0.03F, 0, 0, -0.03F);
        };
    }

    public static float nod(double age) {
        // The nod has a period of 160 ticks and a peak of π/90 radians, which is 2 degrees.
        return (float) (Math.sin(Math.PI * age / 80.0D) * Math.PI / 90.0D);
    }

    // Horizontal gap between the body's edge and the block must stay within 0.35,
    // and the eye must be within 1.6 of the block's centre height.
    public static boolean close(double eyeX, double eyeY, double eyeZ, double speakerWidth,
            int x, int y, int z) {
        // The overshoot is the distance from the block centre minus half the block and half the
        // body. Example: eyeX = x + 1.5 with width 0.6 gives 1.0 - 0.5 - 0.3 = 0.2.
        double excessX = Math.max(0.0D, Math.abs(eyeX - x - 0.5D)
                - 0.5D - speakerWidth / 2.0D);
        double excessZ = Math.max(0.0D, Math.abs(eyeZ - z - 0.5D)
                - 0.5D - speakerWidth / 2.0D);
        // 0.1225 is 0.35 squared, so this compares the combined horizontal overshoot with 0.35
        // without a square root.
        return excessX * excessX + excessZ * excessZ <= 0.1225D
                && Math.abs(eyeY - y - 0.5D) <= 1.6D;
    }

    // True when the turn brought the wrapped yaw and pitch error measurably closer
    // to the target.
    public static boolean aimProgress(float beforeYaw, float beforePitch,
            float afterYaw, float afterPitch, float targetYaw, float targetPitch) {
        if (!Float.isFinite(beforeYaw) || !Float.isFinite(beforePitch)
                || !Float.isFinite(afterYaw) || !Float.isFinite(afterPitch)
                || !Float.isFinite(targetYaw) || !Float.isFinite(targetPitch)) {
            return false;
        }
        double before = Math.abs(wrap(beforeYaw - targetYaw))
                + Math.abs(wrap(beforePitch - targetPitch));
        double after = Math.abs(wrap(afterYaw - targetYaw))
                + Math.abs(wrap(afterPitch - targetPitch));
        // The 0.01 margin keeps float jitter from counting as progress.
        return after + 0.01D < before;
    }

    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so the shifts that follow bring the value into
        // [-180, 180). For example, 350 becomes -10 and -190 becomes 170.
        degrees %= 360.0D;
        if (degrees >= 180.0D) {
            degrees -= 360.0D;
        }
        if (degrees < -180.0D) {
            degrees += 360.0D;
        }
        return degrees;
    }

    public record Pose(float mainX, float mainY, float mainZ,
            float otherX, float otherY, float otherZ) {
    }
}
