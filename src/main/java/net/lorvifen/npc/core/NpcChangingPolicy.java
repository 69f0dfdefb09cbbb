/*
 * Constants and static checks for conversion. source accepts any customnpcs id, while supported
 * accepts only customnpc. bounded clamps finite numbers and throws on NaN or infinity. selectable
 * decides whether an entry may be chosen.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Side-effect-free rules for converting CustomNPCs entities. The destination
 * UUID is derived deterministically (name-based) from the source UUID.
 */
public final class NpcChangingPolicy {
    public static final int MAX_ACTORS = 100_000;
    public static final int PAGE_SIZE = 8;
    public static final int CHUNK_TIMEOUT = 600;
    public static final long TICK_NANOS = 2_000_000;

    private NpcChangingPolicy() {
    }

    public static boolean source(String id) {
        return id != null && id.startsWith("customnpcs:");
    }

    public static boolean supported(String id) {
        return "customnpcs:customnpc".equals(id);
    }

    public static UUID target(UUID source) {
        // Builds a type-3 UUID from a fixed prefix plus the source UUID text, so repeated
        // conversions of one entity give the same target.
        return UUID.nameUUIDFromBytes(("lorvifen_npc:changing:v1:" + source).getBytes(StandardCharsets.UTF_8));
    }

    public static double bounded(double value, double min, double max) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("number");
        return Math.max(min, Math.min(max, value));
    }

    public static boolean selectable(boolean blocked, boolean warnings, boolean partial) {
        // A blocked entry is never selectable; an entry with warnings is selectable only when
        // partial is true.
        return !blocked && (!warnings || partial);
    }
}
