/*
 * Decides whether a cooking batch is protected, and from that whether its claim is still visible
 * or has expired at a given time.
 */
package net.lorvifen.npc.core;

public final class NpcCookingClaimPolicy {
    private NpcCookingClaimPolicy() {
    }

    public static boolean protectedBatch(String state, int remaining, int full, int total,
            boolean activePortion) {
        // A state other than WAIT, or inconsistent counts, is treated as protected and never
        // expires.
        if (!"WAIT".equals(state) || remaining < 0 || full < 0 || total < 0
                || full > total) {
            return true;
        }
        return activePortion || remaining > 0 || full < total;
    }

    public static boolean visible(boolean protectedBatch, long expiresAt, long now) {
        // This is the exact complement of expired: at expiresAt == now the claim is still visible
        // and not yet expired.
        return protectedBatch || expiresAt >= now;
    }

    public static boolean expired(boolean protectedBatch, long expiresAt, long now) {
        return !protectedBatch && expiresAt < now;
    }
}
