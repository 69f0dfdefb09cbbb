// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

// Every interval ticks on average, walks to a random point up to 10 blocks away.
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval = 120;
    private double wantedX, wantedY, wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE)); }
    public void setInterval(int interval) { this.interval = interval; }
    @Override public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(Math.max(1, interval)) != 0) return false;
        // Any offset within 10 blocks at the same height is taken here, with no land or water
        // check, unlike Minecraft's.
        wantedX = mob.getX() + mob.getRandom().nextInt(21) - 10; wantedY = mob.getY(); wantedZ = mob.getZ() + mob.getRandom().nextInt(21) - 10;
        return true;
    }
    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }
    @Override public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }
    @Override public void stop() { mob.getNavigation().stop(); }
}
