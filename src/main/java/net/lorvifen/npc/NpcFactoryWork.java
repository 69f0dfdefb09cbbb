/*
 * Gates and accounts for factory work done by an NPC. prepare checks run, authority and
 * world-access conditions and wraps the resulting permit in an Effect, which must be resolved once
 * by finish or uncertain; close reports failure for a tracked effect left unresolved. batch gives
 * a factory state its batch id, which facts, available, bind and consumed all key on, so it must
 * run before them. orderSnapshot counts a material in a source container and, for enrolled NPCs,
 * hashes inventory, state facts and slot contents into evidence. bind reserves inventory for a
 * cargo row under the batch, and consumed releases that reservation as items move.
 */
package net.lorvifen.npc;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

final class NpcFactoryWork {
    /**
     * The permit decides the mode: WAITING means the effect may not be resolved, READY means
     * outcomes are reported to NpcWorkExecution, and any other permit (such as LEGACY) can be
     * resolved without reporting anything.
     */
    static final class Effect implements AutoCloseable {
        private final LorvifenNpcEntity npc;
        private final NpcWorkExecution.Permit permit;
        private boolean finished;

        Effect(LorvifenNpcEntity npc, NpcWorkExecution.Permit permit) {
            this.npc = npc;
            this.permit = permit;
        }

        boolean ready() {
            return permit != NpcWorkExecution.Permit.WAITING;
        }

        boolean tracked() {
            return permit == NpcWorkExecution.Permit.READY;
        }

        void finish(String after, int actual) {
            // Resolving twice, or resolving an effect whose permit is WAITING, is a state error
            // rather than a silent no-op.
            if (finished || !ready()) throw new IllegalStateException("factory_effect_state");
            if (tracked()) NpcWorkExecution.completed(npc, after, actual);
            finished = true;
        }

        void uncertain() {
            if (finished || !ready()) throw new IllegalStateException("factory_effect_state");
            if (tracked()) NpcWorkExecution.failed(npc, new IllegalStateException("factory_order_result_unknown"));
            finished = true;
        }

        /**
         * Lets callers use try-with-resources, so a tracked effect that neither finished nor was
         * marked uncertain is still reported as failed.
         */
        @Override
        public void close() {
            if (tracked() && !finished) NpcWorkExecution.failed(npc,
                    new IllegalStateException("factory_native_result_unknown"));
        }
    }

    static Effect prepare(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, String adapter,
                          NpcWorkPolicy.Address source, NpcWorkPolicy.Address target,
                          String item, int count, String before) {
        // Any failed gate yields a WAITING effect, so the caller must check ready() before acting.
        if (!NpcNativeWorkService.canRun(npc) || !NpcActorAuthorityService.canAffect(npc)
                || !NpcWorldAccessBroker.canAct(npc)) return new Effect(npc, NpcWorkExecution.Permit.WAITING);
        // NPCs not tracked by NpcWorkExecution get LEGACY, which skips the permit request
        // entirely.
        return new Effect(npc, !NpcWorkExecution.tracked(npc) ? NpcWorkExecution.Permit.LEGACY
                : NpcWorkExecution.permit(npc, entry, adapter, source, target, item, count, before));
    }

    static void batch(NpcCreateFactoryState state) {
        // An empty batch means unassigned; once set, the id and definition hash stay fixed for the
        // rest of the run.
        if (!state.batch.isEmpty()) return;
        state.batch = UUID.randomUUID().toString();
        state.definition = NpcWorkExecution.hash(state.signature);
    }

    /**
     * Any change to batch, stage, counters, cargo or requests yields a different hash, so stored
     * evidence goes stale when factory progress moves.
     */
    static String facts(NpcCreateFactoryState state) {
        return NpcWorkExecution.hash(state.batch + "|" + state.definition + "|" + state.job + "|"
                + state.occurrence + "|" + state.stage + "|" + state.received + "|" + state.completed
                + "|" + NpcSettings.GSON.toJson(state.cargo) + "|" + NpcSettings.GSON.toJson(state.requests));
    }

    static String evidence(LorvifenNpcEntity npc, NpcCreateFactoryState state, BlockPos point,
                           NpcContainerAccess.Access access, int slot) {
        // Untracked NPCs get empty evidence; the identity hash makes a replaced block entity at
        // the same position count as different evidence.
        return !NpcWorkExecution.tracked(npc) ? "" : NpcWorkExecution.hash(
                NpcWorkExecution.evidence(npc, point, access, slot) + "|" + facts(state) + "|"
                        + System.identityHashCode(npc.level().getBlockEntity(point)));
    }

    record OrderSnapshot(String evidence, int count, NpcCreateFactoryState.RequestOrigin origin) {
        OrderSnapshot(String evidence, int count) {
            this(evidence, count, new NpcCreateFactoryState.RequestOrigin());
        }
    }

    static OrderSnapshot orderSnapshot(LorvifenNpcEntity npc, NpcCreateFactoryState state,
                                       NpcCreateJobSettings plan, String material, int legacyHint) {
        boolean tracked = enrolled(npc);
        BlockPos point = new BlockPos(plan.source.x, plan.source.y, plan.source.z);
        BlockPos ticker = new BlockPos(plan.ticker.x, plan.ticker.y, plan.ticker.z);
        boolean bounded = NpcCreateControlProof.bounded(npc);
        NpcCreateLogisticsProof.Snapshot logistics = bounded
                ? NpcCreateLogisticsProof.snapshot(npc, plan, false) : null;
        if (bounded && logistics == null) return null;
        NpcContainerAccess.Access access = NpcVanillaContainerAccess.find(npc, point);
        if (access == null) access = NpcContainerAccess.find((ServerLevel) npc.level(), point, npc);
        if (access == null) return null;
        // Containers over 128 slots are not scanned: enrolled NPCs get no snapshot, and others
        // fall back to the caller's legacyHint with empty evidence.
        if (access.size() > 128) return tracked ? null : new OrderSnapshot("", legacyHint);
        StringBuilder value = tracked ? new StringBuilder(NpcWorkExecution.inventory(npc)).append('|')
                .append(facts(state)).append('|').append(plan.source.key()).append('|')
                .append(plan.ticker.key()).append('|').append(plan.factory.address).append('|')
                .append(npc.level().getBlockState(ticker)).append('|')
                .append(System.identityHashCode(npc.level().getBlockEntity(ticker))) : null;
        // Matching stacks are summed but capped at 64; stacks of 40 and 40 give min(64, 40) = 40,
        // then min(64, 80) = 64.
        int count = 0;
        for (int i = 0; i < access.size(); i++) {
            ItemStack stack = access.peek(i);
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(material)) {
                count = Math.min(64, count + stack.getCount());
            }
            if (tracked) value.append('|').append(i).append(':').append(NpcWorkExecution.item(npc, stack))
                    .append(':').append(stack.getCount());
        }
        if (bounded) value.append('|').append(logistics.evidence());
        // Without a bounded logistics snapshot the origin is a fresh RequestOrigin.
        return new OrderSnapshot(tracked ? NpcWorkExecution.hash(value.toString()) : "", count,
                logistics == null ? new NpcCreateFactoryState.RequestOrigin() : logistics.origin());
    }

    static int available(LorvifenNpcEntity npc, NpcCreateFactoryState state, int slot) {
        ItemStack stack = npc.inventory().getItem(slot);
        if (stack.isEmpty()) return 0;
        String item = NpcWorkExecution.item(npc, stack);
        NpcWorkCargo cargo = npc.workCargo();
        // Example: a slot holding 32 with 20 reserved, of which 8 belong to this batch, gives 32 -
        // 20 + 8 = 20; negative results floor at 0.
        return Math.max(0, stack.getCount() - cargo.reserved(slot, item, null)
                + cargo.factory(slot, item, state.batch));
    }

    private static boolean enrolled(LorvifenNpcEntity npc) {
        return npc.backgroundPermission() || npc.workCargo().present() || npc.cookingCargo().present();
    }

    static boolean bind(LorvifenNpcEntity npc, NpcCreateFactoryState state, NpcCreateFactoryState.Cargo row,
                        NpcWorkPolicy.Address origin, NpcWorkPolicy.Address destination) {
        // A zero-count row needs no items and always binds.
        if (row.count == 0) return true;
        if (row.slot < 0 || row.slot >= npc.inventorySlots()) return false;
        ItemStack stack = npc.inventory().getItem(row.slot);
        if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(row.item)) return false;
        String item = NpcWorkExecution.item(npc, stack);
        // The first successful bind pins the item fingerprint, so later binds fail if the stack in
        // that slot has changed.
        if (!row.fingerprint.isEmpty() && !row.fingerprint.equals(item)) return false;
        row.fingerprint = item;
        int owned = npc.workCargo().factory(row.slot, item, state.batch);
        // Fails when the batch already owns more than the row needs, or the slot cannot supply the
        // full count.
        if (owned > row.count || available(npc, state, row.slot) < row.count) return false;
        if (!enrolled(npc)) return true;
        // Only the shortfall is added: count 10 with 4 already owned reserves 6 more.
        if (owned < row.count) {
            UUID operation = NpcWorkExecution.operation(npc);
            // Without a current operation, the id is derived from NPC, batch, slot and item, so
            // repeated binds of the same row produce the same UUID.
            if (operation == null) operation = UUID.nameUUIDFromBytes((
                    "factory/" + npc.getUUID() + "/" + state.batch + "/" + row.slot + "/" + item)
                    .getBytes(StandardCharsets.UTF_8));
            npc.workCargo().addFactory(operation, item, row.slot, row.count - owned,
                    destination, origin, state.batch, state.definition);
            npc.workCargo().validate();
        }
        return true;
    }

    static void consumed(LorvifenNpcEntity npc, NpcCreateFactoryState state,
                         NpcCreateFactoryState.Cargo row, int moved) {
        int owned = npc.workCargo().factory(row.slot, row.fingerprint, state.batch);
        // For enrolled NPCs, moving more than the batch owns is a state error; otherwise the
        // release is capped at what is owned, so owned 5 and moved 3 releases 3.
        if (enrolled(npc) && owned < moved) throw new IllegalStateException("factory_owned_quantity");
        if (owned > 0) npc.workCargo().factoryConsumed(row.slot, row.fingerprint, state.batch, Math.min(owned, moved));
    }

    private NpcFactoryWork() {}
}
