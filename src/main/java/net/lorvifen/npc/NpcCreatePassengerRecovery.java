/*
 * Recovers NPC passengers whose saved data sits on a Create train seat, one session per server.
 * request() checks a seat tag's receipt against the authority store and queues the actor. tick()
 * runs due dimension reloads and then starts at most two asynchronous body reads at a time.
 * begin() re-checks the proof once the read completes, on the server thread. Then it either
 * commits the prepared authority state or swaps the seat tag for the stored backup. Failures put
 * the actor on a short retry cooldown and schedule a reload of its dimension.
 */
package net.lorvifen.npc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.compat.NpcCreatePassengerStorage;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class NpcCreatePassengerRecovery {
    /**
     * Weak references let a queued request outlive its dimension or tag without holding them. Once
     * either is cleared, proof() gets null and answers WAIT_SOURCE, so begin() drops the request.
     */
    private record Request(WeakReference<Object> dimension, WeakReference<CompoundTag> source, NpcCreatePassengerPolicy.Receipt receipt, NpcActorAuthorityPolicy.State expected) {
    }

    /**
     * Sessions are only touched on the server thread: the public entry points check isSameThread,
     * and async callbacks go back through game().
     */
    private static final class Session {
        final MinecraftServer server;
        /**
         * Actor to request, in insertion order, so tick() starts the oldest first; capped at 64 by
         * request().
         */
        final LinkedHashMap<UUID, Request> queued = new LinkedHashMap<>();
        /**
         * Actors whose body read or commit is still running; an actor here cannot be queued again.
         */
        final Set<UUID> active = new HashSet<>();
        /**
         * Dimension to the earliest game tick at which it should be reloaded; the weak keys drop
         * dimensions nobody else holds.
         */
        final Map<Object, Long> reload = new WeakHashMap<>();
        /**
         * Actor to the tick before which a new request is refused; insertion order decides which
         * entry failed() evicts at 256.
         */
        final LinkedHashMap<UUID, Long> retry = new LinkedHashMap<>();
        boolean closed;
        long recovered;
        long replaced;
        long waits;

        Session(MinecraftServer server) {
            this.server = server;
        }
    }

    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    private NpcCreatePassengerRecovery() {
    }

    /**
     * Keeps the earlier of the old and new times for a dimension. New dimensions are accepted only
     * while fewer than 64 are pending, but a known one can always be moved earlier.
     */
    private static void reload(Session session, Object dimension, long when) {
        if (dimension == null) return;
        if (session.reload.containsKey(dimension) || session.reload.size() < 64) session.reload.merge(dimension, when, Math::min);
    }

    /**
     * Schedules a reload 20 ticks ahead, unless the session is already closed.
     */
    public static void defer(MinecraftServer server, Object dimension) {
        if (!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        Session session = SERVERS.computeIfAbsent(server, Session::new);
        if (!session.closed) reload(session, dimension, server.overworld().getGameTime() + 20L);
    }

    private static String text(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    private static long number(CompoundTag tag, String key) {
        return tag.getLongOr(key, 0L);
    }

    private static UUID uuid(CompoundTag tag) {
        return NpcNbt.hasUuid(tag, "UUID") ? NpcNbt.uuid(tag, "UUID") : null;
    }

    private static NpcCreatePassengerPolicy.Receipt receipt(CompoundTag tag) {
        // Only tags whose id is a string equal to lorvifen_npc:npc can carry a receipt.
        if (tag == null || !(tag.get("id") instanceof StringTag) || !text(tag, "id").equals("lorvifen_npc:npc")) return null;
        NpcCreatePassengerPolicy.Receipt value = NpcCreatePassengerService.receipt(text(tag, "LorvifenNpcCreatePassenger"));
        if (value == null || !value.actor().equals(uuid(tag))) return null;
        if (!(tag.get("LorvifenNpcAuthorityEpoch") instanceof NumericTag) || number(tag, "LorvifenNpcAuthorityEpoch") != value.epoch()) return null;
        if (!(tag.get("LorvifenNpcRevision") instanceof NumericTag) || number(tag, "LorvifenNpcRevision") != value.revision()) return null;
        return value;
    }

    /**
     * Reports whether the original actor may still exist. It is true if the authority service has
     * it registered, if the carriers cannot be listed, or if a carrier passenger has the actor's
     * UUID.
     */
    private static boolean original(MinecraftServer server, NpcCreateTrainAccess.Model model, UUID actor) {
        if (NpcActorAuthorityService.registeredOriginal(server, actor) != null) return true;
        List<Entity> bodies = NpcCreateTrainAccess.carriers(model);
        if (bodies == null) return true;
        int checked = 0;
        for (Entity body : bodies) {
            for (Entity passenger : body.getPassengers()) {
                // Past the scan limit the original is assumed to still be present.
                if (++checked <= 4096 && !passenger.getUUID().equals(actor)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order, and the first that fails decides the wait. Missing inputs give
     * WAIT_SOURCE. A store that is unavailable, not durable for the actor, or in a state other
     * than the expected one gives WAIT_AUTHORITY.
     */
    private static NpcCreatePassengerPolicy.Recovery proof(MinecraftServer server, Object dimension, CompoundTag source, NpcCreatePassengerPolicy.Receipt saved, NpcActorAuthorityPolicy.State expected) {
        if (dimension == null || source == null || saved == null || expected == null) return NpcCreatePassengerPolicy.Recovery.WAIT_SOURCE;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        if (!store.available() || !store.durable(saved.actor()) || !expected.equals(store.state(saved.actor()))) {
            return NpcCreatePassengerPolicy.Recovery.WAIT_AUTHORITY;
        }
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.parent(server, dimension);
        // The seat's stored tag must be the very same instance as source, compared by identity,
        // and must still yield an equal receipt.
        if (model == null || NpcCreateTrainAccess.stored(model, saved.seat().index()) != source || !saved.equals(receipt(source))) {
            return NpcCreatePassengerPolicy.Recovery.WAIT_SOURCE;
        }
        Entity carrier = NpcCreateTrainAccess.carrier(dimension);
        // The carrier must belong to this server, and its dimension identifier must match the one
        // recorded in the receipt's seat.
        if (carrier == null || carrier.level().getServer() != server
                || !carrier.level().dimension().identifier().toString().equals(saved.seat().dimension())) {
            return NpcCreatePassengerPolicy.Recovery.WAIT_SOURCE;
        }
        NpcCreatePassengerPolicy.Seat actual = NpcCreateTrainAccess.seat(model, saved.seat().index(), saved.seat().dimension(), server.overworld().getGameTime(), true);
        // Only now does the policy choose the action, from the live seat read at the current game
        // time and the presence of the original.
        return NpcCreatePassengerPolicy.recovery(saved, expected, actual, original(server, model, saved.actor()));
    }

    public static void request(MinecraftServer server, Object dimension, CompoundTag source) {
        if (!server.isSameThread()) throw new IllegalStateException("passenger_server_thread");
        NpcCreatePassengerPolicy.Receipt saved = receipt(source);
        if (saved == null) return;
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        // The authority state is snapshotted here. Every later proof compares against it, so any
        // change before the read finishes turns into WAIT_AUTHORITY.
        NpcActorAuthorityPolicy.State expected = store.state(saved.actor());
        NpcCreatePassengerPolicy.Recovery action = proof(server, dimension, source, saved, expected);
        if (action != NpcCreatePassengerPolicy.Recovery.RESUME_PREPARED && action != NpcCreatePassengerPolicy.Recovery.REPLACE_STALE) return;
        Session session = SERVERS.computeIfAbsent(server, Session::new);
        if (session.closed || session.active.contains(saved.actor()) || session.queued.containsKey(saved.actor())) return;
        long now = server.overworld().getGameTime();
        // An actor that failed within the last 20 ticks is not queued; its dimension is reloaded
        // so the tag can be seen again later.
        if (session.retry.getOrDefault(saved.actor(), 0L) > now) {
            reload(session, dimension, now + 20L);
            return;
        }
        if (session.queued.size() >= 64) {
            reload(session, dimension, now + 20L);
            return;
        }
        session.queued.put(saved.actor(), new Request(new WeakReference<>(dimension), new WeakReference<>(source), saved, expected));
    }

    // Copy of the body without the fields that change while riding.
    private static CompoundTag stable(CompoundTag body) {
        CompoundTag copy = body.copy();
        for (String key : List.of("Pos", "Motion", "Rotation", "FallDistance", "OnGround")) copy.remove(key);
        return copy;
    }

    /**
     * Posts a task to the server executor, and the task does nothing if the session closed in the
     * meantime. If execute itself throws, the server is taken to be stopping, so the session
     * closes.
     */
    private static void game(Session session, Runnable task) {
        if (session.closed) return;
        try {
            session.server.execute(() -> {
                if (!session.closed) task.run();
            });
        } catch (RuntimeException stopped) {
            session.closed = true;
        }
    }

    /**
     * Frees the actor for new requests and bars it for 20 ticks. When the cooldown map is full,
     * its oldest entry is evicted first. A reload of the dimension is also scheduled.
     */
    private static void failed(Session s, Request request) {
        s.active.remove(request.receipt.actor());
        s.waits++;
        if (s.retry.size() >= 256) s.retry.remove(s.retry.keySet().iterator().next());
        s.retry.put(request.receipt.actor(), s.server.overworld().getGameTime() + 20L);
        reload(s, request.dimension.get(), s.server.overworld().getGameTime() + 20L);
    }

    /**
     * If the proof no longer allows recovery, the request is simply dropped. It is not marked
     * active and gets no cooldown.
     */
    private static void begin(Session s, Request request) {
        Object dimension = request.dimension.get();
        CompoundTag source = request.source.get();
        NpcCreatePassengerPolicy.Recovery action = proof(s.server, dimension, source, request.receipt, request.expected);
        if (action != NpcCreatePassengerPolicy.Recovery.RESUME_PREPARED && action != NpcCreatePassengerPolicy.Recovery.REPLACE_STALE) return;
        s.active.add(request.receipt.actor());
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(s.server);
        // The body read completes later. The handler is reposted through game() so the session
        // state stays on the server thread.
        store.readBody(request.expected).whenComplete((bytes, error) -> game(s, () -> {
            if (error != null) {
                failed(s, request);
                return;
            }
            try {
                Object liveDimension = request.dimension.get();
                CompoundTag liveSource = request.source.get();
                // The world may have changed during the read, so the proof is redone. It must
                // yield the same action chosen before the read started.
                if (proof(s.server, liveDimension, liveSource, request.receipt, request.expected) != action) {
                    failed(s, request);
                    return;
                }
                CompoundTag backup = NpcActorAuthorityService.decode(bytes);
                NpcCreatePassengerPolicy.Receipt target = receipt(backup);
                // The backup is only used if its own receipt encodes to the execution recorded in
                // the expected authority state.
                if (target == null || !target.encode().equals(request.expected.execution())) {
                    failed(s, request);
                    return;
                }
                if (action == NpcCreatePassengerPolicy.Recovery.RESUME_PREPARED) {
                    // Resuming also requires the backup and the live seat tag to be equal, apart
                    // from the riding fields that stable() removes.
                    if (!stable(backup).equals(stable(liveSource))) {
                        failed(s, request);
                        return;
                    }
                    store.commit(request.expected).whenComplete((committed, failure) -> game(s, () -> {
                        if (failure != null) {
                            failed(s, request);
                            return;
                        }
                        s.active.remove(request.receipt.actor());
                        s.recovered++;
                        // After a successful commit the dimension is reloaded on the next tick,
                        // not after the 20-tick delay.
                        reload(s, request.dimension.get(), s.server.overworld().getGameTime() + 1L);
                    }));
                    return;
                }
                // For REPLACE_STALE the live seat tag is swapped for the backup; a false return
                // counts as a failure.
                if (NpcCreatePassengerStorage.replace(s.server, target.seat(), liveSource, backup)) {
                    s.active.remove(request.receipt.actor());
                    s.replaced++;
                    reload(s, liveDimension, s.server.overworld().getGameTime() + 1L);
                    return;
                }
                failed(s, request);
            } catch (Exception | LinkageError invalid) {
                failed(s, request);
            }
        }));
    }

    public static void tick(MinecraftServer server) {
        Session s = SERVERS.get(server);
        if (s == null || s.closed) return;
        long now = server.overworld().getGameTime();
        // At most 4 due dimensions are reloaded per tick; because of the &&, the budget only
        // shrinks for entries that are already due.
        int reloads = 4;
        ArrayList<Object> due = new ArrayList<>();
        for (Map.Entry<Object, Long> entry : s.reload.entrySet()) {
            if (entry.getValue() <= now && reloads-- > 0) due.add(entry.getKey());
        }
        // Due dimensions are collected first and removed afterwards, so the map is not changed
        // while it is being iterated.
        for (Object dimension : due) {
            s.reload.remove(dimension);
            NpcCreatePassengerStorage.reload(server, dimension);
        }
        // With one read active, one queued request starts; with two or more active, none start.
        int reads = 2 - s.active.size();
        while (reads-- > 0 && !s.queued.isEmpty()) {
            Iterator<Map.Entry<UUID, Request>> iterator = s.queued.entrySet().iterator();
            Request request = iterator.next().getValue();
            iterator.remove();
            begin(s, request);
        }
    }

    /**
     * Closing makes request, defer, tick and pending callbacks ignore the session; stopped() later
     * discards it entirely.
     */
    public static void stopping(MinecraftServer server) {
        Session s = SERVERS.get(server);
        if (s != null) s.closed = true;
    }

    public static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }

    /**
     * A server without a session reports only zero counts for the queue and active reads.
     */
    public static String diagnostics(MinecraftServer server) {
        Session s = SERVERS.get(server);
        return s == null ? "queued=0,active=0" : "queued=" + s.queued.size() + ",active=" + s.active.size() + ",recovered=" + s.recovered + ",replaced=" + s.replaced + ",waits=" + s.waits;
    }
}
