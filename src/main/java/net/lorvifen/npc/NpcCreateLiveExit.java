/*
 * Runs the hand-off of an NPC off a train seat while it stays loaded, one Session per server
 * holding a Job for each actor UUID. A request or observe call creates the Job. Each tick starts
 * at most two idle jobs, either handing them to an NpcTrainExitRuntime or driving them here
 * through prepare, commit, applying the exit to the entity and checkpointing the finished body.
 * Every asynchronous store step is checked by SHA-256 fingerprints of canonicalised NBT plus the
 * invulnerability countdown, taken before and after. Hints recorded while saved NBT is read let
 * observe rebuild a job for an entity that already carries an exit marker.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainAlightApplied;
import net.lorvifen.npc.core.NpcTrainAlightClaim;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.lorvifen.npc.core.NpcTrainNativeSource;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainSourceRetirement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class NpcCreateLiveExit {
    /**
     * NBT key of the encoded intent marker. It is stripped from body copies before completion and
     * operation proofs and from the final checkpointed body, and must be a string tag in a native
     * source body.
     */
    public static final String KEY = "LorvifenNpcCreateLiveExit";
    /**
     * NBT key of the encoded applied receipt. applied() validates it, every fingerprint ignores
     * it, and the final checkpoint removes it.
     */
    public static final String APPLIED_KEY = "LorvifenNpcTrainAlightApplied";
    /**
     * Caps jobs per session and hints overall. request fails with live_exit_capacity, observe
     * silently skips and readAllowed refuses the load once the cap is reached.
     */
    private static final int MAX_PENDING = 64;
    /**
     * In-flight limit per session: tick starts no more than this many jobs per call and none while
     * session.active is already at this value.
     */
    private static final int MAX_ACTIVE = 2;
    /**
     * Keyed by server identity. Filled lazily by request and observe, and emptied for a server
     * only by stopped.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Weak keys compare entities by identity and let a hint vanish with its entity. readAllowed
     * fills this map, and observe or complete removes entries.
     */
    private static final Map<LorvifenNpcEntity, Hint> HINTS = new MapMaker().weakKeys().makeMap();

    private NpcCreateLiveExit() {}

    /**
     * Null, empty and malformed markers all map to null, so callers treat an unreadable marker
     * exactly like no marker.
     */
    private static NpcCreateLiveExitPolicy.Intent intent(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return NpcCreateLiveExitPolicy.Intent.decode(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * An entity counts as frozen while it carries an exit marker or applied receipt, or while the
     * runtime has a pending operation for it.
     */
    public static boolean frozen(LorvifenNpcEntity npc) {
        return !npc.createLiveExitMarker().isEmpty()
                || !npc.createAlightApplied().isEmpty()
                || NpcTrainExitRuntime.pending(npc);
    }

    /**
     * Passes no alight claim, so a NATURAL reason only gets through here when a marker already
     * exists; a fresh NATURAL intent needs a claim.
     */
    static CompletableFuture<NpcActorAuthorityPolicy.State> request(
            LorvifenNpcEntity npc,
            NpcCreateLiveExitPolicy.Reason reason,
            DamageSource damage) {
        return request(npc, reason, damage, null);
    }

    static CompletableFuture<NpcActorAuthorityPolicy.State> requestNatural(
            LorvifenNpcEntity npc,
            NpcTrainAlightClaim claim) {
        return request(npc, NpcCreateLiveExitPolicy.Reason.NATURAL, null, Objects.requireNonNull(claim));
    }

    /**
     * Never throws. Every rejection comes back as a failed future whose message names the check
     * that failed. A second request for an entity that already has a job reuses that job instead
     * of creating another, and a new job is created only after ownership, source and capacity
     * checks pass.
     */
    private static CompletableFuture<NpcActorAuthorityPolicy.State> request(
            LorvifenNpcEntity npc,
            NpcCreateLiveExitPolicy.Reason reason,
            DamageSource damage,
            NpcTrainAlightClaim claim) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) {
            return CompletableFuture.failedFuture(new IllegalStateException("live_exit_thread"));
        }
        // The session is created even if the request is rejected below, so later observe and tick
        // calls find it.
        Session session = SESSIONS.computeIfAbsent(server, ignored -> new Session());
        Job existing = session.jobs.get(npc.getUUID());
        if (existing != null) {
            // Only the very entity object that opened the job, still registered as the original,
            // may add to it. A reloaded copy with the same UUID is refused.
            if (!original(server, npc) || existing.original.get() != npc) {
                return CompletableFuture.failedFuture(new IllegalStateException("live_exit_request_foreign_original"));
            }
            // Jobs rebuilt from a hint have no runtime. A request with a different reason attaches
            // one only while the stored authority state still matches the intent; otherwise
            // reconciliation is needed first.
            if (existing.priority == null && reason != existing.intent.reason()) {
                NpcActorAuthorityPolicy.State root = NpcActorAuthorityService.store(server).state(npc.getUUID());
                if (!NpcCreateLiveExitPolicy.matches(existing.intent, root)) {
                    return CompletableFuture.failedFuture(new IllegalStateException(
                            "live_exit_legacy_priority_requires_reconciliation"));
                }
                priority(server, session, existing);
            }
            // The dependent future lets a caller complete or cancel its own copy without touching
            // job.result.
            return existing.priority == null
                    ? existing.result.thenApply(value -> value)
                    : existing.priority.request(reason, damage);
        }
        try {
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            NpcCreatePassengerPolicy.Receipt receipt = NpcCreatePassengerService.receipt(
                    npc.createPassengerReceipt());
            // Preconditions: the session is open, the entity is the registered original, its
            // passenger receipt parses, and the store is available, durable and shows that receipt
            // as the owner of the actor's state.
            if (session.closed || !original(server, npc) || receipt == null
                    || !store.available() || !store.durable(npc.getUUID())
                    || !NpcCreatePassengerPolicy.owns(receipt, store.state(npc.getUUID()))) {
                throw new IllegalStateException("live_exit_owner");
            }
            // An existing marker is reused, so repeated requests keep the same operation id,
            // reason and revision. Only when there is no marker is a fresh intent minted and
            // written onto the entity.
            NpcCreateLiveExitPolicy.Intent value = intent(npc.createLiveExitMarker());
            if (value == null) {
                if (reason == NpcCreateLiveExitPolicy.Reason.NATURAL && claim == null) {
                    throw new IllegalStateException("live_exit_natural_claim_required");
                }
                value = new NpcCreateLiveExitPolicy.Intent(
                        UUID.randomUUID(), receipt, reason, npc.revision(), claim);
                // A natural exit is checked for readiness before its marker is written, so an
                // unready natural request leaves the entity unmarked.
                if (reason == NpcCreateLiveExitPolicy.Reason.NATURAL
                        && !NpcCreateNaturalExit.ready(npc, value)) {
                    throw new IllegalStateException("live_exit_natural_not_ready");
                }
                npc.acceptCreateLiveExitMarker(value.encode());
            }
            // A NATURAL marker without claim data cannot be driven by this class and is held back.
            if (value.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL && value.natural() == null) {
                throw new IllegalStateException("live_exit_legacy_natural_waits_for_proof");
            }
            // The intent must still describe the entity's current seat, epoch, receipt and
            // revision as owned by the store.
            if (!source(npc, value, store.state(npc.getUUID()))) {
                throw new IllegalStateException("live_exit_source");
            }
            if (session.jobs.size() >= MAX_PENDING) {
                throw new IllegalStateException("live_exit_capacity");
            }
            // The job's runtime is attached immediately, and the caller receives the runtime's
            // future for this reason rather than job.result.
            Job job = new Job(npc, value, null, damage);
            session.jobs.put(npc.getUUID(), job);
            priority(server, session, job);
            return job.priority.request(reason, damage);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }

    /**
     * Wraps a job in an NpcTrainExitRuntime whose host callbacks route back into this class:
     * scheduled work runs through game (skipped after close), and park, fail and done release the
     * job's active slot. Once attached, tick delegates to the runtime and resume only parks.
     */
    private static void priority(MinecraftServer server, Session session, Job job) {
        LorvifenNpcEntity npc = job.original.get();
        job.priority = new NpcTrainExitRuntime(npc, job.intent, job.damage, job.result,
                new NpcTrainExitRuntime.Host() {
            @Override public void game(Runnable callback) {
                NpcCreateLiveExit.game(server, session, callback);
            }

            // The entity is read from the weak reference at call time, so it may be null if the
            // entity has been collected.
            @Override public void park() {
                NpcCreateLiveExit.park(session, job, job.original.get());
            }

            @Override public void fail(Throwable error) {
                NpcCreateLiveExit.fail(session, job, error);
            }

            @Override public void done(NpcActorAuthorityPolicy.State completed) {
                NpcCreateLiveExit.complete(session, job, job.original.get(), completed);
            }

            @Override public boolean captureHeld() {
                return job.nativeCaptureHeld;
            }
        });
    }

    /**
     * True only while the job belongs to this exact entity, has not failed and its runtime permits
     * the given operation.
     */
    static boolean priorityCurrent(
            LorvifenNpcEntity npc,
            NpcTrainExitOperation value) {
        Session session = SESSIONS.get(npc.level().getServer());
        Job job = session == null ? null : session.jobs.get(npc.getUUID());
        return job != null
                && job.original.get() == npc
                && !job.failed
                && job.priority != null
                && job.priority.permits(value);
    }

    /**
     * Grants reservation ownership only for NATURAL intents with claim data. The owner's actor,
     * epoch and journey must match the marker, and the entity must be the unchanged registered
     * original on the server thread. Beyond that, any one of three states is enough: the source
     * still owns the seat, the policy deems the intent recoverable, or the runtime names this
     * entity natural owner.
     */
    static boolean reservationOwner(
            LorvifenNpcEntity npc,
            NpcTrainReservations.Owner owner) {
        NpcCreateLiveExitPolicy.Intent value = intent(npc.createLiveExitMarker());
        MinecraftServer server = npc.level().getServer();
        if (value == null || value.natural() == null
                || value.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL
                || owner == null || server == null || !server.isSameThread()
                || !owner.actor().equals(npc.getUUID())
                || owner.epoch() != value.source().epoch()
                || !owner.journey().equals(value.natural().journey())
                || !original(server, npc) || npc.revision() != value.revision()) {
            return false;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State state = store.state(npc.getUUID());
        return store.available()
                && store.durable(npc.getUUID())
                && (source(npc, value, state)
                || NpcCreateLiveExitPolicy.recoverable(
                value, state, npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt())
                || NpcTrainExitRuntime.naturalOwner(npc, value));
    }

    /**
     * Run per entity, and does at most one thing per call, in priority order. A pending store
     * operation rebuilds a runtime job. A marker either revives a job from a load hint or
     * re-issues the request. A bare passenger receipt whose seat is lost starts a FORCED exit.
     */
    public static void observe(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        if (npc.level().isClientSide() || server == null || !server.isSameThread() || !original(server, npc)) {
            return;
        }
        Session session = SESSIONS.computeIfAbsent(server, ignored -> new Session());
        // An existing job, including a failed one, blocks any further recovery for this UUID.
        if (session.closed || session.jobs.containsKey(npc.getUUID())) {
            return;
        }
        NpcTrainExitOperation pending = NpcTrainExitRuntime.operation(
                NpcActorAuthorityService.store(server).state(npc.getUUID()));
        if (pending != null) {
            if (session.jobs.size() >= MAX_PENDING) {
                return;
            }
            // The rebuilt job takes its intent from the operation's source record, not from the
            // entity marker, and carries no damage.
            Job job = new Job(npc, pending.source().intent(), null, null);
            session.jobs.put(npc.getUUID(), job);
            priority(server, session, job);
            return;
        }
        NpcCreateLiveExitPolicy.Intent value = intent(npc.createLiveExitMarker());
        if (value != null) {
            if (session.jobs.size() >= MAX_PENDING) {
                return;
            }
            NpcActorAuthorityPolicy.State state = NpcActorAuthorityService.store(server).state(npc.getUUID());
            // When the store already reflects the intent, recovery needs the proof captured by
            // readAllowed. Without a hint nothing is done, and removing it means a hint is used at
            // most once.
            if (NpcCreateLiveExitPolicy.matches(value, state)
                    || NpcCreateLiveExitPolicy.completionCandidate(
                    value, state, npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt())) {
                Hint hint = HINTS.remove(npc);
                if (hint == null) {
                    return;
                }
                Job recovered = new Job(npc, value, hint, null);
                // Any pending finalisation record for this state is attached, so tick finishes it
                // instead of re-verifying.
                recovered.finalization = NpcTrainExitFinalization.take(npc, value, state);
                session.jobs.put(npc.getUUID(), recovered);
            } else if (source(npc, value, state)) {
                request(npc, value.reason(), null);
            }
            return;
        }
        if (!npc.createPassengerReceipt().isEmpty()) {
            NpcCreatePassengerPolicy.Receipt saved = NpcCreatePassengerService.receipt(
                    npc.createPassengerReceipt());
            if (saved == null) {
                return;
            }
            NpcCreatePassengerPolicy.Seat actual = NpcCreateTrainAccess.current(npc, false);
            NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, saved.seat());
            Entity vehicle = npc.getVehicle();
            // Departed means no vehicle, a removed vehicle, or a readable current seat different
            // from the saved one. A vehicle whose seat cannot be read does not count as departed.
            boolean departed = vehicle == null || vehicle.isRemoved() || (actual != null && !saved.seat().equals(actual));
            // Occupied means the train model reports another claimant on the saved seat index.
            boolean occupied = model != null && NpcCreateTrainAccess.seatClaim(
                    model, saved.seat().index(), npc.getUUID()) == NpcCreateTrainAccess.SeatClaim.CONFLICT;
            if (departed || occupied) {
                request(npc, NpcCreateLiveExitPolicy.Reason.FORCED, null);
            }
        }
    }

    /**
     * Returns true whenever a FORCED live-exit request is issued in place of the dismount and
     * false when the dismount is left alone. A detach the native scope has already accounted for
     * is let through once.
     */
    public static boolean interceptDismount(LorvifenNpcEntity npc) {
        if (!npc.level().isClientSide() && NpcTrainExitNativeScope.active(npc)) {
            if (NpcTrainExitNativeScope.takeDetach(npc)) {
                return false;
            }
            request(npc, NpcCreateLiveExitPolicy.Reason.FORCED, null);
            return true;
        }
        if (!npc.level().isClientSide() && NpcTrainExitRuntime.pending(npc)) {
            request(npc, NpcCreateLiveExitPolicy.Reason.FORCED, null);
            return true;
        }
        // Client-side, removed, receipt-less or scoped-removal entities are not intercepted.
        if (npc.level().isClientSide() || npc.isRemoved()
                || npc.createPassengerReceipt().isEmpty()
                || NpcActorAuthorityService.scopedRemoval(npc)) {
            return false;
        }
        request(npc, NpcCreateLiveExitPolicy.Reason.FORCED, null);
        return true;
    }

    /**
     * Decides whether saved NBT carrying an exit marker may be loaded into this entity, and
     * records a Hint for observe. The store must be durable, hints below the cap, the intent
     * completed or recoverable, and the saved revision a numeric tag equal to the intent's
     * revision. A body that fails proof is still admitted, with a null proof and receipt in its
     * hint.
     */
    static boolean readAllowed(LorvifenNpcEntity npc, CompoundTag root) {
        if (NpcTrainExitRuntime.pending(npc)) {
            return NpcTrainExitRuntime.readAllowed(npc, root);
        }
        MinecraftServer server = npc.level().getServer();
        NpcCreateLiveExitPolicy.Intent value = intent(npc.createLiveExitMarker());
        if (server == null || !server.isSameThread() || value == null) {
            return false;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcActorAuthorityPolicy.State state = store.state(npc.getUUID());
        boolean completed = NpcCreateLiveExitPolicy.completionCandidate(
                value, state, npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt());
        if (!store.available() || !store.durable(npc.getUUID()) || HINTS.size() >= MAX_PENDING || (!completed
                && !NpcCreateLiveExitPolicy.recoverable(
                value, state, npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt()))
                || !(root.get("LorvifenNpcRevision") instanceof NumericTag)
                || root.getLongOr("LorvifenNpcRevision", 0L) != value.revision()) {
            return false;
        }
        // Completed bodies were checkpointed without the marker, so their proof strips KEY
        // (completionProof) to compare like with like.
        if (completed) {
            NpcTrainExitFinalization.read(npc, root, value, state);
        }
        NpcTrainAlightApplied applied;
        BodyProof proof;
        try {
            applied = applied(root, value);
            proof = completed ? completionProof(root, value) : bodyProof(root, value);
        } catch (IllegalArgumentException invalidBody) {
            applied = null;
            proof = null;
        }
        HINTS.put(npc, new Hint(value, proof, completed, applied));
        return true;
    }

    /**
     * Admits a body into native handling only if its load hint still matches the current marker
     * text and revision, and the store confirms the same completed or recoverable standing the
     * hint recorded.
     */
    static boolean nativeAdmission(LorvifenNpcEntity npc) {
        if (NpcTrainExitRuntime.pending(npc)) {
            return NpcTrainExitRuntime.nativeAdmission(npc);
        }
        Hint hint = HINTS.get(npc);
        MinecraftServer server = npc.level().getServer();
        if (hint == null || server == null || !hint.intent.encode().equals(npc.createLiveExitMarker())) {
            return false;
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        return store.available() && store.durable(npc.getUUID()) && npc.revision() == hint.intent.revision()
                && (hint.completed
                ? NpcCreateLiveExitPolicy.completionCandidate(hint.intent, store.state(npc.getUUID()),
                npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt())
                : NpcCreateLiveExitPolicy.recoverable(hint.intent, store.state(npc.getUUID()),
                npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt()));
    }

    /**
     * Round-trips the entity through the authority snapshot encoding and stamps the entity id,
     * giving a full entity tag comparable with stored bodies.
     */
    private static CompoundTag body(LorvifenNpcEntity npc) throws IOException {
        CompoundTag tag = NpcActorAuthorityService.decode(NpcActorAuthorityService.snapshot(npc));
        tag.putString("id", "lorvifen_npc:npc");
        return tag;
    }

    /**
     * Builds the body as it should look after the exit: a copy with the target epoch and no
     * passenger receipt. The source is left unchanged.
     */
    private static CompoundTag target(CompoundTag source, NpcCreateLiveExitPolicy.Intent intent) {
        CompoundTag tag = source.copy();
        tag.putString("id", "lorvifen_npc:npc");
        tag.putLong("LorvifenNpcAuthorityEpoch", intent.targetEpoch());
        tag.remove("LorvifenNpcCreatePassenger");
        return tag;
    }

    private static String fingerprint(CompoundTag tag, NpcCreateLiveExitPolicy.Intent intent) {
        return fingerprint(tag, intent, false);
    }

    /**
     * Validates any applied receipt first, so a malformed one throws IllegalArgumentException
     * here. Hashing the target shape makes a seated source body and its post-exit body fingerprint
     * alike, since epoch and receipt are normalised. With nativeContinuation the countdown is
     * dropped because BodyProof carries it separately.
     */
    private static String fingerprint(
            CompoundTag tag,
            NpcCreateLiveExitPolicy.Intent intent,
            boolean nativeContinuation) {
        applied(tag, intent);
        CompoundTag value = target(tag, intent);
        value.remove(APPLIED_KEY);
        // Placement and movement are not part of the body's identity.
        for (String key : List.of("Pos", "Motion", "Rotation", "FallDistance", "OnGround")) {
            value.remove(key);
        }
        if (nativeContinuation) {
            value.remove("invulnerable_time");
        }
        // Attribute order is canonicalised so equal bodies hash equally whatever order attributes
        // were saved in.
        NpcActorNbtOrder.canonicalAttributes(value);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hash(value, digest, 0);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Returns null when no receipt is present. A receipt is accepted only as a string on a body
     * with a UUID, a long epoch and an absent or string passenger receipt, and it must be bound to
     * the intent and those identity values. Any other shape throws.
     */
    private static NpcTrainAlightApplied applied(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        Tag raw = body.get(APPLIED_KEY);
        if (raw == null) {
            return null;
        }
        if (raw instanceof StringTag
                && NpcNbt.hasUuid(body, "UUID")
                && body.get("LorvifenNpcAuthorityEpoch") instanceof LongTag
                && (body.get("LorvifenNpcCreatePassenger") == null
                || body.get("LorvifenNpcCreatePassenger") instanceof StringTag)) {
            NpcTrainAlightApplied value = NpcTrainAlightApplied.decode(body.getStringOr(APPLIED_KEY, ""));
            if (!value.bound(
                    intent,
                    NpcNbt.uuid(body, "UUID"),
                    body.getLongOr("LorvifenNpcAuthorityEpoch", 0L),
                    body.getStringOr("LorvifenNpcCreatePassenger", ""))) {
                throw new IllegalArgumentException("live_exit_applied_identity");
            }
            return value;
        }
        throw new IllegalArgumentException("live_exit_applied_body");
    }

    /**
     * Marker, receipt and exit-history keys are stripped from a copy so operation bodies prove
     * equal regardless of those bookkeeping entries.
     */
    static NpcTrainExitBodies.Proof operationBodyProof(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        CompoundTag copy = body.copy();
        copy.remove(KEY);
        copy.remove(APPLIED_KEY);
        copy.remove("LorvifenNpcTrainExitHistory");
        BodyProof value = bodyProof(copy, intent);
        return new NpcTrainExitBodies.Proof(value.fingerprint(), value.invulnerableTime());
    }

    static NpcTrainExitBodies.Proof naturalBodyProof(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        BodyProof value = bodyProof(body, intent);
        return new NpcTrainExitBodies.Proof(value.fingerprint(), value.invulnerableTime());
    }

    /**
     * The countdown is optional but must be a non-negative int tag. For example, no tag gives
     * remaining 0, IntTag 10 gives 10, and IntTag -1 or a string tag throws. The fingerprint
     * excludes the countdown, so two bodies differing only in it share a fingerprint.
     */
    private static BodyProof bodyProof(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        Tag timer = body.get("invulnerable_time");
        if (timer != null && !(timer instanceof IntTag)) {
            throw new IllegalArgumentException("live_exit_native_countdown");
        }
        int remaining = timer == null ? 0 : body.getIntOr("invulnerable_time", 0);
        if (remaining < 0) {
            throw new IllegalArgumentException("live_exit_native_countdown");
        }
        return new BodyProof(fingerprint(body, intent, true), remaining);
    }

    private static BodyProof completionProof(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        CompoundTag copy = body.copy();
        copy.remove(KEY);
        return bodyProof(copy, intent);
    }

    private static boolean sameLoaded(
            BodyProof expected,
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent) {
        BodyProof actual = bodyProof(body, intent);
        return continuation(expected, actual);
    }

    /**
     * Either proof being null gives false. Otherwise fingerprints must match exactly and the
     * policy decides whether the countdown moved from expected to actual acceptably; the argument
     * order matters.
     */
    private static boolean continuation(BodyProof expected, BodyProof actual) {
        return expected != null
                && actual != null
                && expected.fingerprint.equals(actual.fingerprint)
                && NpcCreateLiveExitPolicy.countdownContinues(
                expected.invulnerableTime, actual.invulnerableTime);
    }

    /**
     * A pending runtime operation decides alone. It yields a source only in SOURCE mode at the
     * WAITING stage with raw native data, and never falls through to the execution string. Without
     * one, an execution string prefixed NS1| is decoded and kept only if it matches the state;
     * decode errors give null.
     */
    static NpcTrainNativeSource nativeSource(NpcActorAuthorityPolicy.State state) {
        NpcTrainExitOperation pending = NpcTrainExitRuntime.operation(state);
        if (pending != null) {
            return pending.mode() == NpcTrainExitOperation.Mode.SOURCE
                    && pending.stage() == NpcTrainExitOperation.Stage.WAITING
                    && pending.source().rawNative()
                    ? new NpcTrainNativeSource(pending.source().intent(), pending.source().payloadDigest())
                    : null;
        }
        if (state == null || !state.execution().startsWith("NS1|")) {
            return null;
        }
        try {
            NpcTrainNativeSource source = NpcTrainNativeSource.decode(state.execution());
            return source.matches(state) ? source : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    static boolean nativeSourceMatches(
            NpcTrainNativeSource source,
            NpcActorAuthorityPolicy.State state) {
        NpcTrainNativeSource actual = nativeSource(state);
        return actual != null && actual.equals(source);
    }

    /**
     * Type checks only: values are compared by the callers. Unlike preparedBody, it requires the
     * passenger receipt and marker to be present as string tags.
     */
    private static boolean typedNativeBody(CompoundTag body) {
        return body.get("id") instanceof StringTag
                && body.getStringOr("id", "").equals("lorvifen_npc:npc")
                && NpcNbt.hasUuid(body, "UUID")
                && body.get("LorvifenNpcAuthorityEpoch") instanceof LongTag
                && body.get("LorvifenNpcCreatePassenger") instanceof StringTag
                && body.get(KEY) instanceof StringTag
                && body.get("LorvifenNpcRevision") instanceof LongTag;
    }

    /**
     * Whether an applied receipt is present is part of the identity the native source checks.
     */
    private static boolean rawNativeBody(CompoundTag body, NpcTrainNativeSource source) {
        return typedNativeBody(body)
                && body.getLongOr("LorvifenNpcRevision", 0L) == source.intent().revision()
                && source.nativeIdentity(
                NpcNbt.uuid(body, "UUID"),
                body.getLongOr("LorvifenNpcAuthorityEpoch", 0L),
                body.getStringOr("LorvifenNpcCreatePassenger", ""),
                body.getStringOr(KEY, ""),
                body.contains(APPLIED_KEY));
    }

    /**
     * Accepts a body only if it is typed like a native source at the certificate's revision and
     * its identity fields and proof satisfy the certificate. Malformed countdowns or receipts give
     * false.
     */
    static boolean retiredSourceBody(NpcTrainSourceRetirement certificate, CompoundTag body) {
        if (!typedNativeBody(body)
                || body.getLongOr("LorvifenNpcRevision", 0L) != certificate.intent().revision()) {
            return false;
        }
        try {
            BodyProof proof = bodyProof(body, certificate.intent());
            return certificate.source(
                    NpcNbt.uuid(body, "UUID"),
                    body.getLongOr("LorvifenNpcAuthorityEpoch", 0L),
                    body.getStringOr("LorvifenNpcCreatePassenger", ""),
                    body.getStringOr(KEY, ""),
                    body.contains(APPLIED_KEY),
                    proof.fingerprint,
                    proof.invulnerableTime);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static boolean nativeSourceBody(
            NpcActorAuthorityPolicy.State state,
            CompoundTag canonical,
            CompoundTag candidate) {
        NativeSourceProof expected = nativeSourceProof(state, canonical);
        return nativeSourceCurrent(expected, state, candidate);
    }

    /**
     * Null unless the state names a native source and the canonical body carries exactly that
     * source's identity. Proof errors also give null.
     */
    static NativeSourceProof nativeSourceProof(
            NpcActorAuthorityPolicy.State state,
            CompoundTag canonical) {
        NpcTrainNativeSource source = nativeSource(state);
        if (source == null || !rawNativeBody(canonical, source)) {
            return null;
        }
        try {
            BodyProof proof = bodyProof(canonical, source.intent());
            return new NativeSourceProof(source, proof.fingerprint, proof.invulnerableTime);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Re-checks that the state still names the same source, that the candidate carries its
     * identity, and that the candidate continues the expected fingerprint and countdown.
     */
    static boolean nativeSourceCurrent(
            NativeSourceProof expected,
            NpcActorAuthorityPolicy.State state,
            CompoundTag candidate) {
        if (expected == null
                || !nativeSourceMatches(expected.source, state)
                || !rawNativeBody(candidate, expected.source)) {
            return false;
        }
        try {
            BodyProof actual = bodyProof(candidate, expected.source.intent());
            return expected.fingerprint.equals(actual.fingerprint)
                    && NpcCreateLiveExitPolicy.countdownContinues(
                    expected.invulnerableTime, actual.invulnerableTime);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    static CompoundTag currentNativeSource(LorvifenNpcEntity npc) throws IOException {
        return body(npc);
    }

    /**
     * Parks the job for native capture: tick then skips it and resume parks it. Refused for a
     * foreign, failed or already applied job, or when the state names no native source belonging
     * to this job's intent. The natural-exit hold is released once the capture is held.
     */
    static boolean holdNativeCapture(LorvifenNpcEntity npc, NpcActorAuthorityPolicy.State state) {
        Session session = SESSIONS.get(npc.level().getServer());
        Job job = session == null ? null : session.jobs.get(npc.getUUID());
        if (job == null || job.original.get() != npc || job.failed || job.appliedVerified
                || nativeSource(state) == null
                || (!NpcCreateLiveExitPolicy.matches(job.intent, state)
                && !nativeSourceMatches(new NpcTrainNativeSource(job.intent, state.bodyDigest()), state))) {
            return false;
        }
        job.nativeCaptureHeld = true;
        NpcCreateNaturalExit.release(npc, job.intent);
        return true;
    }

    /**
     * Ready means held for capture, not in flight, not failed and not yet applied.
     */
    static boolean nativeCaptureReady(LorvifenNpcEntity npc) {
        Session session = SESSIONS.get(npc.level().getServer());
        Job job = session == null ? null : session.jobs.get(npc.getUUID());
        return job != null
                && job.original.get() == npc
                && job.nativeCaptureHeld
                && !job.active
                && !job.failed
                && !job.appliedVerified;
    }

    static void releaseNativeCapture(LorvifenNpcEntity npc) {
        Session session = SESSIONS.get(npc.level().getServer());
        Job job = session == null ? null : session.jobs.get(npc.getUUID());
        if (job != null && job.original.get() == npc) {
            job.nativeCaptureHeld = false;
        }
    }

    /**
     * Ends a held natural job without failing it: the job and hint are dropped, the runtime is
     * stopped, and waiters get an exception naming the actor and journey. The marker stays on the
     * entity.
     */
    static void suspendedNativeSource(
            LorvifenNpcEntity npc,
            NpcActorAuthorityPolicy.State state) {
        Session session = SESSIONS.get(npc.level().getServer());
        Job job = session == null ? null : session.jobs.get(npc.getUUID());
        if (job == null || job.original.get() != npc || !job.nativeCaptureHeld) {
            throw new IllegalStateException("natural_source_job_not_held");
        }
        NpcCreateNaturalExit.release(npc, job.intent);
        session.jobs.remove(npc.getUUID());
        HINTS.remove(npc);
        if (job.priority != null) {
            job.priority.stopped();
        }
        job.result.completeExceptionally(new IllegalStateException(
                "natural_source_suspended:" + state.token().actor()
                        + ":" + job.intent.natural().journey()));
    }

    /**
     * With a native source in the state, the body must be that raw native body for the same
     * intent. Otherwise it must already be target-shaped: the intent's actor, the target epoch, an
     * empty passenger receipt, the marker equal to the intent, and the intent's revision.
     */
    private static boolean preparedBody(
            CompoundTag body,
            NpcCreateLiveExitPolicy.Intent intent,
            NpcActorAuthorityPolicy.State state) {
        NpcTrainNativeSource source = nativeSource(state);
        if (source != null) {
            return source.sameIntent(intent) && rawNativeBody(body, source);
        }
        return NpcNbt.hasUuid(body, "UUID")
                && NpcNbt.uuid(body, "UUID").equals(intent.source().actor())
                && body.getLongOr("LorvifenNpcAuthorityEpoch", 0L) == intent.targetEpoch()
                && body.getStringOr("LorvifenNpcCreatePassenger", "").isEmpty()
                && body.getStringOr(KEY, "").equals(intent.encode())
                && body.getLongOr("LorvifenNpcRevision", 0L) == intent.revision();
    }

    /**
     * True only for the live entity object registered as original on this server; a reloaded
     * duplicate with the same UUID fails.
     */
    private static boolean original(MinecraftServer server, LorvifenNpcEntity npc) {
        return npc != null && !npc.isRemoved() && npc.level().getServer() == server
                && NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) == npc;
    }

    /**
     * The intent's receipt must be owned in the store and match the entity's UUID, epoch, receipt
     * string and revision, so any move of the entity since the intent was made fails this.
     */
    private static boolean source(
            LorvifenNpcEntity npc,
            NpcCreateLiveExitPolicy.Intent intent,
            NpcActorAuthorityPolicy.State state) {
        return intent != null
                && NpcCreatePassengerPolicy.owns(intent.source(), state)
                && intent.source().actor().equals(npc.getUUID())
                && intent.source().epoch() == npc.actorAuthorityEpoch()
                && intent.source().encode().equals(npc.createPassengerReceipt())
                && npc.revision() == intent.revision();
    }

    /**
     * Feeds a type-tagged, unambiguous encoding to the digest. Compounds hash keys in sorted
     * order, each followed by its value, then a closing zero byte; lists hash a four-byte size
     * then their items; other tags hash their text form. For example, a list of three ints feeds
     * id 9, bytes 0,0,0,3, then each int's id and length-prefixed text. Depth above 64 throws
     * IllegalArgumentException.
     */
    private static void hash(Tag value, MessageDigest digest, int depth) {
        if (depth > 64) {
            throw new IllegalArgumentException("live_exit_depth");
        }
        digest.update(value.getId());
        if (value instanceof CompoundTag compound) {
            ArrayList<String> keys = new ArrayList<>(compound.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                bytes(key, digest);
                hash(compound.get(key), digest, depth + 1);
            }
            digest.update((byte) 0);
        } else if (value instanceof ListTag list) {
            digest.update(ByteBuffer.allocate(4).putInt(list.size()).array());
            for (Tag item : list) {
                hash(item, digest, depth + 1);
            }
        } else {
            bytes(value.toString(), digest);
        }
    }

    /**
     * The length prefix keeps "ab" then "c" distinct from "a" then "bc".
     */
    private static void bytes(String text, MessageDigest digest) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Async store completions come back through here, so job state is only touched on the server's
     * executor and never after the session closes.
     */
    private static void game(MinecraftServer server, Session session, Runnable work) {
        server.execute(() -> {
            if (!session.closed) {
                work.run();
            }
        });
    }

    /**
     * Starts at most MAX_ACTIVE idle jobs in insertion order, picking one of five paths:
     * finalisation, runtime delegation, completion check of a reloaded body, verification of an
     * already prepared store record, or a fresh prepare. A job stays active until park, fail or
     * complete releases its slot.
     */
    public static void tick(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        if (session == null || session.closed) {
            return;
        }
        int starts = MAX_ACTIVE;
        // Iterates a copy because work done inside the loop may add or remove jobs.
        for (Job job : List.copyOf(session.jobs.values())) {
            if (starts == 0 || session.active >= MAX_ACTIVE) {
                break;
            }
            // Failed jobs are never retried here; they stay until reconciliation or server stop.
            if (job.active || job.failed || job.nativeCaptureHeld) {
                continue;
            }
            LorvifenNpcEntity npc = job.original.get();
            if (!original(server, npc)) {
                fail(session, job, new IllegalStateException("live_exit_original_unavailable"));
                continue;
            }
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
            // An unavailable store leaves the job idle without using a slot, so it is retried next
            // tick.
            if (!store.available() || !store.durable(npc.getUUID())) {
                continue;
            }
            // The slot is taken before any async call, and each path below must end in park, fail
            // or complete to return it.
            job.active = true;
            session.active++;
            starts--;
            NpcActorAuthorityPolicy.State state = store.state(npc.getUUID());
            try {
                if (job.finalization != null) {
                    NpcActorAuthorityPolicy.State expected = state;
                    // If the finalisation record does not finish, it is dropped and the job
                    // parked, so the next tick takes one of the other paths.
                    store.readBody(expected).whenComplete((bytes, error) -> game(server, session, () -> {
                        if (error != null) {
                            fail(session, job, error);
                            return;
                        }
                        try {
                            if (NpcTrainExitFinalization.finish(npc, expected, bytes, job.finalization)) {
                                complete(session, job, npc, expected);
                            } else {
                                job.finalization = null;
                                park(session, job, npc);
                            }
                        } catch (Exception invalid) {
                            fail(session, job, invalid);
                        }
                    }));
                    continue;
                }
                if (job.priority != null) {
                    job.priority.tick(state);
                    continue;
                }
                // Reloaded body already marked complete: the stored body and the live entity must
                // both continue the hint's proof, and every identity check must still hold, before
                // the job completes without further store writes.
                if (job.hint != null && job.hint.completed
                        && NpcCreateLiveExitPolicy.completionCandidate(
                        job.intent, state, npc.getUUID(), npc.actorAuthorityEpoch(),
                        npc.createPassengerReceipt())) {
                    store.readBody(state).whenComplete((bytes, error) -> game(server, session, () -> {
                        if (error != null) {
                            fail(session, job, error);
                            return;
                        }
                        try {
                            CompoundTag saved = NpcActorAuthorityService.decode(bytes);
                            // Rechecked after the read because the entity, store state, epoch or
                            // marker may have changed while the body was being read.
                            if (!original(server, npc)
                                    || !state.equals(store.state(npc.getUUID()))
                                    || !store.durable(npc.getUUID())
                                    || !NpcCreateLiveExitPolicy.completionCandidate(
                                    job.intent, state, npc.getUUID(), npc.actorAuthorityEpoch(),
                                    npc.createPassengerReceipt())
                                    || !job.intent.encode().equals(npc.createLiveExitMarker())
                                    || !NpcNbt.hasUuid(saved, "UUID")
                                    || !NpcNbt.uuid(saved, "UUID").equals(npc.getUUID())
                                    || saved.getLongOr("LorvifenNpcAuthorityEpoch", 0L)
                                    != job.intent.targetEpoch()
                                    || !saved.getStringOr("LorvifenNpcCreatePassenger", "").isEmpty()
                                    || saved.contains(KEY)
                                    || saved.getLongOr("LorvifenNpcRevision", 0L)
                                    != job.intent.revision()
                                    || !continuation(
                                    bodyProof(saved, job.intent), job.hint.proof)
                                    || !continuation(job.hint.proof, completionProof(body(npc), job.intent))) {
                                throw new IllegalStateException("live_exit_completion_body_conflict");
                            }
                            complete(session, job, npc, state);
                        } catch (Exception invalid) {
                            fail(session, job, invalid);
                        }
                    }));
                    continue;
                }
                // The store already records this intent, so the saved body is verified and resumed
                // instead of prepared again.
                if (NpcCreateLiveExitPolicy.matches(job.intent, state)) {
                    store.readBody(state).whenComplete((bytes, error) -> game(server, session, () -> {
                        if (error != null) {
                            fail(session, job, error);
                            return;
                        }
                        try {
                            CompoundTag saved = NpcActorAuthorityService.decode(bytes);
                            BodyProof before = bodyProof(saved, job.intent);
                            NpcTrainAlightApplied effect = job.hint == null ? null : job.hint.applied;
                            // An applied receipt counts as proof only with a load proof, an entity
                            // no longer riding, the same receipt on the entity, and a receipt that
                            // links the stored and loaded fingerprints and countdowns.
                            boolean effectProof = effect != null
                                    && job.hint.proof != null
                                    && !npc.isPassenger()
                                    && effect.encode().equals(npc.createAlightApplied())
                                    && effect.continues(
                                    job.intent,
                                    npc.getUUID(),
                                    npc.actorAuthorityEpoch(),
                                    npc.createPassengerReceipt(),
                                    before.fingerprint,
                                    before.invulnerableTime,
                                    job.hint.proof.fingerprint,
                                    job.hint.proof.invulnerableTime);
                            // Without a receipt, the stored body must continue the proof this job
                            // itself prepared; with a receipt, the receipt proof must hold. Either
                            // way the live entity must still continue that proof.
                            if (!preparedBody(saved, job.intent, state)
                                    || (effect != null
                                    ? !effectProof
                                    : job.preparedProof == null
                                    || !continuation(before, job.preparedProof))
                                    || !sameLoaded(
                                    effect != null ? job.hint.proof : job.preparedProof,
                                    body(npc), job.intent)) {
                                throw new IllegalStateException("live_exit_body_conflict");
                            }
                            job.appliedVerified = effectProof;
                            // The stored body's proof becomes the baseline resume compares
                            // against.
                            job.preparedProof = before;
                            resume(server, session, job, state);
                        } catch (Exception invalid) {
                            fail(session, job, invalid);
                        }
                    }));
                    continue;
                }
                // Fresh path: the seat must still be owned and the marker must be this job's
                // intent.
                if (!source(npc, job.intent, state) || !job.intent.encode().equals(npc.createLiveExitMarker())) {
                    throw new IllegalStateException("live_exit_source_conflict");
                }
                NpcCreatePassengerPolicy.Seat actual = NpcCreateTrainAccess.current(npc, true);
                if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                        && !job.intent.source().seat().equals(actual)) {
                    throw new IllegalStateException("live_exit_seat_conflict");
                }
                if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                        && !NpcCreateNaturalExit.ready(npc, job.intent)) {
                    park(session, job, npc);
                    continue;
                }
                // A seat that already stores a cold copy of this NPC means the body exists
                // elsewhere, so preparing would duplicate it.
                NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(server, job.intent.source().seat());
                if (model != null && NpcCreateTrainAccess.stored(model, job.intent.source().seat().index()) != null) {
                    throw new IllegalStateException("live_exit_cold_source_exists");
                }
                // Natural exits store the body as it sits in the seat; other reasons store the
                // target shape directly.
                CompoundTag snapshot = job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                        ? body(npc) : target(body(npc), job.intent);
                BodyProof expected = bodyProof(snapshot, job.intent);
                job.preparedProof = expected;
                byte[] encoded = NpcActorAuthorityService.encode(snapshot);
                String execution = job.intent.encode();
                // Natural exits record a native source naming the SHA-256 of the exact encoded
                // bytes, and the snapshot must carry that source's identity.
                if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL) {
                    NpcTrainNativeSource provenance = new NpcTrainNativeSource(job.intent,
                            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encoded)));
                    if (!rawNativeBody(snapshot, provenance)) {
                        throw new IllegalStateException("live_exit_native_source_identity");
                    }
                    execution = provenance.encode();
                }
                store.prepare(NpcActorAuthorityService.token(npc), NpcActorAuthorityPolicy.Owner.WORLD_ENTITY,
                        job.intent.operation(), encoded, npc.revision(), NpcActorAuthorityService.location(npc),
                        execution).whenComplete((prepared, error) -> game(server, session, () -> {
                    if (error != null) {
                        fail(session, job, error);
                        return;
                    }
                    try {
                        // The live entity must not have changed between snapshot and prepare, or
                        // the stored copy would be stale.
                        if (!sameLoaded(expected, body(npc), job.intent)) {
                            throw new IllegalStateException("live_exit_body_changed");
                        }
                        if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL) {
                            NpcCreateNaturalSource.verified(server, prepared,
                                    nativeSourceProof(prepared, snapshot));
                        }
                        resume(server, session, job, prepared);
                    } catch (Exception invalid) {
                        fail(session, job, invalid);
                    }
                }));
            } catch (Exception invalid) {
                fail(session, job, invalid);
            }
        }
    }

    /**
     * Advances a job after a store step. A runtime or matching intent parks, a PREPARED state is
     * committed first, and then the exit is applied to the entity. The finished body is
     * checkpointed and the job completed. Any mismatch between store and entity fails the job.
     */
    private static void resume(
            MinecraftServer server,
            Session session,
            Job job,
            NpcActorAuthorityPolicy.State state) {
        LorvifenNpcEntity npc = job.original.get();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (job.priority != null) {
            park(session, job, npc);
            return;
        }
        // Once the store records the intent as the current operation, the runtime takes over and
        // this path parks.
        if (NpcCreateLiveExitPolicy.matches(job.intent, state)) {
            priority(server, session, job);
            park(session, job, npc);
            return;
        }
        // The state passed in must still be the live store state, durable and recoverable for this
        // entity.
        if (!original(server, npc)
                || !state.equals(store.state(job.intent.source().actor()))
                || !store.durable(job.intent.source().actor())
                || !NpcCreateLiveExitPolicy.recoverable(
                job.intent, state, npc.getUUID(), npc.actorAuthorityEpoch(), npc.createPassengerReceipt())) {
            fail(session, job, new IllegalStateException("live_exit_resume_conflict"));
            return;
        }
        if (job.nativeCaptureHeld) {
            park(session, job, npc);
            return;
        }
        if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                && !job.appliedVerified && !NpcCreateNaturalExit.ready(npc, job.intent)) {
            park(session, job, npc);
            return;
        }
        // Commit happens first and resume runs again with the committed state, so the steps below
        // only ever see a committed record.
        if (state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
            store.commit(state).whenComplete((committed, error) -> game(server, session, () -> {
                if (error != null) fail(session, job, error);
                else resume(server, session, job, committed);
            }));
            return;
        }
        try {
            // Unapplied natural exits recheck that the live body still continues the prepared
            // proof right before the effect.
            BodyProof actualBefore = job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                    && !job.appliedVerified
                    ? bodyProof(body(npc), job.intent) : null;
            if (actualBefore != null && !continuation(job.preparedProof, actualBefore)) {
                throw new IllegalStateException("live_exit_natural_pre_effect_body_changed");
            }
            // An exit already applied before a reload must still look applied: not riding, target
            // epoch, no receipt, the same applied receipt and a body continuing its proof.
            if (job.appliedVerified
                    && (npc.isPassenger()
                    || npc.actorAuthorityEpoch() != job.intent.targetEpoch()
                    || !npc.createPassengerReceipt().isEmpty()
                    || job.hint == null
                    || job.hint.applied == null
                    || !job.hint.applied.encode().equals(npc.createAlightApplied())
                    || !sameLoaded(job.hint.proof, body(npc), job.intent))) {
                throw new IllegalStateException("live_exit_applied_resume_conflict");
            }
            // Epoch and receipt are switched before finishing so the exit runs under the target
            // identity. If the entity is still riding afterwards they are restored and the job
            // parked.
            npc.acceptActorAuthorityEpoch(state.token().epoch());
            npc.acceptCreatePassengerReceipt("");
            if (!job.appliedVerified) {
                if (job.intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL) {
                    // The completion and removal scope close even on exceptions, which the outer
                    // catch turns into a failure.
                    try (NpcCreateNaturalExit.Completion natural =
                                 NpcCreateNaturalExit.completion(npc, job.intent);
                         NpcActorAuthorityService.RemovalScope ignored =
                                 NpcActorAuthorityService.liveNaturalCompletion(npc, state)) {
                        npc.finishCreateLiveExit(job.intent.reason(), job.damage);
                        if (npc.isPassenger()) {
                            npc.acceptActorAuthorityEpoch(job.intent.source().epoch());
                            npc.acceptCreatePassengerReceipt(job.intent.source().encode());
                            park(session, job, npc);
                            return;
                        }
                        // A natural exit whose native effect cannot be confirmed fails rather than
                        // checkpointing an unknown body.
                        if (!natural.applied()) {
                            throw new IllegalStateException("live_exit_natural_native_result_unknown");
                        }
                        natural.applyTripMetadata();
                        NpcTrainRetirementNbt.completed(
                                npc,
                                job.intent,
                                job.preparedProof.fingerprint,
                                job.preparedProof.invulnerableTime);
                        // The applied receipt links the prepared fingerprint and pre-effect
                        // countdown to the resulting body, so a reload can prove the effect
                        // happened.
                        BodyProof after = bodyProof(body(npc), job.intent);
                        NpcTrainAlightApplied receipt = NpcTrainAlightApplied.describe(
                                job.intent,
                                NpcActorAuthorityService.location(npc),
                                job.preparedProof.fingerprint,
                                actualBefore.invulnerableTime,
                                after.fingerprint,
                                after.invulnerableTime);
                        npc.acceptCreateAlightApplied(receipt.encode());
                    }
                } else {
                    try (NpcActorAuthorityService.RemovalScope ignored =
                                 NpcActorAuthorityService.liveCompletion(npc, state)) {
                        npc.finishCreateLiveExit(job.intent.reason(), job.damage);
                    }
                    if (npc.isPassenger()) {
                        npc.acceptActorAuthorityEpoch(job.intent.source().epoch());
                        npc.acceptCreatePassengerReceipt(job.intent.source().encode());
                        park(session, job, npc);
                        return;
                    }
                }
            }
            // Marker and receipt are stripped so the checkpointed body matches what
            // completionProof expects on reload.
            CompoundTag completed = body(npc);
            completed.remove(KEY);
            completed.remove(APPLIED_KEY);
            store.checkpoint(state, NpcActorAuthorityService.encode(completed), npc.revision(),
                            NpcActorAuthorityService.location(npc), "")
                    .whenComplete((saved, error) -> game(server, session, () -> {
                        if (error != null) {
                            fail(session, job, error);
                        } else if (!original(server, npc)
                                || !saved.equals(store.state(npc.getUUID()))
                                || !store.durable(npc.getUUID())) {
                            fail(session, job, new IllegalStateException("live_exit_completion_conflict"));
                        } else {
                            complete(session, job, npc, saved);
                        }
                    }));
        } catch (Exception invalid) {
            fail(session, job, invalid);
        }
    }

    /**
     * Clears every trace of the exit from the entity, hints, session and natural-source tracking,
     * returns the slot if held, and only then completes the future.
     */
    private static void complete(
            Session session,
            Job job,
            LorvifenNpcEntity npc,
            NpcActorAuthorityPolicy.State state) {
        NpcCreateNaturalExit.release(npc, job.intent);
        npc.acceptCreateLiveExitMarker("");
        npc.acceptCreateAlightApplied("");
        HINTS.remove(npc);
        session.jobs.remove(npc.getUUID());
        NpcCreateNaturalSource.forget(npc.level().getServer(), npc.getUUID());
        if (job.active) {
            session.active--;
            job.active = false;
        }
        NpcWorldData.track(npc);
        job.result.complete(state);
    }

    /**
     * The job stays registered and idle, so a later tick, the runtime or a native capture picks it
     * up again.
     */
    private static void park(Session session, Job job, LorvifenNpcEntity npc) {
        if (job.active) {
            session.active--;
            job.active = false;
        }
        NpcCreateNaturalExit.release(npc, job.intent);
    }

    /**
     * The job stays registered with failed set, blocking new jobs for this UUID, and marker and
     * authority are left as they are. Further requests get the already failed result.
     */
    private static void fail(Session session, Job job, Throwable error) {
        if (job.active) {
            session.active--;
            job.active = false;
        }
        job.failed = true;
        job.result.completeExceptionally(error);
        LorvifenNpc.LOGGER.warn(
                "NPC {} live passenger handoff waits for reconciliation; original and authority retained",
                job.intent.source().actor(),
                error);
    }

    /**
     * Closing makes queued game callbacks no-ops and stops tick, request and observe.
     */
    public static void stopping(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        if (session != null) session.closed = true;
    }

    /**
     * Fails every outstanding future, stops runtimes, and drops this server's hints and runtime
     * and finalisation state.
     */
    public static void stopped(MinecraftServer server) {
        Session session = SESSIONS.remove(server);
        if (session != null) {
            session.closed = true;
            for (Job job : session.jobs.values()) {
                if (job.priority != null) {
                    job.priority.stopped();
                }
                job.result.completeExceptionally(new IllegalStateException("live_exit_stopped"));
            }
            session.jobs.clear();
        }
        HINTS.keySet().removeIf(npc -> npc.level().getServer() == server);
        NpcTrainExitRuntime.stopped(server);
        NpcTrainExitFinalization.stopped(server);
    }

    /**
     * Per-actor exit state. The weak reference lets an unloaded entity be collected; tick then
     * fails the job as original unavailable.
     */
    private static final class Job {
        final WeakReference<LorvifenNpcEntity> original;
        final NpcCreateLiveExitPolicy.Intent intent;
        final Hint hint;
        final DamageSource damage;
        final CompletableFuture<NpcActorAuthorityPolicy.State> result = new CompletableFuture<>();
        /**
         * Baseline proof of the body last prepared or read from the store. It is compared with
         * live and stored bodies before each step.
         */
        BodyProof preparedProof;
        /**
         * appliedVerified means the exit effect was proven from a load receipt. nativeCaptureHeld
         * keeps tick away. active means a slot is held. failed means the job waits for
         * reconciliation.
         */
        boolean appliedVerified, nativeCaptureHeld, active, failed;
        NpcTrainExitRuntime priority;
        NpcTrainExitFinalization.Hint finalization;

        Job(
                LorvifenNpcEntity npc,
                NpcCreateLiveExitPolicy.Intent intent,
                Hint hint,
                DamageSource damage) {
            this.original = new WeakReference<>(npc);
            this.intent = intent;
            this.hint = hint;
            this.damage = damage;
            // A job rebuilt from a hint starts from the proof captured at load.
            preparedProof = hint == null ? null : hint.proof;
        }
    }

    private static final class Session {
        /**
         * Insertion order makes tick try older jobs first.
         */
        final Map<UUID, Job> jobs = new LinkedHashMap<>();
        boolean closed;
        int active;
    }

    /**
     * Load-time evidence from readAllowed. proof and applied are null when the saved body failed
     * validation, and completed marks a body already checkpointed as finished.
     */
    private record Hint(
            NpcCreateLiveExitPolicy.Intent intent,
            BodyProof proof,
            boolean completed,
            NpcTrainAlightApplied applied) {
    }

    /**
     * Fingerprint excludes the countdown, which is carried beside it and compared through the
     * policy.
     */
    private record BodyProof(String fingerprint, int invulnerableTime) {
    }

    /**
     * Captures the expected native source with its body fingerprint and countdown, so a later
     * candidate body can be compared with it.
     */
    record NativeSourceProof(
            NpcTrainNativeSource source,
            String fingerprint,
            int invulnerableTime) {
    }
}
