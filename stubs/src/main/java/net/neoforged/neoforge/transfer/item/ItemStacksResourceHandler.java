// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Slots over a list of stacks, each holding up to the item's stack size. */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    protected final List<ItemStack> stacks;

    public ItemStacksResourceHandler(int size) {
        stacks = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, Transaction transaction) {
        ItemStack current = stacks.get(index);
        if (resource.isEmpty() || amount <= 0 || !current.isEmpty() && !resource.matches(current)) return 0;
        int moved = Math.max(0, Math.min(amount, resource.toStack(1).getMaxStackSize() - current.getCount()));
        if (moved > 0) set(index, resource.toStack(current.getCount() + moved), transaction);
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, Transaction transaction) {
        ItemStack current = stacks.get(index);
        if (resource.isEmpty() || amount <= 0 || !resource.matches(current)) return 0;
        int moved = Math.min(amount, current.getCount());
        set(index, resource.toStack(current.getCount() - moved), transaction);
        return moved;
    }

    /**
     * No change hook runs here; NeoForge's handler calls onContentsChanged once the change is
     * committed.
     */
    private void set(int index, ItemStack stack, Transaction transaction) {
        ItemStack old = stacks.set(index, stack);
        transaction.onRollback(() -> stacks.set(index, old));
    }
}
