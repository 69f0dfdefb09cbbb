// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestBoat extends AbstractBoat {
    protected AbstractChestBoat(EntityType<? extends AbstractChestBoat> type, Level level) { super(type, level); }
}
