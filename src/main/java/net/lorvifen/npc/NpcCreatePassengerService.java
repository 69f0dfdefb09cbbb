/*
 * Seats an NPC on a train through a two-step prepare-and-commit record in the actor authority
 * store, and later lets the train capture and remove it. Entry prepares a record whose body
 * already carries a new receipt, re-checks the live NPC on the server thread, installs the receipt
 * on the entity and commits. Capture hooks prepare a second record at the next epoch and keep it
 * in a weak-keyed map across calls. Discard then removes the live NPC and commits, once the
 * train's stored seat tag shows the same receipt. Store callbacks are moved back onto the server
 * thread with server.execute before they touch the entity.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class NpcCreatePassengerService {
    /**
     * NBT key holding the encoded receipt, both in authority bodies and in the train's stored seat
     * tag; the settings class writes it too.
     */
    public static final String KEY = "LorvifenNpcCreatePassenger";
    /**
     * Cap on captures held at once; beforeCapture refuses to start a new one once this many are
     * pending.
     */
    private static final int MAX_PENDING = 64;
    /**
     * The prepared store state, the body snapshot taken just before preparing, and the next
     * receipt that capture will install.
     */
    private record Capture(NpcActorAuthorityPolicy.State prepared, CompoundTag original,
                           NpcCreatePassengerPolicy.Receipt receipt) {}
    /**
     * Guava weak keys compare entries by identity and let an entry go once its NPC is no longer
     * referenced, so a capture that never reaches discard does not pin the entity.
     */
    private static final Map<LorvifenNpcEntity, Capture> CAPTURES =
            new MapMaker().weakKeys().makeMap();

    private NpcCreatePassengerService() {}

    /**
     * Returns null instead of throwing for a value the decoder rejects; callers treat null as
     * holding no receipt.
     */
    public static NpcCreatePassengerPolicy.Receipt receipt(String value) {
        try {
            return NpcCreatePassengerPolicy.Receipt.decode(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Throws unless the entity's level has a server and the caller is on its thread, so store
     * reads and entity changes made from here all happen on that thread.
     */
    private static MinecraftServer server(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("passenger_server_thread");
        }
        return server;
    }

    /**
     * Returns false rather than throwing. A null receipt makes model null, which also keeps
     * receipt.seat() from being reached. Past that, the seat must be held by this UUID alone, the
     * store must be available and durable for it, and the policy must match stored state, current
     * seat, epoch and receipt string.
     */
    public static boolean owns(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread() || NpcCreateLiveExit.frozen(npc)) return false;
        NpcCreatePassengerPolicy.Receipt receipt = receipt(npc.createPassengerReceipt());
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcCreateTrainAccess.Model model = receipt == null ? null
                : NpcCreateTrainAccess.find(server, receipt.seat());
        return model != null
                && NpcCreateTrainAccess.seatUncontested(model, receipt.seat().index(),
                npc.getUUID())
                && store.available() && store.durable(npc.getUUID())
                && NpcCreatePassengerPolicy.nativeBody(receipt, store.state(npc.getUUID()),
                NpcCreateTrainAccess.current(npc, false), npc.getUUID(),
                npc.actorAuthorityEpoch(), npc.createPassengerReceipt());
    }

    /**
     * Full entity tag built from the authority snapshot, with the entity type id forced to
     * lorvifen_npc:npc.
     */
    private static CompoundTag body(LorvifenNpcEntity npc) throws IOException {
        CompoundTag tag = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc));
        tag.putString("id", "lorvifen_npc:npc");
        return tag;
    }

    /**
     * Stamps the receipt's epoch and encoding onto a copy of the body, so the stored body already
     * holds what install will later put on the live entity.
     */
    private static CompoundTag target(CompoundTag original, NpcCreatePassengerPolicy.Receipt r) {
        CompoundTag tag = original.copy();
        tag.putLong("LorvifenNpcAuthorityEpoch", r.epoch());
        tag.putString(KEY, r.encode());
        return tag;
    }

    /**
     * Drops movement fields so an NPC that only moved with its train still compares as unchanged.
     */
    private static CompoundTag stable(CompoundTag tag) {
        CompoundTag copy = tag.copy();
        for (String key : List.of("Pos", "Motion", "Rotation", "FallDistance", "OnGround"))
            copy.remove(key);
        return copy;
    }

    private static boolean unchanged(LorvifenNpcEntity npc, CompoundTag original) throws IOException {
        return stable(body(npc)).equals(stable(original));
    }

    private static void install(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Receipt r) {
        npc.acceptActorAuthorityEpoch(r.epoch());
        npc.acceptCreatePassengerReceipt(r.encode());
    }

    /**
     * The future completes with the committed state only after prepare, the re-check, install,
     * commit and a final owns() all succeed; any other path completes it exceptionally.
     */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> enter(LorvifenNpcEntity npc) {
        CompletableFuture<NpcActorAuthorityPolicy.State> out = new CompletableFuture<>();
        try {
            MinecraftServer server = server(npc);
            NpcCreatePassengerPolicy.Seat seat = NpcCreateTrainAccess.current(npc, true);
            // Entry is refused if the NPC is not seated, the vehicle's restore hooks are not
            // ready, it already holds a receipt, it is not the registered original, it is dead,
            // carrying a rider, held, paused, viewed or targeting something.
            if (seat == null || !NpcCreatePassengerRestoreGate.hooksReady(npc.getVehicle())
                    || !NpcActorAuthorityService.canOwn(npc) || !npc.createPassengerReceipt().isEmpty()
                    || NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) != npc
                    || !npc.isAlive() || npc.isVehicle() || npc.editorHeld()
                    || npc.interactionPaused() || NpcInventoryMenu.viewing(npc) || npc.getTarget() != null)
                throw new IllegalStateException("passenger_enter_busy");
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            CompoundTag original = body(npc);
            // A fresh random nonce ties this receipt to this one entry attempt.
            NpcCreatePassengerPolicy.Receipt receipt = NpcCreatePassengerPolicy.prepare(
                    NpcActorAuthorityService.token(npc), UUID.randomUUID(), seat,
                    npc.revision(), npc.backgroundPermission());
            CompletableFuture<NpcActorAuthorityPolicy.State> pending = store.prepare(
                    NpcActorAuthorityService.token(npc),
                    NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER, receipt.nonce(),
                    NpcActorAuthorityService.encode(target(original, receipt)), npc.revision(),
                    NpcActorAuthorityService.location(npc), receipt.encode());
            // The prepare callback may run off the server thread, so all handling is moved back
            // onto it.
            pending.whenComplete((prepared, error) -> server.execute(() -> {
                if (error != null) {
                    out.completeExceptionally(error);
                    return;
                }
                try {
                    // While prepare was pending, the NPC may have been removed, changed seat or
                    // had its body edited; any of these fails with a conflict and rolls back.
                    if (npc.isRemoved() || !seat.equals(NpcCreateTrainAccess.current(npc, true))
                            || !unchanged(npc, original))
                        throw new IllegalStateException("passenger_enter_changed");
                    // Installed before commit so that the owns() check after commit can see the
                    // receipt on the entity.
                    install(npc, receipt);
                    store.commit(prepared).whenComplete((committed, failure) ->
                            server.execute(() -> {
                                // Ownership is checked again because the world can change while
                                // commit is pending.
                                if (failure != null) out.completeExceptionally(failure);
                                else if (!owns(npc))
                                    out.completeExceptionally(
                                            new IllegalStateException("passenger_enter_proof_lost"));
                                else out.complete(committed);
                            }));
                } catch (Exception conflict) {
                    // Rolls back the prepared record; out still fails with this conflict.
                    abortEntry(npc, prepared, conflict, out);
                }
            }));
        } catch (Exception error) {
            // Synchronous failures, such as the wrong thread or a busy NPC, end here before any
            // callback is registered.
            out.completeExceptionally(error);
        }
        return out;
    }

    private static void abortEntry(LorvifenNpcEntity npc, NpcActorAuthorityPolicy.State prepared,
                                   Exception conflict,
                                   CompletableFuture<NpcActorAuthorityPolicy.State> out) {
        try {
            MinecraftServer server = server(npc);
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            // The store is rolled back only if the NPC is still the live registered original and
            // the prepared source was a world entity owned by this same actor; otherwise the
            // future just fails.
            if (npc.isRemoved() || NpcActorAuthorityService.registeredOriginal(server,
                    npc.getUUID()) != npc
                    || prepared.source().owner()
                    != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                    || !prepared.source().actor().equals(npc.getUUID())) {
                out.completeExceptionally(conflict);
                return;
            }
            CompoundTag current = body(npc);
            // The aborted body moves one epoch past the prepared token and drops the receipt:
            // token epoch 7 gives body epoch 8. An overflow throws into the catch below and is
            // attached to the conflict.
            current.putLong("LorvifenNpcAuthorityEpoch", Math.addExact(prepared.token().epoch(), 1L));
            current.remove(KEY);
            store.abort(prepared, NpcActorAuthorityService.encode(current),
                    npc.revision(), NpcActorAuthorityService.location(npc), "")
                    .whenComplete((aborted, failure) -> server.execute(() -> {
                // The entity adopts the aborted epoch and clears its receipt only if the store
                // holds exactly the aborted state, durably; in every branch out fails with the
                // original conflict.
                if (failure != null) conflict.addSuppressed(failure);
                else if (!npc.isRemoved() && aborted.equals(store.state(npc.getUUID()))
                        && store.durable(npc.getUUID())) {
                    npc.acceptActorAuthorityEpoch(aborted.token().epoch());
                    npc.acceptCreatePassengerReceipt("");
                }
                out.completeExceptionally(conflict);
            }));
        } catch (Exception failure) {
            conflict.addSuppressed(failure);
            out.completeExceptionally(conflict);
        }
    }

    /** Decides whether a passenger may be captured into the train's stored data;
     *  the first call for a receipt holder only prepares a durable capture. */
    public static boolean beforeCapture(Object level, Object entity) {
        // Only LorvifenNpc passengers are gated; anything else may always be captured.
        if (!(entity instanceof LorvifenNpcEntity npc)) return true;
        // Any exception or linkage error below returns false, which blocks the capture.
        try {
            MinecraftServer server = server(npc);
            // NPCs frozen by a live exit are decided by the natural-source path instead.
            if (NpcCreateLiveExit.frozen(npc))
                return NpcCreateNaturalSource.beforeCapture(level, npc);
            if (npc.ride().awaitingTrainEntry() && npc.createPassengerReceipt().isEmpty())
                return false;
            // Without a receipt, capture is allowed unless the policy reports this state and epoch
            // as fenced for entry.
            if (npc.createPassengerReceipt().isEmpty()) {
                NpcActorAuthorityPolicy.State current = NpcActorAuthorityService.store(server)
                        .state(npc.getUUID());
                return !NpcCreatePassengerPolicy.entryCaptureFenced(current, npc.getUUID(),
                        npc.actorAuthorityEpoch());
            }
            // The level's carrier must be this NPC's vehicle and its parent train model must be
            // found.
            Entity carrier = NpcCreateTrainAccess.carrier(level);
            NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.parent(server, level);
            if (carrier == null || carrier != npc.getVehicle() || model == null) return false;
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            Capture pending = CAPTURES.get(npc);
            // The first call only prepares and always returns false, so the caller must ask again
            // before capture can go ahead.
            if (pending == null) {
                if (!owns(npc) || CAPTURES.size() >= MAX_PENDING) return false;
                NpcCreatePassengerPolicy.Receipt old = receipt(npc.createPassengerReceipt());
                CompoundTag original = body(npc);
                // Same actor, nonce and seat; epoch plus one, with current revision and
                // permission. An old epoch of 4 gives 5.
                NpcCreatePassengerPolicy.Receipt next =
                        new NpcCreatePassengerPolicy.Receipt(old.actor(),
                                Math.addExact(old.epoch(), 1L), old.nonce(), old.seat(),
                                npc.revision(), npc.backgroundPermission());
                store.prepare(NpcActorAuthorityService.token(npc),
                        NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER, UUID.randomUUID(),
                        NpcActorAuthorityService.encode(target(original, next)), npc.revision(),
                        NpcActorAuthorityService.location(npc), next.encode());
                // The prepare future is not awaited; the state is read right away, and the capture
                // is cached only if it is already PREPARED with this receipt. Otherwise a later
                // call prepares again.
                NpcActorAuthorityPolicy.State prepared = store.state(npc.getUUID());
                if (prepared == null
                        || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                        || !prepared.execution().equals(next.encode())) return false;
                CAPTURES.put(npc, new Capture(prepared, original, next));
                return false;
            }
            // On later calls the store must still hold the cached prepared state durably, and the
            // NPC must still sit in the receipt's seat.
            if (!store.available() || !store.durable(npc.getUUID())
                    || !pending.prepared().equals(store.state(npc.getUUID()))
                    || !pending.receipt().seat().equals(NpcCreateTrainAccess.current(npc, true)))
                return false;
            // Install the prepared receipt only while the body still matches the prepared one.
            if (npc.actorAuthorityEpoch() == pending.prepared().source().epoch()) {
                // A body that changed since preparing is refused, since the prepared record would
                // no longer match it.
                if (!unchanged(npc, pending.original())) return false;
                install(npc, pending.receipt());
            }
            // Allowed only once the entity carries the next receipt, such as epoch 5 after
            // installing over epoch 4.
            return npc.actorAuthorityEpoch() == pending.receipt().epoch()
                    && npc.createPassengerReceipt().equals(pending.receipt().encode());
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /** Conjunction over every passenger; side effects come only from the
     *  per-passenger capture check above. */
    public static boolean beforeRemove(Object level, Object carrier) {
        // Non-entity carriers and carriers outside a server level are not gated.
        if (!(carrier instanceof Entity vehicle) || !(vehicle.level() instanceof ServerLevel)) return true;
        boolean ready = true;
        // No early exit, so every passenger gets its capture check, and any pending prepare, in
        // this same call.
        for (Entity passenger : vehicle.getPassengers())
            if (!beforeCapture(level, passenger)) ready = false;
        return ready;
    }

    /** Removes the live occupant only after the stored seat record matches the
     *  durable prepared capture. */
    public static void discard(Object value) {
        if (!(value instanceof Entity entity)) return;
        if (!(entity instanceof LorvifenNpcEntity npc)) {
            entity.discard();
            return;
        }
        // A frozen NPC may only be discarded through the natural-source path, and only while that
        // capture is held.
        if (NpcCreateLiveExit.frozen(npc)) {
            if (!NpcCreateNaturalSource.captured(npc))
                throw new IllegalStateException("natural_source_capture_not_held");
            NpcCreateNaturalSource.discard(npc);
            return;
        }
        // An NPC without a receipt is discarded directly.
        if (npc.createPassengerReceipt().isEmpty()) {
            entity.discard();
            return;
        }
        MinecraftServer server = server(npc);
        Capture pending = CAPTURES.get(npc);
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        // The cached capture must still equal the durable store state, and the entity must already
        // carry the installed epoch.
        if (pending == null || !pending.prepared().equals(store.state(npc.getUUID()))
                || !store.durable(npc.getUUID())
                || npc.actorAuthorityEpoch() != pending.receipt().epoch())
            throw new IllegalStateException("passenger_capture_not_durable");
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, pending.receipt().seat());
        CompoundTag source = model == null ? null
                : NpcCreateTrainAccess.stored(model, pending.receipt().seat().index());
        // The train's stored seat tag must hold this NPC's UUID and exactly the prepared receipt
        // before the live body may go.
        if (source == null || !NpcNbt.hasUuid(source, "UUID")
                || !NpcNbt.uuid(source, "UUID").equals(npc.getUUID())
                || !source.getStringOr(KEY, "").equals(pending.receipt().encode()))
            throw new IllegalStateException("passenger_native_source_missing");
        NpcActorAuthorityService.discardNativePassenger(npc, pending.prepared());
        if (!npc.isRemoved()) throw new IllegalStateException("passenger_capture_not_removed");
        // The entry is cleared before commit; a commit failure is only logged, and the prepared
        // body stays durable in the store.
        CAPTURES.remove(npc);
        store.commit(pending.prepared()).whenComplete((state, error) -> {
            if (error != null)
                LorvifenNpc.LOGGER.error("NPC {} native passenger commit failed; durable prepared body retained",
                        pending.receipt().actor(), error);
        });
    }
}
