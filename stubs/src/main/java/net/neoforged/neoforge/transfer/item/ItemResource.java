// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/** An item with its components, without a count. */
public final class ItemResource {
    private final ItemStack stack;

    private ItemResource(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemResource of(ItemStack stack) {
        return new ItemResource(stack.copyWithCount(1));
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ItemStack toStack(int count) {
        return stack.copyWithCount(count);
    }

    public boolean matches(ItemStack other) {
        return ItemStack.isSameItemSameComponents(stack, other);
    }
}
