/*
 * Checks that an angle lies within plus or minus limit and rounds it to one decimal: 45.26 becomes
 * 45.3, and -0.05 becomes 0.0.
 */
package net.lorvifen.npc.core;

/** Canonical rotation representation. */
public final class NpcRotationPolicy {
  private NpcRotationPolicy() {}

  public static double angle(double raw, double limit) {
    if (!Double.isFinite(raw) || raw < -limit || raw > limit)
      throw new IllegalArgumentException("rotation");
    double rounded = Math.round(raw * 10D) / 10D;
    return rounded == 0D ? 0D : rounded;
  }
}
