/*
 * Moves an NPC's train trip through the abort of a pending cold-world capture: the aborted world
 * body holds the NPC's native snapshot with a projected trip written in, and that body is made
 * durable, applied to the live entity, saved to its region and confirmed back to the authority
 * store. abortCapture or resumeLoaded yields a Ticket; apply installs the body when the ticket is
 * not yet applied; rearm, requestSave and nativeWritten manage the region write watch; finish
 * checks the written snapshot and records completion. Apart from releaseWatch, every public step
 * requires the server thread. The entity-facing steps re-check that the entity is the registered
 * original, that the store still holds the expected state, and that the entity matches the
 * snapshot the ticket expects, throwing IllegalStateException on any mismatch.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcTrainColdCapture;
import net.lorvifen.npc.core.NpcTrainColdTransition;
import net.lorvifen.npc.core.NpcTrainColdTripProjection;
import net.lorvifen.npc.core.NpcTrainColdWorldBody;
import net.lorvifen.npc.core.NpcTrainJourneyPlan;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * All members are static; per-NPC progress lives only in the Ticket objects handed back to
 * callers.
 */
public final class NpcTrainColdWorldBodyAccess {
    /**
     * Carries one NPC's abort from capture to finish. applied is set by apply, or by resumeLoaded
     * when the entity already holds the aborted body. finishing is true while an asynchronous step
     * of finish is pending, and finished is set once the store confirms completion; the applied
     * guard refuses tickets that are finishing or finished.
     */
    public static final class Ticket {
        /**
         * Weak, so a pending ticket does not keep the entity reachable; if it has been collected,
         * get() returns null and original() fails, so later steps throw.
         */
        private final WeakReference<LorvifenNpcEntity> original;
        private final NpcActorAuthorityPolicy.State prepared;
        private final NpcActorAuthorityPolicy.State aborted;
        private final NpcTrainColdWorldBody body;
        /**
         * Trip the entity must hold before apply runs; projected is the trip it must hold
         * afterwards, and the two are equal when resumeLoaded finds the body already applied.
         */
        private final NpcTrainTripRuntime current;
        private final NpcTrainTripRuntime projected;
        /**
         * Encoded native snapshot the entity must still match, in canonical attribute order, when
         * apply runs.
         */
        private final byte[] before;
        /**
         * Region write watch; null when watch returned empty or after releaseWatch.
         */
        private NpcNativeRegionWriteAccess.Ticket write;
        private boolean applied;
        private boolean finishing;
        private boolean finished;

        private Ticket(
                final LorvifenNpcEntity npc,
                final NpcActorAuthorityPolicy.State prepared,
                final NpcActorAuthorityPolicy.State aborted,
                final NpcTrainColdWorldBody body,
                final NpcTrainTripRuntime current,
                final NpcTrainTripRuntime projected,
                final byte[] before
        ) {
            this.original = new WeakReference<>(npc);
            this.prepared = prepared;
            this.aborted = aborted;
            this.body = body;
            this.current = current;
            this.projected = projected;
            this.before = before;
        }

        public NpcActorAuthorityPolicy.State aborted() {
            return this.aborted;
        }

        public byte[] copyBody() {
            return this.body.encode();
        }

        public boolean applied() {
            return this.applied;
        }
    }

    private NpcTrainColdWorldBodyAccess() {
    }

    /**
     * Hex SHA-256 of the encoded body, used as the digest inside the abort transition. Every Java
     * platform must provide SHA-256, so the checked exception is treated as unreachable.
     */
    private static String digest(final byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Single failure path for state checks: a broken precondition surfaces as
     * IllegalStateException with this message, while malformed encoded data is reported as
     * IOException.
     */
    private static void require(final boolean value) {
        if (!value) {
            throw new IllegalStateException("cold_world_original_conflict");
        }
    }

    /**
     * True only for the live, unmounted entity on this server's thread that the authority service
     * has registered as the original for its UUID; another instance with the same UUID fails the
     * final reference comparison. The null checks come first, so a null server or entity
     * short-circuits before any entity access.
     */
    private static boolean original(final MinecraftServer server, final LorvifenNpcEntity npc) {
        return server != null
                && server.isSameThread()
                && npc != null
                && npc.level().getServer() == server
                && !npc.isRemoved()
                && npc.isAlive()
                && !npc.isPassenger()
                && !npc.isVehicle()
                && npc.createPassengerReceipt().isEmpty()
                && npc.createLiveExitMarker().isEmpty()
                && NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) == npc;
    }

    /**
     * The store must be available, hold the actor durably, and hold exactly expected as that
     * actor's current state, so a state that has already moved on no longer matches.
     */
    private static boolean root(final MinecraftServer server, final NpcActorAuthorityPolicy.State expected) {
        final NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        return store.available()
                && store.durable(expected.token().actor())
                && expected.equals(store.state(expected.token().actor()));
    }

    /**
     * Both sides pass through canonicalAttributes before comparison, so attribute order alone
     * never counts as a difference.
     */
    private static boolean same(final byte[] expected, final LorvifenNpcEntity npc) throws IOException {
        final CompoundTag a = NpcActorAuthorityService.decode(expected);
        final CompoundTag b = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc));
        NpcActorNbtOrder.canonicalAttributes(a);
        NpcActorNbtOrder.canonicalAttributes(b);
        return a.equals(b);
    }

    /**
     * Runs action inline when already on the server thread, otherwise queues it with
     * server.execute. Store callbacks use it, so ticket flags and entity checks are only touched
     * on the game thread.
     */
    private static void game(final MinecraftServer server, final Runnable action) {
        if (server.isSameThread()) {
            action.run();
        } else {
            server.execute(action);
        }
    }

    /**
     * A missing epoch reads as 0, which matches resumeLoaded removing the tag for epoch 0; a tag
     * of any other type is treated as corrupt data rather than defaulted.
     */
    private static long epoch(final CompoundTag tag) throws IOException {
        final Tag raw = tag.get("LorvifenNpcAuthorityEpoch");
        if (raw == null) {
            return 0L;
        }
        if (!(raw instanceof LongTag)) {
            throw new IOException("cold_world_native_epoch");
        }
        return tag.getLongOr("LorvifenNpcAuthorityEpoch", 0L);
    }

    /**
     * The trip must be stored as a string tag; decode failures are rethrown as IOException, so
     * callers see one error type for bad native data.
     */
    private static NpcTrainTripRuntime trip(final CompoundTag tag) throws IOException {
        if (!(tag.get("LorvifenNpcTrainTrip") instanceof StringTag)) {
            throw new IOException("cold_world_native_trip");
        }
        try {
            return NpcTrainTripRuntime.decode(tag.getStringOr("LorvifenNpcTrainTrip", ""));
        } catch (final IllegalArgumentException bad) {
            throw new IOException("cold_world_native_trip", bad);
        }
    }

    /**
     * Validates a stored world body against the durable aborted state and returns it decoded. The
     * store must still hold aborted and the envelope must decode and match the abort data. The
     * native snapshot's UUID, epoch and revision must match the capture and body, and its trip
     * must equal the projection re-derived from the source trip. The snapshot must also carry no
     * passengers, vehicle or non-empty transport markers. Format errors throw IOException; a store
     * mismatch throws IllegalStateException.
     */
    public static NpcTrainColdWorldBody current(
            final MinecraftServer server,
            final NpcActorAuthorityPolicy.State prepared,
            final NpcActorAuthorityPolicy.State aborted,
            final byte[] encoded
    ) throws IOException {
        require(server != null && server.isSameThread() && root(server, aborted));
        final NpcTrainColdWorldBody body;
        try {
            body = NpcTrainColdWorldBody.decode(encoded);
        } catch (final IllegalArgumentException bad) {
            throw new IOException("cold_world_envelope", bad);
        }
        // The aborted state's execution payload is the abort transition; matchesAbortData ties the
        // envelope to it and to both states.
        final NpcTrainColdTransition transition = NpcTrainColdTransition.decode(aborted.execution());
        if (!body.matchesAbortData(transition, prepared, aborted)) {
            throw new IOException("cold_world_root");
        }
        // The embedded source body is decoded again to recover the trip as it stood at capture
        // time.
        final NpcTrainColdBodyAccess.Decoded source = NpcTrainColdBodyAccess.decode(body.source().encode());
        final CompoundTag nativeBody = NpcActorAuthorityService.decode(body.copySnapshot());
        final NpcTrainColdCapture capture = body.source().capture();
        // UUID must be a four-int array tag equal to the captured actor. The epoch must equal the
        // body epoch, with a missing tag counting as 0. The revision must be a long tag equal to
        // the body revision.
        if (!(nativeBody.get("UUID") instanceof IntArrayTag id)
                || id.getAsIntArray().length != 4
                || !NpcNbt.uuid(nativeBody, "UUID").equals(capture.actor())
                || epoch(nativeBody) != body.epoch()
                || !(nativeBody.get("LorvifenNpcRevision") instanceof LongTag)
                || nativeBody.getLongOr("LorvifenNpcRevision", 0L) != body.revision()) {
            throw new IOException("cold_world_native_identity");
        }
        final NpcTrainTripRuntime projected = trip(nativeBody);
        final NpcTrainTripState a = source.trip().trip();
        final NpcTrainTripState b = projected.trip();
        final NpcTrainJourneyPlan w = a.walk();
        // Rebuild the pre-abort trip at the body's revision to re-derive the expected projection.
        final NpcTrainJourneyPlan previousWalk = new NpcTrainJourneyPlan(
                w.actor(),
                w.journey(),
                w.train(),
                w.carriage(),
                w.station(),
                w.seat(),
                w.door(),
                body.revision(),
                a.epoch(),
                w.direction(),
                w.points(),
                w.cursor(),
                w.stage()
        );
        // Only revision (from the body, in both trip and walk) and cancelRequested (from the
        // stored trip) differ from the source trip; every other field comes from the capture-time
        // source.
        final NpcTrainTripState previousTrip = new NpcTrainTripState(
                a.actor(),
                a.journey(),
                a.action(),
                a.occurrence(),
                body.revision(),
                a.epoch(),
                a.seat(),
                a.route(),
                a.phase(),
                previousWalk,
                b.cancelRequested(),
                a.departed(),
                a.passengerNonce()
        );
        final NpcTrainTripRuntime previous = new NpcTrainTripRuntime(
                previousTrip,
                source.trip().board(),
                source.trip().exit()
        );
        // The stored trip must be reproducible: captureAbortData over the source trip, the rebuilt
        // previous trip and this transition has to give exactly the trip found in the snapshot.
        if (!NpcTrainColdTripProjection.captureAbortData(
                source.trip(),
                previous,
                transition,
                prepared,
                aborted
        ).equals(projected)) {
            throw new IOException("cold_world_native_projection");
        }
        // An aborted body must describe an NPC with no riders and no vehicle.
        if (nativeBody.get("Passengers") != null || nativeBody.get("RootVehicle") != null) {
            throw new IOException("cold_world_native_transport");
        }
        // Each marker may be absent or an empty string; any other tag type or a non-empty value
        // rejects the body.
        for (final String key : List.of("LorvifenNpcCreatePassenger", "LorvifenNpcCreateLiveExit")) {
            if (nativeBody.get(key) != null
                    && (!(nativeBody.get(key) instanceof StringTag)
                    || !nativeBody.getStringOr(key, "").isEmpty())) {
                throw new IOException("cold_world_native_transport");
            }
        }
        return body;
    }

    /**
     * Starts an abort of a pending cold capture for a live original NPC. It builds the aborted
     * body from the entity's current native snapshot with the projected trip written in and
     * submits it to abortTrainCold. Once the store answers, it re-validates the stored body with
     * current on the server thread and completes with an unapplied Ticket. The entity is not
     * changed here; apply does that. Precondition failures throw synchronously, while store or
     * validation failures complete the future exceptionally.
     */
    public static CompletableFuture<Ticket> abortCapture(
            final LorvifenNpcEntity npc,
            final NpcActorAuthorityPolicy.State prepared,
            final byte[] retainedSource
    ) throws IOException {
        final MinecraftServer server = npc == null ? null : npc.level().getServer();
        require(original(server, npc)
                && prepared != null
                && prepared.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                && root(server, prepared));
        // Validates the retained source body against prepared and yields the source trip and body
        // used for projection.
        final NpcTrainColdBodyAccess.Decoded source = NpcTrainColdBodyAccess.current(server, prepared, retainedSource);
        final NpcTrainColdTransition intent = NpcTrainColdTransition.decode(prepared.execution());
        // Only a CAPTURE_PENDING transition can be aborted, and it must name this entity at its
        // current authority epoch.
        require(intent.kind() == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                && prepared.source().actor().equals(npc.getUUID())
                && prepared.source().epoch() == npc.actorAuthorityEpoch());
        // Kept in the ticket so apply can confirm the entity has not changed since this snapshot.
        final byte[] before = NpcActorAuthorityService.snapshot(npc);
        final CompoundTag nativeBody = NpcActorAuthorityService.decode(before);
        final NpcTrainTripRuntime current = trip(nativeBody);
        // The snapshot's trip must be the live ride state at the entity's epoch and revision, so
        // the projection starts from what the entity actually holds.
        require(current.equals(npc.ride().trip().state())
                && current.trip().epoch() == npc.actorAuthorityEpoch()
                && current.trip().revision() == npc.revision());
        // Project with a placeholder digest first; the real body digest must yield the same projection.
        final NpcTrainColdTransition provisional = intent.abortIntent("0".repeat(64), npc.revision());
        final NpcTrainTripRuntime projection = NpcTrainColdTripProjection.captureAbortData(
                source.trip(),
                current,
                provisional,
                prepared,
                provisional.abortData(prepared, NpcActorAuthorityService.location(npc))
        );
        // Only the epoch and trip tags are overwritten; the rest of the snapshot stays as
        // captured, which current later checks.
        nativeBody.putLong("LorvifenNpcAuthorityEpoch", projection.trip().epoch());
        nativeBody.putString("LorvifenNpcTrainTrip", projection.encode());
        final byte[] after = NpcActorAuthorityService.encode(nativeBody);
        // Wraps the source body, prepared state, current revision and rewritten snapshot into the
        // envelope that is both stored and hashed.
        final NpcTrainColdWorldBody body = NpcTrainColdWorldBody.captureAbort(
                source.body(),
                prepared,
                npc.revision(),
                after
        );
        // The body contains the projection and the digest is taken over the body, so the
        // projection is computed before the real digest exists; projecting again with the real
        // transition must reproduce the trip already written into the body.
        final NpcTrainColdTransition transition = intent.abortIntent(digest(body.encode()), npc.revision());
        final NpcTrainTripRuntime projected = NpcTrainColdTripProjection.captureAbortData(
                source.trip(),
                current,
                transition,
                prepared,
                transition.abortData(prepared, NpcActorAuthorityService.location(npc))
        );
        require(projected.equals(projection));
        // Completed only on the server thread, either with a ticket or with the store or
        // validation error.
        final java.util.concurrent.CompletableFuture<Ticket> result = new java.util.concurrent.CompletableFuture<>();
        NpcActorAuthorityService.store(server).abortTrainCold(
                prepared,
                transition,
                body.encode(),
                NpcActorAuthorityService.location(npc)
        ).whenComplete((aborted, error) -> game(server, () -> {
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            try {
                // Checks the body against the aborted state the store actually returned; a
                // mismatch fails the future instead of producing a ticket.
                current(server, prepared, aborted, body.encode());
                result.complete(new Ticket(npc, prepared, aborted, body, current, projected, before));
            } catch (final Throwable invalid) {
                result.completeExceptionally(invalid);
            }
        }));
        return result;
    }

    /**
     * Rebuilds a ticket for an NPC loaded after its abort was already durable, from the aborted
     * state and its stored body. It reconstructs the prepared state from the abort transition,
     * validates the body with current, then accepts the entity in one of two states. If it already
     * holds the aborted body, an applied ticket with a region write watch is returned. If it is
     * still at the source epoch with the pre-abort trip, an unapplied ticket for apply is
     * returned.
     */
    public static Ticket resumeLoaded(
            final LorvifenNpcEntity npc,
            final NpcActorAuthorityPolicy.State aborted,
            final byte[] encoded
    ) throws IOException {
        final MinecraftServer server = npc == null ? null : npc.level().getServer();
        require(original(server, npc)
                && aborted != null
                && root(server, aborted)
                && NpcTrainColdWorldReadGate.nativeAdmission(npc));
        final NpcTrainColdWorldBody body;
        try {
            body = NpcTrainColdWorldBody.decode(encoded);
        } catch (final IllegalArgumentException bad) {
            throw new IOException("cold_world_envelope", bad);
        }
        final NpcTrainColdTransition value = NpcTrainColdTransition.decode(aborted.execution());
        // Only a CAPTURE_ABORT_REBASE transition whose result data matches aborted can be resumed.
        require(value.kind() == NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE
                && value.matchesResultData(aborted));
        // Reconstruct the prepared state that preceded the durable abort.
        final NpcTrainColdTransition pending = new NpcTrainColdTransition(
                NpcTrainColdTransition.Kind.CAPTURE_PENDING,
                value.cold(),
                value.operation(),
                value.preparedBodyDigest(),
                value.preparedBodyDigest(),
                value.cold().revision()
        );
        // Built from the pending transition's tokens, operation, digest and revision, with the
        // location taken from aborted, so current can match the body against it.
        final NpcActorAuthorityPolicy.State prepared = new NpcActorAuthorityPolicy.State(
                pending.preparedToken(),
                NpcActorAuthorityPolicy.Phase.PREPARED,
                pending.sourceToken(),
                NpcActorAuthorityPolicy.Phase.STABLE,
                pending.operation(),
                pending.preparedBodyDigest(),
                pending.cold().revision(),
                aborted.location(),
                pending.encode()
        );
        current(server, prepared, aborted, encoded);
        // The abort keeps the revision unchanged, so it must match in both branches below.
        require(npc.revision() == body.revision());
        final NpcTrainTripRuntime projected = trip(NpcActorAuthorityService.decode(body.copySnapshot()));
        // The loaded entity already carries the aborted body.
        if (npc.actorAuthorityEpoch() == body.epoch()) {
            require(projected.equals(npc.ride().trip().state()) && same(body.copySnapshot(), npc));
            // Both trips are the projected trip and before is the body snapshot, since nothing
            // remains to apply.
            final Ticket ticket = new Ticket(npc, prepared, aborted, body, projected, projected, body.copySnapshot());
            ticket.applied = true;
            // watch may return empty; write then stays null and rearm or requestSave can start one
            // later.
            ticket.write = NpcNativeRegionWriteAccess.watch(npc, aborted).orElse(null);
            return ticket;
        }
        // Otherwise the entity must still be at the capture's source epoch, before the abort was
        // applied.
        require(npc.actorAuthorityEpoch() == body.source().capture().sourceEpoch());
        final NpcTrainColdBodyAccess.Decoded source = NpcTrainColdBodyAccess.decode(body.source().encode());
        final NpcTrainTripState first = source.trip().trip();
        final NpcTrainJourneyPlan walk = first.walk();
        // Same rebuild as in current: the source trip with the body's revision and the stored
        // cancelRequested flag.
        final NpcTrainJourneyPlan previousWalk = new NpcTrainJourneyPlan(
                walk.actor(),
                walk.journey(),
                walk.train(),
                walk.carriage(),
                walk.station(),
                walk.seat(),
                walk.door(),
                body.revision(),
                first.epoch(),
                walk.direction(),
                walk.points(),
                walk.cursor(),
                walk.stage()
        );
        final NpcTrainTripState previousTrip = new NpcTrainTripState(
                first.actor(),
                first.journey(),
                first.action(),
                first.occurrence(),
                body.revision(),
                first.epoch(),
                first.seat(),
                first.route(),
                first.phase(),
                previousWalk,
                projected.trip().cancelRequested(),
                first.departed(),
                first.passengerNonce()
        );
        final NpcTrainTripRuntime previous = new NpcTrainTripRuntime(
                previousTrip,
                source.trip().board(),
                source.trip().exit()
        );
        // Derives the snapshot an unapplied entity should match: the aborted body with its epoch
        // and trip turned back to their pre-abort values, removing the epoch tag when that value
        // is 0.
        final CompoundTag before = NpcActorAuthorityService.decode(body.copySnapshot());
        if (first.epoch() == 0L) {
            before.remove("LorvifenNpcAuthorityEpoch");
        } else {
            before.putLong("LorvifenNpcAuthorityEpoch", first.epoch());
        }
        before.putString("LorvifenNpcTrainTrip", previous.encode());
        final byte[] expectedBefore = NpcActorAuthorityService.encode(before);
        require(previous.equals(npc.ride().trip().state()) && same(expectedBefore, npc));
        return new Ticket(npc, prepared, aborted, body, previous, projected, expectedBefore);
    }

    /**
     * Installs the aborted body on the live entity for an unapplied ticket. It first re-checks
     * that the entity is still the original at the source epoch, revision and trip recorded in the
     * ticket and still matches before, and that the store still holds aborted. It then adopts the
     * body epoch, loads the projected trip, verifies the entity now matches the body snapshot,
     * marks the ticket applied and starts a region write watch.
     */
    public static void apply(final MinecraftServer server, final Ticket ticket) throws IOException {
        require(ticket != null && !ticket.applied && !ticket.finishing && !ticket.finished);
        final LorvifenNpcEntity npc = ticket.original.get();
        require(original(server, npc)
                && root(server, ticket.aborted)
                && npc.actorAuthorityEpoch() == ticket.body.source().capture().sourceEpoch()
                && npc.revision() == ticket.body.revision()
                && ticket.current.equals(npc.ride().trip().state())
                && same(ticket.before, npc));
        current(server, ticket.prepared, ticket.aborted, ticket.body.encode());
        npc.acceptActorAuthorityEpoch(ticket.body.epoch());
        // readTrainTrip reads from a tag, so the projected trip is wrapped under the same key used
        // in native snapshots.
        final CompoundTag tag = new CompoundTag();
        tag.putString("LorvifenNpcTrainTrip", ticket.projected.encode());
        npc.ride().readTrainTrip(npc, tag);
        require(ticket.projected.equals(npc.ride().trip().state())
                && same(ticket.body.copySnapshot(), npc));
        ticket.applied = true;
        ticket.write = NpcNativeRegionWriteAccess.watch(npc, ticket.aborted).orElse(null);
    }

    /**
     * Guard for every post-apply step: the ticket must be applied and idle, and the entity must be
     * the original holding the body epoch, revision, projected trip and body snapshot. Returns the
     * entity so callers need not resolve the weak reference again.
     */
    private static LorvifenNpcEntity applied(final MinecraftServer server, final Ticket ticket) throws IOException {
        require(ticket != null && ticket.applied && !ticket.finishing && !ticket.finished);
        final LorvifenNpcEntity npc = ticket.original.get();
        require(original(server, npc)
                && root(server, ticket.aborted)
                && npc.actorAuthorityEpoch() == ticket.body.epoch()
                && npc.revision() == ticket.body.revision()
                && ticket.projected.equals(npc.ride().trip().state())
                && same(ticket.body.copySnapshot(), npc));
        return npc;
    }

    /**
     * Releases any old watch before starting a new one; returns false when no watch could be
     * started, leaving write null.
     */
    public static boolean rearm(final MinecraftServer server, final Ticket ticket) throws IOException {
        final LorvifenNpcEntity npc = applied(server, ticket);
        if (ticket.write != null) {
            NpcNativeRegionWriteAccess.release(server, ticket.write);
        }
        ticket.write = NpcNativeRegionWriteAccess.watch(npc, ticket.aborted).orElse(null);
        return ticket.write != null;
    }

    /**
     * A new watch is started only when the current one is no longer watching; returns false if
     * there is no watch or the chunk save request is declined.
     */
    public static boolean requestSave(final MinecraftServer server, final Ticket ticket) throws IOException {
        final LorvifenNpcEntity npc = applied(server, ticket);
        if (!NpcNativeRegionWriteAccess.watching(server, ticket.write)) {
            ticket.write = NpcNativeRegionWriteAccess.watch(npc, ticket.aborted).orElse(null);
        }
        return ticket.write != null && NpcNativeRegionWriteAccess.requestLoadedChunk(server, ticket.write);
    }

    /**
     * Accepts a null ticket or a missing watch and clears write, so a second call does nothing;
     * unlike the other steps it checks neither entity nor store.
     */
    public static void releaseWatch(final MinecraftServer server, final Ticket ticket) {
        if (ticket != null && ticket.write != null) {
            NpcNativeRegionWriteAccess.release(server, ticket.write);
            ticket.write = null;
        }
    }

    /**
     * True once the watch has sampled a native region write; the guard runs first and throws if
     * the entity or store has moved on.
     */
    public static boolean nativeWritten(final MinecraftServer server, final Ticket ticket) throws IOException {
        applied(server, ticket);
        return ticket.write != null && NpcNativeRegionWriteAccess.sample(server, ticket.write).isPresent();
    }

    /**
     * Completes the abort after the region write. It waits for synchronize, then on the server
     * thread confirms that the written snapshot equals the body snapshot in canonical attribute
     * order. It then calls finishTrainColdWorld and completes with the state the store returns.
     * finishing is set during each wait so the applied guard refuses other steps; if a wait fails
     * it is cleared and the ticket stays applied, so finish can be called again.
     */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> finish(
            final MinecraftServer server,
            final Ticket ticket
    ) throws IOException {
        applied(server, ticket);
        // A sample must already exist before waiting for synchronization.
        require(ticket.write != null && NpcNativeRegionWriteAccess.sample(server, ticket.write).isPresent());
        final CompletableFuture<NpcActorAuthorityPolicy.State> result = new CompletableFuture<>();
        ticket.finishing = true;
        NpcNativeRegionWriteAccess.synchronize(server, ticket.write).whenComplete((ignored, error) -> game(server, () -> {
            ticket.finishing = false;
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            try {
                // Runs the guard again because the entity or store may have changed during the
                // wait; finishing was just cleared, so the guard accepts the ticket.
                final LorvifenNpcEntity npc = applied(server, ticket);
                final NpcNativeRegionWriteAccess.Receipt receipt = NpcNativeRegionWriteAccess.sample(server, ticket.write)
                        .orElseThrow(() -> new IllegalStateException("cold_world_native_write_missing"));
                final CompoundTag a = NpcActorAuthorityService.decode(ticket.body.copySnapshot());
                final CompoundTag b = NpcActorAuthorityService.decode(receipt.copySnapshot());
                NpcActorNbtOrder.canonicalAttributes(a);
                NpcActorNbtOrder.canonicalAttributes(b);
                require(a.equals(b));
                // Set again so no other guarded step runs while the store call is pending.
                ticket.finishing = true;
                NpcActorAuthorityService.store(server).finishTrainColdWorld(
                        ticket.aborted,
                        ticket.prepared,
                        ticket.body.copySnapshot(),
                        ticket.body.revision(),
                        NpcActorAuthorityService.location(npc),
                        UUID.randomUUID()
                ).whenComplete((clean, failed) -> game(server, () -> {
                    ticket.finishing = false;
                    if (failed != null) {
                        result.completeExceptionally(failed);
                        return;
                    }
                    // finished makes the guard refuse every later step; the watch is released only
                    // after the store confirms.
                    ticket.finished = true;
                    NpcNativeRegionWriteAccess.release(server, ticket.write);
                    result.complete(clean);
                }));
            } catch (final Throwable invalid) {
                result.completeExceptionally(invalid);
            }
        }));
        return result;
    }
}
