/*
 * Resolves a block position into an Access through which an NPC previews, takes and inserts items.
 * The lookup order is fixed: the NpcCreateItemAccess finder, then its native surface, then the
 * NeoForge item capability, then NpcVanillaContainerAccess. The first non-null result wins. It
 * returns null when the chunk holding the position, or for a chest any horizontally adjacent
 * chunk, is not loaded.
 */
package net.lorvifen.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

final class NpcContainerAccess {
    /**
     * Common view of a container. By default peek previews up to 64 items, insert accepts nothing
     * and returns 0, and the three-argument insert ignores sourceSlot and forwards to the
     * two-argument form.
     */
    interface Access {
        default ItemStack peek(int slot) { return preview(slot, 64); }
        int size();
        ItemStack preview(int slot, int amount);
        ItemStack extract(int slot, int amount);
        default int insert(int slot, ItemStack stack) { return 0; }
        default int insert(int slot, ItemStack stack, int sourceSlot) { return insert(slot, stack); }
        default ItemStack insertionRemainder() { return ItemStack.EMPTY; }
        default boolean pacedInsertion() { return false; }
    }
    static Access find(ServerLevel level, BlockPos pos, LorvifenNpcEntity npc) {
        return find(level, pos, npc, false);
    }
    /**
     * The inserting flag is passed unchanged to the specialised finders so they can pick an
     * insertion or an extraction view.
     */
    static Access find(ServerLevel level, BlockPos pos, LorvifenNpcEntity npc, boolean inserting) {
        Access fuel = NpcCreateItemAccess.find(level, pos, npc, inserting);
        if (fuel != null) return fuel;
        Access surface = NpcCreateItemAccess.nativeSurface(level, pos, npc, inserting);
        if (surface != null) return surface;
        if (!level.hasChunkAt(pos)) return null;
        // A chest may join with a neighbour, so its surrounding chunks must be loaded too
        if (level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.ChestBlock) {
            for (Direction d : Direction.Plane.HORIZONTAL) if (!level.hasChunkAt(pos.relative(d))) return null;
        }
        ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, null);
        // The unsided capability is tried first; failing that, the first side among the six
        // directions that exposes a handler is used.
        if (handler == null) for (Direction d : Direction.values()) {
            handler = level.getCapability(Capabilities.Item.BLOCK, pos, d);
            if (handler != null) break;
        }
        if (handler == null) return NpcVanillaContainerAccess.find(npc, pos, inserting);
        final ResourceHandler<ItemResource> h = handler;
        return new Access() {
            // Reads the resource and amount straight from the handler with no transaction, so the
            // result is not limited to 64.
            @Override public ItemStack peek(int slot) {
                ItemResource value = h.getResource(slot);
                return value.isEmpty() ? ItemStack.EMPTY : value.toStack(h.getAmountAsInt(slot));
            }
            // Slot count is capped at 8192, so callers that scan every slot stay bounded.
            @Override public int size() { return Math.min(8192, h.size()); }
            @Override public int insert(int slot, ItemStack stack) {
                try (Transaction tx = Transaction.openRoot()) {
                    // The returned count is whatever the handler accepted, and the root
                    // transaction is committed so that amount really moves.
                    int count = h.insert(slot, ItemResource.of(stack), stack.getCount(), tx);
                    tx.commit();
                    return count;
                }
            }
            // Without commit the transaction rolls back, leaving the handler unchanged
            private ItemStack take(int slot, int amount, boolean commit) {
                try (Transaction tx = Transaction.openRoot()) {
                    ItemResource resource = h.getResource(slot);
                    if (resource.isEmpty()) return ItemStack.EMPTY;
                    int taken = h.extract(slot, resource, amount, tx);
                    if (commit) tx.commit();
                    // The returned stack is sized by what the handler actually gave up. For
                    // example, a slot holding 10 with amount 64 yields a stack of 10.
                    return resource.toStack(taken);
                }
            }
            @Override public ItemStack preview(int slot, int amount) { return take(slot, amount, false); }
            @Override public ItemStack extract(int slot, int amount) { return take(slot, amount, true); }
        };
    }
}
