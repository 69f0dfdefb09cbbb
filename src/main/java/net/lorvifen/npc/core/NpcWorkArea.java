/*
 * Checks whether a block position lies in a worker's area around a centre. Differences and squares
 * are taken as long, so int coordinates far apart cannot overflow.
 */
package net.lorvifen.npc.core;

public final class NpcWorkArea {
  private NpcWorkArea() {}

  /**
   * Vertical cylinder: height offset within radius, and horizontal distance squared within radius
   * squared. For example, radius 3 accepts offset (2, 3, 2), since 4 + 4 = 8 <= 9.
   */
  public static boolean lumber(int radius, int cx, int cy, int cz, int x, int y, int z) {
    long dx = (long) x - cx, dy = (long) y - cy, dz = (long) z - cz;
    return Math.abs(dy) <= radius && dx * dx + dz * dz <= (long) radius * radius;
  }

  public static boolean contains(boolean mining, boolean relative, int radius, int cx, int cy,
      int cz, int x, int y, int z) {
    long dx = (long) x - cx, dy = (long) y - cy, dz = (long) z - cz;
    if (mining) {
      // Relative mining uses a cylinder as tall as the radius. Otherwise the area is a (2r+1)-wide
      // square with a fixed height of 4 either way. Non-mining work uses a sphere.
      int height = relative ? radius : 4;
      return Math.abs(dy) <= height
          && (relative ? dx * dx + dz * dz <= (long) radius * radius
              : Math.abs(dx) <= radius && Math.abs(dz) <= radius);
    }
    return dx * dx + dy * dy + dz * dz <= (long) radius * radius;
  }
}
