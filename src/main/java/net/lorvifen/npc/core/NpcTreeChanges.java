package net.lorvifen.npc.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues bounded downward column scans for changed tree blocks: a log change queues its own
 * column, and a leaf change queues the surrounding three-by-three columns.
 */
public final class NpcTreeChanges {
    private static final int MAX_COLUMNS = 256;

    private static final class Scan {
        final NpcTreePolicy.Pos top;
        int depth;
        /**
         * The number of blocks below top already handed out by next.
         */
        int down;

        Scan(NpcTreePolicy.Pos top, int depth) {
            this.top = top;
            this.depth = depth;
        }
    }

    private final ArrayDeque<Scan> pending = new ArrayDeque<>();
    /**
     * Keyed by column top, so a repeat notification refreshes the queued scan instead of adding a
     * second one.
     */
    private final Map<NpcTreePolicy.Pos, Scan> queued = new HashMap<>();

    public void clear() {
        pending.clear();
        queued.clear();
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    /** Add one column for a log and all nine columns for a leaf notification. */
    public void changed(NpcTreePolicy.Pos position, boolean log, int depth) {
        int columns = log ? 1 : 9;
        for (int i = 0; i < columns; i++) {
            int offset = NpcWorkSearch.offset(i, 1, 0);
            NpcTreePolicy.Pos top = position.offset(
                    NpcWorkSearch.x(offset), 0, NpcWorkSearch.z(offset));
            Scan existing = queued.get(top);
            // Depth is clamped to 0–32, so one scan yields at most 33 positions.
            int boundedDepth = Math.max(0, Math.min(32, depth));
            if (existing != null) {
                // Restart the queued scan from the top and keep the deeper bound.
                existing.down = 0;
                existing.depth = Math.max(existing.depth, boundedDepth);
            } else if (pending.size() < MAX_COLUMNS) {
                Scan scan = new Scan(top, boundedDepth);
                queued.put(top, scan);
                pending.addLast(scan);
            }
        }
    }

    public NpcTreePolicy.Pos next() {
        // Scans take turns one block at a time. Throws NoSuchElementException when empty, so check
        // isEmpty first.
        Scan scan = pending.removeFirst();
        NpcTreePolicy.Pos position = scan.top.offset(0, -scan.down, 0);
        // Depth 2 yields top, then one below, then two below. After that the scan is dropped from
        // queued so the column can be queued again.
        if (scan.down++ < scan.depth) pending.addLast(scan);
        else queued.remove(scan.top);
        return position;
    }
}
