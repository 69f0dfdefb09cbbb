// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

// A block that keeps a block entity at its position.
public interface EntityBlock {
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
