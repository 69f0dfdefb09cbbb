// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// Counts the users near a container who have it open.
public class ContainerOpenersCounter {
    private int openCount;

    /**
     * Only stores the new count, while Minecraft's counter also fires its open, close and
     * count-changed hooks.
     */
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
        int count = 0;
        for (var entity : level.getEntities(null, new AABB(pos).inflate(8)))
            if (entity instanceof ContainerUser user && user.hasContainerOpen(this, pos)) count++;
        openCount = count;
    }
    public int getOpenerCount() { return openCount; }
}
