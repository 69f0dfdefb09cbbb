/*
 * Picks the block one step directly away from a target along the dominant horizontal axis, keeping
 * y.
 */
package net.lorvifen.npc.core;

public final class NpcKineticRetreat {

    public record Point(int x, int y, int z) {}

    public static Point behind(int x, int y, int z, int targetX, int targetZ) {
        int dx = x - targetX;
        int dz = z - targetZ;
        if (Math.abs(dx) > Math.abs(dz)) {
            dx = Integer.signum(dx);
            dz = 0;
        } else {
            // Ties and zero offsets step along z. Standing on the target steps to z+1; from (10,3)
            // with target (7,1), dx=3 beats dz=2 and the step goes to x+1.
            dz = dz == 0 ? 1 : Integer.signum(dz);
            dx = 0;
        }
        return new Point(x + dx, y, z + dz);
    }

    private NpcKineticRetreat() {}
}
