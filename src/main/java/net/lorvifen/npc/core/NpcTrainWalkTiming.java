/*
 * Turns a walk route into tick budgets. Each edge gets a horizontal travel time at 0.4 × speed, a
 * fixed 32-tick base, and 8 ticks per block of height change. plan starts at the actual position,
 * walks the route from cursor to its end, and adds one 20-tick transition. Malformed input or any
 * edge above 600 ticks gives an empty result.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Optional;

/** Tick budgets for a walk route. */
public final class NpcTrainWalkTiming {
    public static final int MAX_POINTS = 64;
    public static final int MIN_EDGE_TICKS = 32;
    public static final int MAX_EDGE_TICKS = 600;
    public static final int TRANSITION_TICKS = 20;

    /** First-edge and whole-route tick budgets. */
    public record Budget(int edgeTicks, long routeTicks) {
        public Budget {
            // The route total must cover the first edge plus the transition. It may be at most 20
            // + 64 × 600 = 38,420 ticks.
            if (edgeTicks < MIN_EDGE_TICKS || edgeTicks > MAX_EDGE_TICKS
                    || routeTicks < edgeTicks + TRANSITION_TICKS
                    || routeTicks > (long) TRANSITION_TICKS + (long) MAX_POINTS * MAX_EDGE_TICKS) {
                throw new IllegalArgumentException("train_walk_budget");
            }
        }
    }

    private NpcTrainWalkTiming() {}

    private static int edge(NpcTrainWalkGeometry.Vec from, NpcTrainWalkGeometry.Vec to,
            double nativeSpeed) {
        // Example: 4 blocks horizontal at speed 1 gives ceil(4 / 0.4) = 10, plus 32, plus ceil(1.0
        // × 8) = 8 for a one-block rise, so 50 ticks.
        double ticks = Math.ceil(Math.hypot(to.x() - from.x(), to.z() - from.z())
                / (nativeSpeed * 0.4)) + MIN_EDGE_TICKS
                + Math.ceil(Math.abs(to.y() - from.y()) * 8.0);
        // -1 marks an edge that is non-finite or longer than MAX_EDGE_TICKS; plan treats it as
        // failure.
        return !Double.isFinite(ticks) || ticks > MAX_EDGE_TICKS ? -1 : (int) ticks;
    }

    /** Empty when the route, cursor or speed is malformed or an edge is too long. */
    public static Optional<Budget> plan(NpcTrainWalkGeometry.Vec actual,
            List<NpcTrainWalkGeometry.Vec> route, int cursor, double nativeSpeed) {
        if (actual == null || route == null || route.isEmpty() || route.size() > MAX_POINTS
                || cursor < 0 || cursor >= route.size() || !Double.isFinite(nativeSpeed)
                || nativeSpeed <= 0.0 || nativeSpeed > 32.0) return Optional.empty();
        long total = TRANSITION_TICKS;
        int initial = 0;
        // The first edge starts from the NPC's actual position, not from the route point before
        // cursor.
        NpcTrainWalkGeometry.Vec previous = actual;
        for (int index = cursor; index < route.size(); index++) {
            NpcTrainWalkGeometry.Vec next = route.get(index);
            if (next == null) return Optional.empty();
            int budget = edge(previous, next, nativeSpeed);
            if (budget < 0) return Optional.empty();
            // Only the edge ending at route[cursor] becomes edgeTicks; all edges from cursor
            // onward add to the total.
            if (index == cursor) initial = budget;
            total += budget; previous = next;
        }
        return Optional.of(new Budget(initial, total));
    }

}
