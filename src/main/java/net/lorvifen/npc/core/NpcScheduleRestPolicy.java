/*
 * Treats bed sleep as a kind of rest: both ids count as rest, and visible maps the sleep id to the
 * plain rest id while every other id passes through unchanged.
 */
package net.lorvifen.npc.core;

/** Bed rest is shown as the plain rest location. */
public final class NpcScheduleRestPolicy {
    public static final String LOCATION = "lorvifen_warfare:rest";
    public static final String BED = "lorvifen_warfare:sleep";

    public static boolean rest(String id) { return LOCATION.equals(id) || BED.equals(id); }
    public static boolean bed(String id) { return BED.equals(id); }
    public static String visible(String id) { return bed(id) ? LOCATION : id; }

    private NpcScheduleRestPolicy() {}
}
