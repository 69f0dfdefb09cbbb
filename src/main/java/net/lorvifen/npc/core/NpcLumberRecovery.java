/*
 * A persisted list of at most eight felled-tree records, each holding its logs' positions and
 * block states. validate enforces shape and uniqueness; retain drops trees whose action is not in
 * the supplied set.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NpcLumberRecovery {

    public static final int MAX_TREES = 8;

    public static final int RETRY_TICKS = 200;

    public static final class Log {
        public int x;
        public int y;
        public int z;
        public String state = "";

        public Log() {}

        public Log(int x, int y, int z, String state) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.state = state;
        }
    }

    public static final class Tree {
        public String action = "";
        public String dimension = "";
        public String species = "";
        public int x;
        public int y;
        public int z;
        public long retryAt;
        public List<Log> logs = new ArrayList<>();
    }

    public List<Tree> trees = new ArrayList<>();

    private static boolean position(int x, int y, int z) {
        return Math.abs((long) x) <= 30_000_000 && Math.abs((long) z) <= 30_000_000
                && y >= -2048 && y <= 2048;
    }

    public void validate() {
        if (trees == null || trees.size() > MAX_TREES) {
            throw new IllegalArgumentException("lumber_recovery_size");
        }
        HashSet<String> keys = new HashSet<>();
        for (Tree t : trees) {
            // The action must be 36 characters of lowercase hex digits and hyphens. Dimension and
            // species must be namespaced ids. Two trees with the same action, dimension and
            // position are rejected as duplicates.
            if (t == null || t.action == null
                    || !t.action.matches("[a-f0-9-]{36}") || t.dimension == null
                    || !t.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || t.dimension.length() > 128 || t.species == null
                    || t.species.length() > 128
                    || !t.species.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || !position(t.x, t.y, t.z) || t.logs == null
                    || t.logs.size() > 128
                    || !keys.add(t.action + '/' + t.dimension + '/' + t.x + ',' + t.y + ',' + t.z)) {
                throw new IllegalArgumentException("lumber_recovery_tree");
            }
            HashSet<String> positions = new HashSet<>();
            // Log positions must be unique within one tree, but the same position may appear in
            // different trees. Each state must be non-blank and at most 512 characters.
            for (Log p : t.logs) {
                if (p == null || !position(p.x, p.y, p.z)
                        || p.state == null || p.state.isBlank()
                        || p.state.length() > 512
                        || !positions.add(p.x + "," + p.y + "," + p.z)) {
                    throw new IllegalArgumentException("lumber_recovery_log");
                }
            }
            // A negative retryAt is clamped to 0 rather than rejected; this is the only field
            // validate changes.
            t.retryAt = Math.max(0L, t.retryAt);
        }
    }

    public void retain(Set<String> actions) {
        // Keeps only trees whose action is in the set, so an empty set clears every tree.
        trees.removeIf(t -> !actions.contains(t.action));
    }
}
