/*
 * Pure functions that resolve an NPC's death penalty from its override mode and the global
 * setting, and apply add, take or set to a relation score clamped to plus or minus LIMIT.
 */
package net.lorvifen.npc.core;

/** Pure relation-score rules. */
public final class NpcRelationScorePolicy {
  public static final int LIMIT = 1_000_000;

  private NpcRelationScorePolicy() {}

  public static int deathPenalty(boolean enabled, int amount) {
    if (amount < 0 || amount > LIMIT)
      throw new IllegalArgumentException("relation_death_penalty");
    return enabled ? amount : 0;
  }

  /** Per-NPC override setting. */
  public enum PenaltyMode {
    INHERIT,
    DISABLED,
    CUSTOM
  }

  /** Resolves the effective death penalty for an NPC. */
  public static int effectiveDeathPenalty(PenaltyMode mode, int custom, boolean globalEnabled,
      int globalAmount) {
    return switch (mode) {
      case INHERIT -> deathPenalty(globalEnabled, globalAmount);
      case DISABLED -> 0;
      // CUSTOM still range-checks the custom amount.
      case CUSTOM -> deathPenalty(true, custom);
    };
  }

  public static int target(int current, long amount, String operation) {
    // Clamping first keeps current minus amount from overflowing a long, for example take with
    // Long.MIN_VALUE. Adding 3,000,000 to 500,000 gives bounded 2,000,000, result 2,500,000, and
    // 1,000,000 after the final clamp.
    long bounded = Math.max(-LIMIT - LIMIT, Math.min(LIMIT + LIMIT, amount));
    long result = switch (operation == null ? "" : operation) {
      case "add" -> current + bounded;
      case "take", "remove" -> current - bounded;
      case "set" -> bounded;
      default -> throw new IllegalArgumentException("relation_operation");
    };
    return (int) Math.max(-LIMIT, Math.min(LIMIT, result));
  }
}
