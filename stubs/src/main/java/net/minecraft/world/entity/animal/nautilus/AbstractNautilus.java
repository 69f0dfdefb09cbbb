// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends PathfinderMob {
    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) { super(type, level); }
}
