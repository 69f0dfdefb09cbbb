// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Bee extends PathfinderMob {
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }
    /**
     * Empty here; in Minecraft it starts a random anger countdown.
     */
    public void startPersistentAngerTimer() {}
}
