// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP)); }
    /**
     * Lava is not checked here, while Minecraft's also floats in lava.
     */
    @Override public boolean canUse() { return mob.isInWater(); }
    @Override public void tick() { mob.setJumping(true); }
    @Override public void stop() { mob.setJumping(false); }
}
