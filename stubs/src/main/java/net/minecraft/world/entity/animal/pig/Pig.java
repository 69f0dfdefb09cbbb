// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Pig extends PathfinderMob {
    public Pig(EntityType<? extends Pig> type, Level level) { super(type, level); }
}
