/*
 * Runs an incremental breadth-first search from a root block, one queued position per step call,
 * using a caller-supplied lookup from position to Cell. Only log cells expand the search to their
 * neighbours. Leaf cells high enough above the root are collected. The search rejects at once on
 * an unloaded cell, a bad root, a disallowed log, or the log or visit caps. When the queue
 * empties, valid decides the result, and every later step returns that result unchanged.
 */
package net.lorvifen.npc.core;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Step-wise tree detection, independent of Minecraft block/tag objects. */
public final class NpcTreePolicy {
    public static final int MAX_LOGS = 128;
    public static final int MAX_VISITS = 4096;

    public enum Result { SEARCHING, ACCEPTED, REJECTED }
    public record Pos(int x, int y, int z) {
        public Pos offset(int dx, int dy, int dz) { return new Pos(x + dx, y + dy, z + dz); }
    }
    public record Cell(boolean loaded, boolean log, boolean vertical, boolean leaf,
            boolean ground, boolean allowed) {}

    private final Pos root;
    private final ArrayDeque<Pos> pending = new ArrayDeque<>();
    private final Set<Pos> seen = new HashSet<>(), logs = new HashSet<>(),
            vertical = new HashSet<>(), leaves = new HashSet<>();
    private Result result = Result.SEARCHING;

    /**
     * The root is queued and marked seen, so the first step examines it.
     */
    public NpcTreePolicy(Pos root) { this.root = root; pending.add(root); seen.add(root); }
    public Result result() { return result; }
    public Set<Pos> logs() { return Collections.unmodifiableSet(logs); }

    /** Visits one queued position; logs enqueue all 26 neighbours. */
    public Result step(Function<Pos, Cell> world) {
        if (result != Result.SEARCHING) return result;
        // The queue cannot be empty here, because result stops being SEARCHING on the step that
        // drains it.
        Pos current = pending.removeFirst();
        Cell cell = world.apply(current);
        if (!cell.loaded()) return result = Result.REJECTED;
        if (current.equals(root) && (!cell.log() || !cell.vertical()
                || !cell.ground())) return result = Result.REJECTED;
        // Leaves count only from two blocks above the root upward.
        if (cell.leaf() && current.y() >= root.y() + 2) leaves.add(current);
        if (cell.log()) {
            // The size check comes before the add, so the 129th log rejects.
            if (!cell.allowed() || logs.size() >= MAX_LOGS) return result = Result.REJECTED;
            logs.add(current);
            if (cell.vertical()) vertical.add(current);
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    Pos next = current.offset(dx, dy, dz);
                    if (seen.add(next)) {
                        // The 4097th distinct position seen rejects, which bounds the search.
                        if (seen.size() > MAX_VISITS) return result = Result.REJECTED;
                        pending.addLast(next);
                    }
                }
        }
        if (pending.isEmpty()) result = valid() ? Result.ACCEPTED : Result.REJECTED;
        return result;
    }

    private boolean valid() {
        if (logs.size() < 3 || !vertical.contains(root) || !vertical.contains(root.offset(0,1,0))
                || !vertical.contains(root.offset(0,2,0)) || leaves.size() < 5) return false;
        int top = logs.stream().mapToInt(Pos::y).max().orElse(root.y());
        boolean crown = false; int quadrants = 0;
        for (Pos leaf : leaves) {
            // crown needs a leaf at or above the highest log. Each bit marks leaves on one side of
            // the root (−x, +x, −z, +z), and at least three sides must have leaves.
            if (leaf.y() >= top) crown = true; if (leaf.x() < root.x()) quadrants |= 1;
            if (leaf.x() > root.x()) quadrants |= 2; if (leaf.z() < root.z()) quadrants |= 4;
            if (leaf.z() > root.z()) quadrants |= 8;
        }
        return crown && Integer.bitCount(quadrants) >= 3;
    }
}
