/*
 * Runs one NPC through batches of a factory job. On each tick it checks whether the schedule entry
 * changed, keeps a lease on the factory's input and result blocks, and settles outstanding
 * logistics orders. It then hands the tick to the batch stage machine, the supply loop or the
 * automation helper. The stage machine stores its stage in `state.stage` and moves from empty to
 * GATHER (reserve or fetch materials, or order them), INSERT (fill the factory input), WAIT (pull
 * results out) and DELIVER (store them at the output), then back to empty. Every container move is
 * wrapped in a work effect that is prepared before it and finished after it. A rotating slot
 * cursor, retry and poll timers and a per-container count cache spread scanning across ticks.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcKineticWorkState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateFactoryController {
    /**
     * Persisted batch state (stage, cargo, requests, plan, fault). It is replaced as a whole by
     * load.
     */
    private NpcCreateFactoryState state = new NpcCreateFactoryState();
    private final NpcCreateAutomation automation = new NpcCreateAutomation();
    /**
     * Path started by approach. stop only halts navigation while this path is still current, so a
     * path set by another behaviour is left alone.
     */
    private Path ownedPath;
    /**
     * Game time before which approach will not navigate again: 20 ticks after a try, or 1 when
     * navigation was deferred.
     */
    private long retry;
    /**
     * Earliest game time at which WAIT may poll the result container again. Polls are spaced 10
     * ticks apart.
     */
    private long poll;
    /**
     * Rotating container slot index shared by insert and fetch. It is reset to 0 at stage changes,
     * so each stage starts at slot 0.
     */
    private int cursor;
    /**
     * Set only by carry, so clearCarry clears the carried item only when this controller set it.
     */
    private boolean carried;
    /**
     * Whether this controller counts itself as holding the station lease. load derives it from the
     * stage, and keepLease and process set it.
     */
    private boolean stationOwned;
    /**
     * Identity cache: the signature is rebuilt only when a different Entry object is passed to
     * execute.
     */
    private NpcDayCycle.Entry cachedEntry;
    private String cachedSignature = "";

    /**
     * Count of one item in one container, built up a few slots per call. The block entity seen at
     * the start is kept, so a replaced block entity restarts the scan.
     */
    private static final class CountScan {
        NpcContainerAccess.Access access;
        Object entity;
        int index;
        int count;
        /**
         * Game time when the scan completed. A completed scan is reused for fewer than 20 ticks.
         */
        long at;
        boolean complete;
    }

    /**
     * Keyed by point key, "|", and item id. invalidate drops every key for a point after items
     * move there.
     */
    private final Map<String, CountScan> counts = new HashMap<>();
    /**
     * Last status key. approach writes it itself, so callers return this field as it stands.
     */
    private String status = "factory.status.idle";

    /**
     * True while a valve is pending, or while a batch the NPC handles by hand (not
     * machine-managed) is in INSERT, WAIT or DELIVER. Example: stage "WAIT" with machineManaged
     * false gives true; stage "GATHER" gives false unless a valve is pending.
     */
    public boolean handoffBusy() {
        return state.pendingValve
            || !state.machineManaged && Set.of("INSERT", "WAIT", "DELIVER").contains(state.stage);
    }
    public NpcCreateFactoryState state() { return state; }
    /**
     * A null value gives a fresh state. Any stage other than empty or GATHER is assumed to hold
     * the lease, which matches keepLease, so a later releaseStation gives it back.
     */
    public void load(NpcCreateFactoryState value) {
        state = value == null ? new NpcCreateFactoryState() : value;
        stationOwned = !state.stage.isEmpty() && !state.stage.equals("GATHER");
    }

    private void stop(LorvifenNpcEntity npc) {
        if (ownedPath != null && npc.getNavigation().getPath() == ownedPath) npc.getNavigation().stop();
        ownedPath = null;
    }

    /**
     * Shows the slot's stack in the main hand and records that this controller set it.
     */
    private void carry(LorvifenNpcEntity npc, int slot) {
        npc.itemCarry(slot, NpcTransferSettings.Hand.MAIN);
        carried = true;
    }

    private void clearCarry(LorvifenNpcEntity npc) {
        if (carried) {
            npc.clearItemCarry();
            carried = false;
        }
    }

    /**
     * Releases the lease only while held, so calling it twice does nothing the second time.
     */
    private void releaseStation(LorvifenNpcEntity npc) {
        if (stationOwned) {
            NpcCreateFactoryLeases.release(npc);
            stationOwned = false;
        }
    }

    /**
     * A batch past GATHER keeps its station through the pause, so the input and result cannot be
     * taken mid-batch. Otherwise the lease is given up.
     */
    public void pause(LorvifenNpcEntity npc) {
        stop(npc);
        automation.pause(npc, state);
        if (!state.stage.isEmpty() && !state.stage.equals("GATHER")) keepLease(npc);
        else releaseStation(npc);
        clearCarry(npc);
    }

    /**
     * Same rule as pause, except that a dead NPC always gives up its lease.
     */
    public void release(LorvifenNpcEntity npc) {
        stop(npc);
        automation.release(npc, state);
        if (!state.stage.isEmpty() && !state.stage.equals("GATHER") && npc.isAlive()) keepLease(npc);
        else releaseStation(npc);
        clearCarry(npc);
    }

    /**
     * Stores the prefixed key in `status` and returns it, so a call can be written straight into a
     * return.
     */
    private String status(String value) {
        status = "factory.status." + value;
        return status;
    }

    private static BlockPos pos(NpcCreateJobSettings.Point point) {
        return new BlockPos(point.x, point.y, point.z);
    }

    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * A point is usable only if it is set, is in the NPC's current dimension, sits in a loaded
     * chunk and is within action range. A null point is unusable.
     */
    private boolean point(LorvifenNpcEntity npc, NpcCreateJobSettings.Point point) {
        return point != null && point.set
            && npc.level().dimension().identifier().toString().equals(point.dimension)
            && npc.level().hasChunkAt(pos(point)) && NpcActionRange.allows(npc, pos(point));
    }

    /**
     * Arrival means within 2.5 blocks of the block centre (6.25 squared) with the block visible
     * from the eyes; the NPC then stops and faces the centre. Otherwise it re-navigates at most
     * every 20 ticks at speed .8 and returns false with status "approaching", or "target" when the
     * point is unusable.
     */
    private boolean approach(LorvifenNpcEntity npc, NpcCreateJobSettings.Point point) {
        if (!point(npc, point)) {
            stop(npc);
            status("target");
            return false;
        }
        BlockPos at = pos(point);
        if (npc.position().distanceToSqr(Vec3.atCenterOf(at)) <= 6.25
            && NpcBlockWork.visible(npc, at, npc.getEyePosition())) {
            stop(npc);
            npc.getLookControl().setLookAt(at.getX() + .5, at.getY() + .5, at.getZ() + .5);
            return true;
        }
        long now = npc.level().getGameTime();
        if (now >= retry) {
            retry = now + 20;
            if (NpcActionRange.navigate(npc, at, .8)) ownedPath = npc.getNavigation().getPath();
            // A deferred navigation is retried on the next tick instead of waiting 20.
            if (NpcActionRange.deferred(npc)) retry = now + 1;
        }
        status("approaching");
        return false;
    }

    /**
     * Sums the counts of stacks whose registry id matches. Components are ignored.
     */
    private static int inventory(LorvifenNpcEntity npc, String item) {
        int count = 0;
        for (int i = 0; i < npc.inventorySlots(); i++) {
            ItemStack stack = npc.inventory().getItem(i);
            if (!stack.isEmpty() && id(stack).equals(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Units already promised from this slot, so the same items are not reserved twice.
     */
    private int reserved(int slot) {
        int count = 0;
        for (NpcCreateFactoryState.Cargo row : state.cargo) if (row.slot == slot) count += row.count;
        return count;
    }

    /**
     * Units promised for this item across all slots.
     */
    private int reserved(String item) {
        int count = 0;
        for (NpcCreateFactoryState.Cargo row : state.cargo) if (row.item.equals(item)) count += row.count;
        return count;
    }

    /**
     * Adds count units of one slot to the cargo. It merges into a row with the same slot, item and
     * fingerprint, otherwise it makes a new row, and NpcFactoryWork.bind must accept the row with
     * the origin and destination addresses. A count of zero or less succeeds without a change.
     */
    private boolean reserve(
        LorvifenNpcEntity npc,
        String item,
        int slot,
        int count,
        BlockPos origin,
        BlockPos destination
    ) {
        if (count <= 0) return true;
        String fingerprint = NpcWorkExecution.item(npc, npc.inventory().getItem(slot));
        for (NpcCreateFactoryState.Cargo row : state.cargo)
            if (row.slot == slot && row.item.equals(item) && row.fingerprint.equals(fingerprint)) {
                // If bind refuses, the count goes back. Example: a row of 5 in slot 3 plus 2
                // becomes 7; a refusal restores 5 and returns false.
                int previous = row.count;
                row.count += count;
                if (NpcFactoryWork.bind(npc, state, row,
                    NpcWorkExecution.address(npc, origin, -1),
                    NpcWorkExecution.address(npc, destination, -1))) return true;
                row.count = previous;
                return false;
            }
        NpcCreateFactoryState.Cargo row = new NpcCreateFactoryState.Cargo();
        row.item = item;
        row.fingerprint = fingerprint;
        row.slot = slot;
        row.count = count;
        // A new row is added only after bind accepts it, so a refused row leaves no trace.
        if (!NpcFactoryWork.bind(npc, state, row,
            NpcWorkExecution.address(npc, origin, -1),
            NpcWorkExecution.address(npc, destination, -1))) return false;
        state.cargo.add(row);
        return true;
    }

    /**
     * Rebinds every row from its slot at the NPC's current position. The target is the factory
     * input during GATHER and INSERT and the output otherwise. Any refusal makes process report
     * cargo_changed.
     */
    private boolean cargoValid(LorvifenNpcEntity npc) {
        NpcCreateJobSettings.Point target = state.stage.equals("GATHER") || state.stage.equals("INSERT")
            ? state.plan.factory.input : state.plan.output;
        for (NpcCreateFactoryState.Cargo row : state.cargo)
            if (!NpcFactoryWork.bind(npc, state, row,
                NpcWorkExecution.address(npc, npc.blockPosition(), row.slot),
                NpcWorkExecution.address(npc, pos(target), -1))) return false;
        return true;
    }

    /**
     * Before a batch starts, or during GATHER, no lease is needed, so this returns true. Otherwise
     * it acquires input and result; the OR-assign lets success set stationOwned while a failure
     * leaves it unchanged.
     */
    private boolean keepLease(LorvifenNpcEntity npc) {
        if (state.plan == null || state.stage.isEmpty() || state.stage.equals("GATHER")) return true;
        boolean owned = NpcCreateFactoryLeases.acquire(npc,
            List.of(state.plan.factory.input, state.plan.factory.result));
        stationOwned |= owned;
        return owned;
    }

    /**
     * Registry id of the block at the point, or empty when the point is unusable. process keeps it
     * from batch start to detect a swapped block.
     */
    private String block(LorvifenNpcEntity npc, NpcCreateJobSettings.Point point) {
        return point(npc, point)
            ? BuiltInRegistries.BLOCK.getKey(npc.level().getBlockState(pos(point)).getBlock()).toString()
            : "";
    }

    /**
     * Starts a new job occurrence: counters, control flags and the count cache are reset, and a
     * fresh kinetic run record is made.
     */
    private void begin(NpcDayCycle.Entry entry, LorvifenNpcEntity npc, String signature) {
        state.job = entry.workSite.id;
        state.occurrence = npc.scheduleOccurrence(entry);
        state.signature = signature;
        state.completed = 0;
        state.inspection = 0;
        state.readyAt = 0;
        state.active = false;
        state.controlKnown = false;
        state.applied = false;
        state.desired = false;
        counts.clear();
        // A Gson round trip gives the batch its own plan object, so later edits to the entry's job
        // do not reach a running batch.
        state.plan = NpcSettings.GSON.fromJson(NpcSettings.GSON.toJson(entry.createJob),
            NpcCreateJobSettings.class);
        state.control = new NpcKineticWorkState.Run();
        NpcFactoryMachines.rememberPortal(state, entry);
    }

    public String tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        // The order-device-changed fault is cleared so work can resume.
        if (state.fault.equals("factory_order_original_device_changed")) state.fault = "";
        if (!state.fault.isEmpty()) return status("changed");
        try {
            return execute(npc, entry);
        } catch (RuntimeException | LinkageError unknown) {
            state.fault = "factory_native_result_unknown";
            LorvifenNpc.LOGGER.warn("Factory work paused with original state preserved", unknown);
            return status("changed");
        }
    }

    private String execute(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        // An uncertain control outcome halts everything before level or signature checks.
        if (state.control.uncertain) return status("changed");
        if (!(npc.level() instanceof ServerLevel level) || !NpcCreateFactoryAccess.available())
            return status("unavailable");
        if (cachedEntry != entry) {
            cachedEntry = entry;
            // The reverse flag is part of the signature only for CREATE_CONTROL work, so flipping
            // it restarts control jobs alone.
            cachedSignature = entry.work.name() + entry.createJob.signature()
                + entry.createJob.factory.signature()
                + (entry.work == NpcDayCycle.Work.CREATE_CONTROL ? ":" + entry.kinetics.reverse : "");
        }
        String signature = cachedSignature;
        // A change means a different work site, schedule occurrence or job signature.
        boolean changed = !state.job.equals(entry.workSite.id)
            || state.occurrence != npc.scheduleOccurrence(entry)
            || !state.signature.equals(signature);
        if (changed && state.canReplanBeforeInsertion()) {
            // Abandon unused machines first; the plan is reset only once that succeeds.
            if (!NpcFactoryMachines.abandonUnused(npc, state)) return status("finishing");
            // Teardown order: navigation, carried item, lease record, then cargo held by the
            // work-cargo ledger for this batch, and last the batch fields.
            stop(npc);
            clearCarry(npc);
            NpcCreateFactoryLeases.deleted(npc);
            stationOwned = false;
            npc.workCargo().releaseFactory(state.batch);
            state.cargo.clear();
            state.stage = "";
            state.received = 0;
            state.batch = "";
            state.definition = "";
        }
        // The lease is confirmed before requests are reconciled. If it is lost the tick ends as
        // "occupied".
        if (!keepLease(npc)) return status("occupied");
        reconcileRequests(npc, level);
        if (!state.fault.isEmpty()) return status("changed");
        // A new occurrence begins only when no batch is running. Automation is released first, and
        // an uncertain control or pending valve delays the start to a later tick.
        if (changed && state.stage.isEmpty()) {
            automation.release(npc, state);
            if (state.control.uncertain) return status("changed");
            if (state.pendingValve) return status("finishing");
            releaseStation(npc);
            begin(entry, npc, signature);
        }
        // A batch in progress always resumes in process, even if the entry's work kind has since
        // changed.
        if (!state.stage.isEmpty() || entry.work == NpcDayCycle.Work.CREATE_PROCESS)
            return process(npc, level, entry);
        if (entry.work == NpcDayCycle.Work.CREATE_SUPPLY)
            return supply(npc, level, entry.createJob);
        return automation.tick(npc, entry, state);
    }

    private String process(LorvifenNpcEntity npc, ServerLevel level, NpcDayCycle.Entry entry) {
        // The plan copied at begin wins over the live entry. The live entry is used only before
        // any plan exists.
        NpcCreateJobSettings p = state.plan == null ? entry.createJob : state.plan;
        NpcCreateFactorySettings f = p.factory;
        if (!NpcFactoryMachines.endpoints(npc, state, p)) return status("unavailable");
        // Start of a new batch: all checks here must pass before the stage becomes GATHER.
        if (state.stage.isEmpty()) {
            // Example: batch 3, repeat false, completed 3 gives "complete".
            if (!p.repeat && state.completed >= p.batch) return status("complete");
            if (level.getGameTime() < state.readyAt) return status("waiting");
            // Source and input, and output and result, must be different storages, so a batch
            // never draws from its own factory input or delivers into its result slot.
            if (!point(npc, p.source) || !point(npc, p.output)
                || !point(npc, f.input) || !point(npc, f.result)
                || NpcCreateStorageIdentity.same(level, p.source, f.input)
                || NpcCreateStorageIdentity.same(level, p.output, f.result)) return status("target");
            // A material equal to the result item is refused, since WAIT could not tell the two
            // apart.
            if (f.materials.stream().anyMatch(m -> m.item.equals(f.resultItem)))
                return status("ambiguous_result");
            if (!NpcCreateFactoryLeases.acquire(npc, List.of(f.input, f.result)))
                return status("occupied");
            stationOwned = true;
            // -1 means the count scan is still running. Leftover result items block the start,
            // because WAIT would count them as this batch's output.
            int existing = containerCount(npc, level, f.result, f.resultItem);
            if (existing < 0) return status("checking");
            if (existing > 0) return status("output_occupied");
            state.batch = "";
            state.definition = "";
            NpcFactoryWork.batch(state);
            state.stage = "GATHER";
            state.cargo.clear();
            state.received = 0;
            // Block ids are recorded so a later tick can report "changed" if either block was
            // replaced.
            state.inputBlock = block(npc, f.input);
            state.resultBlock = block(npc, f.result);
            state.started = level.getGameTime();
        }
        // Endpoints, block identity, lease and cargo bindings are checked again on every tick of
        // the batch.
        if (!point(npc, f.input) || !point(npc, f.result) || !point(npc, p.output)) return status("target");
        if (!state.inputBlock.equals(block(npc, f.input))
            || !state.resultBlock.equals(block(npc, f.result))) return status("changed");
        if (!NpcCreateFactoryLeases.acquire(npc, List.of(f.input, f.result))) return status("occupied");
        stationOwned = true;
        NpcFactoryWork.batch(state);
        if (!cargoValid(npc)) {
            stop(npc);
            return status("cargo_changed");
        }
        if (state.machineManaged) {
            // Machine-managed batches also need a record that exists, has no fault and passes
            // observation.
            NpcCreateFactoryBatch batch = NpcFactoryMachines.record(npc, state);
            if (batch == null || !batch.fault.isEmpty() || !NpcFactoryMachines.observe(level, batch))
                return status("changed");
        }
        // GATHER reserves each material fully before moving on. The first material still short
        // starts a fetch or an order and ends the tick, so the stage reaches INSERT only once
        // every material is reserved.
        if (state.stage.equals("GATHER")) {
            for (NpcCreateFactorySettings.Material material : f.materials) {
                int missing = material.count - reserved(material.item);
                for (int i = 0; i < npc.inventorySlots() && missing > 0; i++) {
                    ItemStack stack = npc.inventory().getItem(i);
                    if (!stack.isEmpty() && id(stack).equals(material.item)) {
                        // The usable amount is what work accounting reports as available, minus
                        // what is already reserved, clamped to 0..missing. Example: need 8, 3
                        // reserved, slot available 4 with none reserved gives amount 4 and missing
                        // 1.
                        int amount = Math.max(0, Math.min(missing,
                            NpcFactoryWork.available(npc, state, i) - reserved(i)));
                        if (!reserve(npc, material.item, i, amount, npc.blockPosition(), pos(f.input)))
                            return status("cargo_changed");
                        missing -= amount;
                    }
                }
                if (missing > 0) {
                    // With auto supply, an empty source (count 0, capped at 64) sends the NPC to
                    // the ticker to order. Any stock falls through to a fetch.
                    if (f.autoSupply) {
                        int stock = containerCount(npc, level, p.source, material.item);
                        if (stock < 0) return status("checking");
                        if (stock == 0) {
                            if (!approach(npc, p.ticker)) return status;
                            return request(npc, level, p, material, reserved(material.item));
                        }
                    }
                    // At most one stack is fetched per tick. A NONE result maps to "materials".
                    if (!approach(npc, p.source)) return status;
                    FetchResult fetched = fetch(npc, level, p.source, material.item, missing);
                    return status(fetched == FetchResult.RETURNED ? "gathering"
                        : fetched == FetchResult.WAITING ? "waiting"
                        : fetched == FetchResult.INVENTORY_FULL ? "inventory_full"
                        : fetched == FetchResult.CHANGED ? "cargo_changed" : "materials");
                }
            }
            // Fetches may have credited requests, so they are reconciled again before leaving
            // GATHER.
            reconcileRequests(npc, level);
            if (!state.fault.isEmpty()) return status("changed");
            // A non-empty proof is a status key that blocks the stage. It is checked again on each
            // INSERT tick.
            String proof = NpcFactoryMachines.prepare(npc, entry, state);
            if (!proof.isEmpty()) return status(proof);
            state.stage = "INSERT";
            cursor = 0;
        }
        if (state.stage.equals("INSERT")) {
            String proof = NpcFactoryMachines.prepare(npc, entry, state);
            if (!proof.isEmpty()) return status(proof);
            if (!approach(npc, f.input)) return status;
            NpcContainerAccess.Access access = NpcContainerAccess.find(level, pos(f.input), npc, true);
            if (access == null) return status("target");
            // Rows are inserted in order. A partial row ends the tick as "input_full", and the
            // next tick resumes at the advanced cursor.
            for (NpcCreateFactoryState.Cargo row : state.cargo) {
                if (row.count <= 0) continue;
                npc.inventory().getItem(row.slot);
                carry(npc, row.slot);
                int moved = insert(npc, access, row, f.input, "factory_insert");
                if (moved < 0) return status("waiting");
                // A move invalidates the cached counts for the input container.
                if (moved > 0) invalidate(f.input);
                npc.inventoryChanged();
                if (row.count > 0) return status("input_full");
            }
            // Cargo is cleared and WAIT starts only after every row reaches zero. started then
            // times the processing.
            state.cargo.clear();
            state.stage = "WAIT";
            state.started = level.getGameTime();
            cursor = 0;
            clearCarry(npc);
        }
        if (state.stage.equals("WAIT")) {
            if (!approach(npc, f.result)) return status;
            // Between polls, an "inventory_full" status is kept rather than being overwritten with
            // "processing".
            if (level.getGameTime() < poll)
                return status.equals("factory.status.inventory_full") ? status : status("processing");
            poll = level.getGameTime() + 10;
            FetchResult fetched = fetch(npc, level, f.result, f.resultItem, f.resultCount - state.received);
            if (fetched == FetchResult.INVENTORY_FULL) return status("inventory_full");
            if (fetched == FetchResult.CHANGED) return status("cargo_changed");
            if (fetched == FetchResult.RETURNED) {
                // received is recomputed from the reserved result cargo, not added up. Example:
                // resultCount 4 and a fetch of 3 give 3, so the stage stays WAIT; one more unit
                // gives 4 and DELIVER.
                state.received = reserved(f.resultItem);
                if (state.received >= f.resultCount) {
                    state.stage = "DELIVER";
                    cursor = 0;
                }
            }
            // A timeout is only reported: the stage stays WAIT and polling goes on. Example:
            // started 1000, timeout 200, time 1200 gives "process_timeout".
            if (state.stage.equals("WAIT"))
                return status(level.getGameTime() - state.started >= f.timeout
                    ? "process_timeout" : "processing");
        }
        // DELIVER empties the cargo into the output the same way INSERT fills the input. Only
        // after every row is stored does the batch count as complete.
        if (state.stage.equals("DELIVER")) {
            if (!approach(npc, p.output)) return status;
            NpcContainerAccess.Access access = NpcContainerAccess.find(level, pos(p.output), npc, true);
            if (access == null) return status("target");
            for (NpcCreateFactoryState.Cargo row : state.cargo) {
                if (row.count <= 0) continue;
                carry(npc, row.slot);
                int moved = insert(npc, access, row, p.output, "factory_deliver");
                if (moved < 0) return status("waiting");
                if (moved > 0) invalidate(p.output);
                npc.inventoryChanged();
                if (row.count > 0) return status("output_full");
            }
            NpcFactoryMachines.delivered(npc, state);
            state.cargo.clear();
            state.stage = "";
            // The completed count is capped at one million, and the next batch may start no sooner
            // than interval ticks later.
            state.completed = Math.min(1_000_000, state.completed + 1);
            state.readyAt = level.getGameTime() + p.interval;
            clearCarry(npc);
            releaseStation(npc);
            return status("delivered");
        }
        return status("processing");
    }

    /**
     * Offers up to row.count from the row's slot to one container slot chosen by cursor modulo the
     * size, capped at 8192. It returns 0 when the container has no slots, the search budget is
     * spent or nothing can be offered, and -1 when the effect is not ready; otherwise it returns
     * the accepted count.
     */
    private int insert(
        LorvifenNpcEntity npc,
        NpcContainerAccess.Access access,
        NpcCreateFactoryState.Cargo row,
        NpcCreateJobSettings.Point target,
        String adapter
    ) {
        ItemStack stack = npc.inventory().getItem(row.slot);
        int total = Math.min(8192, access.size());
        if (total == 0 || !NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) return 0;
        int slot = cursor % total;
        // The offer is capped by the slot's real count in case the stack shrank below the
        // reservation.
        ItemStack offered = stack.copyWithCount(Math.min(row.count, stack.getCount()));
        if (offered.isEmpty()) return 0;
        BlockPos at = pos(target);
        try (NpcFactoryWork.Effect effect = NpcFactoryWork.prepare(npc, npc.dayEntryInternal(),
            adapter,
            NpcWorkExecution.address(npc, npc.blockPosition(), row.slot),
            NpcWorkExecution.address(npc, at, slot), row.fingerprint, offered.getCount(),
            NpcFactoryWork.evidence(npc, state, at, access, slot))) {
            if (!effect.ready()) return -1;
            // The cursor moves on before inserting, so the next call tries the next slot either
            // way. Example: 27 slots and slot 26 wrap the cursor to 0.
            cursor = (slot + 1) % total;
            int accepted = access.insert(slot, offered, row.slot);
            // A count outside 0..offered throws, and tick turns that into a fault.
            if (accepted < 0 || accepted > offered.getCount())
                throw new IllegalStateException("factory_native_insert_count");
            stack.shrink(accepted);
            NpcFactoryWork.consumed(npc, state, row, accepted);
            row.count -= accepted;
            if (adapter.equals("factory_insert"))
                NpcFactoryMachines.inserted(npc, state, accepted);
            // Items the container hands back go into the NPC inventory. Anything left over throws
            // rather than being lost.
            ItemStack returned = access.insertionRemainder();
            if (!returned.isEmpty()) {
                NpcTransferTask.store(npc, returned);
                if (!returned.isEmpty()) throw new IllegalStateException("factory_native_remainder_unstored");
            }
            npc.inventoryChanged();
            effect.finish(NpcFactoryWork.evidence(npc, state, at, access, slot), accepted);
            return accepted;
        }
    }

    /**
     * NONE means nothing moved; CHANGED is mapped by callers, though fetch itself never returns
     * it.
     */
    private enum FetchResult { RETURNED, NONE, INVENTORY_FULL, CHANGED, WAITING }

    /**
     * Scans up to 32 container slots from the cursor while the budget lasts, and moves at most one
     * stack, from the first slot whose preview has the item id. The destination is the first
     * inventory slot, in order, that is either empty or a same-item, same-component stack below
     * its cap of 64.
     */
    private FetchResult fetch(
        LorvifenNpcEntity npc,
        ServerLevel level,
        NpcCreateJobSettings.Point source,
        String item,
        int amount
    ) {
        if (amount <= 0) return FetchResult.NONE;
        NpcContainerAccess.Access access = NpcContainerAccess.find(level, pos(source), npc);
        if (access == null) return FetchResult.NONE;
        int total = Math.min(8192, access.size());
        int limit = Math.min(32, total);
        for (int n = 0; n < limit && NpcActionBudget.search(level, npc.getId()); n++) {
            int i = cursor % total;
            ItemStack probe = access.preview(i, amount);
            // The size is read again after preview. If the cursor now falls beyond it, the scan
            // restarts at slot 0.
            int known = Math.min(8192, access.size());
            if (i >= known) { cursor = 0; break; }
            if (probe.isEmpty() || !id(probe).equals(item)) { cursor = (i + 1) % known; continue; }
            int destination = -1;
            int capacity = 0;
            for (int slot = 0; slot < npc.inventorySlots(); slot++) {
                ItemStack stored = npc.inventory().getItem(slot);
                if (stored.isEmpty()) {
                    destination = slot;
                    capacity = Math.min(64, probe.getMaxStackSize());
                    break;
                }
                if (ItemStack.isSameItemSameComponents(stored, probe)
                    && stored.getCount() < Math.min(64, stored.getMaxStackSize())) {
                    destination = slot;
                    capacity = Math.min(64, stored.getMaxStackSize()) - stored.getCount();
                    break;
                }
            }
            // No empty slot and no partial matching stack gives INVENTORY_FULL.
            if (destination < 0) return FetchResult.INVENTORY_FULL;
            // Example: preview 16, amount 10 and capacity 5 give a request of 5.
            int requested = Math.min(probe.getCount(), Math.min(amount, capacity));
            BlockPos at = pos(source);
            // The adapter separates gathering materials (GATHER) from collecting results (WAIT).
            String adapter = state.stage.equals("GATHER") ? "factory_extract" : "factory_collect";
            try (NpcFactoryWork.Effect effect = NpcFactoryWork.prepare(npc, npc.dayEntryInternal(),
                adapter, NpcWorkExecution.address(npc, at, i),
                NpcWorkExecution.address(npc, npc.blockPosition(), destination),
                NpcWorkExecution.item(npc, probe), requested,
                NpcFactoryWork.evidence(npc, state, at, access, i))) {
                // The cursor is left unchanged, so the same slot is tried again once the effect is
                // ready.
                if (!effect.ready()) return FetchResult.WAITING;
                cursor = (i + 1) % known;
                ItemStack actual = access.extract(i, requested);
                int moved = actual.getCount();
                // An empty extraction still finishes the effect, with a count of 0.
                if (actual.isEmpty()) {
                    effect.finish(NpcFactoryWork.evidence(npc, state, at, access, i), 0);
                    return FetchResult.NONE;
                }
                invalidate(source);
                ItemStack stored = npc.inventory().getItem(destination);
                // The extraction must match the preview in item and components, must not exceed
                // the request and must still fit the destination slot. Otherwise the items are
                // stored or dropped at the NPC's feet and the call throws.
                boolean valid = moved <= requested
                    && ItemStack.isSameItemSameComponents(probe, actual)
                    && (stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, actual))
                    && stored.getCount() + moved
                        <= Math.min(64, actual.getMaxStackSize());
                if (!valid) {
                    NpcTransferTask.store(npc, actual);
                    if (!actual.isEmpty()) level.addFreshEntity(
                        new ItemEntity(level, npc.getX(), npc.getY(), npc.getZ(), actual));
                    npc.inventoryChanged();
                    throw new IllegalStateException("factory_native_extract_changed");
                }
                if (stored.isEmpty()) npc.inventory().setItem(destination, actual);
                else stored.grow(moved);
                // The reservation points at the factory input during GATHER and at the output
                // while collecting results.
                NpcCreateJobSettings.Point target = state.stage.equals("GATHER")
                    ? state.plan.factory.input : state.plan.output;
                if (!reserve(npc, item, destination, moved, at, pos(target)))
                    throw new IllegalStateException("factory_native_reservation_changed");
                if (adapter.equals("factory_collect"))
                    NpcFactoryMachines.collected(npc, state, moved);
                // Pending, confirmed requests for this item at the same storage are credited,
                // capped at their target, and their cached counts are dropped.
                for (NpcCreateFactoryState.Request request : state.requests)
                    if (request.pending && !request.uncertain && request.item.equals(item)
                        && NpcCreateStorageIdentity.same(level, request.source, source)) {
                        request.credit = Math.min(request.target, request.credit + moved);
                        invalidate(request.source);
                    }
                npc.inventoryChanged();
                effect.finish(NpcFactoryWork.evidence(npc, state, at, access, i), moved);
                carry(npc, destination);
                return FetchResult.RETURNED;
            }
        }
        return FetchResult.NONE;
    }

    /**
     * Returns the count of the item, capped at 64: 0 when the point is unusable or has no
     * container, and -1 while the scan is unfinished. Each call scans up to 32 more slots within
     * the budget. Example: a 100-slot container returns -1 three times and completes on the fourth
     * call unless 64 is reached sooner.
     */
    private int containerCount(
        LorvifenNpcEntity npc,
        ServerLevel level,
        NpcCreateJobSettings.Point source,
        String item
    ) {
        if (!point(npc, source)) return 0;
        NpcContainerAccess.Access access = NpcContainerAccess.find(level, pos(source), npc);
        if (access == null) return 0;
        String key = source.key() + "|" + item;
        long now = level.getGameTime();
        CountScan scan = counts.get(key);
        Object entity = level.getBlockEntity(pos(source));
        // A scan restarts when none exists, when the block entity object changed, or when a
        // completed result is 20 or more ticks old.
        if (scan == null || scan.entity != entity || scan.complete && now - scan.at >= 20) {
            scan = new CountScan();
            scan.access = access;
            scan.entity = entity;
            counts.put(key, scan);
        }
        if (scan.complete) return scan.count;
        for (int n = 0; n < 32 && scan.index < Math.min(8192, scan.access.size())
            && NpcActionBudget.search(level, npc.getId()); n++) {
            ItemStack stack = scan.access.peek(scan.index++);
            if (!stack.isEmpty() && id(stack).equals(item))
                scan.count = Math.min(64, scan.count + stack.getCount());
            if (scan.count >= 64) break;
        }
        // Reaching 64 counts as complete even if slots remain unread.
        if (scan.count < 64 && scan.index < Math.min(8192, scan.access.size())) return -1;
        scan.complete = true;
        scan.at = now;
        return scan.count;
    }

    /**
     * Drops the cached counts for every item at this point.
     */
    private void invalidate(NpcCreateJobSettings.Point source) {
        String prefix = source.key() + "|";
        counts.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Checks each material's stock at the source in order. The first one below its target sends
     * the NPC to the ticker to order it and ends the tick. When all are stocked, the next check is
     * delayed by interval.
     */
    private String supply(LorvifenNpcEntity npc, ServerLevel level, NpcCreateJobSettings p) {
        if (!point(npc, p.source) || !point(npc, p.ticker) || p.factory.address.isBlank())
            return status("target");
        if (level.getGameTime() < state.readyAt) return status("waiting");
        for (NpcCreateFactorySettings.Material material : p.factory.materials) {
            int count = containerCount(npc, level, p.source, material.item);
            if (count < 0) return status("checking");
            if (count >= material.count) continue;
            if (!approach(npc, p.ticker)) return status;
            return request(npc, level, p, material, count);
        }
        state.readyAt = level.getGameTime() + p.interval;
        return status("stocked");
    }

    /**
     * Places one logistics order for the shortfall. Only one pending order per item and storage is
     * allowed, at most 8 requests are tracked, and the readyAt cooldown must have passed.
     */
    private String request(
        LorvifenNpcEntity npc,
        ServerLevel level,
        NpcCreateJobSettings p,
        NpcCreateFactorySettings.Material material,
        int count
    ) {
        if (!point(npc, p.source) || !point(npc, p.ticker) || p.factory.address.isBlank())
            return status("target");
        boolean pendingHere = state.requests.stream().anyMatch(r -> r.pending
            && r.item.equals(material.item)
            && NpcCreateStorageIdentity.same(level, r.source, p.source));
        if (pendingHere) return status("order_pending");
        if (state.requests.size() >= 8) return status("order_pending");
        if (level.getGameTime() < state.readyAt) return status("waiting");
        if (NpcCreateControlProof.bounded(npc)
            && NpcCreateLogisticsProof.snapshot(npc, p, true) == null) return status("unavailable");
        Identifier key = Identifier.tryParse(material.item);
        if (!BuiltInRegistries.ITEM.containsKey(key)
            || !NpcCreateFactoryAccess.ordering(level, pos(p.ticker)))
            return status("unavailable");
        ItemStack item = new ItemStack(BuiltInRegistries.ITEM.getValue(key));
        NpcFactoryWork.OrderSnapshot before = NpcFactoryWork.orderSnapshot(npc, state, p,
            material.item, state.stage.equals("GATHER") ? 0 : count);
        if (before == null) return status("checking");
        int held = state.stage.equals("GATHER") ? reserved(material.item) : 0;
        // Reserved cargo counts toward the target only in GATHER. Example: target 16, 5 counted, 3
        // held gives 8 needed. A need of 0 drops the cached counts and reports "stocked".
        int needed = Math.max(0, material.count - before.count() - held);
        if (needed == 0) {
            invalidate(p.source);
            return status("stocked");
        }
        // Bounded NPCs may order at most one stack.
        if (NpcCreateControlProof.bounded(npc) && needed > item.getMaxStackSize())
            return status("unavailable");
        // Copies taken before ordering are what the request row records and what the order uses.
        NpcCreateJobSettings.Point originalSource = p.source.copy();
        NpcCreateJobSettings.Point originalTicker = p.ticker.copy();
        String originalAddress = p.factory.address;
        int originalTarget = material.count;
        try (NpcFactoryWork.Effect effect = NpcFactoryWork.prepare(npc, npc.dayEntryInternal(),
            "factory_order", NpcWorkExecution.address(npc, pos(p.ticker), -1),
            NpcWorkExecution.address(npc, pos(p.source), -1), NpcWorkExecution.item(npc, item),
            1, before.evidence())) {
            if (!effect.ready()) return status("waiting");
            NpcCreateFactoryAccess.RequestResult result = NpcCreateFactoryAccess.request(level,
                pos(originalTicker), item, needed, originalAddress);
            // After a sent or uncertain order the next try waits interval ticks; after any other
            // result it waits the factory timeout.
            state.readyAt = level.getGameTime()
                + (result == NpcCreateFactoryAccess.RequestResult.SENT
                    || result == NpcCreateFactoryAccess.RequestResult.UNCERTAIN
                    ? p.interval : p.factory.timeout);
            if (result == NpcCreateFactoryAccess.RequestResult.SENT
                || result == NpcCreateFactoryAccess.RequestResult.UNCERTAIN) {
                NpcCreateFactoryState.Request row = new NpcCreateFactoryState.Request();
                row.item = material.item;
                row.count = needed;
                row.target = originalTarget;
                // Credit starts at the held cargo, so fetched items count toward the target.
                row.credit = held;
                row.source = originalSource;
                row.ticker = originalTicker;
                row.address = originalAddress;
                row.origin = before.origin();
                row.pending = true;
                row.uncertain = result == NpcCreateFactoryAccess.RequestResult.UNCERTAIN;
                UUID operation = NpcWorkExecution.operation(npc);
                row.operation = (operation == null ? UUID.randomUUID() : operation).toString();
                state.requests.add(row);
                // For a bounded NPC, a confirmed order is checked against a fresh device snapshot.
                // A mismatch makes it uncertain; a match takes the new package fingerprint.
                if (!row.uncertain && NpcCreateControlProof.bounded(npc)) {
                    NpcCreateLogisticsProof.Snapshot nativeAfter = NpcCreateLogisticsProof.snapshot(npc, p,
                        false);
                    if (nativeAfter == null || !row.origin.sameDevices(nativeAfter.origin()))
                        row.uncertain = true;
                    else row.origin.packageFingerprint = nativeAfter.origin().packageFingerprint;
                }
                if (row.uncertain) {
                    // The order's outcome is not known, so the effect is marked uncertain.
                    effect.uncertain();
                } else {
                    NpcFactoryWork.OrderSnapshot after = NpcFactoryWork.orderSnapshot(npc, state, p,
                        material.item, before.count());
                    if (after == null) throw new IllegalStateException("factory_order_result_unknown");
                    effect.finish(after.evidence(), 1);
                }
                return status(row.uncertain ? "order_uncertain" : "ordered");
            }
            // A refused order still finishes its effect with a count of 0 before the result is
            // mapped to a status.
            NpcFactoryWork.OrderSnapshot after = NpcFactoryWork.orderSnapshot(npc, state, p,
                material.item, before.count());
            if (after == null) throw new IllegalStateException("factory_order_result_unknown");
            effect.finish(after.evidence(), 0);
            return status(result == NpcCreateFactoryAccess.RequestResult.NO_STOCK
                ? "network_shortage" : result == NpcCreateFactoryAccess.RequestResult.UNAVAILABLE
                ? "unavailable" : "order_rejected");
        }
    }

    /**
     * Removes a request once its settle check holds for the current stock count. Uncertain
     * requests, requests with an unusable source and requests whose count scan is unfinished are
     * kept. A failed origin check marks a request uncertain and keeps it.
     */
    private void reconcileRequests(LorvifenNpcEntity npc, ServerLevel level) {
        state.requests.removeIf(row -> {
            if (row.uncertain || !point(npc, row.source)) return false;
            if (!NpcCreateLogisticsProof.original(level, row)) {
                row.uncertain = true;
                return false;
            }
            int count = containerCount(npc, level, row.source, row.item);
            if (count < 0) return false;
            return row.settled(count);
        });
    }
}
