/*
 * Decides whether one library entry passes the current category and dependency filters. Category
 * "all" matches every kind, and any dependency value other than the four named ones lets every
 * entry through.
 */
package net.lorvifen.npc.core;

/** Filters schedule library entries by category and dependency state. */
public final class NpcScheduleLibraryFilter {
    private NpcScheduleLibraryFilter() {}

    /**
     * category and dependency must not be null, because equals and switch are called on them.
     */
    public static boolean accepts(String category, String dependency, String kind, boolean required, boolean ready) {
        if (!category.equals("all") && !category.equals(kind)) return false;
        return switch (dependency) {
            case "none" -> !required;
            case "required" -> required;
            case "ready" -> ready;
            case "missing" -> !ready;
            default -> true;
        };
    }
}
