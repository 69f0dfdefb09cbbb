/*
 * Keeps a bounded, insertion-ordered queue of block positions to check for mining. Through a
 * FairTurn it chooses whether the next search step takes a queued hint or runs the near or the
 * area search. A block change queues the block and its six neighbours, and poll takes the oldest
 * queued position.
 */
package net.lorvifen.npc.core;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** Runtime block hints are bounded and taken in a fair turn with the near and area searches. */
public final class NpcMiningHints {
    public static final int LIMIT = 256;

    public enum Source { NONE, HINT, NEAR, AREA }

    public record Point(int x, int y, int z) {}

    private final LinkedHashSet<Point> pending = new LinkedHashSet<>();
    private final NpcWorkSearch.FairTurn turn = new NpcWorkSearch.FairTurn();

    public void clear() {
        pending.clear();
        turn.reset();
    }

    public Source nextSource(boolean near, boolean area) {
        // The turn is offered a hint source only while hints are pending, and its CHANGED result
        // is reported here as HINT.
        return switch (turn.next(!pending.isEmpty(), near, area)) {
            case NONE -> Source.NONE;
            case CHANGED -> Source.HINT;
            case NEAR -> Source.NEAR;
            case AREA -> Source.AREA;
        };
    }

    public boolean isEmpty() {
        return pending.isEmpty();
    }

    public void add(Point p) {
        if (pending.contains(p)) return;
        // A duplicate returns early and keeps its original place in the order. When the queue is
        // full, the oldest entry is dropped, so at most LIMIT distinct points are held.
        if (pending.size() >= LIMIT) pending.remove(pending.iterator().next());
        pending.add(p);
    }

    /** A changed block queues itself and its six orthogonal neighbors. */
    public void changed(Point p) {
        add(p);
        add(new Point(p.x() + 1, p.y(), p.z()));
        add(new Point(p.x() - 1, p.y(), p.z()));
        add(new Point(p.x(), p.y() + 1, p.z()));
        add(new Point(p.x(), p.y() - 1, p.z()));
        add(new Point(p.x(), p.y(), p.z() + 1));
        add(new Point(p.x(), p.y(), p.z() - 1));
    }

    /**
     * Callers must check isEmpty first, because on an empty queue it.next() throws
     * NoSuchElementException.
     */
    public Point poll() {
        Iterator<Point> it = pending.iterator();
        Point p = it.next();
        it.remove();
        return p;
    }
}
