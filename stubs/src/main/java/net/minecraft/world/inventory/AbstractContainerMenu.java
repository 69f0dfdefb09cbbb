// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Slots over containers and the stack on the cursor; clicks move stacks between them.
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() { return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /**
     * Does nothing here; Minecraft sends changed slots and the cursor stack to the client.
     */
    public void broadcastChanges() {}
    public void removed(Player player) { if (!carried.isEmpty()) { player.getInventory().add(carried); carried = ItemStack.EMPTY; } }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    // PICKUP takes, places, merges or swaps with the cursor; QUICK_MOVE hands over to quickMoveStack.
    public void clicked(int index, int button, ContainerInput input, Player player) {
        // Minecraft's outside-click index, which drops the cursor stack, also does nothing here.
        if (index < 0 || index >= slots.size()) return;
        Slot slot = slots.get(index);
        // Calls quickMoveStack once; Minecraft repeats while the slot still holds the same item.
        if (input == ContainerInput.QUICK_MOVE) { quickMoveStack(player, index); return; }
        // SWAP, CLONE, THROW, QUICK_CRAFT and PICKUP_ALL do nothing here, though Minecraft handles
        // each.
        if (input != ContainerInput.PICKUP) return;
        ItemStack held = slot.getItem();
        if (carried.isEmpty()) {
            if (!held.isEmpty() && slot.mayPickup(player)) { carried = slot.remove(button == 0 ? held.getCount() : (held.getCount() + 1) / 2); slot.onTake(player, carried); }
        } else if (slot.mayPlace(carried)) {
            if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
                int moved = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - held.getCount());
                if (moved > 0) { if (held.isEmpty()) slot.setByPlayer(carried.split(moved)); else { held.grow(moved); carried.shrink(moved); slot.setChanged(); } }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.setByPlayer(carried); carried = held;
            }
        }
    }

    // Merges the stack into matching slots of [start, end), then into empty ones; true when any moved.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++)
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack held = slot.getItem();
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    int amount = Math.min(stack.getCount(), slot.getMaxStackSize(held) - held.getCount());
                    if (amount > 0) { held.grow(amount); stack.shrink(amount); slot.setChanged(); moved = true; }
                } else if (pass == 1 && held.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        return moved;
    }
}
