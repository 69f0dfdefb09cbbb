/*
 * Records block changes per server level under a growing version number, so a reader can ask for
 * everything after the version it last saw. Only the newest 256 entries are kept, and a reader
 * whose version predates the oldest kept entry gets just what remains.
 */
package net.lorvifen.npc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Per-level journal of the most recent 256 block changes. */
public final class NpcLumberChanges {
    private NpcLumberChanges() {}

    public record Change(long version, BlockPos position, boolean log) {}

    private static final class Journal {
        long version;
        final ArrayDeque<Change> changes = new ArrayDeque<>();
    }

    private static final Map<ServerLevel, Journal> LEVELS = new WeakHashMap<>();

    public static void changed(ServerLevel level, BlockPos position, boolean log) {
        Journal journal = LEVELS.computeIfAbsent(level, ignored -> new Journal());
        // Versions start at 1 for each level, so version 0 means no change seen yet.
        journal.changes.addLast(new Change(++journal.version, position.immutable(), log));
        while (journal.changes.size() > 256) journal.changes.removeFirst();
    }

    static long version(ServerLevel level) {
        Journal journal = LEVELS.get(level);
        return journal == null ? 0L : journal.version;
    }

    static List<Change> since(ServerLevel level, long version) {
        Journal journal = LEVELS.get(level);
        if (journal == null) return List.of();
        // Returns a fresh list of entries with a version strictly above the given one; passing the
        // current version gives an empty list.
        return journal.changes.stream().filter(change -> change.version() > version).toList();
    }
}
