/*
 * A min-heap of per-actor wake-up tickets, ordered by due time and then by an increasing serial,
 * so equal due times leave in scheduling order. positions maps each actor to its heap index, and
 * swap updates it on every move. This keeps at most one ticket per actor and lets cancel remove
 * one in logarithmic time. schedule replaces any earlier ticket for the actor. poll removes the
 * earliest ticket only once it is due.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class NpcBackgroundQueue {
    /**
     * version is not used for ordering; it is returned to the poller unchanged.
     */
    public record Ticket(UUID actor, long version, long due, long order) {
    }

    private final ArrayList<Ticket> heap = new ArrayList<>();
    private final Map<UUID, Integer> positions = new HashMap<>();
    private long serial;

    public int size() {
        return heap.size();
    }

    public void schedule(UUID actor, long version, long due) {
        Objects.requireNonNull(actor);
        cancel(actor);
        Ticket ticket = new Ticket(actor, version, due, ++serial);
        positions.put(actor, heap.size());
        heap.add(ticket);
        up(heap.size() - 1);
    }

    /**
     * Fills the hole with the last ticket, then sifts it up if it is smaller than its parent,
     * otherwise down.
     */
    public void cancel(UUID actor) {
        Integer at = positions.remove(actor);
        if (at == null) return;
        Ticket last = heap.remove(heap.size() - 1);
        // The removed ticket was in the last slot, so nothing needs reordering.
        if (at == heap.size()) return;
        heap.set(at, last);
        positions.put(last.actor, at);
        if (at > 0 && compare(last, heap.get((at - 1) / 2)) < 0) up(at);
        else down(at);
    }

    /**
     * Returns null when the heap is empty or the earliest ticket is still in the future.
     */
    public Ticket poll(long now) {
        if (heap.isEmpty() || heap.get(0).due > now) return null;
        Ticket result = heap.get(0);
        cancel(result.actor);
        return result;
    }

    private static int compare(Ticket a, Ticket b) {
        int c = Long.compare(a.due, b.due);
        return c == 0 ? Long.compare(a.order, b.order) : c;
    }

    private void swap(int a, int b) {
        Ticket x = heap.get(a);
        heap.set(a, heap.get(b));
        heap.set(b, x);
        positions.put(heap.get(a).actor, a);
        positions.put(heap.get(b).actor, b);
    }

    private void up(int i) {
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (compare(heap.get(i), heap.get(parent)) >= 0) return;
            swap(i, parent);
            i = parent;
        }
    }

    private void down(int i) {
        while (i * 2 + 1 < heap.size()) {
            int child = i * 2 + 1;
            if (child + 1 < heap.size() && compare(heap.get(child + 1), heap.get(child)) < 0) child++;
            if (compare(heap.get(i), heap.get(child)) <= 0) return;
            swap(i, child);
            i = child;
        }
    }
}
