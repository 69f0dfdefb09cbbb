/*
 * Records, for each server level, recent block changes numbered by an increasing version, keeping
 * only the latest 256. Mining code saves a version and later asks for changes newer than it. Weak
 * keys let a journal go away with its level.
 */
package net.lorvifen.npc;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class NpcMiningChanges {
   record Change(long version, BlockPos position) {}
   private static final class Journal { long version; final ArrayDeque<Change> changes = new ArrayDeque<>(); }
   private static final Map<ServerLevel, Journal> LEVELS = new WeakHashMap<>();

   public static void changed(ServerLevel level, BlockPos pos) {
      Journal journal = LEVELS.computeIfAbsent(level, ignored -> new Journal());
      // Pre-incrementing makes the first change version 1, so version 0 means nothing is recorded.
      // Changes dropped past the 256 limit are no longer returned by since.
      journal.changes.addLast(new Change(++journal.version, pos.immutable()));
      while (journal.changes.size() > 256) journal.changes.removeFirst();
   }

   static long version(ServerLevel level) {
      Journal journal = LEVELS.get(level);
      return journal == null ? 0 : journal.version;
   }

   static List<Change> since(ServerLevel level, long version) {
      Journal journal = LEVELS.get(level);
      return journal == null ? List.of() : journal.changes.stream()
              .filter(change -> change.version() > version).toList();
   }

   private NpcMiningChanges() {}
}
