// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

// A block entity that holds a row of item slots, saved under "Items".
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items;
    protected final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter();

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = NonNullList.withSize(size, ItemStack.EMPTY);
    }
    public void recheckOpen() { if (!isRemoved() && level != null) openersCounter.recheckOpeners(level, getBlockPos(), getBlockState()); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items.get(slot).isEmpty() || count <= 0 ? ItemStack.EMPTY : items.get(slot).split(count);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack old = items.get(slot); items.set(slot, ItemStack.EMPTY); return old; }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    @Override public boolean stillValid(Player player) { return !isRemoved() && player.distanceToSqr(Vec3.atCenterOf(getBlockPos())) <= 64; }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); }

    /**
     * Only the slots are saved here; the game also saves the custom name and the lock.
     */
    @Override protected void saveAdditional(ValueOutput output) { ContainerHelper.saveAllItems(output, items); }
    @Override protected void loadAdditional(ValueInput input) { clearContent(); ContainerHelper.loadAllItems(input, items); }
}
