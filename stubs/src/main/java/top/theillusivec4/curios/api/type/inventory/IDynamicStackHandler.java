// Stand-in for Curios (outside code, not part of this mod): only what the mod calls.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();
    ItemStack getStackInSlot(int slot);
    void setStackInSlot(int slot, ItemStack stack);
    ItemStack extractItem(int slot, int amount, boolean simulate);
    boolean isItemValid(int slot, ItemStack stack);
}
