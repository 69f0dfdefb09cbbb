// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

public class RotatedPillarBlock extends Block {
    public static final Property<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public RotatedPillarBlock(float destroySpeed) { super(destroySpeed, Shapes.block(), false, AXIS); }
}
