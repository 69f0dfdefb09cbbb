// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

// The square edge of the world, centered on 0, 0.
public class WorldBorder {
    /**
     * Fixed here, while Minecraft's border can be recentered and resized.
     */
    private final double size = 59999968;

    public boolean isWithinBounds(BlockPos pos) { return Math.abs(pos.getX() + 0.5) < size / 2 && Math.abs(pos.getZ() + 0.5) < size / 2; }
    public boolean isWithinBounds(AABB box) { return box.maxX > -size / 2 && box.minX < size / 2 && box.maxZ > -size / 2 && box.minZ < size / 2; }
}
