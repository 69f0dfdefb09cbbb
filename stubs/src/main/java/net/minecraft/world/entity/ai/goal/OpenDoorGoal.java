// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

// Door handling is the host's; the stand-in finds no door to open.
public class OpenDoorGoal extends Goal {
    protected final Mob mob;

    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; }
    @Override public boolean canUse() { return false; }
}
