/*
 * Limits how many work steps each requester may take per tick. Each grant from the fair budget is
 * worth 16 steps, kept as per-requester credits that are wiped when the tick value changes.
 */
package net.lorvifen.npc.core;

import java.util.HashMap;
import java.util.Map;

/** Two-level budget: fair grants are split into per-requester batches that reset each tick. */
public final class NpcWorkBudget {
  private static final int BATCH = 16;
  private final NpcFairBudget grants;
  private final Map<Integer, Integer> credits = new HashMap<>();
  private long tick = Long.MIN_VALUE;

  public NpcWorkBudget(int limit) {
    // The limit must be a positive multiple of 16. For example, 64 gives the fair budget 4 grants.
    if (limit < BATCH || limit % BATCH != 0) throw new IllegalArgumentException("work_budget");
    grants = new NpcFairBudget(limit / BATCH);
  }

  public boolean acquire(long now, int requester) {
    if (now != tick) {
      tick = now;
      credits.clear();
    }
    int left = credits.getOrDefault(requester, 0);
    // On the first call this tick, or once credits run out, one grant is spent and 15 credits
    // remain after this step.
    if (left == 0) {
      if (!grants.acquire(now, requester)) return false;
      left = BATCH;
    }
    credits.put(requester, left - 1);
    return true;
  }
}
