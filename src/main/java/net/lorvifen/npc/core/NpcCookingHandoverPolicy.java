/*
 * Two predicates over an NPC's cooking state: whether a batch is fresh enough to hand over, and
 * whether the NPC is off duty.
 */
package net.lorvifen.npc.core;

public final class NpcCookingHandoverPolicy {
    private NpcCookingHandoverPolicy() {
    }

    public static boolean batch(String state, boolean portal, int batches, int prepared,
            int units, int remaining, int produced, int full) {
        // Passes only an untouched batch: 1 to 64 batches, all prepared, 1 to 4096 units, none
        // consumed, produced or full, and not a portal.
        return "WAIT".equals(state) && !portal && batches > 0 && batches <= 64
                && prepared >= batches && units > 0 && units <= 4096
                && remaining == units && produced == 0 && full == 0;
    }

    public static boolean offDuty(String activity, String status) {
        // && binds tighter than ||, so this reads as (SLEEP and SLEEPING) or ((WAIT or REST) and
        // WAITING).
        return "SLEEP".equals(activity) && "SLEEPING".equals(status)
                || ("WAIT".equals(activity) || "REST".equals(activity))
                && "WAITING".equals(status);
    }
}
