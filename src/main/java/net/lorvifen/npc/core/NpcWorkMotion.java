/*
 * Derives a work-swing length from configured ticks, clamped to 5 to 1200, shortened for mining
 * and lumber, and optionally divided by a speed factor.
 */
package net.lorvifen.npc.core;

/** Computes bounded, deterministic work-swing cadence from configured ticks. */
public final class NpcWorkMotion {
  private NpcWorkMotion() {}

  public static int cycle(String state, int configuredTicks) {
    int ticks = Math.max(5, Math.min(1200, configuredTicks));
    // For example, 20 ticks gives round(6.0) = 6, while 5 ticks gives round(1.5) = 2, which the
    // floor raises to 3.
    return state.equals("mine") || state.equals("lumber") ? Math.max(3, Math.round(ticks * .30F)) : ticks;
  }

  public static double cycle(String state, int configuredTicks, double speed) {
    // NaN, infinite, or speeds outside 0.1 to 10 throw. A speed of 2 halves the cycle.
    if (!Double.isFinite(speed) || speed < .1 || speed > 10)
      throw new IllegalArgumentException("work_swing_speed");
    return cycle(state, configuredTicks) / speed;
  }

  /**
   * Only validates the range and returns the value unchanged.
   */
  public static double duration(double ticks) {
    if (!Double.isFinite(ticks) || ticks < .1 || ticks > 12000)
      throw new IllegalArgumentException("work_swing_ticks");
    return ticks;
  }
}
