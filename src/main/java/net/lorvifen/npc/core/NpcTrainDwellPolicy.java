/*
 * Gives the smallest remaining time across wait branches, empty when the list is empty, too long
 * or any branch lacks an exact delay. enough then tests whether such a bound covers a required
 * time plus a margin.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;

/** Conservative lower bound on the remaining dwell time across all wait branches. */
public final class NpcTrainDwellPolicy {
  public static final int MAX_BRANCHES = 64;

  public record Wait(boolean exactDelay, long duration, long elapsed) {
    public Wait {
      if (duration < 0L || duration > Integer.MAX_VALUE || elapsed < 0L || elapsed > Integer.MAX_VALUE)
        throw new IllegalArgumentException("train_dwell_clock");
    }
  }

  private NpcTrainDwellPolicy() {}

  public static OptionalLong lowerBound(List<Wait> branches) {
    Objects.requireNonNull(branches);
    if (branches.isEmpty() || branches.size() > MAX_BRANCHES) return OptionalLong.empty();
    long result = Long.MAX_VALUE;
    for (var wait : branches) {
      if (wait == null || !wait.exactDelay()) return OptionalLong.empty();
      // Each branch's remainder is clamped at zero: duration 100 with 30 elapsed gives 70,
      // duration 50 with 60 elapsed gives 0, so the result is 0.
      result = Math.min(result, Math.max(0L, wait.duration() - wait.elapsed()));
    }
    return OptionalLong.of(result);
  }

  public static boolean enough(OptionalLong remaining, long required, long margin) {
    Objects.requireNonNull(remaining);
    // The check of required against Long.MAX_VALUE minus margin keeps the sum below from
    // overflowing.
    return !remaining.isEmpty()
        && remaining.getAsLong() >= 0L
        && required >= 0L
        && margin >= 0L
        && required <= Long.MAX_VALUE - margin
        && remaining.getAsLong() >= required + margin;
  }
}
