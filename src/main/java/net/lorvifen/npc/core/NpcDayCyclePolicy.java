/*
 * Decides which scheduled entry, or which of its actions, applies at a given world time, using
 * 24000-tick days. `contains` tests whether the time of day falls in an entry's window and
 * `occurrence` counts how many times that window has started. `at` walks the entries through the
 * caller's `Access` adapter and picks an action by the entry's selection mode. The second
 * `occurrence` finds the day count of whichever root entry currently holds an action.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Random;

public final class NpcDayCyclePolicy {
    public static final long DAY_TICKS = 24000L;
    private static final long DAY_SEED = 0x9E3779B97F4A7C15L;

    public enum Selection { FIRST, SEQUENTIAL, RANDOM }

    public interface Access<E> {
        int start(E entry);

        int end(E entry);

        List<E> actions(E entry);

        boolean actionsDefined(E entry);

        Selection selection(E entry);

        double chance(E action, int count);
    }

    private NpcDayCyclePolicy() {}

    /**
     * The time is first folded into 0..23999 with floorMod, so negative times also work. When
     * start < end the window is half-open [start, end). Otherwise it wraps past midnight: start
     * 18000 and end 6000 hold 20000 and 3000 but not 12000. When start equals end, every time
     * matches.
     */
    public static boolean contains(long timeOfDay, int start, int end) {
        int now = (int) Math.floorMod(timeOfDay, DAY_TICKS);
        return start < end ? now >= start && now < end : now >= start || now < end;
    }

    /**
     * Counts whole days since the window's start, rounding down so times before the first start
     * give -1; for example, worldTime 30000 with start 6000 gives 1.
     */
    public static long occurrence(long worldTime, int start) {
        return Math.floorDiv(worldTime - start, DAY_TICKS);
    }

    /**
     * Entry order matters, because the first entry whose window holds the time decides the result.
     * An entry with no actions is returned itself, unless `actionsDefined` marks it as having
     * declared actions, which gives null. SEQUENTIAL moves one action forward per day. RANDOM
     * draws a cursor in [0, 100) from the world seed, the day and the start, and subtracts each
     * action's chance until it goes negative. If the chances add up to less than the cursor, null
     * results.
     */
    public static <E> E at(
        boolean enabled,
        List<E> entries,
        long worldTime,
        long worldSeed,
        Access<E> access
    ) {
        if (!enabled) {
            return null;
        }
        for (E entry : entries) {
            int start = access.start(entry);
            if (!contains(worldTime, start, access.end(entry))) {
                continue;
            }
            List<E> actions = access.actions(entry);
            if (actions.isEmpty()) {
                return access.actionsDefined(entry) ? null : entry;
            }
            long day = occurrence(worldTime, start);
            return switch (access.selection(entry)) {
                case FIRST -> actions.get(0);
                case SEQUENTIAL -> actions.get(Math.floorMod(day, actions.size()));
                case RANDOM -> {
                    // Because * binds tighter than ^, the seed is worldSeed ^ (day * DAY_SEED) ^
                    // start. The same world, day and window therefore always reproduce the same
                    // pick.
                    double cursor = new Random(worldSeed ^ day * DAY_SEED ^ start).nextDouble() * 100.0D;
                    E selected = null;
                    for (E action : actions) {
                        cursor -= access.chance(action, actions.size());
                        if (cursor < 0.0D) {
                            selected = action;
                            break;
                        }
                    }
                    yield selected;
                }
            };
        }
        return null;
    }

    /**
     * Uses the first root whose window holds the time and that is the action itself or lists it.
     * Otherwise it falls back to the action's own start.
     */
    public static <E> long occurrence(List<E> roots, E action, long worldTime, Access<E> access) {
        for (E root : roots) {
            if (
                contains(worldTime, access.start(root), access.end(root)) &&
                (root == action || access.actions(root).contains(action))
            ) {
                return occurrence(worldTime, access.start(root));
            }
        }
        return occurrence(worldTime, access.start(action));
    }
}
