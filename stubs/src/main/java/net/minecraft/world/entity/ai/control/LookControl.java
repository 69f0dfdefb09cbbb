// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

// Turns the mob's head toward the wanted point on its next tick.
public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected boolean looking;

    public LookControl(Mob mob) { this.mob = mob; }
    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
    /**
     * Turn limits are ignored here: tick snaps the head to the target, while Minecraft's turns at
     * most these degrees a tick.
     */
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity); }
    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; looking = true; }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }

    public void tick() {
        if (!looking) return;
        looking = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        mob.yHeadRot = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
