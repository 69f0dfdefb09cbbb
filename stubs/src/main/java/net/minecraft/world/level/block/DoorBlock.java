// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// A closed door blocks the whole cell, an open one lets walkers through.
public class DoorBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;
    public static final Property<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final Property<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(float destroySpeed) { super(destroySpeed, Shapes.block(), false, FACING, OPEN, HINGE, HALF); }
    // Opens or closes both halves.
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState otherState = level.getBlockState(other);
        // Set directly here; the game lets the neighbour update change this half.
        if (otherState.is(this)) level.setBlock(other, otherState.setValue(OPEN, open), 10);
    }
    /**
     * An open door has no collision here; in the game it keeps a thin panel on one side.
     */
    @Override public VoxelShape getCollisionShape(BlockState state) { return state.getValue(OPEN) ? Shapes.empty() : Shapes.block(); }
}
