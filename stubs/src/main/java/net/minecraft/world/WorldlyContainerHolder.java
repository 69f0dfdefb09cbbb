// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldlyContainerHolder {
    WorldlyContainer getContainer(BlockState state, Level level, BlockPos pos);
}
