/*
 * Moves an NPC whose body is stored in a train seat out at a registered portal station and into
 * virtual background execution. It does this in three steps on the actor authority store: prepare,
 * then commit, then adopt. request checks the seat copy and builds an intent holding the source
 * receipt, the portal, the next authority epoch and a SHA-256 of the body, then prepares a
 * relocated body that carries that intent. When the prepare settles, a callback on the server
 * thread either rolls back by writing a fresh receipt into the seat, or commits, removes the seat
 * copy and hands the body to background execution. Most later failures re-queue the actor in a
 * per-server Session, and tick resumes queued entries by rereading the stored body and acting on
 * the phase the store reports.
 */
package net.lorvifen.npc;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreatePassengerStorage;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class NpcCreatePassengerExit {
    /**
     * NBT key under which the encoded intent is written into the prepared body; stable strips it
     * before bodies are compared or hashed.
     */
    public static final String KEY = "LorvifenNpcCreateExit";
    /**
     * Marks an execution string as an exit intent; intent returns null for any string without it,
     * and tick uses it to tell a pending exit from other execution values.
     */
    private static final String PREFIX = "CX1:";
    private static final Gson JSON = new Gson();

    /**
     * Serialized both into the body's KEY tag and into the authority state's execution; source is
     * the encoded seat receipt, decoded again on demand.
     */
    private record Intent(
            String source,
            NpcCreatePassengerPolicy.Portal portal,
            long targetEpoch,
            String sourceDigest) {
        /**
         * Checks made whenever the canonical constructor runs: the receipt must decode,
         * targetEpoch must be exactly one above the receipt's epoch, the digest must be 64
         * lowercase hex digits as produced by digest, and the portal must lie in the seat's
         * dimension. For a receipt at epoch 7 only targetEpoch 8 passes, and addExact throws
         * rather than wrapping at Long.MAX_VALUE.
         */
        private Intent {
            var receipt = NpcCreatePassengerPolicy.Receipt.decode(source);
            Objects.requireNonNull(portal);
            if (targetEpoch != Math.addExact(receipt.epoch(), 1L)
                    || sourceDigest == null || !sourceDigest.matches("[0-9a-f]{64}")
                    || !portal.point().dimension().equals(receipt.seat().dimension()))
                throw new IllegalArgumentException("passenger_exit_intent");
        }

        /**
         * Decodes the stored receipt string again on each call rather than caching it.
         */
        NpcCreatePassengerPolicy.Receipt receipt() {
            return NpcCreatePassengerPolicy.Receipt.decode(source);
        }
    }

    /**
     * A queued unit of work. retry is the overworld game time before which tick leaves the entry
     * waiting. result is null for entries resumed at startup or queued by requestCleanup, and
     * completion is skipped for those.
     */
    private record Pending(
            NpcActorAuthorityPolicy.State state,
            long retry,
            CompletableFuture<NpcActorAuthorityPolicy.State> result) {}
    /**
     * Per-server queue state. queued keeps insertion order, so tick takes the oldest actor first.
     * active holds actors with a store or adoption call in flight, and cleanupRetry holds the
     * earliest tick at which requestCleanup may queue an actor again. closed stops further
     * scheduling, and the three counters only feed diagnostics.
     */
    private static final class Session {
        final MinecraftServer server;
        final LinkedHashMap<UUID, Pending> queued = new LinkedHashMap<>();
        final Set<UUID> active = new HashSet<>();
        final LinkedHashMap<UUID, Long> cleanupRetry = new LinkedHashMap<>();
        boolean closed;
        long exits;
        long waits;
        long aborts;

        /**
         * Built lazily by the first request, requestCleanup or tick for a server. Resumed entries
         * have retry 0 and no future, so the first tick may pick them up at once.
         */
        Session(MinecraftServer server) {
            this.server = server;
            // Resume every virtual actor that still carries an exit intent.
            for (var state : NpcActorAuthorityService.store(server).states())
                if (state.phase() != NpcActorAuthorityPolicy.Phase.DELETED
                        && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                        && intent(state.execution()) != null)
                    queued.put(state.token().actor(), new Pending(state, 0L, null));
        }
    }

    /**
     * Keyed by server identity. stopped removes the entry, and any later lookup builds a fresh
     * Session that rescans the store.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    private NpcCreatePassengerExit() {}

    /**
     * Parses an execution or tag string back into an intent. A string that is null, lacks the
     * prefix or is over 2,048 characters yields null, as does any RuntimeException during parsing,
     * so callers treat malformed data as carrying no intent.
     */
    private static Intent intent(String source) {
        try {
            return source == null || !source.startsWith(PREFIX)
                    || source.length() > 2_048
                    ? null : JSON.fromJson(source.substring(PREFIX.length()), Intent.class);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * Uses the same 2,048-character limit as intent, so any string returned here can be parsed
     * back; a longer one throws instead of being stored.
     */
    private static String encode(Intent intent) {
        var encoded = PREFIX + JSON.toJson(intent);
        if (encoded.length() > 2_048)
            throw new IllegalArgumentException("passenger_exit_size");
        return encoded;
    }

    /**
     * Guards the public entry points that read and change Session, which holds plain collections
     * with no locking.
     */
    private static void thread(MinecraftServer server) {
        if (!server.isSameThread())
            throw new IllegalStateException("passenger_server_thread");
    }

    /**
     * True only while the session is open, the store is available and durable for the actor, and
     * the store's current state for the actor equals the given snapshot.
     */
    private static boolean current(Session session, NpcActorAuthorityPolicy.State state) {
        var store = NpcActorAuthorityService.store(session.server);
        return !session.closed && store.available()
                && store.durable(state.token().actor())
                && state.equals(store.state(state.token().actor()));
    }

    /**
     * Runs the action later on the server thread. Both this check and the one inside the task drop
     * work once the session is closed. If execute itself throws, the session is marked closed so
     * no further steps are scheduled.
     */
    private static void game(Session session, Runnable action) {
        if (session.closed) return;
        try {
            session.server.execute(() -> {
                if (!session.closed) action.run();
            });
        } catch (RuntimeException stopped) {
            session.closed = true;
        }
    }

    /**
     * Reads the background plan and the packed settings from the body. The exit is allowed only
     * when the plan is enabled, uses the day cycle and includes the portal point among its nodes,
     * and the settings enable dayCycle.unloadedExecution. An empty plan string makes Gson return
     * null, which is rejected as well.
     */
    private static NpcBackgroundPolicy.Plan plan(
            CompoundTag data,
            NpcCreatePassengerPolicy.Portal portal) {
        var plan = JSON.fromJson(data.getStringOr(
                "LorvifenNpcBackgroundPlan", ""),
                NpcBackgroundPolicy.Plan.class);
        var settings = JsonParser.parseString(NpcWire.unpack(data.getStringOr(
                "LorvifenNpcSettings", ""))).getAsJsonObject();
        if (plan == null || !plan.enabled() || !plan.dayCycle()
                || !plan.nodes().contains(portal.point())
                || !settings.has("dayCycle")
                || !settings.getAsJsonObject("dayCycle").has("unloadedExecution")
                || !settings.getAsJsonObject("dayCycle")
                        .getAsJsonObject("unloadedExecution")
                        .get("enabled").getAsBoolean())
            throw new IllegalArgumentException("passenger_exit_route");
        return plan;
    }

    /**
     * Confirms a seat tag is the NPC the receipt describes: entity id, UUID, authority epoch,
     * settings revision and stored receipt string must all match. The numeric fields must be real
     * numeric tags, so a missing epoch is not taken for the default 0. Null data fails.
     */
    private static boolean source(
            CompoundTag data,
            NpcCreatePassengerPolicy.Receipt saved) {
        return data != null && data.get("id") instanceof StringTag
                && data.getStringOr("id", "")
                        .equals("lorvifen_npc:npc")
                && NpcNbt.hasUuid(data, "UUID")
                && NpcNbt.uuid(data, "UUID").equals(saved.actor())
                && data.get("LorvifenNpcAuthorityEpoch")
                        instanceof NumericTag
                && data.getLongOr("LorvifenNpcAuthorityEpoch", 0L) == saved.epoch()
                && data.get("LorvifenNpcRevision") instanceof NumericTag
                && data.getLongOr("LorvifenNpcRevision", 0L) == saved.revision()
                && data.getStringOr("LorvifenNpcCreatePassenger", "")
                        .equals(saved.encode());
    }

    // Drops movement state and the exit intent so bodies can be compared and hashed.
    private static CompoundTag stable(CompoundTag data) {
        var value = data.copy();
        for (var key : List.of("Pos", "Motion", "Rotation", "FallDistance", "OnGround", KEY))
            value.remove(key);
        return value;
    }

    private static void digest(
            Tag value,
            MessageDigest digest,
            int depth) {
        // Nesting deeper than 64 levels throws, and callers treat that like any other invalid
        // body.
        if (depth > 64)
            throw new IllegalArgumentException("passenger_exit_depth");
        // Each tag first contributes its type id, so values with the same text but different types
        // hash differently.
        digest.update(value.getId());
        if (value instanceof CompoundTag compound) {
            // Keys are sorted so the hash does not depend on iteration order. Each key is
            // length-prefixed so neighbouring keys and values cannot run together; for key "ab"
            // the bytes 0,0,0,2 come before its UTF-8 bytes.
            var keys = new ArrayList<String>(compound.keySet());
            Collections.sort(keys);
            for (var key : keys) {
                var bytes = key.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
                digest(compound.get(key), digest, depth + 1);
            }
            // A zero byte closes each compound, so the end of a nested compound is unambiguous.
            digest.update((byte) 0);
        } else if (value instanceof ListTag list) {
            // The list length goes first, then each element in order.
            digest.update(ByteBuffer.allocate(4).putInt(list.size()).array());
            for (var item : list) digest(item, digest, depth + 1);
        } else {
            // Scalar tags are hashed through their text form, length-prefixed like keys.
            var bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
            digest.update(bytes);
        }
    }

    /**
     * SHA-256 over the stable view, as 64 lowercase hex characters, which is the form Intent
     * requires for sourceDigest. Movement fields and the intent key do not affect it, but the
     * epoch and the passenger receipt do.
     */
    private static String digest(CompoundTag data) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            digest(stable(data), digest, 0);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Accepts the live seat tag only if it still matches the receipt and also equals the prepared
     * body. Before comparing, the epoch and receipt that request replaced are put back, and
     * position, motion, rotation, fall, ground flag and intent are stripped from both. Any other
     * change to the NPC since the exit was prepared makes this false.
     */
    private static boolean sameBody(
            CompoundTag live,
            CompoundTag prepared,
            NpcCreatePassengerPolicy.Receipt saved) {
        if (!source(live, saved)) return false;
        // Works on a copy so the prepared body passed in, which is what gets committed or adopted,
        // keeps its exit fields.
        var source = prepared.copy();
        source.putLong("LorvifenNpcAuthorityEpoch", saved.epoch());
        source.putString("LorvifenNpcCreatePassenger", saved.encode());
        return stable(source).equals(stable(live));
    }

    // True when the actor may still exist as a real entity; too many passengers count as present.
    private static boolean original(
            MinecraftServer server,
            NpcCreateTrainAccess.Model model,
            UUID actor) {
        // An actor still registered as an original counts as present.
        if (NpcActorAuthorityService.registeredOriginal(server, actor) != null) return true;
        var carriers = NpcCreateTrainAccess.carriers(model);
        // Without a carrier list the train cannot be searched, so the actor is treated as present
        // and the exit waits.
        if (carriers == null) return true;
        var visited = 0;
        for (var carrier : carriers)
            for (var passenger : carrier.getPassengers())
                if (++visited > 4096
                        || actor.equals(passenger.getUUID())) return true;
        return false;
    }

    /**
     * Decides whether the seat copy may leave. A missing train or a present real entity gives
     * WAIT_NATIVE. A seat tag that is not the very object passed as expected, or that no longer
     * matches the receipt, gives WAIT_SOURCE. Otherwise logicalExit judges from a fresh seat
     * observation at the current overworld time and the station's registered portal proof, or null
     * if none is registered.
     */
    private static NpcCreatePassengerPolicy.Exit proof(
            MinecraftServer server,
            NpcActorAuthorityPolicy.State authority,
            NpcCreatePassengerPolicy.Receipt saved,
            NpcCreatePassengerPolicy.Portal portal,
            CompoundTag expected) {
        var model = NpcCreateTrainAccess.find(server, saved.seat());
        if (model == null) return NpcCreatePassengerPolicy.Exit.WAIT_NATIVE;
        var stored = NpcCreateTrainAccess.stored(model, saved.seat().index());
        // Identity, not equality: a seat tag replaced by an equal copy still waits.
        if (stored != expected || !source(expected, saved))
            return NpcCreatePassengerPolicy.Exit.WAIT_SOURCE;
        if (original(server, model, saved.actor()))
            return NpcCreatePassengerPolicy.Exit.WAIT_NATIVE;
        var current = NpcTrainPortalRegistry.current(server, saved, portal.station());
        return NpcCreatePassengerPolicy.logicalExit(saved, authority,
                NpcCreateTrainAccess.observe(model, saved.seat(),
                        server.overworld().getGameTime(), true), portal,
                current == null ? null : current.portal().proof(), saved.enabled(),
                server.overworld().getGameTime());
    }

    /**
     * Rebuilds a STABLE authority state from the prepared one, with the saved revision and the
     * saved receipt as execution, so tick can run proof for the seat copy rather than for the
     * prepared state.
     */
    private static NpcActorAuthorityPolicy.State sourceState(
            NpcActorAuthorityPolicy.State prepared,
            NpcCreatePassengerPolicy.Receipt saved) {
        return new NpcActorAuthorityPolicy.State(prepared.source(),
                NpcActorAuthorityPolicy.Phase.STABLE, null, null,
                prepared.operation(), prepared.bodyDigest(), saved.revision(),
                prepared.location(), saved.encode());
    }

    /**
     * The future completes with the adopted state. It fails with the error from the checks or the
     * prepare, or with passenger_exit_changed after a rollback. If a later step fails, the actor
     * is re-queued and tick completes this same future.
     */
    public static CompletableFuture<NpcActorAuthorityPolicy.State> request(
            MinecraftServer server,
            UUID actor,
            UUID station) {
        thread(server);
        var result = new CompletableFuture<NpcActorAuthorityPolicy.State>();
        try {
            var session = SERVERS.computeIfAbsent(server, Session::new);
            var located = NpcTrainTransitIndex.locate(server, actor);
            // At most two exits run at once and at most 64 are queued plus active per server, with
            // one entry per actor. With two already active, a third request fails at once instead
            // of queueing.
            if (session.closed || session.active.size() >= 2
                    || session.queued.size() + session.active.size() >= 64
                    || session.active.contains(actor) || session.queued.containsKey(actor)
                    || located == null
                    || located.status() != NpcTrainTransitIndex.Status.STORED)
                throw new IllegalStateException("passenger_exit_source");
            var saved = located.receipt();
            var portal = NpcTrainPortalRegistry.current(server, saved, station);
            var data = located.source();
            if (portal == null || proof(server, located.authority(), saved,
                    portal.portal(), data) != NpcCreatePassengerPolicy.Exit.READY)
                throw new IllegalStateException("passenger_exit_wait");
            var plan = plan(data, portal.portal());
            if (NpcBackgroundDefinition.stale(server, plan))
                throw new IllegalStateException("passenger_exit_route");
            // targetEpoch is the receipt epoch plus one, so 7 becomes 8, and the digest covers the
            // unmodified seat tag.
            var intent = new Intent(saved.encode(), portal.portal(),
                    Math.addExact(saved.epoch(), 1L), digest(data));
            // The prepared body drops the seat receipt, takes the target epoch, carries the intent
            // and is placed at the portal point; a point at 12.5, 70, -4 becomes Pos [12.5, 70.0,
            // -4.0].
            var prepared = data.copy();
            prepared.remove("LorvifenNpcCreatePassenger");
            prepared.putLong("LorvifenNpcAuthorityEpoch", intent.targetEpoch);
            prepared.putString(KEY, encode(intent));
            var coordinates = new ListTag();
            for (var value : new double[] {portal.portal().point().x(),
                    portal.portal().point().y(), portal.portal().point().z()})
                coordinates.add(DoubleTag.valueOf(value));
            prepared.put("Pos", coordinates);
            // Holds the seat's own tag object, which proof later compares by identity. If it has
            // been collected, get() returns null and the later checks end in a retry.
            var liveRoot = new WeakReference<>(data);
            // Marked active before the prepare, so a second request or a requestCleanup for this
            // actor is refused until a branch below clears it.
            session.active.add(actor);
            // The prepare records a fresh random operation id, the encoded prepared body, the
            // portal point as location and the intent as execution, under the DNPC_VIRTUAL owner.
            NpcActorAuthorityService.store(server).prepare(located.authority().token(),
                    NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL, UUID.randomUUID(),
                    NpcActorAuthorityService.encode(prepared), saved.revision(),
                    portal.portal().point(), encode(intent)).whenComplete(
                    (preparedState, error) -> game(session, () -> {
                // A failed prepare clears the actor and fails the caller; nothing is queued.
                if (error != null) {
                    session.active.remove(actor);
                    result.completeExceptionally(error);
                    return;
                }
                try {
                    // Rechecks everything after the asynchronous gap. If the prepared state is no
                    // longer current, the route became stale, the seat no longer proves ready or
                    // the NPC changed, the exit is rolled back; otherwise it goes on to commit.
                    if (!current(session, preparedState)
                            || NpcBackgroundDefinition.stale(server, plan)
                            || proof(server, located.authority(), saved,
                                    portal.portal(), liveRoot.get())
                                    != NpcCreatePassengerPolicy.Exit.READY
                            || !sameBody(liveRoot.get(), prepared, saved))
                        rollback(session, preparedState, intent, prepared, liveRoot.get(), result);
                    else finish(session, preparedState, intent, prepared, liveRoot.get(), result);
                } catch (Exception invalid) {
                    // retry computes its own due time, so the 0 here has no effect.
                    retry(session, new Pending(preparedState, 0L, result));
                }
            }));
        } catch (Exception invalid) {
            result.completeExceptionally(invalid);
        }
        return result;
    }

    /**
     * Frees the actor and re-queues it 20 game ticks from now with the same future, so tick later
     * resumes from the stored body. Putting an actor that is already queued keeps its earlier
     * position.
     */
    private static void retry(
            Session session,
            Pending pending) {
        session.active.remove(pending.state.token().actor());
        session.waits += 1L;
        session.queued.put(pending.state.token().actor(), new Pending(pending.state,
                session.server.overworld().getGameTime() + 20L, pending.result));
    }

    /**
     * Last gate before commit. The prepared state must still be current, the seat tag must still
     * match the receipt, and its hash must equal the one taken in request. Any change beyond the
     * movement fields blocks the commit and re-queues.
     */
    private static void finish(
            Session session,
            NpcActorAuthorityPolicy.State prepared,
            Intent intent,
            CompoundTag preparedBody,
            CompoundTag live,
            CompletableFuture<NpcActorAuthorityPolicy.State> result) {
        var receipt = intent.receipt();
        if (!current(session, prepared) || !source(live, receipt)
                || !intent.sourceDigest.equals(digest(live))) {
            retry(session, new Pending(prepared, 0L, result));
            return;
        }
        // After a successful commit the seat copy is removed first and the body adopted second; a
        // commit error re-queues the prepared state.
        NpcActorAuthorityService.store(session.server).commit(prepared).whenComplete(
                (committed, error) -> game(session, () -> {
            if (error != null) retry(session, new Pending(prepared, 0L, result));
            else {
                cleanupCommitted(session.server, committed, preparedBody);
                adopt(session, committed, preparedBody, result);
            }
        }));
    }

    /**
     * Hands the committed body and its plan to background execution. The actor stays active until
     * adoption settles. Success counts an exit and completes the future if there is one. Any
     * error, including a missing intent or route, re-queues the committed state.
     */
    private static void adopt(
            Session session,
            NpcActorAuthorityPolicy.State committed,
            CompoundTag data,
            CompletableFuture<NpcActorAuthorityPolicy.State> result) {
        try {
            var intent = intent(committed.execution());
            var plan = plan(data, intent.portal);
            NpcBackgroundExecutionService.adoptPassenger(session.server,
                    committed, plan, data).whenComplete((state, error) -> game(session, () -> {
                session.active.remove(committed.token().actor());
                if (error != null) retry(session, new Pending(committed, 0L, result));
                else {
                    session.exits += 1L;
                    if (result != null) result.complete(state);
                }
            }));
        } catch (Exception invalid) {
            retry(session, new Pending(committed, 0L, result));
        }
    }

    /**
     * Undoes a prepared exit by returning the NPC to its seat under a new epoch. It proceeds only
     * if the seat tag still matches both the receipt and the prepared body; otherwise it
     * re-queues.
     */
    private static void rollback(
            Session session,
            NpcActorAuthorityPolicy.State prepared,
            Intent intent,
            CompoundTag preparedBody,
            CompoundTag live,
            CompletableFuture<NpcActorAuthorityPolicy.State> result) {
        var saved = intent.receipt();
        if (!source(live, saved) || !sameBody(live, preparedBody, saved)) {
            retry(session, new Pending(prepared, 0L, result));
            return;
        }
        try {
            // Keeps actor, nonce, seat, revision and enabled flag, and takes the epoch one past
            // the prepared token, so a prepared epoch of 8 gives 9.
            var receipt = new NpcCreatePassengerPolicy.Receipt(saved.actor(),
                    Math.addExact(prepared.token().epoch(), 1L), saved.nonce(),
                    saved.seat(), saved.revision(), saved.enabled());
            var data = live.copy();
            data.putLong("LorvifenNpcAuthorityEpoch", receipt.epoch());
            data.putString("LorvifenNpcCreatePassenger", receipt.encode());
            var model = NpcCreateTrainAccess.find(session.server, saved.seat());
            // The abort needs the train's current location in the seat's dimension; with no train
            // or no location the rollback is retried later.
            var location = model == null ? null
                    : NpcCreateTrainAccess.location(model, saved.seat().dimension());
            if (location == null) {
                retry(session, new Pending(prepared, 0L, result));
                return;
            }
            NpcActorAuthorityService.store(session.server).abort(prepared,
                    NpcActorAuthorityService.encode(data), saved.revision(),
                    location, receipt.encode()).whenComplete((state, error) -> game(session, () -> {
                if (error != null) retry(session, new Pending(prepared, 0L, result));
                else {
                    // Only after the store accepts the abort is the seat tag swapped for the
                    // re-stamped copy, after which the caller sees passenger_exit_changed.
                    NpcCreatePassengerStorage.replace(session.server, saved.seat(), live, data);
                    session.active.remove(saved.actor());
                    session.aborts += 1L;
                    if (result != null) result.completeExceptionally(
                            new IllegalStateException("passenger_exit_changed"));
                }
            }));
        } catch (Exception invalid) {
            retry(session, new Pending(prepared, 0L, result));
        }
    }

    /**
     * Removes the seat copy of an NPC whose exit has committed, returning silently with no retry
     * when any check fails. The body must be this actor's NPC, with an epoch from 1 up to the
     * state's epoch and the state's settings revision. It must also carry an intent that policy
     * accepts as committed, and the store must still hold that stable state with the same body
     * digest.
     */
    public static void cleanupCommitted(
            MinecraftServer server,
            NpcActorAuthorityPolicy.State state,
            CompoundTag data) {
        if (data == null || !NpcNbt.hasUuid(data, "UUID")
                || !NpcNbt.uuid(data, "UUID").equals(state.token().actor())
                || !(data.get("id") instanceof StringTag)
                || !data.getStringOr("id", "").equals("lorvifen_npc:npc")
                || !(data.get("LorvifenNpcAuthorityEpoch")
                        instanceof NumericTag)
                || data.getLongOr("LorvifenNpcAuthorityEpoch",
                        0L) < 1L
                || data.getLongOr("LorvifenNpcAuthorityEpoch",
                        0L) > state.token().epoch()
                || !(data.get("LorvifenNpcRevision") instanceof NumericTag)
                || data.getLongOr("LorvifenNpcRevision", 0L)
                        != state.settingsRevision())
            return;
        var receipt = intent(data.getStringOr(KEY, ""));
        if (receipt == null || !NpcCreatePassengerPolicy.committedExit(
                receipt.receipt(), state, receipt.targetEpoch)) return;
        var store = NpcActorAuthorityService.store(server);
        var current = store.state(state.token().actor());
        if (!store.available() || !store.durable(state.token().actor()) || current == null
                || !current.token().equals(state.token())
                || current.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || !current.bodyDigest().equals(state.bodyDigest())) return;
        var saved = receipt.receipt();
        var model = NpcCreateTrainAccess.find(server, saved.seat());
        if (model == null) return;
        // The seat must hold a tag whose receipt policy calls retired against the saved one and
        // which matches that receipt, and no real entity may exist.
        var source = NpcCreateTrainAccess.stored(model, saved.seat().index());
        var found = source == null ? null : NpcCreatePassengerService.receipt(
                source.getStringOr("LorvifenNpcCreatePassenger", ""));
        if (!NpcCreatePassengerPolicy.retiredSource(found, saved)
                || !source(source, found) || original(server, model, saved.actor()))
            return;
        // When the seat receipt differs from the saved one, a copy is stamped with the saved epoch
        // and receipt so its hash can match the digest taken in request. The removal still targets
        // the original tag object.
        var normalized = source;
        if (!found.equals(saved)) {
            normalized = source.copy();
            normalized.putLong("LorvifenNpcAuthorityEpoch", saved.epoch());
            normalized.putString("LorvifenNpcCreatePassenger", saved.encode());
        }
        if (receipt.sourceDigest.equals(digest(normalized)))
            NpcCreatePassengerStorage.remove(server, saved.seat(), source);
    }

    /**
     * Queues a cleanup-only entry, with no future and due at once, for a seat tag whose actor the
     * store already holds as a stable virtual actor. Each actor is throttled to one attempt per 20
     * ticks: if called at tick 1000, the next call is accepted from tick 1020.
     */
    public static void requestCleanup(MinecraftServer server, CompoundTag source) {
        thread(server);
        var saved = source == null ? null : NpcCreatePassengerService.receipt(
                source.getStringOr("LorvifenNpcCreatePassenger", ""));
        if (saved == null || !source(source, saved)) return;
        var store = NpcActorAuthorityService.store(server);
        var current = store.state(saved.actor());
        if (!store.available() || !store.durable(saved.actor()) || current == null
                || current.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || current.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL)
            return;
        var session = SERVERS.computeIfAbsent(server, Session::new);
        var now = server.overworld().getGameTime();
        if (session.cleanupRetry.getOrDefault(saved.actor(), 0L) > now)
            return;
        // Unlike request, only the queue length is bounded here, at 64, and actors already in
        // flight or queued are skipped.
        if (session.closed || session.queued.size() >= 64
                || session.active.contains(saved.actor())
                || session.queued.containsKey(saved.actor()))
            return;
        // Keeps cleanupRetry to 256 actors by evicting the one inserted first.
        if (session.cleanupRetry.size() >= 256)
            session.cleanupRetry.remove(session.cleanupRetry.keySet().iterator().next());
        session.cleanupRetry.put(saved.actor(), now + 20L);
        session.queued.put(saved.actor(), new Pending(current,
                server.overworld().getGameTime(), null));
    }

    /**
     * Moves a due queued entry to ready, rereads its stored body and acts on the stored phase.
     * Unlike the request callback, this path never rolls back; failed checks only retry.
     */
    public static void tick(MinecraftServer server) {
        thread(server);
        var session = SERVERS.computeIfAbsent(server, Session::new);
        if (session.closed) return;
        var now = server.overworld().getGameTime();
        // Half a millisecond (500,000 ns) of wall time for picking entries, alongside the budget
        // and the cap of two active exits.
        var deadline = System.nanoTime() + 500_000L;
        var budget = 4;
        var iterator = session.queued.entrySet().iterator();
        var ready = new ArrayList<Pending>();
        // Takes at most one queued entry per tick; entries not yet due go to the back of the queue.
        if (iterator.hasNext() && budget-- > 0
                && session.active.size() + ready.size() < 2
                && System.nanoTime() < deadline) {
            var pending = iterator.next().getValue();
            iterator.remove();
            if (pending.retry > now) session.queued.put(pending.state.token().actor(), pending);
            else ready.add(pending);
        }
        for (var pending : ready) {
            var state = pending.state;
            var actor = state.token().actor();
            // A stale snapshot is dropped rather than retried, and its future, if any, fails with
            // passenger_exit_conflict.
            if (!current(session, state)) {
                if (pending.result != null) pending.result.completeExceptionally(
                        new IllegalStateException("passenger_exit_conflict"));
                continue;
            }
            session.active.add(actor);
            NpcActorAuthorityService.store(server).readBody(state).whenComplete(
                    (bytes, error) -> game(session, () -> {
                if (error != null || !current(session, state)) {
                    retry(session, pending);
                    return;
                }
                try {
                    var body = NpcActorAuthorityService.decode(bytes);
                    var receipt = intent(body.getStringOr(KEY, ""));
                    // A stable virtual state whose execution carries no intent needs only the seat
                    // cleanup; the body is passed so cleanupCommitted can read the intent tag from
                    // it.
                    if (state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                            && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                            && !state.execution().startsWith(PREFIX)) {
                        cleanupCommitted(server, state, body);
                        session.active.remove(actor);
                        return;
                    }
                    // The body must agree with the state: its intent equals the execution, its
                    // UUID is the actor, and its epoch equals both the token epoch and the
                    // intent's target.
                    if (receipt == null || !state.execution().equals(body.getStringOr(KEY, ""))
                            || !NpcNbt.hasUuid(body, "UUID")
                            || !actor.equals(NpcNbt.uuid(body, "UUID"))
                            || body.getLongOr("LorvifenNpcAuthorityEpoch", 0L)
                                    != state.token().epoch()
                            || receipt.targetEpoch != state.token().epoch())
                        throw new IllegalStateException("passenger_exit_body");
                    var plan = plan(body, receipt.portal);
                    // A stable virtual state that still carries the intent is treated as
                    // committed: the seat copy is cleaned up and adoption runs with the entry's
                    // future.
                    if (state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                            && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL) {
                        cleanupCommitted(server, state, body);
                        adopt(session, state, body, pending.result);
                        return;
                    }
                    // Anything else must be a prepared exit for this receipt. The checks from
                    // request are repeated against the live seat tag, with proof judged using the
                    // authority state from sourceState.
                    if (!NpcCreatePassengerPolicy.preparedExit(receipt.receipt(), state))
                        throw new IllegalStateException("passenger_exit_phase");
                    var sourceReceipt = receipt.receipt();
                    var model = NpcCreateTrainAccess.find(server, sourceReceipt.seat());
                    var live = model == null ? null
                            : NpcCreateTrainAccess.stored(model, sourceReceipt.seat().index());
                    if (live == null || !sameBody(live, body, sourceReceipt)
                            || NpcBackgroundDefinition.stale(server, plan)
                            || proof(server, sourceState(state, sourceReceipt), sourceReceipt,
                                    receipt.portal, live) != NpcCreatePassengerPolicy.Exit.READY) {
                        retry(session, pending);
                        return;
                    }
                    finish(session, state, receipt, body, live, pending.result);
                } catch (Exception invalid) {
                    retry(session, pending);
                }
            }));
        }
    }

    /**
     * Closing stops scheduled callbacks from running; afterwards request fails and requestCleanup
     * and tick do nothing. The session itself stays until stopped.
     */
    public static void stopping(MinecraftServer server) {
        var session = SERVERS.get(server);
        if (session != null) session.closed = true;
    }

    public static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }

    /**
     * Reads the session counters; with no session only zero counts are reported.
     */
    public static String diagnostics(MinecraftServer server) {
        var session = SERVERS.get(server);
        return session == null ? "queued=0,active=0"
                : "queued=" + session.queued.size() + ",active=" + session.active.size()
                        + ",exits=" + session.exits + ",waits=" + session.waits
                        + ",aborts=" + session.aborts;
    }
}
