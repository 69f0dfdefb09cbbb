// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

public class BarrelBlock extends Block implements EntityBlock {
    /**
     * Unlike the game's barrel, no FACING or OPEN states.
     */
    public BarrelBlock() { super(2.5F, Shapes.block(), false); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return BlockEntityType.BARREL.create(pos, state); }
}
