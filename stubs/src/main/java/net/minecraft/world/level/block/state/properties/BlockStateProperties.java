// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final Property<Boolean> LIT = Property.create("lit", false, true);
    public static final Property<Boolean> OPEN = Property.create("open", false, true);
    public static final Property<Boolean> OCCUPIED = Property.create("occupied", false, true);
    public static final Property<Direction> HORIZONTAL_FACING = Property.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    // The first value is the default: pillars stand upright.
    public static final Property<Direction.Axis> AXIS = Property.create("axis", Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z);
    public static final Property<ChestType> CHEST_TYPE = Property.create("type", ChestType.values());
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = Property.create("half", DoubleBlockHalf.values());
    public static final Property<DoorHingeSide> DOOR_HINGE = Property.create("hinge", DoorHingeSide.values());
    public static final Property<BedPart> BED_PART = Property.create("part", BedPart.values());
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
    public static final IntegerProperty LEVEL_HONEY = IntegerProperty.create("honey_level", 0, 5);
}
