// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * No block entity here, unlike the game's bed, which keeps one for its colour.
 */
public class BedBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<BedPart> PART = BlockStateProperties.BED_PART;
    public static final Property<Boolean> OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock() { super(0.2F, Shapes.box(0, 0, 0, 1, 0.5625, 1), false, FACING, PART, OCCUPIED); }
}
