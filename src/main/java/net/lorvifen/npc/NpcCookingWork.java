/*
 * Connects cooking steps to NpcWorkExecution's tracked work. prepare returns an Effect whose
 * permit decides whether a result is reported, and finish or close reports it once. The evidence
 * methods hash the NPC's inventory and cargo, the claim, the station's slots or a container's
 * slots into single strings; each returns "" when the NPC is not tracked. The cargo helpers work
 * out how many items in a slot are usable for a claim's batch, and record moved inputs against the
 * current operation.
 */
package net.lorvifen.npc;

import java.util.UUID;

import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class NpcCookingWork {
    private NpcCookingWork() {
    }
    /**
     * Background cooking needs the pot block to be registered and the pot block entity class,
     * loaded without initialising it, to implement NpcFarmersRecipeHook.
     */
    static boolean backgroundAvailable() {
        if (!BuiltInRegistries.BLOCK.containsKey(Identifier.tryParse("farmersdelight:cooking_pot"))) return false;
        try {
            return NpcFarmersRecipeHook.class.isAssignableFrom(Class.forName(
                "vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity", false, NpcCookingWork.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
    /**
     * WAITING may not finish, LEGACY finishes without reporting, and only READY reports success
     * through finish or failure through close.
     */
    static final class Effect implements AutoCloseable {
        private final LorvifenNpcEntity npc;
        private final NpcWorkExecution.Permit permit;
        private boolean finished;

        Effect(LorvifenNpcEntity npc, NpcWorkExecution.Permit permit) {
            this.npc = npc;
            this.permit = permit;
        }

        boolean ready() { return permit != NpcWorkExecution.Permit.WAITING; }

        boolean tracked() { return permit == NpcWorkExecution.Permit.READY; }

        /**
         * May run at most once, and never for a WAITING permit; a LEGACY effect is only marked
         * finished.
         */
        void finish(String after, int actual) {
            if (finished) throw new IllegalStateException("cooking_effect_already_finished");
            if (!ready()) throw new IllegalStateException("cooking_effect_not_ready");
            if (permit == NpcWorkExecution.Permit.READY) NpcWorkExecution.completed(npc, after, actual);
            finished = true;
        }

        // A tracked effect closed without a recorded result is reported as failed.
        @Override
        public void close() {
            if (permit == NpcWorkExecution.Permit.READY && !finished)
                NpcWorkExecution.failed(npc, new IllegalStateException("cooking_native_result_unknown"));
        }
    }

    /**
     * The slot count, less what cargo reserves with a null third argument, plus what is already
     * set aside for this claim's batch, floored at zero. With 10 items, 6 reserved and 4 cooking
     * for the batch, the result is 8.
     */
    static int available(LorvifenNpcEntity npc, int slot, NpcCookingClaims.Claim claim) {
        ItemStack stack = npc.inventory().getItem(slot);
        if (stack.isEmpty()) return 0;
        String item = NpcWorkExecution.item(npc, stack);
        NpcWorkCargo cargo = npc.workCargo();
        return Math.max(0, stack.getCount() - cargo.reserved(slot, item, null) + cargo.cooking(slot, item, claim.batch));
    }

    static void consumed(LorvifenNpcEntity npc, int slot, String item, NpcCookingClaims.Claim claim, int moved) {
        // Only the part of the move that was booked as cooking for this batch is taken off: moving
        // 5 with 3 booked consumes 3.
        int owned = Math.min(moved, npc.workCargo().cooking(slot, item, claim.batch));
        if (owned > 0) npc.workCargo().consumed(slot, item, claim.batch, owned);
    }

    /**
     * Compares per-slot counts from before and after the move and records each slot's gain as an
     * input of the current operation; slots that lost items add nothing. The gains must add up to
     * moved exactly, and before must have at least as many entries as after.
     */
    static void reserveInput(LorvifenNpcEntity npc, NpcCookingClaims.Claim claim, BlockPos station,
            BlockPos source, int sourceSlot, String item, int[] before, int moved) {
        int total = 0;
        int[] after = NpcWorkExecution.itemCounts(npc, item);
        UUID operation = NpcWorkExecution.operation(npc);
        if (operation == null) throw new IllegalStateException("cooking_input_without_receipt");
        for (int i = 0; i < after.length; i++) {
            int n = Math.max(0, after[i] - before[i]);
            if (n > 0) {
                npc.workCargo().addInput(operation, item, i, n,
                    NpcWorkExecution.address(npc, station, -1), NpcWorkExecution.address(npc, source, sourceSlot),
                    claim.batch, claim.definition);
                total += n;
            }
        }
        if (total != moved) throw new IllegalStateException("cooking_input_quantity");
        npc.workCargo().validate();
    }

    /**
     * Untracked NPCs get LEGACY unless the adapter is the cooking handover. A null entry gives
     * WAITING, and otherwise NpcWorkExecution decides the permit.
     */
    static Effect prepare(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, String adapter,
            NpcWorkPolicy.Address source, NpcWorkPolicy.Address destination,
            String item, int requested, String before) {
        if (!NpcWorkExecution.tracked(npc) && !adapter.equals("cooking_handover"))
            return new Effect(npc, NpcWorkExecution.Permit.LEGACY);
        return new Effect(npc, entry == null ? NpcWorkExecution.Permit.WAITING
            : NpcWorkExecution.permit(npc, entry, adapter, source, destination, item, requested, before));
    }

    static String actor(LorvifenNpcEntity npc) {
        // Changes when the inventory or either cargo changes, so one value stands for everything
        // the NPC carries.
        return NpcWorkExecution.hash(NpcWorkExecution.inventory(npc) + "|" + NpcSettings.GSON.toJson(npc.workCargo())
            + "|" + NpcSettings.GSON.toJson(npc.cookingCargo()));
    }

    /**
     * A null claim gives "none". The other fields are joined in a fixed order, so adding, removing
     * or reordering any of them changes every hash made from a claim.
     */
    static String claim(NpcCookingClaims.Claim c) {
        if (c == null) return "none";
        return NpcWorkExecution.hash(c.owner + "|" + c.job + "|" + c.batch + "|" + c.recipe + "|" + c.definition
            + "|" + c.kind + "|" + c.phase + "|" + c.loaded + "|" + c.total + "|" + c.remaining + "|"
            + c.produced + "|" + c.collected + "|" + c.detached + "|" + c.fault + "|"
            + NpcSettings.GSON.toJson(c.inputs) + "|" + NpcSettings.GSON.toJson(c.source)
            + "|" + NpcSettings.GSON.toJson(c.output));
    }

    static String station(LorvifenNpcEntity npc, NpcCookingStation station, NpcCookingClaims.Claim claim)
            throws ReflectiveOperationException {
        return station(npc, station, claim, NpcWorkExecution.tracked(npc));
    }

    /**
     * Hashes actor, claim, block state and one hash per station slot, using the slot counts from
     * NpcCookingStation.empty. An unreadable slot throws instead of giving a partial hash.
     */
    static String station(LorvifenNpcEntity npc, NpcCookingStation station, NpcCookingClaims.Claim claim,
            boolean evidence) throws ReflectiveOperationException {
        if (!evidence) return "";
        StringBuilder out = new StringBuilder(actor(npc)).append('|').append(claim(claim)).append('|')
            .append(station.level.getBlockState(station.position));
        int end = station.pot() ? 9 : station.kind.equals("stove") ? 6 : 1;
        for (int i = 0; i < end; i++) out.append('|').append(stack(npc, station.get(i)));
        return NpcWorkExecution.hash(out.toString());
    }

    /**
     * A slot of 0 or more hashes that one slot; a negative slot hashes every slot, and containers
     * over 128 slots are refused. An unloaded chunk throws rather than being loaded.
     */
    static String container(LorvifenNpcEntity npc, BlockPos point, NpcContainerAccess.Access access,
            int slot, NpcCookingClaims.Claim claim) {
        if (!NpcWorkExecution.tracked(npc)) return "";
        if (!npc.level().hasChunkAt(point)) throw new IllegalStateException("cooking_container_unloaded");
        StringBuilder out = new StringBuilder(actor(npc)).append('|').append(claim(claim)).append('|')
            .append(npc.level().getBlockState(point));
        if (slot >= 0) out.append('|').append(slot).append(':').append(stack(npc, access.peek(slot)));
        else {
            if (access.size() > 128) throw new IllegalStateException("cooking_container_footprint_unverified");
            for (int i = 0; i < access.size(); i++) out.append('|').append(i).append(':').append(stack(npc, access.peek(i)));
        }
        return NpcWorkExecution.hash(out.toString());
    }

    /**
     * Encodings longer than 262144 characters throw; shorter ones become a hash, which keeps each
     * slot's part of the evidence short.
     */
    private static String stack(LorvifenNpcEntity npc, ItemStack stack) {
        String encoded = NpcStackData.encode(stack, npc.level().registryAccess());
        if (encoded.length() > 262144) throw new IllegalStateException("cooking_item_evidence_size");
        return NpcWorkExecution.hash(encoded);
    }
}
