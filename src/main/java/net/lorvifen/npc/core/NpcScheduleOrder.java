/*
 * Moves an entry within a mutable list by removing it and inserting it again at the destination
 * index.
 */
package net.lorvifen.npc.core;

import java.util.List;

/** Moves a single schedule entry to a new position in the list. */
public final class NpcScheduleOrder {
    private NpcScheduleOrder() {}

    public static <T> int move(List<T> entries, T entry, int destination) {
        int from = -1;
        // The match uses identity (==) rather than equals, so an equal but distinct object is not
        // found.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i) == entry) { from = i; break; }
        // destination is checked against the size before the removal, so it is an index in the
        // final list. For example, moving index 0 of [a, b, c] to 2 gives [b, c, a].
        if (from < 0 || destination < 0 || destination >= entries.size()) {
            throw new IllegalArgumentException("schedule_order");
        }
        if (from != destination) {
            entries.remove(from);
            entries.add(destination, entry);
        }
        return destination;
    }
}
