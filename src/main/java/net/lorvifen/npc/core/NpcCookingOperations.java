/*
 * Static rules for NPC cooking: which recipe kinds need a dedicated station and which station that
 * is, how many work ticks each kind takes, which block ids form the cheese mold family, and when a
 * station's contents count as released. preparationPath walks backward from a target through a map
 * of predecessors until it reaches a root, giving the ordered chain of steps that leads to the
 * target.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NpcCookingOperations {
    public static final List<String> RECIPE_KINDS = List.of("pot", "fire", "cut", "smoke", "bake", "pizza", "cheese");
    private static final Set<String> ADVANCED = Set.of("cut", "smoke", "bake", "pizza", "cheese");
    private static final Set<String> STATIONS = Set.of("cooking_pot", "stove", "skillet", "cutting_board", "smoker",
            "furnace", "pizza_worktop", "cheese_mold");

    public static boolean advanced(String kind) {
        return ADVANCED.contains(kind);
    }

    public static boolean station(String kind) {
        return STATIONS.contains(kind);
    }

    /**
     * Only the advanced kinds map to a station, and each id returned is in STATIONS; "pot", "fire"
     * and unknown kinds give an empty string.
     */
    public static String stationFor(String kind) {
        return switch (kind) {
            case "cut" -> "cutting_board";
            case "smoke" -> "smoker";
            case "bake" -> "furnace";
            case "pizza" -> "pizza_worktop";
            case "cheese" -> "cheese_mold";
            default -> "";
        };
    }

    public static boolean cheeseFamily(String id) {
        return Set.of("frenchdelight:round_cheese_mold", "frenchdelight:round_cheese_mold_with_heated_curdled_milk",
                "frenchdelight:round_cheese_mold_with_gruyer").contains(id);
    }

    public static int workTicks(String kind) {
        return switch (kind) {
            case "cut" -> 48;
            case "pizza", "cheese" -> 35;
            default -> 10;
        };
    }

    /**
     * Returns the chain from a root to the target, root first and target last, or an empty list if
     * no root is reachable. Example: previous {c:[b], b:[a]} with roots {a} gives [a, b, c].
     */
    public static List<String> preparationPath(String target, Map<String, List<String>> previous, Set<String> roots) {
        return path(target, previous, roots, new HashSet<>(), 0);
    }

    private static List<String> path(String at, Map<String, List<String>> previous, Set<String> roots,
                                     Set<String> seen, int depth) {
        // The depth cap of 5 limits a chain to five entries (depths 0 to 4). Meeting a node
        // already on the current branch ends that branch, so cycles in the map terminate.
        if (depth >= 5 || !seen.add(at)) return List.of();
        if (roots.contains(at)) return List.of(at);
        // Predecessors are tried in list order, and the first one that reaches a root wins, even
        // if it is not the shortest chain.
        for (String predecessor : previous.getOrDefault(at, List.of())) {
            // Each branch gets its own copy of seen, so a node that failed on one branch can still
            // be used on a sibling branch.
            List<String> chain = path(predecessor, previous, roots, new HashSet<>(seen), depth + 1);
            if (!chain.isEmpty()) {
                ArrayList<String> result = new ArrayList<>(chain);
                result.add(at);
                return List.copyOf(result);
            }
        }
        return List.of();
    }

    /**
     * True when nothing was ever loaded or produced (all three counts zero) or when collected has
     * reached total. For example, total 3 with 2 collected is false and with 3 collected is true.
     * Because && binds tighter than ||, the second test reads total > 0 && collected >= total.
     */
    public static boolean releasedContents(int loaded, int produced, int total, int collected) {
        return (loaded == 0 && produced == 0 && total == 0) || total > 0 && collected >= total;
    }

    private NpcCookingOperations() {}
}
