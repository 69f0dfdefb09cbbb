// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { items = NonNullList.withSize(size, ItemStack.EMPTY); }

    public NonNullList<ItemStack> getItems() { return items; }
    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack part = getItem(slot).split(count); if (!part.isEmpty()) setChanged(); return part; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack stack = getItem(slot); items.set(slot, ItemStack.EMPTY); return stack; }
    /**
     * No stack-size cap is applied here, whereas Minecraft's SimpleContainer limits the stack to
     * the container's maximum before calling setChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); setChanged(); }
    /**
     * Empty here, whereas in Minecraft setChanged notifies the container's listeners.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); setChanged(); }
}
