/*
 * Bounds NPC melee knockback strength and blends it with the platform's own knockback result.
 */
package net.lorvifen.npc.core;

public final class NpcMeleeKnockback {
    public static final double MAX_STRENGTH = 8D;

    private NpcMeleeKnockback() {
    }

    public static void validate(double value) {
        if (!Double.isFinite(value) || value < 0D || value > MAX_STRENGTH) {
            throw new IllegalArgumentException("melee_knockback");
        }
    }

    public static double strength(double value, boolean damageApplied,
            boolean nativeOwned, boolean battleworksAssigned) {
        // Knockback applies only when damage landed, the hit is natively owned and not assigned to
        // battleworks. A non-finite value gives 0 here rather than throwing; other values are
        // clamped to 0..8.
        return damageApplied && nativeOwned && !battleworksAssigned && Double.isFinite(value)
                ? Math.max(0D, Math.min(MAX_STRENGTH, value)) : 0D;
    }

    public static double horizontal(double previous, double nativeResult) {
        // Adds half the previous velocity: previous 0.2 and native 0.3 give 0.4.
        return nativeResult + previous * 0.5D;
    }

    public static double vertical(double previous, double nativeResult, boolean grounded) {
        // On the ground the blend is capped at 0.4 but never drops below previous: previous 0.1
        // and native 0.5 give max(0.1, min(0.4, 0.55)) = 0.4. In the air the native value passes
        // through.
        return grounded ? Math.max(previous, Math.min(0.4D, nativeResult + previous * 0.5D))
                : nativeResult;
    }
}
