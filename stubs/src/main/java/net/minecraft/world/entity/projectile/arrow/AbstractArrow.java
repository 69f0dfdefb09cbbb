// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Flies along its motion each tick; hitting is the host's and not modelled.
public abstract class AbstractArrow extends Entity {
    private Entity owner;
    private double baseDamage = 2;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level) { this(type, level); this.owner = owner; setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ()); }

    /**
     * No gravity or drag here; Minecraft pulls arrows down each tick.
     */
    @Override public void tick() { super.tick(); move(MoverType.SELF, getDeltaMovement()); if (tickCount > 1200) discard(); }
    public Entity getOwner() { return owner; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
    /**
     * Inaccuracy is ignored, unlike Minecraft, which adds a random spread scaled by it.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) { setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity)); }
}
