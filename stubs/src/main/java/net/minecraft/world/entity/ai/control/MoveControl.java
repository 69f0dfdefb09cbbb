// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Walks the mob straight toward the wanted position, one step a tick; no collision.
public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }
    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }
    public void strafe(float forward, float sideways) { operation = Operation.STRAFE; strafeForwards = forward; strafeRight = sideways; speedModifier = 0.25; }

    public void tick() {
        if (operation == Operation.STRAFE) {
            mob.setZza(strafeForwards); mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ(), d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double step = Math.min(d, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            if (d < 1.0E-4 || step <= 0) { mob.setZza(0F); return; }
            mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90));
            mob.setSpeed((float) step); mob.setZza((float) step);
            // The mob is placed directly here, with no collision, while Minecraft's only sets
            // forward speed and lets travel move it.
            mob.setPos(mob.getX() + dx / d * step, mob.getY() + dy / d * step, mob.getZ() + dz / d * step);
        } else {
            mob.setZza(0F);
        }
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
