// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

public class CampfireBlock extends Block {
    public static final Property<Boolean> LIT = BlockStateProperties.LIT;
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CampfireBlock() { super(2, Shapes.box(0, 0, 0, 1, 0.4375, 1), false, LIT, FACING); }

    // Smoke reaches a position from a lit campfire up to five blocks below it.
    public static boolean isSmokeyPos(BlockGetter level, BlockPos pos) {
        // The search here passes through any block; the game's stops at the first block that
        // stands in the smoke's path.
        for (int i = 1; i <= 5; i++) {
            BlockState below = level.getBlockState(pos.below(i));
            if (below.getBlock() instanceof CampfireBlock && below.getValue(LIT)) return true;
        }
        return false;
    }
}
