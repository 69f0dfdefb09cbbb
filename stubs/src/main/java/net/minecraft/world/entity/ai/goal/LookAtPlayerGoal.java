// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// Looks at the nearest entity of the class within lookDistance for a short while.
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance, probability;
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this.mob = mob; lookAtType = type; lookDistance = distance; this.probability = probability;
        setFlags(EnumSet.of(Flag.LOOK));
    }
    @Override public boolean canUse() {
        if (mob.getRandom().nextFloat() >= probability) return false;
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3, lookDistance), e -> e != mob && mob.distanceToSqr(e) <= lookDistance * lookDistance)
            .stream().min(Comparator.comparingDouble(e -> mob.distanceToSqr(e))).orElse(null);
        return lookAt != null;
    }
    @Override public boolean canContinueToUse() { return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0; }
    /**
     * Fixed at 40 ticks here, while Minecraft's adds a random 0 to 39.
     */
    @Override public void start() { lookTime = 40; }
    @Override public void stop() { lookAt = null; }
    @Override public void tick() { if (lookAt.isAlive()) { mob.getLookControl().setLookAt(lookAt); lookTime--; } }
}
