/*
 * Reads, inserts into and extracts from one slot of an ItemStacksResourceHandler using ItemStacks,
 * casting the handler unconditionally, so supports is the check to make before calling the others.
 * Each insert or extract runs in its own root transaction, validates the amount the handler
 * reports, and commits only when the result is in range.
 */
package net.lorvifen.npc;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

final class NpcCookingResourceInventory {
    private NpcCookingResourceInventory() {
    }

    static boolean supports(Object handler) {
        return handler instanceof ItemStacksResourceHandler;
    }

    static ItemStack get(Object handler, int slot) {
        ItemStacksResourceHandler items = (ItemStacksResourceHandler) handler;
        // toIntExact throws an ArithmeticException if the slot reports more than an int can hold.
        int amount = Math.toIntExact(items.getAmountAsLong(slot));
        ItemResource resource = items.getResource(slot);
        // A negative amount, or a non-zero amount on an empty resource, is treated as a broken
        // handler state.
        if (amount < 0 || (resource.isEmpty() && amount != 0)) {
            throw new IllegalStateException("cooking_resource_quantity");
        }
        return amount == 0 ? ItemStack.EMPTY : resource.toStack(amount);
    }

    static int insert(Object handler, int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        // Closing a root transaction without commit rolls it back, so the throw below leaves the
        // slot untouched.
        try (Transaction transaction = Transaction.openRoot()) {
            int moved = ((ItemStacksResourceHandler) handler).insert(
                slot, ItemResource.of(stack), stack.getCount(), transaction);
            if (moved < 0 || moved > stack.getCount()) {
                throw new IllegalStateException("cooking_resource_insert_quantity");
            }
            transaction.commit();
            // moved may be less than the stack's count; the caller keeps the remainder.
            return moved;
        }
    }

    static ItemStack extract(Object handler, int slot, int amount, boolean simulate) {
        if (amount < 0) {
            throw new IllegalArgumentException("cooking_resource_extract_quantity");
        }
        // Reading the slot first lets the extraction target whatever resource it currently holds.
        ItemStack before = get(handler, slot);
        if (before.isEmpty() || amount == 0) {
            return ItemStack.EMPTY;
        }
        // Requests are clamped to what the slot holds: asking for 10 from a slot of 3 requests 3.
        int requested = Math.min(amount, before.getCount());
        try (Transaction transaction = Transaction.openRoot()) {
            int moved = ((ItemStacksResourceHandler) handler).extract(
                slot, ItemResource.of(before), requested, transaction);
            if (moved < 0 || moved > requested) {
                throw new IllegalStateException("cooking_resource_extract_quantity");
            }
            // Without a commit the transaction is rolled back on close.
            if (!simulate) {
                transaction.commit();
            }
            // With simulate set, this still reports what would have moved, though the rollback
            // leaves the slot unchanged.
            return before.copyWithCount(moved);
        }
    }
}
