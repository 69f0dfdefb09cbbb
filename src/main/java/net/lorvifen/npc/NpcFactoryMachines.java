/*
 * Static helpers that tie an NPC's single-material pressing job to four world blocks: a depot, the
 * block two above it, a source container and an output container. prepare checks the NPC's carried
 * cargo, those blocks and a press recipe, then reserves a batch in the per-level NpcFactoryBatches
 * store and sets state.machineManaged. While the batch runs, observe checks depot contents against
 * the recorded counts and fingerprints. inserted, collected and delivered report the NPC's actions
 * back into the batch, and delivered completes it and clears machineManaged. Every block lookup
 * goes through peek, which reads only chunks that are already loaded.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

final class NpcFactoryMachines {
    /**
     * Only x, y and z are copied and the point's dimension is dropped, so callers must already
     * hold the level the point belongs to.
     */
    static BlockPos pos(NpcCreateJobSettings.Point point) {
        return new BlockPos(point.x, point.y, point.z);
    }

    static BlockEntity peek(ServerLevel level, BlockPos target) {
        // Uses getChunkNow, so an unloaded chunk yields null instead of being loaded. floorDiv
        // keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, where plain
        // division would give 0.
        LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(target.getX(), 16), Math.floorDiv(target.getZ(), 16));
        return chunk == null ? null : chunk.getBlockEntity(target);
    }

    /**
     * The count is forced to 1 before encoding, so a stack of 5 and a stack of 1 of the same item
     * hash alike. The fingerprint therefore identifies the kind of item, not the quantity.
     */
    static String fingerprint(ServerLevel level, ItemStack stack) {
        return NpcWorkExecution.hash(
            NpcStackData.encode(
                stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1),
                level.registryAccess()
            )
        );
    }

    static boolean inventory(BlockEntity entity) {
        if (entity == null) {
            return false;
        }
        BlockState state = entity.getBlockState();
        // Matching is by exact class, so subclasses of the barrel or chest block entity are
        // rejected even if their block state fits.
        if (entity.getClass() == BarrelBlockEntity.class) {
            return state.is(Blocks.BARREL);
        }
        // A chest counts only when it is a single chest; either half of a double chest is refused.
        return entity.getClass() == ChestBlockEntity.class
            && state.is(Blocks.CHEST)
            && state.hasProperty((Property) ChestBlock.TYPE)
            && state.getValue((Property) ChestBlock.TYPE) == ChestType.SINGLE;
    }

    /**
     * Returns true without looking at the world when the NPC lacks background permission and the
     * job is not machine-managed. Otherwise both the source and the output must be loaded single
     * chests or barrels.
     */
    static boolean endpoints(LorvifenNpcEntity npc, NpcCreateFactoryState state, NpcCreateJobSettings plan) {
        if (!npc.backgroundPermission() && !state.machineManaged) {
            return true;
        }
        ServerLevel level = (ServerLevel) npc.level();
        return inventory(peek(level, pos(plan.source)))
            && inventory(peek(level, pos(plan.output)));
    }

    /**
     * A custom work site takes priority; otherwise the entry must be located and absolute. x and z
     * are centred with +0.5 while y stays at the block base. Any other entry throws, which
     * rememberPortal and prepare catch.
     */
    private static NpcActorAuthorityPolicy.Location portal(NpcDayCycle.Entry entry) {
        if (entry.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
            return new NpcActorAuthorityPolicy.Location(
                entry.workSite.dimension,
                entry.workSite.point.x + 0.5,
                entry.workSite.point.y,
                entry.workSite.point.z + 0.5
            );
        }
        if (entry.located && !entry.relativeToNpc) {
            return new NpcActorAuthorityPolicy.Location(
                entry.dimension,
                entry.x + 0.5,
                entry.y,
                entry.z + 0.5
            );
        }
        throw new IllegalArgumentException("factory_work_portal_missing");
    }

    /**
     * Flooring undoes the +0.5 centring even for negative positions: -4 becomes -3.5 and floors
     * back to -4, where an int cast would give -3.
     */
    private static NpcCreateJobSettings.Point point(NpcActorAuthorityPolicy.Location at) {
        NpcCreateJobSettings.Point result = new NpcCreateJobSettings.Point();
        result.set = true;
        result.dimension = at.dimension();
        result.x = (int) Math.floor(at.x());
        result.y = (int) Math.floor(at.y());
        result.z = (int) Math.floor(at.z());
        return result;
    }

    /**
     * If portal throws, a freshly constructed Point replaces the old value, so no stale portal
     * from an earlier entry survives.
     */
    static void rememberPortal(NpcCreateFactoryState state, NpcDayCycle.Entry entry) {
        try {
            state.originalPortal = point(portal(entry));
        } catch (RuntimeException ignored) {
            state.originalPortal = new NpcCreateJobSettings.Point();
        }
    }

    /**
     * True only for a work entry of a handled kind with a stage in progress and a job that can no
     * longer be replanned. A remembered portal and a plan must also be present.
     */
    static boolean originalDuty(NpcCreateFactoryState state, NpcDayCycle.Entry entry) {
        return entry.activity == NpcDayCycle.Activity.WORK
            && NpcCreateJobSettings.handles(entry.work.name())
            && !state.stage.isEmpty()
            && (state.machineManaged || !state.canReplanBeforeInsertion())
            && state.originalPortal.set
            && state.plan != null;
    }

    /**
     * With no stored batch, the result is true only when the state was not machine-managed,
     * because nothing needs releasing. With a batch, release needs all of these: ownership,
     * unchanged blocks, a loaded and empty depot, and the store's consent. Only then is
     * machineManaged cleared.
     */
    static boolean abandonUnused(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
        NpcCreateFactoryBatch batch = record(npc, state);
        if (batch == null) {
            return !state.machineManaged;
        }
        ServerLevel level = (ServerLevel) npc.level();
        NpcCreateDepotContents.View view = NpcCreateDepotContents.read(peek(level, pos(batch.depot)));
        if (
            batch.owner.equals(npc.getUUID().toString())
            && original(level, batch)
            && view != null
            && view.empty()
            && NpcFactoryBatches.get(level).abandonUnused(batch)
        ) {
            state.machineManaged = false;
            return true;
        }
        return false;
    }

    static NpcCreateFactoryBatch record(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
        // Returns null on a non-server level or an empty batch id. It can also return null when
        // the store holds no batch with that id.
        return npc.level() instanceof ServerLevel level && !state.batch.isEmpty()
            ? NpcFactoryBatches.get(level).find(state.batch)
            : null;
    }

    static boolean detached(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
        NpcCreateFactoryBatch batch = record(npc, state);
        // A batch counts as detached-capable only while it is managed, still stored, owned by this
        // NPC and free of any fault.
        return state.machineManaged
            && batch != null
            && batch.owner.equals(npc.getUUID().toString())
            && batch.fault.isEmpty();
    }

    /**
     * Returns "" when the batch is ready or no batch is needed, and otherwise a reason code. An
     * existing batch is resumed first. A missing batch on a managed state is a fault. A new batch
     * is attempted only with background permission and an unquarantined store.
     */
    static String prepare(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCreateFactoryState state) {
        ServerLevel level = (ServerLevel) npc.level();
        NpcFactoryBatches store = NpcFactoryBatches.get(level);
        NpcCreateFactoryBatch previous = record(npc, state);
        if (previous != null) {
            if (
                !previous.owner.equals(npc.getUUID().toString())
                || !previous.definition.equals(state.definition)
                || !previous.fault.isEmpty()
            ) {
                state.fault = "factory_batch_changed";
                return "changed";
            }
            // Resuming re-marks the state as managed. The blocks must still be the recorded ones,
            // or the result is "changed".
            state.machineManaged = true;
            return original(level, previous) ? "" : "changed";
        }
        if (state.machineManaged) {
            state.fault = "factory_batch_missing";
            return "changed";
        }
        if (!npc.backgroundPermission()) {
            return "";
        }
        if (store.quarantined()) {
            return "changed";
        }
        NpcCreateJobSettings plan = state.plan;
        NpcCreateFactorySettings factory = plan.factory;
        // Only nonzero cargo rows count. The job qualifies only with exactly one material whose
        // count and item match the single row, and with the depot serving as both the input and
        // the result location.
        List<NpcCreateFactoryState.Cargo> rows = state.cargo.stream().filter(row -> row.count > 0).toList();
        if (
            factory.materials.size() != 1
            || !factory.input.key().equals(factory.result.key())
            || rows.size() != 1
            || rows.get(0).count != factory.materials.get(0).count
            || !rows.get(0).item.equals(factory.materials.get(0).item)
        ) {
            return "unavailable";
        }
        NpcCreateFactoryState.Cargo row = rows.get(0);
        ItemStack input = npc.inventory().getItem(row.slot);
        // The stack in the recorded slot must still hold at least the planned count and hash to
        // the planned fingerprint.
        if (
            input.isEmpty()
            || input.getCount() < row.count
            || !row.fingerprint.equals(fingerprint(level, input))
        ) {
            return "cargo_changed";
        }
        BlockEntity depot = peek(level, pos(factory.input));
        // The press is looked up two blocks above the depot. The stored batch.press repeats the
        // same +2 offset further down.
        BlockEntity press = peek(level, pos(factory.input).above(2));
        BlockEntity source = peek(level, pos(plan.source));
        BlockEntity output = peek(level, pos(plan.output));
        if (depot == null || press == null || !inventory(source) || !inventory(output)) {
            return "unavailable";
        }
        if (!NpcFactoryMachineGate.hooked(press)) {
            return "unavailable";
        }
        // "processing" is reported separately from "unavailable" because the press is usable but
        // busy.
        if (NpcFactoryMachineGate.running(press)) {
            return "processing";
        }
        // A finished batch of this NPC's at the same depot, with unchanged blocks, is quieted
        // before the depot emptiness check.
        NpcCreateFactoryBatch finished = store.at(pos(factory.input));
        if (
            finished != null
            && finished.phase.equals("COMPLETE")
            && finished.owner.equals(npc.getUUID().toString())
            && original(level, finished)
        ) {
            store.quiet(finished);
        }
        NpcCreateDepotContents.View contents = NpcCreateDepotContents.read(depot);
        // A null view means the depot contents could not be read; both that and leftover items
        // refuse the job.
        if (contents == null || !contents.empty()) {
            return "input_full";
        }
        NpcCreatePressRecipes.Proof recipe = NpcCreatePressRecipes.inspect(
            level,
            press,
            input,
            row.count,
            factory.resultCount,
            factory.resultItem
        );
        if (recipe == null) {
            return "unavailable";
        }
        try {
            // A remembered portal is reused so the domain stays anchored where the duty began;
            // otherwise it is computed from the entry.
            NpcActorAuthorityPolicy.Location at = state.originalPortal.set
                ? new NpcActorAuthorityPolicy.Location(state.originalPortal.dimension, state.originalPortal.x + 0.5, state.originalPortal.y, state.originalPortal.z + 0.5)
                : portal(entry);
            NpcWorkDomainRegistry.Domain domain = NpcWorkDomainRegistry.factory(plan, at);
            String json = NpcSettings.GSON.toJson(domain);
            // The serialized domain is capped at 4096 characters.
            if (json.length() > 4096) {
                return "unavailable";
            }
            NpcCreateFactoryBatch batch = new NpcCreateFactoryBatch();
            batch.id = state.batch;
            batch.owner = npc.getUUID().toString();
            batch.job = state.job;
            batch.definition = state.definition;
            batch.domain = json;
            batch.portal = point(at);
            batch.source = plan.source.copy();
            batch.depot = factory.input.copy();
            batch.press = factory.input.copy();
            batch.press.y += 2;
            batch.output = plan.output.copy();
            batch.inputItem = row.item;
            batch.inputFingerprint = row.fingerprint;
            batch.inputTemplate = NpcStackData.encode(input.copyWithCount(1), level.registryAccess());
            batch.inputTotal = row.count;
            batch.outputItem = factory.resultItem;
            batch.outputTotal = factory.resultCount;
            batch.outputFingerprint = fingerprint(level, recipe.result());
            batch.recipe = recipe.definition();
            // Identities are ensured on all four blocks so that original can later detect a
            // replaced block.
            batch.depotIdentity = NpcFactoryIdentityData.ensure(depot);
            batch.pressIdentity = NpcFactoryIdentityData.ensure(press);
            batch.sourceIdentity = NpcFactoryIdentityData.ensure(source);
            batch.outputIdentity = NpcFactoryIdentityData.ensure(output);
            NpcActorAuthorityPolicy.State authority = NpcActorAuthorityService.store(level.getServer()).state(npc.getUUID());
            // The authority store's current epoch is preferred, falling back to the NPC's own
            // epoch. authorized later rejects any token older than this.
            batch.acceptedEpoch = authority == null ? npc.actorAuthorityEpoch() : authority.token().epoch();
            batch.machineQuiet = true;
            // validate and every other step in this block can throw. The catch below turns any
            // RuntimeException into "unavailable".
            batch.validate();
            store.retireCompleted(level, npc.getUUID(), npc.workOrdinal());
            // If reserve fails, the result is "occupied" and machineManaged stays false.
            if (!store.reserve(batch)) {
                return "occupied";
            }
            state.machineManaged = true;
            return "";
        } catch (RuntimeException unavailable) {
            return "unavailable";
        }
    }

    static boolean original(ServerLevel level, NpcCreateFactoryBatch batch) {
        // The dimension is compared only against the depot's, and every recorded block must still
        // match its stored identity.
        return level.dimension().identifier().toString().equals(batch.depot.dimension)
            && NpcFactoryIdentityData.matches(peek(level, pos(batch.depot)), batch.depotIdentity)
            && NpcFactoryIdentityData.matches(peek(level, pos(batch.press)), batch.pressIdentity)
            && NpcFactoryIdentityData.matches(peek(level, pos(batch.source)), batch.sourceIdentity)
            && NpcFactoryIdentityData.matches(peek(level, pos(batch.output)), batch.outputIdentity);
    }

    /**
     * Faults the batch with a reason code and returns false at the first failed check, in this
     * order: blocks, depot layout, foreign items, then quantities.
     */
    static boolean observe(ServerLevel level, NpcCreateFactoryBatch batch) {
        if (!original(level, batch)) {
            NpcFactoryBatches.get(level).fault(batch, "original_device_changed");
            return false;
        }
        NpcCreateDepotContents.View view = NpcCreateDepotContents.read(peek(level, pos(batch.depot)));
        if (view == null) {
            NpcFactoryBatches.get(level).fault(batch, "depot_layout_changed");
            return false;
        }
        int input = 0;
        int output = 0;
        // Every depot stack must be either the input or the output item, and anything else is a
        // foreign item.
        for (ItemStack stack : view.items()) {
            String fp = fingerprint(level, stack);
            if (fp.equals(batch.inputFingerprint)) {
                input += stack.getCount();
            } else if (fp.equals(batch.outputFingerprint)) {
                output += stack.getCount();
            } else {
                NpcFactoryBatches.get(level).fault(batch, "depot_item_changed");
                return false;
            }
        }
        // More input than was inserted, or more output than the batch can ever produce, means
        // items were added from outside.
        if (input > batch.inserted || output + batch.collected > batch.outputTotal) {
            NpcFactoryBatches.get(level).fault(batch, "depot_quantity_changed");
            return false;
        }
        // Once the batch has reached DELIVER or COMPLETE, any input item in the depot is foreign.
        if (Set.of("DELIVER", "COMPLETE").contains(batch.phase) && input > 0) {
            NpcFactoryBatches.get(level).fault(batch, "foreign_input_after_processing");
            return false;
        }
        if (batch.phase.equals("WAIT") || batch.phase.equals("OBSERVED")) {
            // Remaining input plus produced output must account for every inserted item at the recipe ratio.
            long accounted = (long) input * batch.outputTotal + (long) (output + batch.collected) * batch.inputTotal;
            // Example: with inputTotal 4, outputTotal 2 and inserted 4, two input items left plus
            // one output give 2*2 + 1*4 = 8 = 4*2. Long arithmetic keeps the products from
            // overflowing.
            if (accounted != (long) batch.inserted * batch.outputTotal) {
                NpcFactoryBatches.get(level).fault(batch, "depot_quantity_changed");
                return false;
            }
            int old = batch.observed;
            String phase = batch.phase;
            batch.observe(output, batch.outputFingerprint);
            // The store is marked changed only when observe actually moved the observed count or
            // the phase.
            if (old != batch.observed || !phase.equals(batch.phase)) {
                NpcFactoryBatches.get(level).changed();
            }
        }
        // The machine is quieted once all output has been seen, the depot has settled and the
        // press has stopped.
        if (
            batch.fault.isEmpty()
            && batch.observed == batch.outputTotal
            && view.settled()
            && !NpcFactoryMachineGate.running(peek(level, pos(batch.press)))
        ) {
            NpcFactoryBatches.get(level).quiet(batch);
        }
        return batch.fault.isEmpty();
    }

    /**
     * Rechecks that the stored recipe still applies. The decoded input template must hash to the
     * stored fingerprint, and the press must yield the same recipe definition and result
     * fingerprint. Any RuntimeException yields false.
     */
    static boolean recipe(ServerLevel level, NpcCreateFactoryBatch batch) {
        try {
            ItemStack input = NpcStackData.decode(batch.inputTemplate, level.registryAccess());
            if (input.isEmpty() || !batch.inputFingerprint.equals(fingerprint(level, input))) {
                return false;
            }
            NpcCreatePressRecipes.Proof proof = NpcCreatePressRecipes.inspect(
                level,
                peek(level, pos(batch.press)),
                input,
                batch.inputTotal,
                batch.outputTotal,
                batch.outputItem
            );
            return proof != null
                && proof.definition().equals(batch.recipe)
                && fingerprint(level, proof.result()).equals(batch.outputFingerprint);
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    static boolean authorized(ServerLevel level, NpcCreateFactoryBatch batch) {
        MinecraftServer server = level.getServer();
        UUID id;
        try {
            // An owner string that is not a UUID can never be authorized.
            id = UUID.fromString(batch.owner);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State state = store.state(id);
        // Authority must be stable, no older than the accepted epoch, durable and not suspended.
        if (
            state == null
            || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || state.token().epoch() < batch.acceptedEpoch
            || !store.durable(id)
            || NpcWorkExecution.suspended(server, id)
        ) {
            return false;
        }
        // A world-entity owner must be loaded in this level, have background enabled and be
        // affectable. A virtual owner defers to the background service, and any other owner kind
        // is refused.
        if (state.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY) {
            return level.getEntity(id) instanceof LorvifenNpcEntity npc
                && npc.backgroundEnabled()
                && NpcActorAuthorityService.canAffect(npc);
        }
        return state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
            && NpcBackgroundExecutionService.backgroundAuthorized(server, id);
    }

    /**
     * A zero amount or an unmanaged state is a no-op, while a managed state without its batch
     * throws.
     */
    static void inserted(LorvifenNpcEntity npc, NpcCreateFactoryState state, int actual) {
        if (!state.machineManaged || actual == 0) {
            return;
        }
        NpcCreateFactoryBatch batch = record(npc, state);
        if (batch == null) {
            throw new IllegalStateException("factory_batch_missing");
        }
        batch.accepted(actual);
        batch.machineQuiet = false;
        NpcFactoryBatches store = NpcFactoryBatches.get((ServerLevel) npc.level());
        store.changed();
        // The inserted total must equal inputTotal right after this call. If accepted leaves it at
        // 3 of 4, both the batch and the state are faulted.
        if (batch.inserted != batch.inputTotal) {
            store.fault(batch, "partial_native_acceptance");
            state.fault = "partial_native_acceptance";
        }
    }

    /**
     * Adds no fault check of its own; over-collection is caught by observe through output +
     * collected > outputTotal.
     */
    static void collected(LorvifenNpcEntity npc, NpcCreateFactoryState state, int actual) {
        if (!state.machineManaged || actual == 0) {
            return;
        }
        NpcCreateFactoryBatch batch = record(npc, state);
        if (batch == null) {
            throw new IllegalStateException("factory_batch_missing");
        }
        batch.collected(actual);
        NpcFactoryBatches.get((ServerLevel) npc.level()).changed();
    }

    static void delivered(LorvifenNpcEntity npc, NpcCreateFactoryState state) {
        if (!state.machineManaged) {
            return;
        }
        NpcCreateFactoryBatch batch = record(npc, state);
        if (batch == null) {
            throw new IllegalStateException("factory_batch_missing");
        }
        // Completes the batch and stamps the work ordinal. It then releases the state and tells
        // the background service that the settings changed.
        NpcFactoryBatches.get((ServerLevel) npc.level()).complete(batch);
        batch.completedOrdinal = npc.workOrdinal();
        state.machineManaged = false;
        NpcBackgroundExecutionService.settingsChanged(npc);
    }

    private NpcFactoryMachines() {}
}
