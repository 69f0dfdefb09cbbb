/*
 * Limits how many requesters are granted work per tick, handing slots to requesters in the order
 * they first asked. `pending` remembers that order until a requester is granted or stops asking
 * for more than eight ticks. All calls within one tick must pass the same `now`, because a change
 * of `now` resets the tick's count.
 */
package net.lorvifen.npc.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class NpcFairBudget {
    /**
     * Caps the number of distinct waiting requesters. A new requester is refused while the map is
     * full.
     */
    private static final int MAX_PENDING = 4_096;
    private static final int EXPIRE_TICKS = 8;

    private static final class Request {
        final long since;
        long last;

        Request(long now) {
            last = now;
            since = now;
        }
    }

    private final int limit;
    private final boolean oldestBatch;
    private final LinkedHashMap<Integer, Request> pending =
        new LinkedHashMap<>();
    private final LinkedHashSet<Integer> scheduled = new LinkedHashSet<>();
    /**
     * Starts at Long.MIN_VALUE so the first call always begins a new tick.
     */
    private long tick = Long.MIN_VALUE;
    private int used;
    private boolean usedScheduledSlot;

    public NpcFairBudget(int limit) {
        this(limit, false);
    }

    private NpcFairBudget(int limit, boolean oldestBatch) {
        if (limit < 1) {
            throw new IllegalArgumentException("limit");
        }
        this.limit = limit;
        this.oldestBatch = oldestBatch;
    }

    /** Budget that hands the remaining slots of a tick to the oldest pending
     *  requesters, keeping one slot per tick for the oldest scheduled
     *  requester. */
    public static NpcFairBudget forTickBatch(int limit) {
        return new NpcFairBudget(limit, true);
    }

    public boolean acquire(long now, int requester) {
        return acquire(now, requester, false);
    }

    public boolean acquireScheduled(long now, int requester) {
        return acquire(now, requester, oldestBatch);
    }

    private boolean acquire(long now, int requester, boolean scheduledTrip) {
        if (tick != now) {
            tick = now;
            used = 0;
            usedScheduledSlot = false;
            // An entry expires when it has not asked for more than eight ticks or when the clock
            // moved backwards.
            pending.entrySet().removeIf(entry -> {
                long last = entry.getValue().last;
                boolean expired = now < last || now - last > EXPIRE_TICKS;
                if (expired) {
                    scheduled.remove(entry.getKey());
                }
                return expired;
            });
        }
        Request request = pending.get(requester);
        if (request == null) {
            if (pending.size() >= MAX_PENDING) {
                return false;
            }
            // New requesters queue at the end. A repeat request only refreshes `last` and keeps
            // its place.
            pending.put(requester, new Request(now));
        } else {
            request.last = now;
        }
        // Only batch budgets mark scheduled requesters, and an ordinary call from the same
        // requester clears that mark.
        if (scheduledTrip) {
            scheduled.add(requester);
        } else if (!scheduled.isEmpty()) {
            scheduled.remove(requester);
        }
        int remaining = limit - used;
        if (remaining == 0) {
            return false;
        }
        boolean reserve =
            !usedScheduledSlot && !scheduled.isEmpty();
        // In default mode only the head of the queue is eligible. In batch mode, with limit 3,
        // nothing used yet and a scheduled requester waiting, the first two pending requesters are
        // eligible, and the oldest scheduled requester may take the third, reserved slot.
        int ordinarySlots = oldestBatch ?
            remaining - (reserve ? 1 : 0) : 1;
        if (!eligible(requester, ordinarySlots)) {
            if (!reserve || scheduled.iterator().next() != requester) {
                return false;
            }
            usedScheduledSlot = true;
        }
        pending.remove(requester);
        if (!scheduled.isEmpty()) {
            scheduled.remove(requester);
        }
        used++;
        return true;
    }

    /**
     * True when the requester is among the first `slots` entries of the queue.
     */
    private boolean eligible(int requester, int slots) {
        Iterator<Integer> order = pending.keySet().iterator();
        while (slots-- > 0 && order.hasNext()) {
            if (order.next() == requester) {
                return true;
            }
        }
        return false;
    }

    /** Ticks waited by the oldest pending request, or zero when nothing is
     *  pending. */
    public long oldestWait(long now) {
        return pending.isEmpty() ? 0L : Math.max(
            0L,
            now - pending.values().iterator().next().since
        );
    }
}
