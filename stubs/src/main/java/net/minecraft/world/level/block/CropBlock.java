// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;

// A crop grows through ages 0 to 7 and stands only on farmland.
public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock() { super(0, Shapes.empty(), false, AGE); }
    public int getMaxAge() { return 7; }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }
    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }
    /**
     * Only the farmland is checked; the game's crops also need light level 8 or open sky.
     */
    @Override public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return level.getBlockState(pos.below()).is(Blocks.FARMLAND); }
}
