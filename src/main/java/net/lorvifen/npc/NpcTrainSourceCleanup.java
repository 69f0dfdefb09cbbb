/*
 * Removes Create passenger bodies that a create-live exit left at its seat, once a durable
 * authority body read for the actor proves the source was retired. request queues one entry per
 * actor; tick starts a few queued entries; begin reads the authority body asynchronously, returns
 * to the server thread, verifies and caches the result, then calls inspect, which removes the body
 * only when a retirement certificate or recorded exit effect matches it. Each step rechecks
 * current, so a changed authority state or a stopping server removes nothing. Failures and
 * unmatched bodies set a delayed retry deadline, and all state lives in a per-server Session made
 * on demand.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreatePassengerStorage;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.lorvifen.npc.core.NpcTrainSourceRetirement;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;

/**
 * Removes Create source-passenger bodies left behind by a create-live exit once the actor's
 * durable authority body proves the source was retired.
 *
 * <p>Authority body reads are asynchronous and bounded; every step rechecks that the expected
 * authority state is still current before removing anything.</p>
 */
public final class NpcTrainSourceCleanup {
    /**
     * queued is FIFO by insertion, active holds actors with a read in flight, retry maps an actor
     * to the game time before which it may not be queued again, and the counters feed diagnostics.
     */
    private static final class Session {
        final MinecraftServer server;
        final LinkedHashMap<UUID, Request> queued = new LinkedHashMap<>();
        final Set<UUID> active = new HashSet<>();
        // Access-ordered so the least recently used roots are evicted first.
        final LinkedHashMap<UUID, VerifiedRoot> cache =
            new LinkedHashMap<>(16, 0.75F, true);
        final LinkedHashMap<UUID, Long> retry = new LinkedHashMap<>();
        boolean closed;
        long reads;
        long removed;
        long preserved;

        Session(MinecraftServer server) {
            this.server = server;
        }
    }

    /** Immutable result of one full current-token body proof. */
    record VerifiedRoot(
        NpcActorAuthorityPolicy.State expected,
        List<NpcTrainSourceRetirement> history,
        NpcTrainTripRuntime.Canonical trip,
        List<NpcTrainExitEffectHistory.Entry> exits
    ) {}

    /**
     * The weak references may clear before the read finishes; verifiedRoot queues requests with
     * empty references and a null intent, which only warm the cache.
     */
    private record Request(
        WeakReference<Object> dimension,
        WeakReference<CompoundTag> source,
        NpcActorAuthorityPolicy.State expected,
        NpcCreateLiveExitPolicy.Intent intent
    ) {}

    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    private NpcTrainSourceCleanup() {}

    /**
     * Overworld game time is the clock for retry deadlines; with no overworld it reads 0, so any
     * pending deadline of 40 or more stays in the future.
     */
    private static long now(Session s) {
        return s.server.overworld() == null ? 0L : s.server.overworld().getGameTime();
    }

    /**
     * True only while the session is open, the store is available, the actor's state is durable
     * and equals expected exactly, so any change in epoch, revision, phase or digest makes pending
     * work give up.
     */
    private static boolean current(
        Session s,
        NpcActorAuthorityPolicy.State expected
    ) {
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(s.server);
        return !s.closed && store.available()
            && store.durable(expected.token().actor())
            && expected.equals(store.state(expected.token().actor()));
    }

    /**
     * Returns null unless the body proves the expected state: stable phase, digest present, no
     * pending transport, a four-int UUID naming the actor, and epoch and revision stored as long
     * tags equal to the token's. The instanceof checks stop getLongOr's default 0 from matching an
     * expected value of 0 when the tag is absent; an unreadable history still gives an empty list,
     * not null.
     */
    static List<NpcTrainSourceRetirement> verifiedHistoryBody(
        NpcActorAuthorityPolicy.State expected,
        CompoundTag body
    ) {
        if (expected == null
            || expected.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || expected.bodyDigest().isEmpty()
            || NpcActorAuthorityPolicy.pendingTransport(expected.execution())
            || !(body.get("UUID") instanceof IntArrayTag uuidTag)
            || uuidTag.getAsIntArray().length != 4
            || !NpcNbt.hasUuid(body, "UUID")
            || !NpcNbt.uuid(body, "UUID").equals(expected.token().actor())
            || !(body.get("LorvifenNpcAuthorityEpoch") instanceof LongTag)
            || body.getLongOr("LorvifenNpcAuthorityEpoch", 0L) != expected.token().epoch()
            || !(body.get("LorvifenNpcRevision") instanceof LongTag)
            || body.getLongOr("LorvifenNpcRevision", 0L) != expected.settingsRevision()) {
            return null;
        }
        return NpcTrainRetirementNbt.history(body);
    }

    private static NpcTrainTripRuntime.Canonical tripProjection(
        NpcActorAuthorityPolicy.State expected,
        CompoundTag body,
        List<NpcTrainSourceRetirement> history
    ) {
        // Only a world-entity owner with empty execution and a stored trip string can project a
        // trip; anything else, a decode failure, or a trip that is not EXIT_PENDING for this actor
        // gives null.
        if (expected.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
            || expected.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || !expected.execution().isEmpty()
            || !(body.get("LorvifenNpcTrainTrip") instanceof StringTag)) {
            return null;
        }
        try {
            NpcTrainTripRuntime runtime = NpcTrainTripRuntime.decode(
                body.getStringOr("LorvifenNpcTrainTrip", ""));
            if (runtime.trip().phase() != NpcTrainTripState.Phase.EXIT_PENDING
                || !runtime.trip().actor().equals(expected.token().actor())) {
                return null;
            }
            // The first certificate that nativeExitApplied accepts without throwing decides the
            // canonical exit; later ones are not tried.
            for (NpcTrainSourceRetirement certificate : history) {
                try {
                    runtime.trip().nativeExitApplied(certificate, expected);
                    return runtime.canonicalExit();
                } catch (IllegalStateException ignored) {
                    // Not applicable to this trip; try the next certificate.
                }
            }
            return null;
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    static Optional<VerifiedRoot> verifiedRoot(
        MinecraftServer server,
        NpcActorAuthorityPolicy.State expected
    ) {
        // Must run on the server thread. A cached proof is returned only when its expected state
        // equals the argument; otherwise a proof-only read is queued and empty is returned, so
        // callers poll again later.
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("train_source_cleanup_thread");
        }
        if (expected == null
            || expected.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || expected.bodyDigest().isEmpty()
            || NpcActorAuthorityPolicy.pendingTransport(expected.execution())) {
            return Optional.empty();
        }
        Session s = SERVERS.computeIfAbsent(server, Session::new);
        if (!current(s, expected)) return Optional.empty();
        UUID actor = expected.token().actor();
        VerifiedRoot cached = s.cache.get(actor);
        if (cached != null && cached.expected.equals(expected)) {
            return Optional.of(cached);
        }
        // No request is queued while one is active or queued for the actor, when 64 are queued, or
        // before the retry deadline.
        if (!s.active.contains(actor) && !s.queued.containsKey(actor)
            && s.queued.size() < 64 && s.retry.getOrDefault(actor, 0L) <= now(s)) {
            // With a null intent, the read fills the cache and inspect returns at once.
            s.queued.put(actor, new Request(
                new WeakReference<>(null), new WeakReference<>(null), expected, null));
        }
        return Optional.empty();
    }

    /** Returns a history only after exact current-token body proof and warms its cache. */
    static Optional<List<NpcTrainSourceRetirement>> verifiedHistory(
        MinecraftServer server,
        NpcActorAuthorityPolicy.State expected
    ) {
        return verifiedRoot(server, expected).map(VerifiedRoot::history);
    }

    /**
     * Queues cleanup of a source body with a pending create-live exit under the actor's current
     * authority state.
     */
    public static void request(MinecraftServer server, Object dimension, CompoundTag body) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("train_source_cleanup_thread");
        }
        // Skips bodies without a string exit marker or already marked alight-applied, and returns
        // silently on an undecodable intent.
        if (!(body.get("LorvifenNpcCreateLiveExit") instanceof StringTag)
            || body.contains("LorvifenNpcTrainAlightApplied")) {
            return;
        }
        NpcCreateLiveExitPolicy.Intent intent;
        try {
            intent = NpcCreateLiveExitPolicy.Intent.decode(
                body.getStringOr("LorvifenNpcCreateLiveExit", ""));
        } catch (IllegalArgumentException invalid) {
            return;
        }
        NpcActorAuthorityPolicy.State state = NpcActorAuthorityService.store(server)
            .state(intent.source().actor());
        // The authority must not lag the intent: with target epoch 5, a state at epoch 4 returns
        // here, while epoch 5 or 6 continues.
        if (state == null || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || NpcActorAuthorityPolicy.pendingTransport(state.execution())
            || state.token().epoch() < intent.targetEpoch()) {
            return;
        }
        Session s = SERVERS.computeIfAbsent(server, Session::new);
        UUID actor = intent.source().actor();
        // At most one request per actor is queued or active; later requests for the same actor are
        // dropped, not merged.
        if (!current(s, state) || s.active.contains(actor) || s.queued.containsKey(actor)
            || s.retry.getOrDefault(actor, 0L) > now(s)) {
            return;
        }
        if (s.queued.size() >= 64) {
            // Queue is full; leave the dimension to passenger recovery.
            NpcCreatePassengerRecovery.defer(server, dimension);
            return;
        }
        // Weak references so a queued request does not keep the dimension or body alive.
        s.queued.put(actor, new Request(
            new WeakReference<>(dimension), new WeakReference<>(body), state, intent));
    }

    /**
     * A failed or unmatched attempt blocks new requests for 40 ticks, e.g. from game time 1000
     * until 1040. Over 256 entries the earliest inserted is evicted, and because put on an
     * existing key keeps its insertion position, an updated deadline can still be evicted first.
     */
    private static void retry(Session s, UUID actor) {
        s.retry.put(actor, now(s) + 40L);
        while (s.retry.size() > 256) {
            s.retry.remove(s.retry.keySet().iterator().next());
        }
    }

    private static void inspect(
        Session s,
        Request request,
        List<NpcTrainSourceRetirement> history,
        List<NpcTrainExitEffectHistory.Entry> exits
    ) {
        if (request.intent == null) return;
        UUID actor = request.intent.source().actor();
        if (!current(s, request.expected)) {
            return;
        }
        // Either weak reference may have cleared, which ends the inspection; the body must also be
        // the very same object, by identity, stored at the intent's seat in a model whose train id
        // and carriage match.
        Object dimension = request.dimension.get();
        CompoundTag body = request.source.get();
        NpcCreateTrainAccess.Model model = dimension == null ? null
            : NpcCreateTrainAccess.parent(s.server, dimension);
        if (model == null || body == null
            || !model.id().equals(request.intent.source().seat().train())
            || model.index() != request.intent.source().seat().carriage()
            || NpcCreateTrainAccess.stored(
            model, request.intent.source().seat().index()) != body) {
            // The body is no longer stored at the intent's seat.
            return;
        }
        // A certificate applies when it carries this exact intent, is a root candidate for the
        // expected state and confirms this body as retired; the first match ends the inspection
        // whether or not removal succeeds, and current is checked again just before removal.
        for (NpcTrainSourceRetirement certificate : history) {
            if (!certificate.intent().equals(request.intent)
                || !certificate.rootCandidate(request.expected)
                || !NpcCreateLiveExit.retiredSourceBody(certificate, body)) {
                continue;
            }
            if (current(s, request.expected)
                && NpcCreatePassengerStorage.remove(
                s.server, certificate.intent().source().seat(), body)) {
                s.removed += 1L;
            }
            return;
        }
        // Fall back to recorded exit effects that consumed this source body.
        for (NpcTrainExitEffectHistory.Entry entry : exits) {
            // An exit entry applies only for this intent and actor under a world-entity owner,
            // with target epoch and revision no later than the expected state's, and only if it
            // consumed this body.
            if (entry.source().intent().equals(request.intent)
                && entry.actor().equals(request.expected.token().actor())
                && request.expected.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                && entry.source().intent().targetEpoch() <= request.expected.token().epoch()
                && entry.source().intent().revision()
                <= request.expected.settingsRevision()
                && NpcTrainExitBodies.consumedSourceBody(entry, body)) {
                if (current(s, request.expected)
                    && NpcCreatePassengerStorage.remove(s.server,
                    entry.source().intent().source().seat(), body)) {
                    s.removed += 1L;
                }
                return;
            }
        }
        // Nothing matched, so the body is kept and counted; the request is not requeued, only
        // delayed for any later request.
        s.preserved += 1L;
        retry(s, actor);
    }

    private static void begin(Session s, UUID actor, Request request) {
        if (!current(s, request.expected)) {
            return;
        }
        // A matching cache entry skips the read and inspects synchronously.
        VerifiedRoot cached = s.cache.get(actor);
        if (cached != null && cached.expected.equals(request.expected)) {
            inspect(s, request, cached.history, cached.exits);
            return;
        }
        s.active.add(actor);
        s.reads += 1L;
        NpcActorAuthorityService.store(s.server).readBody(request.expected)
            .whenComplete((bytes, error) -> {
                // The completion may run off the server thread, so the work is posted back with
                // execute; a closed session posts nothing.
                if (s.closed) return;
                s.server.execute(() -> {
                    // The slot is freed first so every outcome releases it.
                    s.active.remove(actor);
                    if (s.closed || error != null || !current(s, request.expected)) {
                        retry(s, actor);
                        return;
                    }
                    try {
                        CompoundTag body = NpcActorAuthorityService.decode(bytes);
                        List<NpcTrainSourceRetirement> history = verifiedHistoryBody(
                            request.expected, body);
                        if (history == null) {
                            retry(s, actor);
                            return;
                        }
                        List<NpcTrainExitEffectHistory.Entry> exits =
                            NpcTrainExitHistoryNbt.verifiedEntries(body);
                        // The root is cached even when tripProjection returns null; over 64
                        // entries the least recently accessed root is evicted.
                        s.cache.put(actor, new VerifiedRoot(
                            request.expected, history,
                            tripProjection(request.expected, body, history), exits));
                        while (s.cache.size() > 64) {
                            s.cache.remove(s.cache.keySet().iterator().next());
                        }
                        inspect(s, request, history, exits);
                    } catch (IOException | RuntimeException invalid) {
                        retry(s, actor);
                    }
                });
            });
    }

    /**
     * Number of reads in flight for this server's session, or 0 when there is none.
     */
    static int activeReads(MinecraftServer server) {
        Session s = SERVERS.get(server);
        return s == null ? 0 : s.active.size();
    }

    public static void tick(MinecraftServer server) {
        Session s = SERVERS.get(server);
        if (s == null || s.closed) return;
        if (!server.isSameThread()) {
            throw new IllegalStateException("train_source_cleanup_thread");
        }
        // With one own read and one natural-source read active, starts is 0 and nothing begins; a
        // negative value also skips the loop.
        int starts = 2 - s.active.size() - NpcCreateNaturalSource.activeReads(server);
        // At most two body reads run at once, shared with the natural-source reader.
        while (starts-- > 0 && !s.queued.isEmpty()) {
            // The oldest queued request is removed before begin, so a failed begin never leaves it
            // queued.
            Iterator<Map.Entry<UUID, Request>> iterator = s.queued.entrySet().iterator();
            Map.Entry<UUID, Request> entry = iterator.next();
            UUID actor = entry.getKey();
            Request request = entry.getValue();
            iterator.remove();
            begin(s, actor, request);
        }
    }

    /**
     * Closing makes current false, so pending reads drop their work; stopped then forgets the
     * session and this server's retirement data.
     */
    public static void stopping(MinecraftServer server) {
        Session s = SERVERS.get(server);
        if (s != null) s.closed = true;
    }

    public static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
        NpcTrainRetirementNbt.stopped(server);
    }

    /**
     * Compact counters for status output; a server without a session reports only zero queued and
     * active.
     */
    public static String diagnostics(MinecraftServer server) {
        Session s = SERVERS.get(server);
        return s == null ? "queued=0,active=0"
            : "queued=" + s.queued.size() + ",active=" + s.active.size()
            + ",reads=" + s.reads + ",removed=" + s.removed + ",preserved=" + s.preserved;
    }
}
