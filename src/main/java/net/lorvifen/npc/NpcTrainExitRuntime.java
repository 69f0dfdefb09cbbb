/*
 * Runs one NPC's exit from a train seat as a staged operation kept in a durable authority store,
 * which is prepared, started, applied and then completed over repeated ticks. Each tick re-reads
 * the stored root state and picks the next step from the decoded operation's stage and mode. It
 * then issues one asynchronous store write, and when that write settles the host either parks
 * until the next tick or fails. Exit requests rank NATURAL below FORCED below DEATH, and a higher
 * request supersedes lower ones by writing a priority request into the stored operation. A static
 * weak-keyed map carries read hints from readAllowed to advance, which uses them to reject a live
 * body that changed. The fields liveAttempt, invoked and noEffectWitness remember what this
 * instance did in the current attempt, so an attempt it did not start is quarantined rather than
 * invoked again.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainAlightApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.lorvifen.npc.core.NpcTrainNativeSource;
import net.lorvifen.npc.core.NpcTrainSourceRetirement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;

final class NpcTrainExitRuntime {
    /**
     * Held weakly so the runtime does not keep the entity alive; npc() turns a cleared or replaced
     * reference into an IllegalStateException.
     */
    private final WeakReference<LorvifenNpcEntity> original;
    final NpcCreateLiveExitPolicy.Intent intent;
    private final Host host;

    /**
     * Callbacks back to the owner: game schedules work on the game thread, park means wait and
     * retry on a later tick, fail and done end the exit, and captureHeld makes a finished body
     * read park instead of advancing.
     */
    interface Host {
        void game(Runnable task);
        void park();
        void fail(Throwable failure);
        void done(NpcActorAuthorityPolicy.State state);
        boolean captureHeld();
    }

    /**
     * One exit request per reason; damage is passed to the native scope for non-natural exits, and
     * the future settles when that request's effect is applied, superseded, stopped or failed.
     */
    private record Call(UUID id, NpcCreateLiveExitPolicy.Reason reason, DamageSource damage,
            CompletableFuture<NpcActorAuthorityPolicy.State> future) {}

    /**
     * Keyed by reason, so a repeated request for the same reason reuses one Call and one future.
     */
    private final EnumMap<NpcCreateLiveExitPolicy.Reason, Call> calls =
            new EnumMap<>(NpcCreateLiveExitPolicy.Reason.class);
    /**
     * Snapshot taken when a body read was allowed: the stored operation, the body's semantic proof
     * and the digest of its exit metadata tags.
     */
    private record ReadHint(NpcTrainExitOperation operation, NpcTrainExitBodies.Proof proof,
            String metadata) {}

    /**
     * Static and weak-keyed so hints vanish with their entities; readAllowed caps it at 64
     * entries, advance consumes an entry and stopped(server) clears a server's entries.
     */
    private static final Map<LorvifenNpcEntity, ReadHint> READS =
            new MapMaker().weakKeys().makeMap();

    /**
     * The highest-ranked request seen so far; queueLatest pushes it into the store when it
     * outranks what is stored.
     */
    private Call latest;
    /**
     * Id of the attempt this instance started; only that attempt may be invoked or vetoed here,
     * and any other STARTED attempt is quarantined.
     */
    private UUID liveAttempt;
    /**
     * Set before the native call runs, so an exception thrown mid-call still stops the same
     * attempt from being invoked twice.
     */
    private boolean invoked;
    private boolean noEffectWitness;
    /**
     * Root and operation at the start of completion, kept so queueLatest can reopen a completed
     * exit when a higher request arrives afterwards.
     */
    private NpcActorAuthorityPolicy.State finishing;
    private NpcTrainExitOperation finishingOperation;

    /**
     * Total order on reasons; a request is accepted only with a strictly higher rank, e.g. DEATH
     * (2) after FORCED (1) is taken, NATURAL (0) after FORCED is refused.
     */
    private static int rank(NpcCreateLiveExitPolicy.Reason reason) {
        return switch (reason) {
            case NATURAL -> 0;
            case FORCED -> 1;
            case DEATH -> 2;
        };
    }

    /**
     * Starts from the intent's own request, but if the store already holds an operation with a
     * higher-ranked latest request, that request's id and reason are adopted. The adopted Call has
     * no damage source and a fresh future, so the runtime never falls back to a weaker reason.
     */
    NpcTrainExitRuntime(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent,
            DamageSource damage, CompletableFuture<NpcActorAuthorityPolicy.State> initial, Host host) {
        original = new WeakReference<>(npc);
        this.intent = intent;
        this.host = host;
        latest = new Call(intent.operation(), intent.reason(), damage, initial);
        calls.put(intent.reason(), latest);
        NpcTrainExitOperation value = operation(NpcActorAuthorityService.store(npc.level().getServer()).state(npc.getUUID()));
        if (value != null && rank(value.latest().reason()) > rank(latest.reason())) {
            latest = new Call(value.latest().id(), value.latest().reason(), null,
                    new CompletableFuture<>());
            calls.put(latest.reason(), latest);
        }
    }

    /**
     * Yields null for a null state, an execution lacking the EX1| prefix, text that fails to
     * decode, or an operation that does not match its root; only then is the root treated as
     * carrying a train exit.
     */
    static NpcTrainExitOperation operation(NpcActorAuthorityPolicy.State state) {
        if (state == null || !state.execution().startsWith("EX1|")) return null;
        try {
            NpcTrainExitOperation value = NpcTrainExitOperation.decode(state.execution());
            return value.matchesRoot(state) ? value : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Answers only on the server thread; any other thread, or an entity without a server, reads as
     * not pending.
     */
    static boolean pending(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        return server != null && server.isSameThread()
                && operation(NpcActorAuthorityService.store(server).state(npc.getUUID())) != null;
    }

    /**
     * True only when the stored active request has both the id and the reason of this runtime's
     * latest request.
     */
    boolean permits(NpcTrainExitOperation value) {
        return value.active() != null && latest.id().equals(value.active().request().id())
                && latest.reason() == value.active().request().reason();
    }

    /**
     * Requires a decodable operation for this exact intent, in SOURCE mode, with NATURAL as its
     * latest reason, still WAITING or STARTED, and a store that is available and durable for the
     * entity.
     */
    static boolean naturalOwner(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) return false;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcTrainExitOperation value = operation(store.state(npc.getUUID()));
        return value != null && value.source().intent().equals(intent)
                && value.mode() == NpcTrainExitOperation.Mode.SOURCE
                && value.latest().reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                && (value.stage() == NpcTrainExitOperation.Stage.WAITING
                    || value.stage() == NpcTrainExitOperation.Stage.STARTED)
                && store.available()
                && store.durable(npc.getUUID());
    }

    /**
     * Each tag is written as its type id and text, or "absent", and prefixed with its length so
     * that adjacent values cannot run together. A missing tag adds "6:absent". The whole string is
     * then hashed with SHA-256.
     */
    private static String metadata(CompoundTag body) {
        StringBuilder text = new StringBuilder();
        for (String key : List.of("LorvifenNpcCreateLiveExit", "LorvifenNpcTrainAlightApplied",
                "LorvifenNpcTrainExitHistory")) {
            Tag raw = body.get(key);
            String value = raw == null ? "absent" : raw.getId() + ":" + raw;
            text.append(value.length()).append(':').append(value);
        }
        return digest(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Allows a body load only while a stored exit is pending and the store is durable. The body
     * must carry this entity's UUID, the intent's revision and a long epoch tag.
     */
    static boolean readAllowed(LorvifenNpcEntity npc, CompoundTag body) {
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()) return false;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcTrainExitOperation value = operation(store.state(npc.getUUID()));
        if (value == null || !store.available() || !store.durable(npc.getUUID())
                || READS.size() >= 64) return false;
        try {
            NpcCreateLiveExitPolicy.Intent intent = value.source().intent();
            if (!NpcNbt.hasUuid(body, "UUID")
                    || !NpcNbt.uuid(body, "UUID").equals(intent.source().actor())
                    || !(body.get("LorvifenNpcRevision") instanceof LongTag)
                    || body.getLongOr("LorvifenNpcRevision", 0L) != intent.revision()
                    || !(body.get("LorvifenNpcAuthorityEpoch") instanceof LongTag)) return false;
            // The pre-exit form counts only in SOURCE mode: source epoch, passenger receipt and
            // live-exit marker all match the intent, and no alight receipt exists yet.
            boolean before = value.mode() == NpcTrainExitOperation.Mode.SOURCE
                    && body.getLongOr("LorvifenNpcAuthorityEpoch", 0L)
                        == intent.source().epoch()
                    && NpcTrainExitBodies.text(body, "LorvifenNpcCreatePassenger")
                        .equals(intent.source().encode())
                    && NpcTrainExitBodies.text(body, "LorvifenNpcCreateLiveExit")
                        .equals(intent.encode())
                    && body.get("LorvifenNpcTrainAlightApplied") == null;
            boolean after = NpcTrainExitBodies.afterIdentity(body, value.source());
            if (!before && !after) return false;
            // Outside SOURCE mode the body must already show the post-exit identity.
            if (value.mode() != NpcTrainExitOperation.Mode.SOURCE && !after) return false;
            // The hint records what was read so advance can later confirm the live entity still
            // shows the same body.
            READS.put(npc, new ReadHint(value, NpcTrainExitBodies.semantic(body, value.source()),
                    metadata(body)));
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Checks, without consuming the hint, that the stored operation still has the same source,
     * header, mode and stage as when the read was allowed.
     */
    static boolean nativeAdmission(LorvifenNpcEntity npc) {
        ReadHint hint = READS.get(npc);
        MinecraftServer server = npc.level().getServer();
        if (hint == null || server == null || !server.isSameThread()) return false;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        NpcTrainExitOperation value = operation(store.state(npc.getUUID()));
        return store.available() && store.durable(npc.getUUID()) && value != null
                && value.source().equals(hint.operation().source())
                && value.header().equals(hint.operation().header())
                && value.mode() == hint.operation().mode()
                && value.stage() == hint.operation().stage();
    }

    static void stopped(MinecraftServer server) {
        READS.keySet().removeIf(npc -> npc.level().getServer() == server);
    }

    /**
     * Every step goes through here, so an entity that was collected, removed, moved off the server
     * thread or replaced in the registry makes the step throw.
     */
    private LorvifenNpcEntity npc() {
        LorvifenNpcEntity npc = original.get();
        if (npc == null || npc.isRemoved() || npc.level().getServer() == null
                || !npc.level().getServer().isSameThread()
                || NpcActorAuthorityService.registeredOriginal(npc.level().getServer(), npc.getUUID()) != npc) {
            throw new IllegalStateException("train_exit_original_unavailable");
        }
        return npc;
    }

    private NpcActorAuthorityStore store() {
        return NpcActorAuthorityService.store(npc().level().getServer());
    }

    private CompoundTag body() throws IOException {
        return NpcCreateLiveExit.currentNativeSource(npc());
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the checked exception is turned
     * into an AssertionError.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Every outstanding request future fails with the same cause before the host is told; futures
     * already done keep their results.
     */
    private void fail(Throwable failure) {
        for (Call call : calls.values()) call.future().completeExceptionally(failure);
        host.fail(failure);
    }

    /**
     * Fails the pending futures without notifying the host.
     */
    void stopped() {
        for (Call call : calls.values()) {
            call.future().completeExceptionally(new IllegalStateException("live_exit_stopped"));
        }
    }

    /**
     * Settles on the game thread: a failed write fails the exit, and a successful one parks so the
     * next tick re-reads the store and continues.
     */
    private void acknowledged(CompletableFuture<NpcActorAuthorityPolicy.State> write) {
        write.whenComplete((state, error) -> host.game(() -> {
            if (error != null) fail(error);
            else host.park();
        }));
    }

    /**
     * Returns a dependent future via thenApply, so a caller cannot complete the shared future
     * directly.
     */
    CompletableFuture<NpcActorAuthorityPolicy.State> request(NpcCreateLiveExitPolicy.Reason reason,
            DamageSource damage) {
        try {
            npc();
            Call existing = calls.get(reason);
            // A repeated reason joins the existing request.
            if (existing != null) return existing.future().thenApply(value -> value);
            // An equal or lower rank is refused; with latest FORCED, a NATURAL request fails as
            // superseded.
            if (rank(reason) <= rank(latest.reason())) {
                return CompletableFuture.failedFuture(new IllegalStateException("live_exit_request_superseded"));
            }
            Call call = new Call(UUID.randomUUID(), reason, damage, new CompletableFuture<>());
            calls.put(reason, call);
            latest = call;
            queueLatest();
            return call.future().thenApply(value -> value);
        } catch (RuntimeException invalid) {
            return CompletableFuture.failedFuture(invalid);
        }
    }

    /**
     * Records a higher-ranked latest request in the store, covering three cases. An exit that
     * already completed, seen as an empty execution while finishing is set, is reopened. An
     * existing operation with a lower latest reason gets a priority request. A root that still
     * matches the intent before any operation gets an initial operation carrying the request. Only
     * a failed write is acted on; success is left for the next tick to observe.
     */
    private void queueLatest() {
        NpcActorAuthorityStore store = store();
        NpcActorAuthorityPolicy.State root = store.state(intent.source().actor());
        NpcTrainExitOperation current = operation(root);
        CompletableFuture<NpcActorAuthorityPolicy.State> write = null;
        if (root != null && root.execution().isEmpty() && finishing != null
                && finishingOperation != null) {
            if (rank(latest.reason()) > rank(finishingOperation.latest().reason())) {
                NpcTrainExitOperation raised = finishingOperation.reopenCompleted(finishing, root,
                        latest.id(), latest.reason());
                write = store.requestAfterTrainExitCompletion(root, finishing, raised);
            }
        } else if (current != null && rank(latest.reason()) > rank(current.latest().reason())) {
            write = store.requestTrainExitPriority(root,
                    current.request(latest.id(), latest.reason()));
        } else if (root != null && NpcCreateLiveExitPolicy.matches(intent, root)
                && rank(latest.reason()) > rank(intent.reason())) {
            write = store.requestTrainExitPriority(root,
                    NpcTrainExitOperation.initial(root).request(latest.id(), latest.reason()));
        }
        if (write != null) {
            write.whenComplete((state, error) -> {
                if (error != null) host.game(() -> fail(error));
            });
        }
    }

    /**
     * The root argument is replaced by a fresh read after queueLatest, so each step acts on the
     * newest stored state.
     */
    void tick(NpcActorAuthorityPolicy.State root) {
        try {
            LorvifenNpcEntity npc = npc();
            NpcActorAuthorityStore store = store();
            // Nothing advances unless the store is available and durable for this entity; the
            // durability check runs again after queueLatest, which may have just issued a write.
            if (!store.available() || !store.durable(npc.getUUID())) {
                host.park();
                return;
            }
            queueLatest();
            if (!store.durable(npc.getUUID())) {
                host.park();
                return;
            }
            root = store.state(npc.getUUID());
            NpcTrainExitOperation value = operation(root);
            // Without an operation, a root that matches the intent gets an initial operation
            // annotated onto it; otherwise the exit snapshot is prepared.
            if (value == null) {
                if (NpcCreateLiveExitPolicy.matches(intent, root)) {
                    acknowledged(store.annotateTrainExitOperation(root, NpcTrainExitOperation.initial(root)));
                } else prepare(root);
                return;
            }
            // A stored operation that belongs to a different intent stops this runtime.
            if (!value.source().intent().equals(intent)) {
                throw new IllegalStateException("train_exit_lineage");
            }
            // A prepared root is committed before any stage handling.
            if (root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
                acknowledged(store.commit(root));
                return;
            }
            NpcActorAuthorityPolicy.State reading = root;
            // The body is read asynchronously, so the callback re-checks capture, store state,
            // body digest, operation and source. On any difference it parks instead of advancing
            // on stale bytes.
            store.readBody(reading).whenComplete((bytes, error) -> host.game(() -> {
                if (error != null) {
                    fail(error);
                    return;
                }
                try {
                    NpcActorAuthorityPolicy.State current =
                            store.state(npc.getUUID());
                    NpcTrainExitOperation currentOperation = operation(current);
                    if (host.captureHeld() || !store.available() || !store.durable(npc.getUUID())
                            || currentOperation == null
                            || !reading.bodyDigest().equals(current.bodyDigest())
                            || !reading.operation().equals(current.operation())
                            || !currentOperation.source().equals(value.source())) {
                        host.park();
                        return;
                    }
                    advance(current, currentOperation, NpcActorAuthorityService.decode(bytes));
                } catch (Exception invalid) {
                    fail(invalid);
                }
            }));
        } catch (Exception invalid) {
            fail(invalid);
        }
    }

    /**
     * Prepares the stored snapshot only when the root is owned by the intent's source and the
     * entity's epoch, passenger receipt, revision and live-exit marker all match the intent.
     */
    private void prepare(NpcActorAuthorityPolicy.State root) throws Exception {
        LorvifenNpcEntity npc = npc();
        NpcActorAuthorityStore store = store();
        if (!NpcCreatePassengerPolicy.owns(intent.source(), root)
                || npc.actorAuthorityEpoch() != intent.source().epoch()
                || !intent.source().encode().equals(npc.createPassengerReceipt())
                || npc.revision() != intent.revision()
                || !intent.encode().equals(npc.createLiveExitMarker())) {
            throw new IllegalStateException("train_exit_source");
        }
        // Readiness waits on the latest reason, while the snapshot shape below follows the
        // intent's own reason.
        if (latest.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                && !NpcCreateNaturalExit.ready(npc, intent)) {
            host.park();
            return;
        }
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(npc.level().getServer(),
                intent.source().seat());
        // A stored model entry for the seat before preparation counts as a conflicting alias.
        if (model != null && NpcCreateTrainAccess.stored(model, intent.source().seat().index()) != null) {
            throw new IllegalStateException("train_exit_cold_alias_before_prepare");
        }
        CompoundTag snapshot = body();
        // Non-natural snapshots already carry the target epoch and no passenger receipt, matching
        // what invoke later sets on the live entity.
        if (intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL) {
            snapshot.putLong("LorvifenNpcAuthorityEpoch", intent.targetEpoch());
            snapshot.remove("LorvifenNpcCreatePassenger");
        }
        byte[] bytes = NpcActorAuthorityService.encode(snapshot);
        // Natural exits store a native-source record bound to the digest of these exact bytes;
        // other exits store the intent encoding.
        String execution = intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                ? new NpcTrainNativeSource(intent, digest(bytes)).encode()
                : intent.encode();
        CompletableFuture<NpcActorAuthorityPolicy.State> writing = store.prepare(
                NpcActorAuthorityService.token(npc), NpcActorAuthorityPolicy.Owner.WORLD_ENTITY,
                intent.operation(), bytes, npc.revision(), NpcActorAuthorityService.location(npc), execution);
        if (intent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL) {
            // After a natural prepare succeeds, the stored state is checked against the snapshot
            // and any proof is reported; write errors are left to acknowledged below.
            writing.whenComplete((prepared, error) -> host.game(() -> {
                if (error != null) return;
                NpcActorAuthorityPolicy.State current = store.state(npc.getUUID());
                NpcCreateLiveExit.NativeSourceProof proof =
                        NpcCreateLiveExit.nativeSourceProof(current, snapshot);
                if (proof != null) {
                    NpcCreateNaturalSource.verified(npc.level().getServer(), current, proof);
                }
            }));
        }
        // Runs before acknowledging so that a request raised during preparation reaches the store
        // too.
        queueLatest();
        acknowledged(writing);
    }

    /**
     * Chooses the next step from the stage: APPLIED completes, WAITING starts an attempt, and
     * STARTED or UNCERTAIN either confirm an observed effect, invoke, veto, quarantine or fail.
     */
    private void advance(NpcActorAuthorityPolicy.State root, NpcTrainExitOperation value,
            CompoundTag saved) throws Exception {
        LorvifenNpcEntity npc = npc();
        CompoundTag current = body();
        if (!value.matchesRoot(root) || !store().durable(npc.getUUID())) {
            host.park();
            return;
        }
        // The hint is consumed here; a source, fingerprint, metadata digest or countdown that does
        // not continue from the allowed read means the live entity diverged.
        ReadHint read = READS.remove(npc);
        if (read != null) {
            NpcTrainExitBodies.Proof actual = NpcTrainExitBodies.semantic(current, value.source());
            if (!read.operation().source().equals(value.source())
                    || !read.proof().fingerprint().equals(actual.fingerprint())
                    || !NpcCreateLiveExitPolicy.countdownContinues(
                        read.proof().countdown(), actual.countdown())
                    || !read.metadata().equals(metadata(current))) {
                throw new IllegalStateException("train_exit_actual_read_changed");
            }
        }
        if (value.stage() == NpcTrainExitOperation.Stage.APPLIED) {
            applied(root, value, saved, current);
            return;
        }
        // A WAITING source already carrying an NE1|-prefixed receipt had its effect before; a
        // fresh attempt is proven from that receipt and marked invoked so the native exit never
        // runs again.
        if (value.stage() == NpcTrainExitOperation.Stage.WAITING
                && value.mode() == NpcTrainExitOperation.Mode.SOURCE
                && NpcTrainExitBodies.text(current, "LorvifenNpcTrainAlightApplied")
                    .startsWith("NE1|")) {
            NpcTrainExitOperation evidenceAttempt = value.start(UUID.randomUUID());
            if (!observed(evidenceAttempt, saved, current,
                    NpcTrainExitBodies.text(current, "LorvifenNpcTrainAlightApplied"))) {
                throw new IllegalStateException("train_exit_legacy_effect_unproven");
            }
            liveAttempt = null;
            invoked = true;
            acknowledged(store().annotateTrainExitOperation(root, evidenceAttempt));
            return;
        }
        // Before starting, the live body must equal the saved one, or outside SOURCE mode be a
        // valid prior projection of it.
        if (value.stage() != NpcTrainExitOperation.Stage.STARTED
                && value.stage() != NpcTrainExitOperation.Stage.UNCERTAIN) {
            if (!NpcTrainExitBodies.sameBefore(saved, current, value, false)
                    && (value.mode() == NpcTrainExitOperation.Mode.SOURCE
                        || !priorProjection(saved, current, value))) {
                throw new IllegalStateException("train_exit_before_body_conflict");
            }
            // The result is discarded; decoding the saved history here lets a decode exception
            // abort the step before any attempt starts.
            NpcTrainExitEffectHistory.history(NpcTrainExitHistoryNbt.text(saved));
            if (value.latest().reason() == NpcCreateLiveExitPolicy.Reason.NATURAL) {
                Tag raw = saved.get("LorvifenNpcTrainRetiredSources");
                if (raw != null && !(raw instanceof StringTag)) {
                    throw new IllegalStateException("train_exit_retirement_history_type");
                }
                NpcTrainSourceRetirement.history(
                        NpcTrainExitBodies.text(saved, "LorvifenNpcTrainRetiredSources"));
            }
            if (value.latest().reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                    && !NpcCreateNaturalExit.ready(npc, intent)) {
                host.park();
                return;
            }
            // A new attempt id is stored and owned by this instance, and the per-attempt flags are
            // reset.
            NpcTrainExitOperation started = value.start(UUID.randomUUID());
            liveAttempt = started.active().id();
            invoked = false;
            noEffectWitness = false;
            acknowledged(store().annotateTrainExitOperation(root, started));
            return;
        }
        // STARTED or UNCERTAIN: a receipt that proves the effect is checkpointed first, whoever
        // invoked it.
        String receipt = NpcTrainExitBodies.text(current, "LorvifenNpcTrainAlightApplied");
        if (observed(value, saved, current, receipt)) {
            persistAfter(root, value, current);
            return;
        }
        if (value.stage() == NpcTrainExitOperation.Stage.STARTED
                && value.active().id().equals(liveAttempt) && !invoked) {
            // If a higher request replaced the active one before invocation, the attempt is vetoed
            // rather than run under the old reason.
            if (!value.latest().equals(value.active().request())) {
                veto(root, value, saved, current);
                return;
            }
            invoke(root, value, saved, current);
            return;
        }
        if (value.stage() == NpcTrainExitOperation.Stage.STARTED
                && value.active().id().equals(liveAttempt) && noEffectWitness) {
            veto(root, value, saved, current);
            return;
        }
        // A STARTED attempt this instance cannot vouch for is quarantined; an UNCERTAIN one cannot
        // be resolved here and fails.
        if (value.stage() == NpcTrainExitOperation.Stage.STARTED) {
            acknowledged(store().annotateTrainExitOperation(root, value.quarantine()));
        } else {
            fail(new IllegalStateException("train_exit_uncertain_native_result"));
        }
    }

    /**
     * Any exception while building the projection counts as no match.
     */
    private boolean priorProjection(CompoundTag saved, CompoundTag current,
            NpcTrainExitOperation value) {
        try {
            CompoundTag clean = priorClean(saved, value);
            return NpcTrainExitHistoryNbt.finalizationProjection(current, clean, value);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * With an alight receipt the clean body comes from the history plan. Without one, the saved
     * body must already be its own finalization projection, and a copy of it is returned.
     */
    private CompoundTag priorClean(CompoundTag saved, NpcTrainExitOperation value) {
        if (saved.get("LorvifenNpcTrainAlightApplied") != null) {
            return NpcTrainExitHistoryNbt.preparePrevious(saved, value).clean();
        }
        if (!NpcTrainExitHistoryNbt.finalizationProjection(saved, saved, value)) {
            throw new IllegalStateException("train_exit_prior_history");
        }
        return saved.copy();
    }

    /**
     * An empty receipt or a body without the post-exit identity is never proof.
     */
    private boolean observed(NpcTrainExitOperation value, CompoundTag saved,
            CompoundTag current, String receipt) {
        if (receipt.isEmpty() || !NpcTrainExitBodies.afterIdentity(current, value.source())) {
            return false;
        }
        try {
            NpcTrainExitBodies.Proof before = NpcTrainExitBodies.semantic(saved, value.source());
            NpcTrainExitBodies.Proof after = NpcTrainExitBodies.semantic(current, value.source());
            // NE1|-prefixed receipts count only for natural requests on raw native sources, and
            // they are compared using the legacyNatural proofs.
            if (receipt.startsWith("NE1|")) {
                if (value.active().request().reason()
                        != NpcCreateLiveExitPolicy.Reason.NATURAL || !value.source().rawNative()) {
                    return false;
                }
                NpcTrainExitBodies.Proof oldBefore =
                        NpcTrainExitBodies.legacyNatural(saved, value.source());
                NpcTrainExitBodies.Proof oldAfter =
                        NpcTrainExitBodies.legacyNatural(current, value.source());
                return NpcTrainAlightApplied.decode(receipt).continues(
                        intent, npc().getUUID(), npc().actorAuthorityEpoch(),
                        npc().createPassengerReceipt(), oldBefore.fingerprint(),
                        oldBefore.countdown(), oldAfter.fingerprint(), oldAfter.countdown());
            }
            // Otherwise the receipt must be bound to this operation, match the saved body's
            // fingerprint and countdown, and continue to the live entity's identity and current
            // proof.
            NpcTrainExitEffectApplied effect = NpcTrainExitEffectApplied.decode(receipt);
            return effect.bound(value)
                    && effect.beforeSemanticDigest().equals(before.fingerprint())
                    && NpcCreateLiveExitPolicy.countdownContinues(
                        before.countdown(), effect.beforeTimer())
                    && effect.continues(value, npc().getUUID(), npc().actorAuthorityEpoch(),
                        npc().createPassengerReceipt(), after.fingerprint(),
                        after.countdown());
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Loads the clean exit history into the entity and clears its live-exit marker and alight
     * receipt.
     */
    private void applyOwnedMetadata(CompoundTag clean) {
        LorvifenNpcEntity npc = npc();
        NpcTrainExitHistoryNbt.read(npc, clean);
        npc.acceptCreateLiveExitMarker("");
        npc.acceptCreateAlightApplied("");
    }

    /**
     * Runs the native exit once for this attempt. The entity is first switched to the target epoch
     * and loses its passenger receipt, and invoked is set before the scope opens.
     */
    private void invoke(NpcActorAuthorityPolicy.State root, NpcTrainExitOperation value,
            CompoundTag saved, CompoundTag current) throws Exception {
        LorvifenNpcEntity npc = npc();
        if (!NpcTrainExitBodies.sameBefore(saved, current, value, false)
                && !priorProjection(saved, current, value)) {
            throw new IllegalStateException("train_exit_start_body_changed");
        }
        if (value.active().request().reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                && !NpcCreateNaturalExit.ready(npc, intent)) {
            veto(root, value, saved, current);
            return;
        }
        // Outside SOURCE mode the scope expects the prior clean body, whose history is applied to
        // the entity first.
        CompoundTag expected = saved;
        if (value.mode() != NpcTrainExitOperation.Mode.SOURCE) {
            expected = priorClean(saved, value);
            applyOwnedMetadata(expected);
        }
        NpcTrainExitBodies.Proof before =
                NpcTrainExitBodies.semantic(current, value.source());
        npc.acceptActorAuthorityEpoch(intent.targetEpoch());
        npc.acceptCreatePassengerReceipt("");
        invoked = true;
        boolean wasPassenger = npc.isPassenger();
        boolean applied;
        boolean noEffect;
        try (NpcTrainExitNativeScope scope =
                NpcTrainExitNativeScope.open(npc, value, expected)) {
            if (value.active().request().reason()
                    == NpcCreateLiveExitPolicy.Reason.NATURAL) {
                NpcTrainExitBodies.Proof legacyBefore =
                        NpcTrainExitBodies.legacyNatural(saved, value.source());
                try (NpcCreateNaturalExit.Completion natural =
                        NpcCreateNaturalExit.completion(npc, intent)) {
                    scope.finish(null);
                    // A natural exit counts as applied only when the scope unseated the entity and
                    // the natural completion applied as well; a receipt then records the before
                    // and after proofs.
                    applied = scope.unseated() && natural.applied();
                    noEffect = scope.definiteNoEffect();
                    if (applied) {
                        natural.applyTripMetadata();
                        NpcTrainRetirementNbt.completed(npc, intent,
                                legacyBefore.fingerprint(), legacyBefore.countdown());
                        NpcTrainExitBodies.Proof after =
                                NpcTrainExitBodies.legacyNatural(body(), value.source());
                        npc.acceptCreateAlightApplied(NpcTrainAlightApplied.describe(
                                intent, NpcActorAuthorityService.location(npc),
                                legacyBefore.fingerprint(), before.countdown(),
                                after.fingerprint(), after.countdown()).encode());
                    }
                }
            } else {
                Call request = calls.get(value.active().request().reason());
                scope.finish(request == null ? null : request.damage());
                // DEATH counts as applied only if the entity died, and other reasons only if it
                // was unseated. The receipt's outcome is DIED for death, UNSEATED if the entity
                // was riding before, and ALREADY_UNSEATED otherwise.
                applied = value.active().request().reason() == NpcCreateLiveExitPolicy.Reason.DEATH
                        ? scope.died() : scope.unseated();
                noEffect = scope.definiteNoEffect();
                if (applied) {
                    npc.ride().consumedTrainExit(npc);
                    NpcTrainExitBodies.Proof after =
                            NpcTrainExitBodies.semantic(body(), value.source());
                    NpcTrainExitEffectApplied.Outcome outcome =
                            value.active().request().reason()
                                    == NpcCreateLiveExitPolicy.Reason.DEATH
                            ? NpcTrainExitEffectApplied.Outcome.DIED
                            : wasPassenger ? NpcTrainExitEffectApplied.Outcome.UNSEATED
                                    : NpcTrainExitEffectApplied.Outcome.ALREADY_UNSEATED;
                    npc.acceptCreateAlightApplied(NpcTrainExitEffectApplied.describe(value,
                            outcome, before.fingerprint(), before.countdown(),
                            after.fingerprint(), after.countdown(),
                            NpcActorAuthorityService.location(npc)).encode());
                }
            }
        }
        // The store is re-read after the native call; an applied effect is persisted only if the
        // stored effect identity is still the one that ran.
        NpcActorAuthorityPolicy.State latestRoot = store().state(npc.getUUID());
        NpcTrainExitOperation latestValue = operation(latestRoot);
        if (applied) {
            if (latestValue == null || !latestValue.effectIdentity()
                    .equals(value.effectIdentity())) {
                throw new IllegalStateException("train_exit_active_changed");
            }
            if (!store().durable(npc.getUUID())) {
                host.park();
                return;
            }
            persistAfter(latestRoot, latestValue, body());
        } else if (noEffect) {
            noEffectWitness = true;
            if (value.mode() == NpcTrainExitOperation.Mode.SOURCE) {
                npc.acceptActorAuthorityEpoch(intent.source().epoch());
                npc.acceptCreatePassengerReceipt(intent.source().encode());
            }
            veto(latestRoot, latestValue, saved, body());
        } else if (latestValue == null || !store().durable(npc.getUUID())) {
            host.park();
        } else {
            acknowledged(store().annotateTrainExitOperation(latestRoot, latestValue.quarantine()));
        }
    }

    /**
     * Closes an attempt as having no effect, but only for this instance's STARTED attempt while
     * the body still equals the saved one or its prior projection. The witness digest covers the
     * effect identity and the current fingerprint.
     */
    private void veto(NpcActorAuthorityPolicy.State root, NpcTrainExitOperation value,
            CompoundTag saved, CompoundTag current) throws Exception {
        if (value == null || value.stage() != NpcTrainExitOperation.Stage.STARTED
                || !value.active().id().equals(liveAttempt)
                || (!NpcTrainExitBodies.sameBefore(saved, current, value, false)
                    && !priorProjection(saved, current, value))) {
            throw new IllegalStateException("train_exit_veto_unproven");
        }
        String witness = NpcTrainExitEffectApplied.digest("NV1|" + value.effectIdentity() + "|"
                + NpcTrainExitBodies.semantic(current, value.source()).fingerprint());
        liveAttempt = null;
        invoked = false;
        noEffectWitness = false;
        acknowledged(store().closeTrainExitVeto(root, value.veto(value.active().id(), witness)));
    }

    /**
     * Checkpoints the frozen post-exit body together with the digest of its clean form under a new
     * header, and refuses while the entity is still a passenger.
     */
    private void persistAfter(NpcActorAuthorityPolicy.State root, NpcTrainExitOperation value,
            CompoundTag frozen) throws Exception {
        if (npc().isPassenger()) throw new IllegalStateException("train_exit_after_still_passenger");
        NpcTrainExitHistoryNbt.Plan plan =
                NpcTrainExitHistoryNbt.prepare(frozen, value);
        byte[] payload = NpcActorAuthorityService.encode(frozen);
        byte[] clean = NpcActorAuthorityService.encode(plan.clean());
        NpcTrainExitOperation after = value.afterEffect(value.active().id(),
                new NpcTrainExitOperation.Header(UUID.randomUUID(),
                    digest(payload), NpcActorAuthorityService.location(npc())),
                plan.entry.receiptDigest(), digest(clean));
        acknowledged(store().checkpointTrainExitAfter(root, after, payload, digest(clean)));
    }

    /**
     * The live body must equal the clean projection of the saved history before completion.
     */
    private void applied(NpcActorAuthorityPolicy.State root, NpcTrainExitOperation value,
            CompoundTag saved, CompoundTag current) throws Exception {
        NpcTrainExitHistoryNbt.Plan plan =
                NpcTrainExitHistoryNbt.prepare(saved, value);
        if (!NpcTrainExitHistoryNbt.finalizationProjection(current, plan.clean(), value)) {
            throw new IllegalStateException("train_exit_after_original_conflict");
        }
        Call effect = calls.get(value.active().request().reason());
        // If a newer request is waiting, the applied request's future is completed and the
        // operation advances to handle the newer request.
        if (!value.latest().equals(value.active().request())) {
            if (effect != null && effect.id().equals(value.active().request().id())) {
                effect.future().complete(root);
            }
            acknowledged(store().annotateTrainExitOperation(root, value.advance()));
            return;
        }
        // Recorded before the write so queueLatest can reopen this completion if a higher request
        // arrives.
        finishing = root;
        finishingOperation = value;
        byte[] clean = NpcActorAuthorityService.encode(plan.clean());
        store().completeTrainExitOperation(root, value, UUID.randomUUID(), clean)
                .whenComplete((completed, error) -> host.game(() -> {
                    if (error != null) {
                        fail(error);
                        return;
                    }
                    try {
                        LorvifenNpcEntity npc = npc();
                        NpcActorAuthorityStore store = store();
                        NpcActorAuthorityPolicy.State actual =
                                store.state(npc.getUUID());
                        if (!store.available() || !store.durable(npc.getUUID())) {
                            host.park();
                            return;
                        }
                        // The completed write must still be what the store holds, and the live
                        // body must still project onto the clean plan, before its history is
                        // applied to the entity.
                        if (!completed.bodyDigest().equals(actual.bodyDigest())
                                || !completed.operation().equals(actual.operation())
                                || !NpcTrainExitHistoryNbt.finalizationProjection(
                                    body(), plan.clean(), value)) {
                            throw new IllegalStateException("train_exit_clean_conflict");
                        }
                        applyOwnedMetadata(plan.clean());
                        if (effect != null && effect.id().equals(value.active().request().id())) {
                            effect.future().complete(completed);
                        }
                        // An empty execution means the exit is finished, so any request still
                        // pending is failed as superseded. Otherwise a higher request reopened the
                        // exit and the runtime parks.
                        if (actual.execution().isEmpty()) {
                            for (Call call : calls.values()) {
                                if (!call.future().isDone()) {
                                    call.future().completeExceptionally(
                                            new IllegalStateException("live_exit_request_superseded"));
                                }
                            }
                            host.done(actual);
                        } else host.park();
                    } catch (Exception invalid) {
                        fail(invalid);
                    }
                }));
    }
}
