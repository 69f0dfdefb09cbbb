// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;

// What the entity manager needs of an entity.
public interface EntityAccess {
    UUID getUUID();
    BlockPos blockPosition();
    boolean isRemoved();
}
