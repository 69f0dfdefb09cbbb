/*
 * Rations NPC AI work per level and per game tick. Each ServerLevel gets its own Budget, and each
 * budget delegates to separate work or fair budgets for block searches, path requests, entity
 * queries and train-walk scenes. Callers pass the level's game time and a requester id to each
 * budget. prepareSettings gives a separate gate that opens at most once per level per tick.
 */
package net.lorvifen.npc;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcFairBudget;
import net.lorvifen.npc.core.NpcWorkBudget;
import net.minecraft.server.level.ServerLevel;

final class NpcActionBudget {
	/**
	 * Weak keys let a level's budget be collected once nothing else references that level.
	 */
	private static final Map<ServerLevel, Budget> LEVELS = new WeakHashMap<>();

	private static final class Budget {
		/**
		 * Starts below any real game time, so the first call to now() always counts as a new tick.
		 */
		long tick = Long.MIN_VALUE;
		int used;
		final NpcWorkBudget work = new NpcWorkBudget(NpcAiLimits.BLOCK_CHECKS_PER_TICK);
		final NpcFairBudget paths = NpcFairBudget.forTickBatch(NpcAiLimits.PATHS_PER_TICK);
		final NpcFairBudget entities = new NpcFairBudget(NpcAiLimits.ENTITY_QUERIES_PER_TICK);
		final NpcFairBudget trainWalk = new NpcFairBudget(NpcAiLimits.TRAIN_WALK_SCENES_PER_TICK);
	}

	private static final Map<ServerLevel, Long> SETTINGS_PREPARATION = new WeakHashMap<>();

	static boolean prepareSettings(ServerLevel level) {
		long tick = level.getGameTime();
		Long previous = SETTINGS_PREPARATION.get(level);
		// Only the first call in a given tick returns true. Any later call in that same tick
		// returns false.
		if (previous != null && previous == tick) return false;
		SETTINGS_PREPARATION.put(level, tick);
		return true;
	}

	private static Budget now(ServerLevel level) {
		Budget b = LEVELS.computeIfAbsent(level, k -> new Budget());
		// Only the local counter resets here. The sub-budgets receive the game time on every
		// acquire call instead.
		if (b.tick != level.getGameTime()) {
			b.tick = level.getGameTime();
			b.used = 0;
		}
		return b;
	}

	static boolean search(ServerLevel level, int requester) {
		Budget b = now(level);
		if (!b.work.acquire(level.getGameTime(), requester)) return false;
		// Counts the searches granted in the current tick, and is reset to zero when the tick
		// changes.
		b.used++;
		return true;
	}

	static boolean entities(ServerLevel level, int requester) {
		return now(level).entities.acquire(level.getGameTime(), requester);
	}

	static boolean path(ServerLevel level, int requester) {
		return now(level).paths.acquire(level.getGameTime(), requester);
	}

	static boolean scheduledPath(ServerLevel level, int requester) {
		return now(level).paths.acquireScheduled(level.getGameTime(), requester);
	}

	static boolean trainWalk(ServerLevel level, int requester) {
		return now(level).trainWalk.acquire(level.getGameTime(), requester);
	}
}
