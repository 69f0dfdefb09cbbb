/*
 * Drives an NPC carrying eligible inventory items to a job's output container, or to a work-cargo
 * address, and inserting them slot by slot. eligible decides per inventory slot how many items may
 * leave, and count sums it to decide when the delivery is finished. tick is called repeatedly,
 * returning true only when nothing eligible remains. It keeps cursors, cooldowns and stuck
 * tracking in the instance fields so work resumes across ticks. Insertions for tracked NPCs each
 * need a permit and are reported as completed or failed.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

final class NpcDeliveryTask {
    /**
     * slots is the NPC inventory cursor and slot is the container slot cursor; wait, stuck and
     * cooldown count ticks.
     */
    private int slot, slots, wait, stuck, cooldown;
    /**
     * Best squared distance reached so far, used to detect lack of progress.
     */
    private double nearest = Double.POSITIVE_INFINITY;

    void reset() { cooldown = wait = stuck = slots = slot = 0; nearest = Double.POSITIVE_INFINITY; }

    /**
     * Accepts the output block itself, or the other half of a double chest at the output: same Y,
     * one step on X or Z, both chunks loaded, same chest block and non-single, with the connected
     * direction pointing at the output.
     */
    static boolean destination(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos position) {
        if (!entry.job.outputSet || !npc.level().dimension().identifier().toString().equals(entry.job.dimension)) return false;
        BlockPos output = entry.job.output.position();
        if (position.equals(output)) return true;
        if (position.getY() != output.getY() || Math.abs(position.getX() - output.getX()) + Math.abs(position.getZ() - output.getZ()) != 1 || !npc.level().hasChunkAt(position) || !npc.level().hasChunkAt(output)) return false;
        BlockState first = npc.level().getBlockState(position), second = npc.level().getBlockState(output);
        return first.getBlock() instanceof ChestBlock && first.is(second.getBlock()) && first.getValue(ChestBlock.TYPE) != ChestType.SINGLE && position.relative(ChestBlock.getConnectedDirection(first)).equals(output);
    }

    static int eligible(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, int slot) {
        ItemStack stack = npc.inventory().getItem(slot);
        // With work cargo present, the cargo's deliverable amount for this slot caps the stack
        // count.
        if (npc.workCargo().present()) return stack.isEmpty() ? 0 : Math.min(stack.getCount(), npc.workCargo().deliverable(slot, NpcWorkExecution.item(npc, stack), npc.workCargo().destination()));
        if (npc.cookingCargo().present() || stack.isEmpty() || !entry.transfer.filter.accepts(stack)) return 0;
        // Nature-work tools (glass bottles, fishing rods, shears) are kept rather than delivered.
        if (NpcNatureWork.handles(entry.work) && (stack.is(Items.GLASS_BOTTLE) || stack.getItem() instanceof FishingRodItem || stack.getItem() instanceof ShearsItem)) return 0;
        if (entry.work != NpcDayCycle.Work.FARM) return stack.getCount();
        Block crop = BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(entry.job.crop));
        if (!NpcJobInventory.seed(stack, crop)) return stack.getCount();
        int reserved = 0;
        // Seeds in lower slots count toward the reserve first. Example: reserve 16 and 10 seeds in
        // earlier slots leave 6 to hold, so a 20-seed slot yields 14; the first 10-seed slot
        // itself yields 0.
        for (int i = 0; i < slot; i++) if (NpcJobInventory.seed(npc.inventory().getItem(i), crop)) reserved += npc.inventory().getItem(i).getCount();
        return Math.max(0, stack.getCount() - Math.max(0, entry.job.reserve - reserved));
    }

    static int count(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        int count = 0;
        for (int i = 0; i < npc.inventorySlots(); i++) count += eligible(npc, entry, i);
        return count;
    }

    boolean tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        if (!(npc.level() instanceof ServerLevel level)) return false;
        if (npc.workCargo().present() && !NpcWorkExecution.cargoValid(npc)) return false;
        NpcWorkPolicy.Address target = npc.workCargo().destination();
        BlockPos destination = target == null ? entry.job.output.position() : new BlockPos(target.x(), target.y(), target.z());
        // Out of range, wrong dimension, unloaded or unset destination: stop moving and report not
        // done without touching cursors.
        if ((target == null && !entry.job.outputSet) || !level.dimension().identifier().toString().equals(target == null ? entry.job.dimension : target.dimension()) || !level.hasChunkAt(destination) || !NpcActionRange.allows(npc, destination)) { npc.getNavigation().stop(); return false; }
        if (cooldown > 0) { cooldown--; return false; }
        // Finished: cursors and tracking are cleared and the carried item is hidden.
        if (count(npc, entry) == 0) { reset(); npc.clearItemCarry(); return true; }
        for (int i = 0; i < npc.inventorySlots(); i++) if (eligible(npc, entry, i) > 0) { npc.itemCarry(i, entry.transfer.hand); break; }
        double distance = npc.distanceToSqr(destination.getX() + 0.5, destination.getY() + 0.5, destination.getZ() + 0.5);
        // 6.25 is 2.5 blocks squared from the destination block's centre.
        if (distance > 6.25) {
            // Repaths about every 20 ticks, with the retry delay adjusted by
            // NpcActionRange.retryTicks.
            if (--wait <= 0) { wait = 20; NpcActionRange.navigate(npc, destination, 0.8); wait = NpcActionRange.retryTicks(npc, wait); }
            // Progress means improving by more than 0.04 squared; over 200 ticks without it,
            // unless deferred, the NPC gives up for 80 ticks.
            if (distance < nearest - 0.04) { nearest = distance; stuck = 0; } else if (!NpcActionRange.deferred(npc) && ++stuck > 200) { npc.getNavigation().stop(); cooldown = 80; stuck = 0; }
            return false;
        }
        npc.getNavigation().stop();
        NpcContainerAccess.Access access = NpcContainerAccess.find(level, destination, npc, true);
        // Container not accessible: wait 40 ticks before trying again.
        if (access == null) { cooldown = 40; return false; }
        // At most 32 slot steps per tick, and fewer if the shared search budget runs out; the
        // cursors keep the position for the next tick.
        for (int n = 0; n < 32 && NpcActionBudget.search(level, npc.getId()); n++) {
            // Past the last inventory slot: one full pass is done, so cursors rewind and the job
            // interval applies.
            if (slots >= npc.inventorySlots()) { slots = slot = 0; cooldown = entry.job.interval; return count(npc, entry) == 0; }
            int amount = eligible(npc, entry, slots);
            if (amount == 0) { slots++; slot = 0; continue; }
            if (slot >= access.size()) { slots++; slot = 0; continue; }
            // Offers at most one max-size stack, even when more is eligible.
            ItemStack stack = npc.inventory().getItem(slots), offered = stack.copyWithCount(Math.min(amount, stack.getMaxStackSize()));
            boolean guarded = NpcWorkExecution.tracked(npc);
            String itemId = ""; NpcWorkPolicy.Address container = NpcWorkExecution.address(npc, destination, slot);
            if (guarded) {
                itemId = NpcWorkExecution.item(npc, stack);
                NpcWorkExecution.Permit permit = NpcWorkExecution.permit(npc, entry, "container_insert", NpcWorkExecution.address(npc, npc.blockPosition(), slots), container, itemId, offered.getCount(), NpcWorkExecution.evidence(npc, destination, access, slot));
                // WAITING returns with cursors unchanged so the same insertion is retried; any
                // other non-READY permit proceeds unguarded.
                if (permit == NpcWorkExecution.Permit.WAITING) return false;
                guarded = permit == NpcWorkExecution.Permit.READY;
            }
            try {
                int moved = access.insert(slot, offered, slots);
                // Guarded inserts must report a count within the offer; otherwise the failure is
                // routed to NpcWorkExecution.failed below.
                if (guarded && (moved < 0 || moved > offered.getCount())) throw new IllegalStateException("native_insertion_count");
                moved = Math.max(0, Math.min(moved, offered.getCount()));
                if (moved == 0) {
                    if (guarded) NpcWorkExecution.completed(npc, NpcWorkExecution.evidence(npc, destination, access, slot), 0);
                    // Nothing fit: try the next container slot, though a guarded step ends the
                    // tick after reporting zero.
                    slot++; if (guarded) return false; continue;
                }
                stack.shrink(moved); ItemStack leftover = access.insertionRemainder();
                // Any remainder the container hands back is stored on the NPC again.
                if (!leftover.isEmpty()) NpcTransferTask.store(npc, leftover);
                npc.inventory().setChanged(); npc.inventoryChanged(); npc.itemCarry(slots, entry.transfer.hand);
                npc.workAnimation(entry.work == NpcDayCycle.Work.HAUL ? entry.transfer.interval : entry.job.interval);
                if (npc.workCargo().present()) npc.workCargo().delivered(slots, itemId, container, moved);
                if (guarded) {
                    NpcWorkExecution.completed(npc, NpcWorkExecution.evidence(npc, destination, access, slot), moved);
                    slot++; return count(npc, entry) == 0;
                }
                // Unpaced containers keep filling within this tick; paced ones end the pass with a
                // cooldown.
                slot++; if (!access.pacedInsertion()) continue; slots = slot = 0; cooldown = entry.job.interval;
                return count(npc, entry) == 0;
            } catch (RuntimeException error) { if (guarded) { NpcWorkExecution.failed(npc, error); return false; } throw error; }
        }
        // Budget or step limit reached mid-pass: not done, resume next tick.
        return false;
    }
}
