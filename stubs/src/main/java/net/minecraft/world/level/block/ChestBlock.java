// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;

public class ChestBlock extends Block implements EntityBlock {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock() { super(2.5F, Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375), false, FACING, TYPE); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return BlockEntityType.CHEST.create(pos, state); }

    // The chest's slots; a double chest gives both halves, the one of type RIGHT first.
    public static Container getContainer(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked argument is ignored here; the game gives null for a blocked chest,
        // under a solid block or a sitting cat, unless it is true.
        if (!(level.getBlockEntity(pos) instanceof Container first)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return first;
        BlockPos other = pos.relative(getConnectedDirection(state));
        BlockState otherState = level.getBlockState(other);
        if (!otherState.is(chest) || otherState.getValue(TYPE) == ChestType.SINGLE || !(level.getBlockEntity(other) instanceof Container second)) return first;
        return state.getValue(TYPE) == ChestType.RIGHT ? new DoubleChest(first, second) : new DoubleChest(second, first);
    }

    private record DoubleChest(Container a, Container b) implements Container {
        private Container part(int slot) { return slot < a.getContainerSize() ? a : b; }
        private int local(int slot) { return slot < a.getContainerSize() ? slot : slot - a.getContainerSize(); }
        @Override public int getContainerSize() { return a.getContainerSize() + b.getContainerSize(); }
        @Override public boolean isEmpty() { return a.isEmpty() && b.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return part(slot).getItem(local(slot)); }
        @Override public ItemStack removeItem(int slot, int count) { return part(slot).removeItem(local(slot), count); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return part(slot).removeItemNoUpdate(local(slot)); }
        @Override public void setItem(int slot, ItemStack stack) { part(slot).setItem(local(slot), stack); }
        @Override public void setChanged() { a.setChanged(); b.setChanged(); }
        @Override public boolean stillValid(Player player) { return a.stillValid(player) && b.stillValid(player); }
        @Override public void clearContent() { a.clearContent(); b.clearContent(); }
    }

    // The side on which the other half of a double chest stands.
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
