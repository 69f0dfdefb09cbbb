/*
 * Gates and journals NPC work per server and actor. permit prepares a durable intent in
 * NpcWorkStore and returns READY once that write has landed and the caller's arguments still match
 * it. completed, failed or a cancel then settle the outcome with a second write. Each actor holds
 * at most one Cell, the in-memory record of its latest journal write, and tick, permit and the
 * queries retire cells whose writes finished, replaying a failed settle from saved fields. The
 * evidence helpers reduce inventory, cargo, block and item state to SHA-256 hex so before and
 * after states can be compared. Sessions live from initialize until stopped, and once stopping
 * marks one closing, tick does nothing and permit prepares nothing.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcCookingCargo;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/** Tracks journaled NPC work per server and actor: prepare, execute, settle. */
public final class NpcWorkExecution {
    /**
     * permit returns LEGACY only when it prepared nothing because the actor's work is not
     * journaled, WAITING when the caller must try again later, and READY when the prepared intent
     * matches this call and the world-access broker allows starting.
     */
    public enum Permit { LEGACY, WAITING, READY }

    /**
     * Keyed by identity, and this map is only read or changed under the class lock in initialize,
     * get and stopped.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();
    private NpcWorkExecution() {}

    /**
     * store stays null when the journal directory could not be opened, and failure then holds the
     * cause.
     */
    private static final class Session {
        NpcWorkStore store;
        final Map<UUID, Cell> cells = new HashMap<>();
        /**
         * order keeps the visiting sequence and queued mirrors its contents, so an actor sits in
         * order at most once.
         */
        final ArrayDeque<UUID> order = new ArrayDeque<>();
        final Set<UUID> queued = new HashSet<>();
        IOException failure;
        /**
         * Set by stopping, after which tick and permit stop acting on the session while the store
         * stays open until stopped.
         */
        boolean closing;

        Session(MinecraftServer server) {
            try {
                // If opening fails, store stays null and every query treats the session as
                // unavailable, so enrolled work is held in WAITING instead of running unjournaled.
                store = new NpcWorkStore(server.getWorldPath(LevelResource.ROOT)
                    .resolve("data/lorvifen_npc_core/work"));
            } catch (IOException error) {
                failure = error;
                LorvifenNpc.LOGGER.error("NPC work journal unavailable; enrolled work is paused", error);
            }
        }
    }

    /**
     * There is one Cell per actor. ack is the future of the latest journal write, prepared is the
     * state a successful prepare returned, and executed turns true once the work is settled or the
     * cell stands for a repair record. The finish fields keep the last settle arguments so
     * retireCell can resend them if that write fails.
     */
    private static final class Cell {
        CompletableFuture<NpcWorkPolicy.State> ack;
        NpcWorkPolicy.State prepared;
        boolean executed;
        NpcWorkPolicy.Phase finishPhase;
        String finishAfter = "";
        String finishReason = "";
        int finishMoved;

        Cell(CompletableFuture<NpcWorkPolicy.State> ack) { this.ack = ack; }
    }

    public static synchronized void initialize(MinecraftServer server) {
        // computeIfAbsent keeps a repeat call from opening a second store for the same server.
        SERVERS.computeIfAbsent(server, Session::new);
    }

    private static synchronized Session get(MinecraftServer server) { return SERVERS.get(server); }

    /**
     * Replaces any existing cell for the actor, but the queued set makes sure the actor is
     * enqueued only once.
     */
    private static void put(Session session, UUID actor, Cell cell) {
        session.cells.put(actor, cell);
        if (session.queued.add(actor)) session.order.addLast(actor);
    }

    /** Retires up to 32 queued cells per call, requeueing those still pending. */
    public static void tick(MinecraftServer server) {
        Session session = get(server);
        if (session == null || session.closing) return;
        // The limit is fixed before the loop, so actors requeued during this call are visited on a
        // later tick. With 40 queued, 32 are handled now and the other 8 wait.
        int limit = Math.min(32, session.order.size());
        for (int i = 0; i < limit; i++) {
            UUID actor = session.order.removeFirst();
            session.queued.remove(actor);
            Cell cell = session.cells.get(actor);
            // An actor can still be queued after its cell was removed elsewhere, and it is then
            // just dropped from the queue.
            if (cell == null) continue;
            retireCell(session, actor, cell);
            // Only a cell that survived retirement goes back to the tail.
            if (session.cells.containsKey(actor) && session.queued.add(actor)) session.order.addLast(actor);
        }
    }

    public static void stopping(MinecraftServer server) {
        Session session = get(server);
        if (session != null) session.closing = true;
    }

    public static synchronized void stopped(MinecraftServer server) {
        Session session = SERVERS.remove(server);
        // store is null when opening failed, so there is nothing to close.
        if (session == null || session.store == null) return;
        try {
            session.store.close();
        } catch (IOException error) {
            LorvifenNpc.LOGGER.error("NPC work journal shutdown incomplete; original evidence retained", error);
        }
    }

    public static NpcWorkPolicy.Address address(LorvifenNpcEntity npc, BlockPos pos, int slot) {
        // The block helpers pass slot -1 for a whole-block address.
        return new NpcWorkPolicy.Address(npc.level().dimension().identifier().toString(),
            pos.getX(), pos.getY(), pos.getZ(), slot);
    }

    public static String hash(String value) {
        try {
            // Returns 64 lowercase hex digits. Every Java platform must provide SHA-256, so the
            // catch only satisfies the checked exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static String item(LorvifenNpcEntity npc, ItemStack stack) {
        // The copy with count 1 makes the fingerprint depend on the item and its data but not on
        // the stack size, so 3 and 64 of one item share a fingerprint.
        return hash(NpcStackData.encode(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1),
            npc.level().registryAccess()));
    }

    public static String inventory(LorvifenNpcEntity npc) {
        StringBuilder value = new StringBuilder();
        // Each slot adds "index:hash;", so an item moving between slots changes the result. Two
        // slots give "0:h0;1:h1;" before the final hash.
        for (int i = 0; i < npc.inventorySlots(); i++) {
            String encoded = NpcStackData.encode(npc.inventory().getItem(i), npc.level().registryAccess());
            // Oversized stack data throws IllegalArgumentException instead of being hashed, and
            // the exception reaches every evidence helper that calls this.
            if (encoded.length() > 262_144) throw new IllegalArgumentException("work_item_evidence_size");
            value.append(i).append(':').append(hash(encoded)).append(';');
        }
        return hash(value.toString());
    }

    public static String evidence(LorvifenNpcEntity npc, BlockPos point, NpcContainerAccess.Access access, int slot) {
        ServerLevel level = (ServerLevel) npc.level();
        // Evidence is refused for an unloaded chunk instead of reading a block state there.
        if (!level.hasChunkAt(point)) throw new IllegalArgumentException("work_domain_unloaded");
        String nativeStack = NpcStackData.encode(access.peek(slot), npc.level().registryAccess());
        if (nativeStack.length() > 262_144) throw new IllegalArgumentException("work_item_evidence_size");
        // Joins the inventory hash, the work cargo JSON, the block state and the container slot's
        // stack with "|", so a change in any part changes the evidence.
        return hash(inventory(npc) + "|" + NpcSettings.GSON.toJson(npc.workCargo()) + "|"
            + level.getBlockState(point) + "|" + nativeStack);
    }

    public static String blockEvidence(LorvifenNpcEntity npc, BlockPos point) {
        if (!npc.level().hasChunkAt(point)) throw new IllegalArgumentException("work_domain_unloaded");
        ItemStack mine = npc.getMainHandItem();
        String tool = NpcStackData.encode(mine, npc.level().registryAccess());
        if (tool.length() > 262_144) throw new IllegalArgumentException("work_item_evidence_size");
        // floorDiv maps block coordinates to 16-block columns and rounds negatives down. x = -1
        // gives column -1, where integer division would give 0.
        String cell = NpcBackgroundDefinition.cellKey(npc.level().dimension().identifier().toString(),
            Math.floorDiv(point.getX(), 16), Math.floorDiv(point.getZ(), 16));
        // The blocks directly above and below and the background stamp of that column's cell are
        // part of the evidence, so changes next to the target also count.
        return hash(inventory(npc) + "|" + tool + "|" + npc.level().getBlockState(point) + "|"
            + npc.level().getBlockState(point.above()) + "|" + npc.level().getBlockState(point.below())
            + "|" + NpcWorldData.backgroundStamp(npc.level().getServer(), cell));
    }

    public static Permit blockPermit(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos point, String adapter) {
        // Untracked actors skip the journal, and no intent is prepared.
        if (!tracked(npc)) return Permit.LEGACY;
        // The block is the source and the NPC's current position is the destination, both with
        // slot -1. The item is the hash of the block state, and one unit is requested.
        return permit(npc, entry, adapter, address(npc, point, -1), address(npc, npc.blockPosition(), -1),
            hash(npc.level().getBlockState(point).toString()), 1, blockEvidence(npc, point));
    }

    public static void blockCompleted(LorvifenNpcEntity npc, BlockPos evidencePoint, BlockPos effectPoint,
            BlockState expected, boolean changed) {
        // A reported change that did not leave the expected state at effectPoint is recorded as
        // uncertain. Otherwise evidence is read again at evidencePoint, and completed needs it to
        // equal the prepared before-evidence when changed is false.
        if (changed && !npc.level().getBlockState(effectPoint).equals(expected)) {
            failed(npc, new IllegalStateException("native_block_result_unknown"));
        } else completed(npc, blockEvidence(npc, evidencePoint), changed ? 1 : 0);
    }

    public static String itemEvidence(LorvifenNpcEntity npc, ItemEntity item) {
        return hash(inventory(npc) + "|" + item.getUUID() + "|" + item.isRemoved() + "|"
            + NpcStackData.encode(item.getItem(), npc.level().registryAccess()));
    }

    public static int[] itemCounts(LorvifenNpcEntity npc, String fingerprint) {
        int[] counts = new int[npc.inventorySlots()];
        for (int i = 0; i < counts.length; i++) {
            ItemStack stack = npc.inventory().getItem(i);
            // Slots that are empty or hold a different item stay at zero.
            if (!stack.isEmpty() && item(npc, stack).equals(fingerprint)) counts[i] = stack.getCount();
        }
        return counts;
    }

    /**
     * before must be itemCounts for the same fingerprint taken before the transfer. Each slot that
     * gained items gets a reservation for the gain, and slots that lost items are ignored. With
     * before [0,5] and after [3,7], it reserves 3 in slot 0 and 2 in slot 1, which must sum to
     * moved = 5, or it throws after those reservations were added.
     */
    public static void reserve(LorvifenNpcEntity npc, UUID operation, String fingerprint,
            int[] before, NpcWorkPolicy.Address destination, int moved) {
        int reserved = 0;
        int[] after = itemCounts(npc, fingerprint);
        for (int i = 0; i < after.length; i++) {
            int delta = Math.max(0, after[i] - before[i]);
            if (delta > 0) {
                npc.workCargo().add(operation, fingerprint, i, delta, destination);
                reserved += delta;
            }
        }
        if (reserved != moved) throw new IllegalStateException("work_reservation_count");
    }

    public static boolean cargoValid(LorvifenNpcEntity npc) {
        // Any quarantined cargo fails the check without further inspection.
        if (npc.workCargo().quarantined || npc.cookingCargo().quarantined) return false;
        HashMap<String, Integer> expected = new HashMap<>();
        for (NpcCookingCargo.Delivery delivery : npc.cookingCargo().deliveries) {
            // Zero-count deliveries are skipped. An undecodable stack or a negative count fails
            // the check without quarantining.
            if (delivery.count == 0) continue;
            ItemStack stack = NpcStackData.decode(delivery.stack, npc.level().registryAccess());
            if (stack.isEmpty() || delivery.count < 0) return false;
            // Deliveries are summed per fingerprint, so deliveries of 4 and 3 of one item need 7
            // units in the inventory.
            expected.merge(item(npc, stack), delivery.count, Integer::sum);
        }
        for (Map.Entry<String, Integer> entry : expected.entrySet()) {
            int available = 0;
            for (int i = 0; i < npc.inventorySlots(); i++) {
                ItemStack stack = npc.inventory().getItem(i);
                if (stack.isEmpty() || !item(npc, stack).equals(entry.getKey())) continue;
                // Units that work cargo has already reserved in the slot are not available to
                // deliveries, and the difference is floored at zero.
                available += Math.max(0, stack.getCount() - npc.workCargo().reserved(i, entry.getKey(), null));
            }
            // A shortfall quarantines the cooking cargo, so later calls fail at the first check.
            if (entry.getValue() > available) {
                npc.cookingCargo().quarantined = true;
                return false;
            }
        }
        // Each reservation must still find its item in its slot, with at least the reserved amount
        // there.
        for (NpcWorkCargo.Reservation reservation : npc.workCargo().reservations) {
            ItemStack stack = npc.inventory().getItem(reservation.slot);
            if (stack.isEmpty() || !item(npc, stack).equals(reservation.item)
                    || npc.workCargo().reserved(reservation.slot, reservation.item, null)
                    > stack.getCount()) {
                Session session = get(npc.level().getServer());
                NpcWorkPolicy.State state = session == null || session.store == null
                    ? null : session.store.state(npc.getUUID());
                // If the journal holds a resolved, durable state for the actor, an uncertain
                // record is queued as an already-executed cell, so tick retires it once written.
                if (state != null && !state.unresolved() && session.store.durable(npc.getUUID())) {
                    Cell cell = new Cell(session.store.uncertain(state, "native_cargo_no_longer_matches_reservation"));
                    cell.executed = true;
                    put(session, npc.getUUID(), cell);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * On a successful acknowledgement this also copies the prepared state into the cell. A pending
     * or failed write returns false and leaves prepared unchanged.
     */
    private static boolean ready(Cell cell) {
        if (!cell.ack.isDone() || cell.ack.isCompletedExceptionally()) return false;
        cell.prepared = cell.ack.join();
        return true;
    }

    private static void retireCell(Session session, UUID actor, Cell cell) {
        // An unfinished write leaves the cell as it is.
        if (!cell.ack.isDone()) return;
        // After a successful write, or a failure while the store is gone, only executed cells and
        // failed writes are dropped. A prepared but unexecuted cell stays to await its work.
        if (!cell.ack.isCompletedExceptionally() || session.store == null || !session.store.available()) {
            if (cell.executed || cell.ack.isCompletedExceptionally()) session.cells.remove(actor, cell);
            return;
        }
        // The journal write failed while the store is still available: drop or retry the cell.
        NpcWorkPolicy.State durable = session.store.state(actor);
        // If the cell was not executed and nothing unresolved is on disk, the prepare never took
        // effect, so the cell is forgotten and the actor may prepare again.
        if (!cell.executed && (durable == null || !durable.unresolved())) {
            session.cells.remove(actor, cell);
        } else if (cell.executed && cell.prepared != null && cell.finishPhase != null
                && cell.prepared.equals(durable)) {
            // A failed settle is sent again with the saved finish fields, but only while the
            // durable state still equals what this cell prepared.
            cell.ack = session.store.settle(cell.prepared, cell.finishPhase, cell.finishAfter,
                cell.finishMoved, cell.finishReason);
        } else if (cell.executed && cell.prepared == null) {
            // Executed cells without a prepared state are repair records from uncertain(), and a
            // failed one is dropped. Any other failed cell is kept, which keeps the actor waiting.
            session.cells.remove(actor, cell);
        }
    }

    private static void settle(Session session, Cell cell, NpcWorkPolicy.Phase phase,
            String after, int moved, String reason) {
        // The cell is marked executed and its arguments are saved before the write, so retireCell
        // can replay a failed write and the executed checks elsewhere prevent a second settle.
        // cell.prepared must already be set.
        cell.executed = true;
        cell.finishPhase = phase;
        cell.finishAfter = after;
        cell.finishMoved = moved;
        cell.finishReason = reason;
        cell.ack = session.store.settle(cell.prepared, phase, after, moved, reason);
    }

    /** Whether the actor still has unsettled work that blocks handing it off. */
    public static boolean handoffBusy(LorvifenNpcEntity npc) {
        // Client-side levels never block a handoff.
        if (npc.level().isClientSide() || npc.level().getServer() == null) return false;
        Session session = get(npc.level().getServer());
        // Without a session, an actor with background permission counts as busy.
        if (session == null) return npc.backgroundPermission();
        Cell cell = session.cells.get(npc.getUUID());
        if (cell != null) {
            retireCell(session, npc.getUUID(), cell);
            // A cell that survives retirement is still pending, so the actor is busy.
            if (session.cells.containsKey(npc.getUUID())) return true;
        }
        NpcWorkPolicy.State state = session.store == null ? null : session.store.state(npc.getUUID());
        // When a confirmed receipt is ahead of the NPC's own work ordinal, an uncertain record is
        // queued while the store is available, and the actor stays busy either way.
        if (state != null && state.phase() == NpcWorkPolicy.Phase.CONFIRMED
                && npc.workOrdinal() < state.intent().ordinal()) {
            if (session.store.available()) {
                Cell repair = new Cell(session.store.uncertain(state, "native_body_behind_work_receipt"));
                repair.executed = true;
                put(session, npc.getUUID(), repair);
            }
            return true;
        }
        // Prepared work, uncertain work of an adapter not listed in instant(), or a record not yet
        // durable blocks the handoff. These checks apply only when a state exists.
        if (state != null && (state.phase() == NpcWorkPolicy.Phase.PREPARED
                || state.phase() == NpcWorkPolicy.Phase.UNCERTAIN && !instant(state)
                || !session.store.durable(npc.getUUID())))
            return true;
        // Reached only with no blocking state. When the store failed to open, background
        // permission alone keeps the actor busy.
        return session.store == null && npc.backgroundPermission();
    }

    private static boolean instant(NpcWorkPolicy.State state) {
        // Uncertain work of the adapters named here does not keep an actor busy for handoff, and
        // uncertain work of any other adapter does.
        return java.util.Set.of("beekeeping_harvest", "fishing_catch", "container_extract",
            "container_insert", "block_mine", "block_farm", "block_lumber",
            "world_item_pickup", "cooking_extract", "cooking_feed", "cooking_collect",
            "cooking_pickup", "cooking_deliver", "cooking_handover", "create_crank", "create_valve",
            "create_control_crank", "create_control_valve",
            "factory_extract", "factory_insert", "factory_collect", "factory_deliver",
            "factory_order", "create_parcel_extract", "create_parcel_deliver",
            "create_parcel_return").contains(state.intent().adapter());
    }

    public static boolean suspended(MinecraftServer server, UUID actor) {
        Session session = get(server);
        NpcWorkPolicy.State state = session == null || session.store == null
            ? null : session.store.state(actor);
        // Without a session the actor is not suspended. With one, a missing or unavailable store
        // or an uncertain state suspends it.
        return session != null && (session.store == null || !session.store.available()
            || state != null && state.phase() == NpcWorkPolicy.Phase.UNCERTAIN);
    }

    /** Whether the actor has no pending cell and no unresolved work beyond the given ordinal. */
    static boolean coldSafe(MinecraftServer server, UUID actor, long ordinal) {
        Session session = get(server);
        // A pending cell, a closing session, a missing or unavailable store, or a record that is
        // not durable each rule the actor out.
        if (session == null || session.closing || session.store == null || !session.store.available()
                || session.cells.containsKey(actor) || !session.store.durable(actor)) return false;
        NpcWorkPolicy.State state = session.store.state(actor);
        // With a resolved state, the given ordinal must have reached the intent's ordinal, so
        // ordinal 7 against an intent at 8 returns false.
        return state == null || !state.unresolved() && ordinal >= state.intent().ordinal();
    }

    /** Whether the actor's work must go through the journal. */
    public static boolean tracked(LorvifenNpcEntity npc) {
        // handoffBusy runs only if every earlier check is false, and it can retire cells or queue
        // a repair record as a side effect.
        return npc.backgroundPermission() || npc.workCargo().present() || npc.cookingCargo().present()
            || npc.level().getServer() != null && suspended(npc.level().getServer(), npc.getUUID())
            || handoffBusy(npc);
    }

    public static Permit permit(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, String adapter,
            NpcWorkPolicy.Address source, NpcWorkPolicy.Address destination, String item,
            int requested, String before) {
        // A quarantined work cargo, a refusal from the runner or the authority check, or a call
        // off the server thread returns WAITING before the journal is touched.
        if (npc.workCargo().quarantined) return Permit.WAITING;
        if (!NpcNativeWorkService.canRun(npc)) return Permit.WAITING;
        if (npc.level().getServer() == null || !npc.level().getServer().isSameThread()
                || !NpcActorAuthorityService.canAffect(npc)) return Permit.WAITING;
        Session session = get(npc.level().getServer());
        // Without a usable session, background-permitted actors and cooking handovers get WAITING,
        // and all other work gets LEGACY.
        if (session == null || session.closing) return npc.backgroundPermission()
            || adapter.equals("cooking_handover") ? Permit.WAITING : Permit.LEGACY;
        UUID actor = npc.getUUID();
        Cell cell = session.cells.get(actor);
        // Retiring first lets a finished or failed write clear the cell before deciding.
        if (cell != null) {
            retireCell(session, actor, cell);
            cell = session.cells.get(actor);
        }
        NpcWorkPolicy.State durable = session.store == null ? null : session.store.state(actor);
        if (durable != null && durable.phase() == NpcWorkPolicy.Phase.CONFIRMED
                && npc.workOrdinal() < durable.intent().ordinal()) {
            // The repair record is queued only when no cell exists, so repeated calls queue at
            // most one.
            if (cell == null && session.store.available()) {
                cell = new Cell(session.store.uncertain(durable, "native_body_behind_work_receipt"));
                cell.executed = true;
                put(session, actor, cell);
            }
            return Permit.WAITING;
        }
        // Enrolled actors must journal their work. Others are journaled only while a cell or an
        // unresolved record exists.
        boolean enrolled = npc.backgroundPermission() || npc.workCargo().present()
            || npc.cookingCargo().present() || adapter.equals("cooking_handover");
        if (!enrolled && cell == null && (durable == null || !durable.unresolved()))
            return Permit.LEGACY;
        if (session.store == null || !session.store.available()) return Permit.WAITING;
        // The schedule entry is fingerprinted by hashing its JSON, so any change to the entry
        // changes the definition.
        String definition = hash(NpcSettings.GSON.toJson(entry));
        if (cell != null) {
            // A cell that is already settled or still being written keeps the actor waiting.
            if (cell.executed || !ready(cell)) return Permit.WAITING;
            NpcWorkPolicy.Intent intent = cell.prepared.intent();
            // Every field of the prepared intent must equal this call's arguments and the actor's
            // current authority epoch and revision. The READY call must therefore pass the same
            // before-evidence as the call that prepared, and any mismatch settles the intent as
            // REJECTED.
            if (!enrolled || intent.epoch() != npc.actorAuthorityEpoch()
                    || intent.settingsRevision() != npc.revision()
                    || !intent.adapter().equals(adapter)
                    || !intent.definition().equals(definition) || !intent.source().equals(source)
                    || !intent.destination().equals(destination) || !intent.item().equals(item)
                    || intent.requested() != requested || !intent.before().equals(before)) {
                settle(session, cell, NpcWorkPolicy.Phase.REJECTED, before, 0,
                    "preconditions_changed_before_native_call");
                return Permit.WAITING;
            }
            // Even a matching intent waits until the world-access broker lets this NPC start.
            return NpcWorldAccessBroker.canStart(npc) ? Permit.READY : Permit.WAITING;
        }
        // An unresolved record without a cell blocks new work.
        if (durable != null && durable.unresolved()) return Permit.WAITING;
        // Ordinals start at 1 and rise by one per prepared intent, and addExact throws instead of
        // wrapping past Long.MAX_VALUE. Negative game time is clamped to 0.
        NpcWorkPolicy.Intent intent = new NpcWorkPolicy.Intent(actor,
            npc.actorAuthorityEpoch(), npc.revision(), entry.workSite.id,
            npc.scheduleOccurrence(entry), durable == null ? 1L : Math.addExact(durable.intent().ordinal(), 1L),
            adapter, 1, definition, source, destination, item, before, requested,
            Math.max(0L, npc.level().getGameTime()));
        // A fresh operation UUID identifies this attempt. The caller gets WAITING now and READY on
        // a later call once the write is acknowledged.
        put(session, actor, new Cell(session.store.prepare(UUID.randomUUID(), intent)));
        return Permit.WAITING;
    }

    public static UUID operation(LorvifenNpcEntity npc) {
        Session session = get(npc.level().getServer());
        Cell cell = session == null ? null : session.cells.get(npc.getUUID());
        // Null until ready() has copied a prepared state into the cell.
        return cell == null || cell.prepared == null ? null : cell.prepared.operation();
    }

    /** Whether the last confirmed work for this actor is the given adapter at the given ordinal. */
    static boolean continuingControl(LorvifenNpcEntity npc, String adapter, long ordinal) {
        Session session = npc.level().getServer() == null ? null : get(npc.level().getServer());
        if (session == null || session.closing || session.store == null || !session.store.available()
                || npc.workOrdinal() != ordinal) return false;
        Cell cell = session.cells.get(npc.getUUID());
        if (cell != null) {
            retireCell(session, npc.getUUID(), cell);
            cell = session.cells.get(npc.getUUID());
        }
        // A remaining cell decides alone, and only its own confirmed settle for the same adapter
        // and ordinal counts, even before that write lands.
        if (cell != null)
            return cell.executed && cell.finishPhase == NpcWorkPolicy.Phase.CONFIRMED
                && cell.prepared != null
                && cell.prepared.intent().adapter().equals(adapter)
                && cell.prepared.intent().ordinal() == ordinal;
        // With no cell, the durable record must be a confirmed intent for that adapter and
        // ordinal.
        NpcWorkPolicy.State state = session.store.state(npc.getUUID());
        return state != null && state.phase() == NpcWorkPolicy.Phase.CONFIRMED
            && state.intent().adapter().equals(adapter) && state.intent().ordinal() == ordinal;
    }

    public static void completed(LorvifenNpcEntity npc, String after, int moved) {
        Session session = get(npc.level().getServer());
        Cell cell = session == null ? null : session.cells.get(npc.getUUID());
        // Completing without a prepared, unexecuted cell throws, whereas failed just returns in
        // that case.
        if (cell == null || cell.executed || cell.prepared == null)
            throw new IllegalStateException("work_completion_without_prepare");
        // Counts outside 0..requested are settled as uncertain instead of throwing. With requested
        // 1, moved 2 becomes UNCERTAIN.
        if (moved < 0 || moved > cell.prepared.intent().requested()) {
            failed(npc, new IllegalStateException("native_count_out_of_range"));
            return;
        }
        // A report of no effect is accepted only if the evidence is unchanged, and otherwise the
        // outcome is recorded as unknown.
        if (moved == 0 && !after.equals(cell.prepared.intent().before())) {
            failed(npc, new IllegalStateException("native_zero_count_changed_evidence"));
            return;
        }
        if (moved > 0) {
            // The NPC's ordinal is advanced before the settle is written, so it matches the
            // confirmed receipt.
            npc.workOrdinal(cell.prepared.intent().ordinal());
            NpcWorldAccessBroker.progress(npc);
        }
        settle(session, cell, moved > 0 ? NpcWorkPolicy.Phase.CONFIRMED : NpcWorkPolicy.Phase.REJECTED,
            after, moved, moved > 0 ? "" : "native_no_effect");
    }

    public static void failed(LorvifenNpcEntity npc, Throwable error) {
        Session session = get(npc.level().getServer());
        Cell cell = session == null ? null : session.cells.get(npc.getUUID());
        // Without a prepared, unexecuted cell there is nothing to mark, and the call is ignored.
        if (cell == null || cell.executed || cell.prepared == null) return;
        // The ordinal advances even though the result is uncertain.
        npc.workOrdinal(cell.prepared.intent().ordinal());
        // Only the exception's simple class name becomes the reason, never its message. A name
        // over 160 characters is replaced by a fixed reason.
        String cause = error.getClass().getSimpleName();
        settle(session, cell, NpcWorkPolicy.Phase.UNCERTAIN, "", 0,
            cause.length() > 160 ? "native_result_unknown" : cause);
    }

    public static void beforeRemoval(LorvifenNpcEntity npc) {
        cancelPending(npc, "native_actor_removed_before_effect");
    }

    /** Cancels the pending, not yet executed work only if it belongs to the given adapter. */
    static void cancelAdapter(LorvifenNpcEntity npc, String adapter, String reason) {
        MinecraftServer server = npc.level().getServer();
        Session session = server == null ? null : get(server);
        Cell cell = session == null ? null : session.cells.get(npc.getUUID());
        // Executed work is never cancelled here.
        if (cell == null || cell.executed) return;
        // ready() also fills in prepared, so cancelPending then sees the cell ready and settles it
        // at once.
        if (ready(cell)) {
            if (cell.prepared.intent().adapter().equals(adapter)) cancelPending(npc, reason);
        } else cell.ack.whenComplete((prepared, error) -> {
            // While the prepare is still in flight, the check waits for it and then runs on the
            // server thread. There it checks again that the session is open and the same cell is
            // still mapped and unexecuted, since it may have been replaced or settled meanwhile.
            if (error == null) server.execute(() -> {
                if (!session.closing && session.cells.get(npc.getUUID()) == cell
                        && !cell.executed && prepared.intent().adapter().equals(adapter))
                    cancelPending(npc, reason);
            });
        });
    }

    /** Cancels not yet executed work; a still-pending preparation is cancelled on the server thread. */
    public static void cancelPending(LorvifenNpcEntity npc, String reason) {
        if (npc.level().isClientSide() || npc.level().getServer() == null) return;
        MinecraftServer server = npc.level().getServer();
        Session session = get(server);
        // Without a store nothing can have been prepared.
        if (session == null || session.store == null) return;
        Cell cell = session.cells.get(npc.getUUID());
        if (cell == null || cell.executed) return;
        if (ready(cell)) {
            settle(session, cell, NpcWorkPolicy.Phase.CANCELLED, "", 0, reason);
        } else cell.ack.whenComplete((prepared, error) -> {
            // A failed prepare is left to retireCell. A successful one is settled CANCELLED on the
            // server thread unless the session is closing or the cell was executed meanwhile.
            if (error == null) server.execute(() -> {
                if (session.closing || cell.executed) return;
                // prepared is taken from the callback value because settle needs it.
                cell.prepared = prepared;
                settle(session, cell, NpcWorkPolicy.Phase.CANCELLED, "", 0, reason);
            });
        });
    }

    public static String status(LorvifenNpcEntity npc) {
        Session session = npc.level().getServer() == null ? null : get(npc.level().getServer());
        if (session == null) return "inactive";
        if (session.store == null || !session.store.available()) return "saving_unavailable";
        NpcWorkPolicy.State value = session.store.state(npc.getUUID());
        // Lowercasing uses the root locale, so the status text does not depend on the server's
        // default locale.
        return value == null ? "idle" : value.phase().name().toLowerCase(Locale.ROOT);
    }

    public static String diagnostics(MinecraftServer server) {
        Session session = get(server);
        if (session == null) return "work=inactive";
        if (session.store == null) return "work=unavailable";
        // Reports the journal's actor count, its queued writes and this session's pending cells.
        return "workActors=" + session.store.size() + ",workWrites="
            + session.store.queued() + ",workPending=" + session.cells.size();
    }
}
