/*
 * Pure checks that gate a kinetic session: how many calls it may make, whether a call continues
 * the previous tick, and whether the device is idle.
 */
package net.lorvifen.npc.core;

public final class NpcKineticSessionPolicy {

    public static final int MAX_CALLS = 20;

    private NpcKineticSessionPolicy() {}

    /**
     * Timed example: duration 200 and elapsed 190 give min(20, 10) = 10. Elapsed past duration
     * floors at 0. Untimed sessions always get 20.
     */
    public static int budget(boolean timed, int elapsed, int duration) {
        if (elapsed < 0 || elapsed > 24000 || duration < 20 || duration > 24000) {
            throw new IllegalArgumentException("kinetic_session_budget");
        }
        return timed ? Math.max(0, Math.min(MAX_CALLS, duration - elapsed)) : MAX_CALLS;
    }

    public static boolean consecutive(long previous, long now, int remaining,
                                      boolean sameOwner, boolean sameDefinition,
                                      boolean sameDevice, boolean permitted,
                                      boolean manual) {
        // Requires exactly the next tick; previous below Long.MAX_VALUE keeps previous + 1 from
        // overflowing. Remaining must be strictly between 0 and MAX_CALLS, so a full budget never
        // counts as a continuation.
        return previous >= 0 && previous < Long.MAX_VALUE && now == previous + 1
                && remaining > 0 && remaining < MAX_CALLS && sameOwner && sameDefinition
                && sameDevice && permitted && !manual;
    }

    public static boolean finiteReady(int inUse, int cooldown, float speed) {
        // Differs from quiet only by also requiring the cooldown to be zero.
        return inUse == 0 && cooldown == 0 && Float.isFinite(speed) && speed == 0F;
    }

    public static boolean quiet(int inUse, float speed) {
        return inUse == 0 && Float.isFinite(speed) && speed == 0F;
    }

    /**
     * A manual takeover permits cleanup even while the device is in use.
     */
    public static boolean cleanupReady(int inUse, boolean manualTakeover) {
        return manualTakeover || inUse == 0;
    }
}
