/*
 * Keeps one session per running server that moves NPC bodies between live world entities and
 * virtual actors held in the actor authority store. While an NPC's area is unloaded, the session
 * advances its virtual actor along a compiled background plan. Each tick refreshes the
 * per-dimension schedule clocks, repairs or loads stored states found at startup, captures
 * eligible live NPCs into virtual ownership and advances actors whose due ticket has come. It then
 * scans player views and turns actors in watched cells back into entities. Store completions are
 * applied through game(), and per-tick budgets plus a shared limit of two body reads bound the
 * work.
 */
package net.lorvifen.npc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcBackgroundPolicy;
import net.lorvifen.npc.core.NpcBackgroundQueue;
import net.lorvifen.npc.core.NpcCookingHandoverPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs the day cycle of unloaded NPCs as virtual actors and turns them back into entities when
 * their cells are watched again.
 */
public final class NpcBackgroundExecutionService {
    /**
     * One Gson instance serves both the Meta text stored after the prefix and the plan JSON
     * written onto entities and into bodies.
     */
    private static final Gson JSON = new Gson();
    /**
     * Marks execution text owned by this service; meta() treats a state without this prefix as not
     * background-owned, while adoptPassenger expects "CX1:" text and rewrites it to this form.
     */
    private static final String PREFIX = "BG1:";
    /**
     * Identity-keyed, so each server object has its own session whatever its equals does;
     * initialize, get and stopped reach it under the class lock.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    /**
     * Per-server state shared by every method here; the store's completion callbacks only touch it
     * inside game(), which hands them to the server's task queue.
     */
    private static final class Session {
        final MinecraftServer server;
        final NpcActorAuthorityStore store;
        /**
         * Live NPCs keyed by UUID; nativeQueue with nativeQueued forms a round-robin queue without
         * duplicates, because an id is appended only when adding it to nativeQueued returns true.
         */
        final Map<UUID, Native> natives = new HashMap<>();
        final ArrayDeque<UUID> nativeQueue = new ArrayDeque<>();
        final Set<UUID> nativeQueued = new HashSet<>();
        /**
         * Registered virtual actors; due holds tickets carrying an actor version, so scheduling
         * again with a bumped version makes tick skip the older ticket.
         */
        final Map<UUID, Actor> actors = new HashMap<>();
        final NpcBackgroundQueue due = new NpcBackgroundQueue();
        /**
         * Chunk cell to sorted actor ids located in or travelling across it; sorted sets let a
         * probe resume with higher(after).
         */
        final Map<Cell, NavigableSet<UUID>> index = new HashMap<>();
        /**
         * Per-dimension sorted actor ids, walked in id order by a clock rebase.
         */
        final Map<String, NavigableSet<UUID>> domains = new HashMap<>();
        /**
         * Schedule clocks keyed by dimension id string, created lazily by clock().
         */
        final Map<String, Clock> clocks = new HashMap<>();
        /**
         * Stored states found at startup, or produced by a bootstrap repair, waiting to be
         * resolved at most two per tick.
         */
        final ArrayDeque<NpcActorAuthorityPolicy.State> bootstrap = new ArrayDeque<>();
        /**
         * Last view per online player; scans holds the active scan per player and scanQueue the
         * round-robin order in which they advance.
         */
        final Map<UUID, View> views = new HashMap<>();
        final Map<UUID, Scan> scans = new LinkedHashMap<>();
        final ArrayDeque<UUID> scanQueue = new ArrayDeque<>();
        /**
         * Cells waiting to be checked for materialization; insertion order serves as the queue,
         * and removing then re-putting a probe moves it to the end.
         */
        final LinkedHashMap<Cell, Probe> probes = new LinkedHashMap<>();
        /**
         * A single NPC id consumed and cleared by priorityWorkReturn at the next tick; a later
         * call overwrites an earlier one.
         */
        UUID workReturn;
        boolean closed;
        /**
         * reads counts body reads in flight, shared by capture recovery, bootstrap,
         * materialization, cooking and train reads, and each new read starts only while it is
         * below 2; captures counts transfers begun this tick, reset in tick and capped at 4 in
         * begin.
         */
        int reads;
        int captures;
        /**
         * Overworld game time clamped at zero, refreshed at the start of each tick; every retry
         * and due time is compared against it.
         */
        long simulation;
        /**
         * Counters that only diagnostics reports.
         */
        long events;
        long restores;
        long waits;
        long compiled;
        long trainColdRecoveries;

        Session(MinecraftServer server) {
            this.server = server;
            this.store = NpcActorAuthorityService.store(server);
            // Only states with parsable background metadata are considered. Since && binds tighter
            // than ||, a PREPARED state of any owner is queued for repair, and a STABLE one is
            // queued for loading only when the virtual owner holds it.
            for (NpcActorAuthorityPolicy.State state : store.states()) {
                if (meta(state) == null) continue;
                if (state.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                        || state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                        && state.phase() == NpcActorAuthorityPolicy.Phase.STABLE) bootstrap.add(state);
            }
        }
    }

    /**
     * A live NPC seen by this service; the weak reference lets a dropped entity be collected, and
     * tick removes entries whose referent is gone or removed.
     */
    private static final class Native {
        WeakReference<LorvifenNpcEntity> reference;
        /**
         * -1 means no plan is compiled; it is compared with npc.revision() to detect changed
         * settings, and settingsChanged resets it.
         */
        long revision = -1L;
        /**
         * Simulation tick before which this native is skipped; set through next() after failures
         * (20 or 200 ticks) and between cold-recovery stages.
         */
        long retry;
        NpcBackgroundPolicy.Plan plan;
        /**
         * pending means a store step is in flight; coldRecovery routes the entry to recoverCold
         * instead of capture; the ticket is held from resumeLoaded until finish.
         */
        boolean pending, coldRecovery;
        NpcTrainColdWorldBodyAccess.Ticket coldTicket;
        Native(LorvifenNpcEntity npc) { this.reference = new WeakReference<>(npc); }
    }

    /**
     * A virtual NPC; stored is the authority state it last wrote or loaded, and most operations
     * first check that it still equals the store's current state and stop otherwise.
     */
    private static final class Actor {
        NpcActorAuthorityPolicy.State stored;
        NpcBackgroundPolicy.Plan plan;
        Meta meta;
        /**
         * Incremented for every due schedule; tick drops a ticket whose version differs, so only
         * the newest schedule takes effect.
         */
        long version;
        boolean pending;
        /**
         * The cells this actor is listed under in session.index, kept so that unindex removes
         * exactly those.
         */
        Set<Cell> cells = Set.of();

        Actor(NpcActorAuthorityPolicy.State stored, NpcBackgroundPolicy.Plan plan, Meta meta) {
            this.stored = stored;
            this.plan = plan;
            this.meta = meta;
        }
    }

    /**
     * Per-dimension record of the last seen schedule and simulation time. When the schedule moves
     * by a different amount than simulation time, or simulation goes backwards, revision
     * increments and rebase walks the domain from cursor, rescheduling each actor at once.
     */
    private static final class Clock {
        long schedule;
        long sim;
        long revision;
        UUID cursor;
        boolean rebase;
    }

    /**
     * A watched cell under inspection; after is the last actor id visited there, so successive
     * steps go through the cell's actors one by one in id order, and retry holds the cell back.
     */
    private static final class Probe {
        final Cell cell;
        UUID after;
        long retry;

        Probe(Cell cell) { this.cell = cell; }
    }

    /**
     * Walks the square of side 2*radius+1 around the view centre, along x then z. Example: centre
     * (0,0) and radius 2 start at (-2,-2), reach (2,-2), wrap to (-2,-1), end after (2,2) with 25
     * cells, and then return null.
     */
    private static final class Scan {
        final View view;
        int x;
        int z;

        Scan(View view) {
            this.view = view;
            x = view.x - view.radius;
            z = view.z - view.radius;
        }

        Cell next() {
            // Past the last row the scan is finished.
            if (z > view.z + view.radius) return null;
            Cell cell = new Cell(view.dimension, x, z);
            // The current cell is returned before the position wraps to the start of the next row.
            if (++x > view.x + view.radius) {
                x = view.x - view.radius;
                z++;
            }
            return cell;
        }
    }

    /**
     * A 16-block chunk cell in the dimension named by its id string; View holds a player's chunk
     * cell and the view distance in chunks.
     */
    private record Cell(String dimension, int x, int z) {}
    private record View(String dimension, int x, int z, int radius) {}

    /**
     * Stored as JSON after the prefix; enabled is the background permission, and routeFault
     * records that a step ran against a stale plan, which makes position() keep the stored
     * location.
     */
    private record Meta(NpcBackgroundPolicy.Runtime run, boolean enabled, boolean routeFault) {}

    private NpcBackgroundExecutionService() {}

    /**
     * Creates a session only once per server, so repeated calls keep the existing one; the train
     * cold service is initialized on every call.
     */
    public static synchronized void initialize(MinecraftServer server) {
        SERVERS.computeIfAbsent(server, Session::new);
        NpcTrainColdExecutionService.initialize(server);
    }

    private static synchronized Session get(MinecraftServer server) { return SERVERS.get(server); }

    /**
     * Setting closed stops game() from queuing or running callbacks and stops tick from working;
     * the session stays mapped until stopped().
     */
    public static void stopping(MinecraftServer server) {
        NpcTrainColdExecutionService.stopping(server);
        Session session = get(server);
        if (session != null) session.closed = true;
    }

    /**
     * After removal get() returns null, so the entry points return early or report nothing.
     */
    public static synchronized void stopped(MinecraftServer server) {
        NpcTrainColdExecutionService.stopped(server);
        SERVERS.remove(server);
    }

    /**
     * Yields null for foreign, unparsable or run-less text, and Gson exceptions are swallowed, so
     * callers treat such states as not background-owned.
     */
    private static Meta meta(NpcActorAuthorityPolicy.State state) {
        try {
            if (!state.execution().startsWith(PREFIX)) return null;
            Meta meta = JSON.fromJson(state.execution().substring(PREFIX.length()), Meta.class);
            return meta == null || meta.run == null ? null : meta;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Text over 2048 characters throws; every caller here encodes inside a try, so an oversized
     * meta counts as a failed step.
     */
    private static String encode(Meta meta) {
        String encoded = PREFIX + JSON.toJson(meta);
        if (encoded.length() > 2048) throw new IllegalArgumentException("background_runtime_size");
        return encoded;
    }

    /**
     * Schedule time used by every clock check and plan step; it is tracked separately from
     * simulation time, and the two are compared to detect a shifted schedule.
     */
    private static long schedule(ServerLevel level) { return level.getOverworldClockTime(); }

    /**
     * Linear search by dimension id string; null when no loaded level matches, which callers treat
     * as a retry or a failure.
     */
    private static ServerLevel level(Session session, String dimension) {
        for (ServerLevel level : session.server.getAllLevels()) if (level.dimension().identifier().toString().equals(dimension)) return level;
        return null;
    }

    /**
     * Runs the action on the server's task queue. Nothing is queued or run once closed is set, and
     * if the server refuses the task by throwing, the session is marked closed so later callbacks
     * are dropped.
     */
    private static void game(Session session, Runnable action) {
        if (session.closed) return;
        try { session.server.execute(() -> { if (!session.closed) action.run(); }); }
        catch (RuntimeException stopping) { session.closed = true; }
    }

    /**
     * Saturating addition for non-negative delays: base 100 with delay 20 gives 120, while base
     * Long.MAX_VALUE - 5 with delay 20 gives Long.MAX_VALUE instead of wrapping negative, which
     * would make a retry look due at once.
     */
    private static long next(long base, long delay) {
        return base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
    }

    /**
     * Floors before the cast so negative coordinates round down: x -0.5 gives cell -1, x 15.9
     * gives 0 and x 16.0 gives 1.
     */
    private static Cell cell(NpcActorAuthorityPolicy.Location location) {
        return new Cell(location.dimension(), (int) Math.floor(location.x() / 16.0), (int) Math.floor(location.z() / 16.0));
    }

    /**
     * A new clock is seeded with the current schedule and simulation time, so its first check sees
     * zero deltas and does not bump the revision.
     */
    private static Clock clock(Session session, ServerLevel level) {
        String dimension = level.dimension().identifier().toString();
        return session.clocks.computeIfAbsent(dimension, ignored -> {
            Clock clock = new Clock();
            clock.schedule = schedule(level);
            clock.sim = session.simulation;
            return clock;
        });
    }

    /**
     * Server-side registration of a live NPC. The train cold service sees every server-side NPC
     * first, while background registration also needs the background flag, an open session and
     * canOwn. A new id is queued once, and a known id only swaps in the current entity object.
     */
    public static void observe(LorvifenNpcEntity npc) {
        if (npc.level().isClientSide() || npc.level().getServer() == null) return;
        NpcTrainColdExecutionService.observe(npc);
        if (!npc.backgroundEnabled()) return;
        Session session = get(npc.level().getServer());
        if (session == null || session.closed || !NpcActorAuthorityService.canOwn(npc)) return;
        Native value = session.natives.get(npc.getUUID());
        if (value == null) {
            session.natives.put(npc.getUUID(), new Native(npc));
            if (session.nativeQueued.add(npc.getUUID())) session.nativeQueue.add(npc.getUUID());
        } else if (value.reference.get() != npc) value.reference = new WeakReference<>(npc);
    }

    /** Queues a native body for cold train recovery. */
    static void nativeColdRecovery(LorvifenNpcEntity npc) {
        // Ignored unless called on the game thread for an NPC that passes the cold read gate and
        // already has an authority state.
        MinecraftServer server = npc.level().getServer();
        if (server == null || !server.isSameThread()
                || !NpcTrainColdWorldReadGate.nativeAdmission(npc)) return;
        NpcActorAuthorityPolicy.State root = NpcActorAuthorityService.store(server).state(npc.getUUID());
        if (root == null) return;
        // initialize keeps an existing session, so this only makes sure one exists.
        initialize(server);
        Session session = get(server);
        if (session == null || session.closed) return;
        // An existing entry keeps its plan and retry time but points at this entity; the flag
        // sends it to recoverCold in the next native pass.
        Native value = session.natives.get(npc.getUUID());
        if (value == null) {
            value = new Native(npc);
            session.natives.put(npc.getUUID(), value);
        } else value.reference = new WeakReference<>(npc);
        value.coldRecovery = true;
        // Appended only when not already queued, keeping the queue free of duplicates.
        if (session.nativeQueued.add(npc.getUUID())) session.nativeQueue.addLast(npc.getUUID());
    }

    /**
     * Releases the watch held by the ticket, if any, and clears it so the next recovery starts
     * from a fresh read.
     */
    private static void releaseCold(Session session, Native value) {
        if (value.coldTicket != null) {
            NpcTrainColdWorldBodyAccess.releaseWatch(session.server, value.coldTicket);
        }
        value.coldTicket = null;
    }

    /**
     * Two-stage recovery, one stage per call, gated by pending and retry. Without a ticket it
     * reads the body and resumes it into a ticket; with one, it finishes once the native write is
     * reported, or requests a save and checks again later. Losing the root state or admission ends
     * recovery and releases the ticket.
     */
    private static void recoverCold(Session session, Native value, LorvifenNpcEntity npc) {
        if (value.pending || value.retry > session.simulation) return;
        NpcActorAuthorityPolicy.State root = session.store.state(npc.getUUID());
        if (root == null || !NpcTrainColdWorldReadGate.nativeAdmission(npc)) {
            releaseCold(session, value);
            value.coldRecovery = false;
            return;
        }
        if (value.coldTicket == null) {
            // Two reads in flight, an unavailable store or a non-durable state just wait; tick has
            // already requeued the id, so the next pass tries again.
            if (session.reads >= 2 || !session.store.available()
                    || !session.store.durable(npc.getUUID())) return;
            session.reads++;
            value.pending = true;
            // The callback decrements reads and clears pending on the game thread; if the session
            // has closed, it never runs.
            session.store.readBody(root).whenComplete((body, failure) -> game(session, () -> {
                session.reads--;
                value.pending = false;
                if (failure != null) {
                    value.retry = next(session.simulation, 200L);
                    session.waits++;
                    return;
                }
                try {
                    // An entity that was replaced or removed, or a state that changed during the
                    // read, is retried after 20 ticks with a fresh read.
                    if (npc.isRemoved() || value.reference.get() != npc
                            || !root.equals(session.store.state(npc.getUUID()))
                            || !session.store.durable(npc.getUUID())) {
                        value.retry = next(session.simulation, 20L);
                        return;
                    }
                    // resumeLoaded may hand back a ticket already applied; otherwise it is applied
                    // here, and the one-tick retry brings the next call to the ticket stage.
                    value.coldTicket = NpcTrainColdWorldBodyAccess.resumeLoaded(npc, root, body);
                    if (!value.coldTicket.applied()) {
                        NpcTrainColdWorldBodyAccess.apply(session.server, value.coldTicket);
                    }
                    value.retry = next(session.simulation, 1L);
                } catch (IOException | RuntimeException | LinkageError ignored) {
                    releaseCold(session, value);
                    value.retry = next(session.simulation, 200L);
                    session.waits++;
                }
            }));
            return;
        }
        try {
            // Once the native write is reported, finish completes recovery; on success the flags
            // clear, and the NPC is tracked again only if it is live, still the registered
            // original and ownable.
            if (NpcTrainColdWorldBodyAccess.nativeWritten(session.server, value.coldTicket)) {
                value.pending = true;
                NpcTrainColdWorldBodyAccess.finish(session.server, value.coldTicket)
                        .whenComplete((ignored, failure) -> game(session, () -> {
                    value.pending = false;
                    if (failure != null) {
                        releaseCold(session, value);
                        value.retry = next(session.simulation, 200L);
                        session.waits++;
                        return;
                    }
                    value.coldTicket = null;
                    value.coldRecovery = false;
                    session.trainColdRecoveries++;
                    if (!npc.isRemoved()
                            && NpcActorAuthorityService.registeredOriginal(session.server,
                            npc.getUUID()) == npc && NpcActorAuthorityService.canOwn(npc)) {
                        NpcWorldData.track(npc);
                    }
                }));
                return;
            }
            boolean submitted = NpcTrainColdWorldBodyAccess.requestSave(
                    session.server, value.coldTicket);
            // A submitted save is checked again after 1 tick; a refused one waits 20.
            value.retry = next(session.simulation, submitted ? 1L : 20L);
        } catch (IOException | RuntimeException | LinkageError ignored) {
            // Any failure in the ticket stage releases the watch, so after 200 ticks recovery
            // restarts with a new body read.
            value.pending = false;
            releaseCold(session, value);
            value.retry = next(session.simulation, 200L);
            session.waits++;
        }
    }

    /** Marks the NPC so that its plan is compiled and captured first on the next tick. */
    public static void prioritizeWorkReturn(LorvifenNpcEntity npc) {
        // observe first gives the NPC a native entry for priorityWorkReturn to find.
        observe(npc);
        Session session = npc.level().getServer() == null ? null : get(npc.level().getServer());
        if (session != null) session.workReturn = npc.getUUID();
    }

    /**
     * Consumes the marked id once per tick before the native pass. The plan is recompiled when
     * missing, out of date, stale, or when its first node lies more than 0.2 from the NPC, and
     * begin is then tried. It returns true when a compile ran or failed, which uses up the tick's
     * single compile slot.
     */
    private static boolean priorityWorkReturn(Session session) {
        UUID id = session.workReturn;
        session.workReturn = null;
        if (id == null) return false;
        Native value = session.natives.get(id);
        LorvifenNpcEntity npc;
        if (value == null || value.pending || value.retry > session.simulation
                || (npc = value.reference.get()) == null
                || npc.isRemoved() || !eligible(npc, true)) return false;

        boolean charged = false;
        if (value.plan == null || value.revision != npc.revision()
                || NpcBackgroundDefinition.stale(session.server, value.plan)
                || NpcBackgroundPolicy.distance(value.plan.nodes().get(0), NpcActorAuthorityService.location(npc)) > 0.2) {
            try {
                value.plan = NpcBackgroundDefinition.compile(npc);
                value.revision = npc.revision();
                npc.backgroundPlan(JSON.toJson(value.plan));
                session.compiled++;
                charged = true;
            } catch (RuntimeException ignored) {
                value.retry = next(session.simulation, 20L);
                session.waits++;
                // A failed compile still counts as the tick's compile and backs off 20 ticks.
                return true;
            }
        }
        // begin repeats its own checks, and its result is not needed here.
        begin(session, npc, value);
        return charged;
    }

    /** Drops the cached native plan after a settings change. */
    public static void settingsChanged(LorvifenNpcEntity npc) {
        // Revision -1 and a null plan force the next native pass to recompile; observe registers
        // the NPC if it has no entry yet.
        if (npc.level().isClientSide() || npc.level().getServer() == null) return;
        Session session = get(npc.level().getServer());
        if (session == null) return;
        Native native_ = session.natives.get(npc.getUUID());
        if (native_ != null) { native_.revision = -1L; native_.plan = null; }
        observe(npc);
    }

    /**
     * The conditions under which a live NPC may be captured; live=true also demands canOwn, while
     * begin's completion passes false. With a day entry, only WAIT, WANDER, REST, SLEEP,
     * PLAY_MUSIC, or WORK at a STATION or PATROL passes, unless native work reports a return; no
     * entry passes. The NPC's location must also be unwatched.
     */
    private static boolean eligible(LorvifenNpcEntity npc, boolean live) {
        if (!npc.backgroundEnabled() || npc.ride().activeTrainTrip()
                || !NpcNativeWorkService.safeHandoff(npc)
                || live && !NpcActorAuthorityService.canOwn(npc) || !npc.isAlive() || npc.isNoAi()
                || npc.editorHeld() || npc.interactionPaused()
                || NpcInventoryMenu.viewing(npc) || npc.getTarget() != null
                || npc.isPassenger() || npc.isVehicle() || npc.isSleeping()
                || npc.getLeashHolder() != null || !npc.employmentId.isEmpty()
                || NpcBackgroundDefinition.width(npc) > 2.0 || npc.getBbHeight() > 4.0F
                || npc.isInWater() || npc.blockCargo().present()
                || NpcWorkExecution.handoffBusy(npc) || npc.createJobs().handoffBusy()
                || npc.kinetics().handoffBusy() || NpcAiOwnership.external(npc)) return false;
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        if (entry != null && !Set.of("WAIT", "WANDER", "REST", "SLEEP", "PLAY_MUSIC")
                .contains(entry.activity.name())
                && (entry.activity != NpcDayCycle.Activity.WORK
                || entry.work != NpcDayCycle.Work.STATION && entry.work != NpcDayCycle.Work.PATROL)
                && !NpcNativeWorkService.returning(npc)) return false;
        return !NpcBackgroundDefinition.watched((ServerLevel) npc.level(), NpcActorAuthorityService.location(npc));
    }

    /**
     * Begins moving a live NPC into virtual ownership and returns whether the transfer was
     * submitted. It needs fewer than four captures this tick, an available store, no pending or
     * waiting step, and a compiled plan at the NPC's revision that is not stale and whose first
     * node lies within 0.2 of the NPC.
     */
    private static boolean begin(Session session, LorvifenNpcEntity npc, Native value) {
        if (value.pending || session.captures >= 4 || !session.store.available() || value.plan == null
                || value.retry > session.simulation || value.revision != npc.revision() || NpcBackgroundDefinition.stale(session.server, value.plan)
                || NpcBackgroundPolicy.distance(value.plan.nodes().get(0), NpcActorAuthorityService.location(npc)) > 0.2) return false;
        try {
            session.captures++;
            npc.backgroundPlan(NpcBackgroundDefinition.JSON.toJson(value.plan));
            Clock clock = clock(session, (ServerLevel) npc.level());
            // The runtime starts at the NPC's location with the current schedule, simulation tick
            // and clock revision, so later steps can tell whether the clock was rebased in
            // between.
            NpcBackgroundPolicy.Runtime run = NpcBackgroundPolicy.initial(NpcActorAuthorityService.location(npc), schedule((ServerLevel) npc.level()), session.simulation, clock.revision);
            // routeFault is computed again here, although the checks above already returned early
            // for a stale plan.
            Meta meta = new Meta(run, true, NpcBackgroundDefinition.stale(session.server, value.plan));
            CompletableFuture<NpcActorAuthorityPolicy.State> prepared =
                    NpcActorAuthorityService.prepareTransfer(npc, NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL, encode(meta));
            // A future that has already failed means nothing was prepared, so the native retries
            // after 20 ticks without being marked pending.
            if (prepared.isCompletedExceptionally()) { value.retry = next(session.simulation, 20L); return false; }
            value.pending = true;
            // A failed prepare retries after 20 ticks. A body removed for chunk unloading goes
            // straight to commit, and any other removal throws into the catch. A live NPC that is
            // no longer eligible aborts and resumes, while an eligible one is removed from the
            // world first. A committed state replaces the native entry with a registered actor.
            prepared.whenComplete((state, failure) -> game(session, () -> {
                if (failure != null) {
                    value.pending = false;
                    value.retry = next(session.simulation, 20L);
                    session.waits++;
                    return;
                }
                try {
                    if (npc.isRemoved()) {
                        if (npc.getRemovalReason() != net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                            throw new IllegalStateException("background_source_removal");
                        }
                    } else {
                        // A live body that is no longer eligible takes its authority back.
                        if (!eligible(npc, false)) {
                            NpcActorAuthorityService.abortTransfer(npc, state)
                                    .whenComplete((restored, abort) -> game(session, () -> {
                                value.pending = false;
                                if (abort == null) {
                                    NpcActorAuthorityService.resumeAborted(npc, state, restored);
                                } else session.waits++;
                            }));
                            return;
                        }
                        // The live body leaves the world before virtual ownership is committed, so
                        // the commit never sees it still present.
                        NpcActorAuthorityService.removePrepared(npc, state);
                    }
                    NpcActorAuthorityService.commitRemoved(npc, state)
                            .whenComplete((committed, commit) -> game(session, () -> {
                        value.pending = false;
                        if (commit != null) {
                            session.waits++;
                            return;
                        }
                        session.natives.remove(npc.getUUID());
                        register(session, committed, value.plan, meta);
                    }));
                } catch (Exception failed) {
                    // An abort is only attempted for a live entity; for a removed one, or when the
                    // abort throws, the transfer is left for reconciliation with a warning and
                    // pending cleared.
                    if (!npc.isRemoved()) try {
                        NpcActorAuthorityService.abortTransfer(npc, state)
                                .whenComplete((restored, abort) -> game(session, () -> {
                            value.pending = false;
                            value.retry = next(session.simulation, 20L);
                            if (abort == null) NpcActorAuthorityService.resumeAborted(npc, state, restored);
                            else session.waits++;
                        }));
                        return;
                    } catch (Exception abort) { failed.addSuppressed(abort); }
                    value.pending = false;
                    session.waits++;
                    LorvifenNpc.LOGGER.warn("NPC {} background transfer is pending reconciliation", npc.getUUID(), failed);
                }
            }));
            return true;
        } catch (Exception ignored) {
            session.waits++;
            return false;
        }
    }

    /**
     * Gives an eligible known NPC one last capture attempt when its chunk unloads. The native
     * entry is then dropped unless a transfer is pending, since that transfer's commit callback
     * removes the entry itself.
     */
    public static void beforeRemoval(LorvifenNpcEntity npc, net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (npc.level().isClientSide() || npc.level().getServer() == null) return;
        Session session = get(npc.level().getServer());
        if (session == null || session.closed) return;
        Native value = session.natives.get(npc.getUUID());
        if (reason == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK && value != null && eligible(npc, true)) begin(session, npc, value);
        if (value == null || !value.pending) session.natives.remove(npc.getUUID());
    }

    /**
     * Accepts only a STABLE virtual state that is still current and durable and has metadata;
     * otherwise nothing changes. A replaced actor's cells are unindexed first, and the new actor
     * joins its dimension's domain and the cell index. An enabled actor is due at once, while a
     * disabled one gets no ticket.
     */
    private static void register(Session session, NpcActorAuthorityPolicy.State state, NpcBackgroundPolicy.Plan plan, Meta meta) {
        if (session.closed || meta == null || state.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || state.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                || !state.equals(session.store.state(state.token().actor()))
                || !session.store.durable(state.token().actor())) return;
        Actor value = new Actor(state, plan.permission(meta.enabled), meta);
        Actor old = session.actors.put(state.token().actor(), value);
        if (old != null) unindex(session, state.token().actor(), old);
        session.domains.computeIfAbsent(state.location().dimension(), ignored -> new TreeSet<>()).add(state.token().actor());
        index(session, state.token().actor(), value);
        // A fresh actor starts at version 0, so its first ticket carries version 1.
        if (meta.enabled) session.due.schedule(state.token().actor(), ++value.version, session.simulation);
    }

    /** Puts a stable passenger-exit actor under background execution and registers it. */
    static CompletableFuture<NpcActorAuthorityPolicy.State> adoptPassenger(MinecraftServer server,
            NpcActorAuthorityPolicy.State expected, NpcBackgroundPolicy.Plan plan, CompoundTag body) {
        // Only on the game thread; all failures, including the checks below, are reported through
        // the returned future instead of being thrown.
        if (!server.isSameThread()) return CompletableFuture.failedFuture(new IllegalStateException("thread"));
        initialize(server);
        Session session = get(server);
        CompletableFuture<NpcActorAuthorityPolicy.State> result = new CompletableFuture<>();
        try {
            // The state must be a stable virtual passenger exit with "CX1:" execution text,
            // current and durable, with the store available.
            if (session == null || session.closed || expected.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                    || expected.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                    || !expected.execution().startsWith("CX1:")
                    || !expected.equals(session.store.state(expected.token().actor()))
                    || !session.store.durable(expected.token().actor())
                    || !session.store.available()) throw new IllegalStateException("passenger_exit_authority");
            ServerLevel level = level(session, expected.location().dimension());
            if (level == null) throw new IllegalStateException("passenger_exit_dimension");
            Clock clock = clock(session, level);
            // The start tick is read from the overworld directly because session.simulation is
            // only refreshed in tick.
            long now = server.overworld().getGameTime();
            Meta meta = new Meta(NpcBackgroundPolicy.initial(expected.location(), schedule(level), now, clock.revision), true,
                    NpcBackgroundDefinition.stale(server, plan));
            // The display name comes from the body's packed settings JSON and falls back to "NPC"
            // without a name field; malformed settings throw and fail the result.
            JsonObject settings = JsonParser.parseString(NpcWire.unpack(body.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
            String name = settings.has("name") ? settings.get("name").getAsString() : "NPC";
            // The checkpoint replaces the execution text with background metadata and keeps the
            // location and settings revision; on success the world data records the name before
            // the actor is registered.
            session.store.checkpoint(expected, null, expected.settingsRevision(), expected.location(), encode(meta))
                    .whenComplete((state, failure) -> game(session, () -> {
                if (failure != null) result.completeExceptionally(failure);
                else {
                    NpcWorldData.backgroundOriginal(server, state, name);
                    register(session, state, plan, meta);
                    result.complete(state);
                }
            }));
        } catch (Exception failure) { result.completeExceptionally(failure); }
        return result;
    }

    /**
     * A cell left empty is removed from both the index and the probe queue, so no probe stays
     * behind for it.
     */
    private static void unindex(Session session, UUID id, Actor value) {
        for (Cell cell : value.cells) {
            NavigableSet<UUID> values = session.index.get(cell);
            if (values == null) continue;
            values.remove(id);
            if (values.isEmpty()) {
                session.index.remove(cell);
                session.probes.remove(cell);
            }
        }
        value.cells = Set.of();
    }

    /**
     * Rebuilds the actor's cells: always the current cell, plus, while travelling to a valid node,
     * the chunk rectangle between position and destination. Example: position (5,5), in cell
     * (0,0), travelling to (40,-20), in cell (2,-2), gives x 0..2 and z -2..0, which is 9 cells.
     */
    private static void index(Session session, UUID id, Actor value) {
        unindex(session, id, value);
        NpcActorAuthorityPolicy.Location current = position(session, value);
        HashSet<Cell> cells = new HashSet<>();
        cells.add(cell(current));
        // Only a valid destination index adds route cells; -1, set when waiting for a route or
        // frozen, adds none.
        if (value.meta.run.status() == NpcBackgroundPolicy.Status.TRAVELLING
                && value.meta.run.to() >= 0 && value.meta.run.to() < value.plan.nodes().size()) {
            NpcActorAuthorityPolicy.Location destination = value.plan.nodes().get(value.meta.run.to());
            for (int x = (int) Math.floor(Math.min(current.x(), destination.x()) / 16.0); x <= (int) Math.floor(Math.max(current.x(), destination.x()) / 16.0); x++) {
                for (int z = (int) Math.floor(Math.min(current.z(), destination.z()) / 16.0); z <= (int) Math.floor(Math.max(current.z(), destination.z()) / 16.0); z++) {
                    // Size is checked before each add and the current cell is already present, so
                    // an actor covers at most 64 cells.
                    if (cells.size() < 64) cells.add(new Cell(current.dimension(), x, z));
                }
            }
        }
        // An immutable copy is kept so that a later unindex removes exactly these cells.
        value.cells = Set.copyOf(cells);
        for (Cell cell : cells) session.index.computeIfAbsent(cell, ignored -> new TreeSet<>()).add(id);
        // Only the current cell is offered to probe here; cells along a route are found by the
        // view scans.
        probe(session, cell(current));
    }

    /**
     * Falls back to the last stored location when the store is unavailable, the route faulted or
     * the plan is stale; otherwise the position is computed from plan and runtime at the current
     * simulation tick.
     */
    private static NpcActorAuthorityPolicy.Location position(Session session, Actor value) {
        if (!session.store.available() || value.meta.routeFault || NpcBackgroundDefinition.stale(session.server, value.plan)) return value.stored.location();
        return NpcBackgroundPolicy.position(value.plan, value.meta.run, session.simulation);
    }

    /**
     * Only a cell that still has indexed actors and whose centre block is watched gets a probe,
     * e.g. cell (2,-1) is tested at (32.5, 0, -15.5); an existing probe keeps its cursor and
     * retry.
     */
    private static void probe(Session session, Cell cell) {
        if (!session.index.containsKey(cell)) return;
        ServerLevel level = level(session, cell.dimension);
        if (level == null || !NpcBackgroundDefinition.watched(level, new NpcActorAuthorityPolicy.Location(cell.dimension, cell.x * 16 + 0.5, 0, cell.z * 16 + 0.5))) return;
        session.probes.computeIfAbsent(cell, Probe::new);
    }

    /** Reports a block change of the chunk to the world data while any background work exists. */
    public static void blockChanged(ServerLevel level, net.minecraft.core.BlockPos position) {
        MinecraftServer server = level.getServer();
        // Calls from other threads are ignored.
        if (!server.isSameThread()) return;
        Session session = get(server);
        // Skipped when the session has no natives, actors, bootstrap work or reads and the world
        // has no train portals.
        if (session == null || session.closed
                || session.natives.isEmpty() && session.actors.isEmpty()
                && session.bootstrap.isEmpty() && session.reads == 0
                && !NpcWorldData.hasTrainPortals(server)) return;
        // floorDiv maps block -1 to cell -1, matching cell().
        NpcWorldData.backgroundChanged(server, NpcBackgroundDefinition.cellKey(
                level.dimension().identifier().toString(), Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16)));
    }

    /**
     * Refreshes simulation before anything compares retry or due times, and resets captures so
     * begin allows four new captures. The train cold service ticks even when this session is idle.
     */
    public static void tick(MinecraftServer server) {
        Session session = get(server);
        if (session == null || session.closed) return;
        session.simulation = Math.max(0L, server.overworld().getGameTime());
        session.captures = 0;
        NpcTrainColdExecutionService.tick(server);
        // This first 0.75 ms budget covers the clocks, bootstrap and the native pass.
        long deadline = System.nanoTime() + 750_000L;
        // With no natives, actors or bootstrap entries, the clocks, due queue, views and probes
        // are all skipped for this tick.
        boolean idle = session.natives.isEmpty() && session.actors.isEmpty() && session.bootstrap.isEmpty();
        if (idle) return;

        // At most 256 reschedules per tick, shared by all dimensions; a longer rebase continues
        // from its cursor next tick.
        int rebase = 256;
        for (ServerLevel level : server.getAllLevels()) {
            Clock clock = clock(session, level);
            long value = schedule(level);
            long simDelta = session.simulation - clock.sim;
            long schedDelta = value - clock.schedule;
            // Example: last schedule 1000 and sim 500, now sim 510. A schedule of 1010 (equal
            // deltas) or 1000 (zero delta) keeps the revision, while 5000, or sim going backwards,
            // bumps it. Clearing the cursor restarts the rebase at the domain's first id.
            if (simDelta < 0 || schedDelta != 0 && schedDelta != simDelta) { clock.revision++; clock.cursor = null; clock.rebase = true; }
            clock.schedule = value;
            clock.sim = session.simulation;
            if (clock.rebase) {
                NavigableSet<UUID> domain = session.domains.get(level.dimension().identifier().toString());
                while (domain != null && rebase-- > 0) {
                    // The domain is sorted, so higher(cursor) resumes after the last id handled
                    // even if that id has since been removed.
                    UUID id = clock.cursor == null ? (domain.isEmpty() ? null : domain.first()) : domain.higher(clock.cursor);
                    if (id == null) { clock.rebase = false; break; }
                    clock.cursor = id;
                    Actor actor = session.actors.get(id);
                    // Pending actors are skipped; the others are due now with a new version so
                    // their next step runs under the new clock revision.
                    if (actor != null && !actor.pending) session.due.schedule(id, ++actor.version, session.simulation);
                }
            }
        }

        // At most two bootstrap entries per tick, and only while the store is available and fewer
        // than two reads are in flight, since a stable entry starts a read.
        for (int i = 0; i < 2 && session.store.available() && session.reads < 2 && !session.bootstrap.isEmpty()
                && System.nanoTime() < deadline; i++) bootstrap(session, session.bootstrap.removeFirst());
        // charged allows a single compile per tick, shared by the priority return and the native
        // pass.
        boolean charged = priorityWorkReturn(session);
        // Only as many ids as were queued at the start are taken; requeued ids go to the back, so
        // each is visited at most once per tick.
        int nativeLimit = Math.min(32, session.nativeQueue.size());
        for (int i = 0; i < nativeLimit && System.nanoTime() < deadline; i++) {
            UUID id = session.nativeQueue.removeFirst();
            // The queued flag is cleared first, so an id dropped here can be queued again by a
            // later observe.
            session.nativeQueued.remove(id);
            Native value = session.natives.get(id);
            if (value == null) continue;
            LorvifenNpcEntity npc = value.reference.get();
            // A collected or removed entity is dropped together with any cold ticket.
            if (npc == null || npc.isRemoved()) {
                releaseCold(session, value);
                session.natives.remove(id);
                continue;
            }
            // Recovering ids stay queued until recoverCold clears the flag and never reach the
            // capture path in the same pass.
            if (value.coldRecovery) {
                session.nativeQueue.addLast(id);
                session.nativeQueued.add(id);
                recoverCold(session, value, npc);
                continue;
            }
            // With background off the entry is dropped; observe adds it back once the flag is on
            // again.
            if (!npc.backgroundEnabled()) {
                session.natives.remove(id);
                continue;
            }
            // Requeued before the waiting checks so that a waiting id keeps its place in the
            // rotation.
            session.nativeQueue.addLast(id);
            session.nativeQueued.add(id);
            if (value.pending || value.retry > session.simulation || !NpcActorAuthorityService.canOwn(npc)) continue;
            boolean eligible = eligible(npc, true);
            // A missing or outdated plan is always recompiled, while a stale or displaced one is
            // recompiled only when the NPC could be captured now.
            if (value.plan == null || value.revision != npc.revision()
                    || eligible && (NpcBackgroundDefinition.stale(server, value.plan)
                    || NpcBackgroundPolicy.distance(value.plan.nodes().get(0), NpcActorAuthorityService.location(npc)) > 0.2)) {
                // With the compile slot used, the NPC waits for a later tick.
                if (charged) continue;
                charged = true;
                try {
                    value.plan = NpcBackgroundDefinition.compile(npc);
                    value.revision = npc.revision();
                    npc.backgroundPlan(JSON.toJson(value.plan));
                    session.compiled++;
                } catch (RuntimeException ignored) {
                    // A failed compile backs off 200 ticks.
                    value.retry = next(session.simulation, 200L);
                    session.waits++;
                    continue;
                }
            }
            // begin repeats its own preconditions before capturing.
            if (eligible) begin(session, npc, value);
        }
        // The due queue gets its own time budget after the native pass.
        deadline = System.nanoTime() + 750_000L;

        // At most 256 tickets per pass; tickets of unknown, rescheduled (version mismatch) or
        // pending actors are dropped.
        int due = 256;
        NpcBackgroundQueue.Ticket ticket;
        while (session.store.available() && due-- > 0 && System.nanoTime() < deadline
                && (ticket = session.due.poll(session.simulation)) != null) {
            Actor value = session.actors.get(ticket.actor());
            if (value == null || value.version != ticket.version() || value.pending) continue;
            advance(session, ticket.actor(), value);
        }

        // The view scans run first and may add probes that the pass below then handles.
        views(session);
        deadline = System.nanoTime() + 500_000L;
        // The probe pass is limited to 32 steps, 4 materializations and 0.5 ms.
        int probeBudget = 32; int materialize = 4;
        while (probeBudget-- > 0 && !session.probes.isEmpty() && System.nanoTime() < deadline) {
            // The oldest probe is taken; removing it and putting it back moves it to the end, so
            // probes rotate.
            Map.Entry<Cell, Probe> entry = session.probes.entrySet().iterator().next();
            Probe probe = entry.getValue();
            session.probes.remove(entry.getKey());
            // A probe not yet due goes back to the end unchanged.
            if (probe.retry > session.simulation) {
                session.probes.put(probe.cell, probe);
                continue;
            }
            NavigableSet<UUID> values = session.index.get(probe.cell);
            // The next actor after the cursor in id order; null when the cell lost its index entry
            // or every actor has been visited.
            UUID id = values == null ? null : probe.after == null
                    ? (values.isEmpty() ? null : values.first()) : values.higher(probe.after);
            // At the end of a cell that is still indexed and watched, the cursor restarts after 20
            // ticks; otherwise the probe is dropped until a scan or index adds it again.
            if (id == null) {
                ServerLevel level = level(session, probe.cell.dimension);
                NpcActorAuthorityPolicy.Location center =
                        new NpcActorAuthorityPolicy.Location(probe.cell.dimension, probe.cell.x * 16 + 0.5, 0, probe.cell.z * 16 + 0.5);
                if (values != null && level != null && NpcBackgroundDefinition.watched(level, center)) {
                    probe.after = null;
                    probe.retry = next(session.simulation, 20L);
                    session.probes.put(probe.cell, probe);
                }
                continue;
            }
            probe.after = id;
            session.probes.put(probe.cell, probe);
            Actor value = session.actors.get(id);
            if (value == null || value.pending) continue;
            NpcActorAuthorityPolicy.Location current = position(session, value);
            // Actors listed only through their route rectangle are skipped; an actor materializes
            // only from the cell holding its current position.
            if (!cell(current).equals(probe.cell)) continue;
            ServerLevel level = level(session, current.dimension());
            // Needs materialize budget, fewer than two reads, and an active, watched location.
            if (level == null || materialize <= 0 || session.reads >= 2
                    || !NpcBackgroundDefinition.active(level, current) || !NpcBackgroundDefinition.watched(level, current)) continue;
            materialize--;
            materialize(session, id, value, level, current);
        }
    }
    /**
     * Handles one startup entry while it is still the store's current state. A PREPARED entry is
     * committed when the virtual owner is the target, aborted when it was the source, and
     * otherwise left alone; the resulting state is queued again. A STABLE virtual entry has its
     * body read for plan and name, and is then registered.
     */
    private static void bootstrap(Session session, NpcActorAuthorityPolicy.State entry) {
        if (!session.store.available() || !entry.equals(session.store.state(entry.token().actor()))) return;
        Meta meta = meta(entry);
        if (meta == null) return;
        if (entry.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
            CompletableFuture<NpcActorAuthorityPolicy.State> repair = entry.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                    ? session.store.commit(entry)
                    : entry.source().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL ? session.store.abort(entry) : null;
            // Repair failures go to retryBootstrap, which decides whether the entry is queued
            // again.
            if (repair != null) repair.whenComplete((state, failure) -> game(session, () -> {
                if (failure == null) session.bootstrap.addLast(state);
                else { retryBootstrap(session, entry, failure); session.waits++; }
            }));
            return;
        }
        if (entry.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                || entry.phase() != NpcActorAuthorityPolicy.Phase.STABLE) return;
        // Counts against the shared read limit; tick only calls bootstrap while reads is below 2.
        session.reads++;
        session.store.readBody(entry).whenComplete((body, failure) -> game(session, () -> {
            session.reads--;
            if (failure != null) { retryBootstrap(session, entry, failure); session.waits++; return; }
            try {
                CompoundTag tag = NpcActorAuthorityService.decode(body);
                // The plan is parsed from the body tag's LorvifenNpcBackgroundPlan string; a
                // missing plan throws, and the body is kept for reconciliation with a warning.
                NpcBackgroundPolicy.Plan plan = JSON.fromJson(tag.getStringOr("LorvifenNpcBackgroundPlan", ""), NpcBackgroundPolicy.Plan.class);
                if (plan == null) throw new IllegalArgumentException("background_definition");
                // A state that changed during the read is dropped here without being queued again.
                if (!entry.equals(session.store.state(entry.token().actor())) || !session.store.durable(entry.token().actor())) return;
                // Passenger-exit cleanup runs before the actor is registered.
                NpcCreatePassengerExit.cleanupCommitted(session.server, entry, tag);
                JsonObject settings = JsonParser.parseString(NpcWire.unpack(tag.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
                String name = settings.has("name") ? settings.get("name").getAsString() : "NPC";
                NpcWorldData.backgroundOriginal(session.server, entry, name);
                register(session, entry, plan, meta);
            } catch (Exception invalid) {
                session.waits++;
                LorvifenNpc.LOGGER.warn("NPC {} background definition needs reconciliation; body retained", entry.token().actor(), invalid);
            }
        }));
    }

    /** Only writer-capacity failures are retried; every other failure stays for reconciliation. */
    private static void retryBootstrap(Session session, NpcActorAuthorityPolicy.State entry, Throwable failure) {
        // Walks to the deepest cause and checks only its message; a wrapper around an exception
        // with message actor_writer_capacity is queued again when the entry is still current, and
        // any other failure leaves bootstrap.
        Throwable cursor = failure;
        for (; cursor.getCause() != null; cursor = cursor.getCause()) {}
        String reason = cursor.getMessage();
        if ("actor_writer_capacity".equals(reason) && session.store.available()
                && entry.equals(session.store.state(entry.token().actor()))) {
            session.bootstrap.addLast(entry);
        }
    }

    /**
     * Runs one background step for a due actor, but only while stored is still current and
     * durable; otherwise it counts a wait and leaves the actor unscheduled. The step computes a
     * new runtime and location, checkpoints both, and the callback updates the actor, reindexes it
     * and schedules its next ticket.
     */
    private static void advance(Session session, UUID id, Actor value) {
        if (value.stored.equals(session.store.state(id)) && session.store.durable(id)) {
            ServerLevel level = level(session, value.stored.location().dimension());
            // A dimension that is not loaded retries after 200 ticks.
            if (level == null) { session.waits++; session.due.schedule(id, ++value.version, next(session.simulation, 200L)); return; }
            // Stale when the route has already faulted or the plan is out of date.
            boolean stale = value.meta.routeFault || NpcBackgroundDefinition.stale(session.server, value.plan);
            NpcBackgroundPolicy.Runtime input = value.meta.run;
            // The first stale step replaces the runtime with WAITING_ROUTE at the stored location
            // and destination -1, keeping root, action, occurrence, activity and patrol; later
            // steps already carry routeFault and keep their runtime.
            if (stale && !value.meta.routeFault) {
                input = new NpcBackgroundPolicy.Runtime(input.clockRevision(), input.schedule(), input.simulation(), input.root(),
                        input.action(), input.occurrence(), input.activity(), NpcBackgroundPolicy.Status.WAITING_ROUTE,
                        value.stored.location(), -1, input.simulation(), 1, input.patrol());
            }
            // The plan is adjusted to the current permission, and a stale plan is advanced only in
            // its blocked() form.
            NpcBackgroundPolicy.Plan plan = value.plan.permission(value.meta.enabled);
            if (stale) plan = plan.blocked();
            // The id's low 64 bits are passed as a fixed per-actor value, together with the
            // current schedule, simulation tick and clock revision.
            NpcBackgroundPolicy.Step step = NpcBackgroundPolicy.advance(plan, input, id.getLeastSignificantBits(), schedule(level), session.simulation, clock(session, level).revision);
            Meta next = new Meta(step.state(), value.meta.enabled, stale);
            // The location at the current tick under the new runtime is both the checkpointed
            // position and the position given to native work requests.
            NpcActorAuthorityPolicy.Location location = NpcBackgroundPolicy.position(plan, next.run, session.simulation);
            // pending makes ticks, probes and materialization skip the actor until the checkpoint
            // completes.
            value.pending = true; session.events++;
            session.store.checkpoint(value.stored, null, value.stored.settingsRevision(), location, encode(next))
                    .whenComplete((state, failure) -> game(session, () -> {
                value.pending = false;
                if (failure != null) {
                    session.waits++;
                    // A failed write retries after 20 ticks, but only if the stored state is still
                    // current.
                    if (value.stored.equals(session.store.state(id))) session.due.schedule(id, ++value.version, next(session.simulation, 20L));
                    return;
                }
                // stored and meta are replaced before index, so position() reads the new runtime.
                value.stored = state; value.meta = next; index(session, id, value);
                // If the clock revision changed during the write, the step's due time belongs to
                // the old clock, so the actor is due at once instead; a due time of Long.MAX_VALUE
                // schedules nothing.
                long due = clock(session, level).revision == step.state().clockRevision() ? step.due() : session.simulation;
                if (due != Long.MAX_VALUE) session.due.schedule(id, ++value.version, due);
                // Native work is requested only for an enabled actor waiting for work; in every
                // other case any request for this id is cancelled.
                if (!next.enabled || next.run.status() != NpcBackgroundPolicy.Status.WAITING_WORK) NpcNativeWorkService.cancel(session.server, id);
                else NpcNativeWorkService.request(session.server, state, next.run.root(), next.run.action(), next.run.occurrence(), location);
            }));
            return;
        }
        session.waits++;
    }

    /**
     * Records each online player's chunk view with the server view distance clamped to 2..32. A
     * new scan starts when the view changed, or every 200 simulation ticks for a player not being
     * scanned: a still player is rescanned at tick 400 but not at 410. Views and scans of offline
     * players are dropped.
     */
    private static void views(Session session) {
        int viewDistance = Math.max(2, Math.min(32, session.server.getPlayerList().getViewDistance()));
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : session.server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID(); online.add(id);
            BlockPos origin = player.blockPosition();
            View view = new View(player.level().dimension().identifier().toString(), Math.floorDiv(origin.getX(), 16), Math.floorDiv(origin.getZ(), 16), viewDistance);
            View old = session.views.put(id, view);
            if (view.equals(old) && (session.simulation % 200 != 0 || session.scans.containsKey(id))) continue;
            // An id already scanning is already in scanQueue; putting a new Scan restarts it from
            // the corner.
            if (!session.scans.containsKey(id)) session.scanQueue.addLast(id);
            session.scans.put(id, new Scan(view));
        }
        // scanQueue may still hold ids removed here; the loop below skips them.
        session.views.keySet().retainAll(online); session.scans.keySet().retainAll(online);
        // 512 cells per tick across all scans, one cell per turn; radius 10 covers 441 cells.
        int budget = 512;
        while (budget-- > 0 && !session.scanQueue.isEmpty()) {
            UUID id = session.scanQueue.removeFirst();
            Scan scan = session.scans.get(id);
            if (scan == null) continue;
            Cell cell = scan.next();
            if (cell == null) { session.scans.remove(id); continue; }
            // Only indexed cells reach probe, which also checks that the cell is watched.
            if (session.index.containsKey(cell)) probe(session, cell);
            session.scanQueue.addLast(id);
        }
    }
    /**
     * False without a session or actor; true only for a non-pending, enabled actor waiting for
     * work.
     */
    public static boolean waitingForWork(MinecraftServer server, UUID id) {
        Session session = get(server);
        Actor actor = session == null ? null : session.actors.get(id);
        return actor != null && !actor.pending && actor.meta.enabled && actor.meta.run.status() == NpcBackgroundPolicy.Status.WAITING_WORK;
    }

    /**
     * Whether the virtual cook is off duty in the state its plan would advance to now, so that its
     * cooking can be handed over.
     */
    static boolean relinquishedCooking(MinecraftServer server, NpcActorAuthorityPolicy.State expected) {
        // Predicts without writing. It only runs for a current, durable, stable virtual state that
        // equals the actor's stored state, with background enabled and no route fault. The plan is
        // advanced from the actor's runtime at the present schedule, tick and clock revision, and
        // the predicted activity and status decide whether the cook is off duty.
        Session session = get(server);
        if (session == null || session.closed || !session.store.available()
                || expected.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || expected.token().owner() != NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                || !expected.equals(session.store.state(expected.token().actor()))
                || !session.store.durable(expected.token().actor())) return false;
        Actor value = session.actors.get(expected.token().actor());
        if (value == null || value.pending || !value.stored.equals(expected) || !value.meta.enabled
                || value.meta.routeFault) return false;
        ServerLevel level = level(session, expected.location().dimension());
        if (level == null) return false;
        NpcBackgroundPolicy.Runtime predicted = NpcBackgroundPolicy.advance(value.plan, value.meta.run,
                expected.token().actor().getLeastSignificantBits(), schedule(level), session.simulation,
                clock(session, level).revision).state();
        return NpcCookingHandoverPolicy.offDuty(predicted.activity(), predicted.status().name());
    }

    /** Reads the cook's body within the shared background read limit. */
    static CompletableFuture<byte[]> readRelinquishedCooking(MinecraftServer server,
                                                             NpcActorAuthorityPolicy.State expected) {
        Session session = get(server);
        // null means nothing was started: no session, two reads in flight, or the cook is not off
        // duty.
        if (session == null || session.reads >= 2 || !relinquishedCooking(server, expected)) return null;
        session.reads++;
        CompletableFuture<byte[]> read = session.store.readBody(expected);
        // The read slot is given back on the game thread once the read ends, whatever its outcome.
        read.whenComplete((ignored, failure) -> game(session, () -> session.reads--));
        return read;
    }

    /** Whether background execution is enabled for the actor; false when closed or unknown. */
    static boolean backgroundAuthorized(MinecraftServer server, UUID id) {
        Session session = get(server);
        if (session == null || session.closed) return false;
        Actor actor = session.actors.get(id);
        // An unknown actor falls back to metadata in the authority store; false when that state
        // has none.
        if (actor != null) return actor.meta.enabled;
        NpcActorAuthorityPolicy.State state = session.store.state(id);
        Meta meta = state == null ? null : meta(state);
        return meta != null && meta.enabled;
    }
    public static void retryWork(MinecraftServer server, UUID id, long delay) {
        Session session = get(server); Actor actor = session == null ? null : session.actors.get(id);
        // Only an actor waiting for work is rescheduled; next() saturates the delay, and the new
        // version makes any earlier ticket void.
        if (actor != null && !actor.pending && actor.meta.enabled && actor.meta.run.status() == NpcBackgroundPolicy.Status.WAITING_WORK) session.due.schedule(id, ++actor.version, next(session.simulation, delay));
    }

    /**
     * Materializes an actor waiting for work early when its broker is ready, a read slot is free,
     * and its current block lies in the broker's work domain and an active area. Coordinates are
     * floored, so x -0.5 is block -1.
     */
    public static boolean restoreForWork(MinecraftServer server, UUID id) {
        Session session = get(server); Actor actor = session == null ? null : session.actors.get(id);
        if (actor == null || !waitingForWork(server, id) || !NpcWorldAccessBroker.ready(server, id) || session.reads >= 2) return false;
        NpcActorAuthorityPolicy.Location current = position(session, actor);
        ServerLevel level = level(session, current.dimension());
        NpcWorkDomainRegistry.Domain domain = NpcWorldAccessBroker.domain(server, id);
        if (level == null || domain == null || !domain.contains(new net.minecraft.core.BlockPos(
                (int) Math.floor(current.x()), (int) Math.floor(current.y()), (int) Math.floor(current.z())))
                || !NpcBackgroundDefinition.active(level, current)) return false;
        materialize(session, id, actor, level, current);
        // pending is set only once materialize has started its body read, so it reports whether a
        // restore began.
        return actor.pending;
    }

    /**
     * The location must be watched, or the actor must be enabled with its world access broker
     * ready, which allows restoring out of view.
     */
    private static boolean nativeAllowed(Session session, UUID id, Actor actor, ServerLevel level,
                                         NpcActorAuthorityPolicy.Location location) {
        return NpcBackgroundDefinition.watched(level, location)
                || actor.meta.enabled && NpcWorldAccessBroker.ready(session.server, id);
    }

    /**
     * Turns a virtual actor back into an entity in stages: read the body, prepare a transfer to
     * WORLD_ENTITY, build and check a candidate, commit, then add it to the level. A failure
     * before the commit aborts back to virtual; a failure after it hands the body back to virtual
     * under a new prepare and commit.
     */
    private static void materialize(Session session, UUID id, Actor actor, ServerLevel level, NpcActorAuthorityPolicy.Location location) {
        // The first space check uses 0.01 for width and height; the candidate's own size is
        // checked once it exists.
        if (!nativeAllowed(session, id, actor, level, location) || !session.store.available()
                || !actor.stored.equals(session.store.state(id)) || !session.store.durable(id)
                || !NpcBackgroundDefinition.safe(level, location, 0.01, 0.01)) return;
        actor.pending = true; session.reads++;
        session.store.readBody(actor.stored).whenComplete((body, failure) -> game(session, () -> {
            session.reads--;
            if (failure != null) { actor.pending = false; session.waits++; return; }
            // Each prepare gets a new random UUID, and the current metadata travels with the
            // prepared state.
            session.store.prepare(actor.stored.token(), NpcActorAuthorityPolicy.Owner.WORLD_ENTITY, UUID.randomUUID(),
                    body, actor.stored.settingsRevision(), location, encode(actor.meta)).whenComplete((state, prepare) -> game(session, () -> {
                if (prepare != null) { actor.pending = false; session.waits++; return; }
                LorvifenNpcEntity candidate = null;
                try {
                    candidate = NpcActorAuthorityService.createCandidate(level, state, body);
                    // The candidate is placed at the computed location and keeps its own rotation.
                    candidate.snapTo(location.x(), location.y(), location.z(), candidate.getYRot(), candidate.getXRot());
                    candidate.backgroundReanchor();
                    // Conditions may have changed during the prepare write, so they are checked
                    // again with the real entity size.
                    if (!nativeAllowed(session, id, actor, level, location)
                            || !NpcBackgroundDefinition.active(level, location)
                            || !NpcBackgroundDefinition.safe(level, location, NpcBackgroundDefinition.width(candidate), candidate.getBbHeight())
                            || NpcTrainWalkSpace.materializationBlocked(level, candidate)) {
                        throw new IllegalArgumentException("space");
                    }
                } catch (Exception ignored) {
                    if (candidate != null) NpcActorAuthorityService.discardCandidate(candidate);
                    // After a successful abort the actor is rebuilt from the aborted state and its
                    // metadata; if register rejects that state, the actor stays unregistered.
                    session.store.abort(state).whenComplete((back, abort) -> game(session, () -> {
                        actor.pending = false;
                        if (abort == null) { unindex(session, id, actor); session.actors.remove(id); register(session, back, actor.plan, meta(back)); }
                        else session.waits++;
                    }));
                    return;
                }
                LorvifenNpcEntity ready = candidate;
                session.store.commit(state).whenComplete((back, commit) -> game(session, () -> {
                    // A failed commit discards the candidate, and the actor stays registered with
                    // pending cleared.
                    if (commit != null) {
                        actor.pending = false;
                        NpcActorAuthorityService.discardCandidate(ready); session.waits++; return;
                    }
                    try {
                        // The same checks run once more after the commit, and a false
                        // addFreshEntity also counts as failure.
                        if (!nativeAllowed(session, id, actor, level, location)
                                || !NpcBackgroundDefinition.active(level, location)
                                || !NpcBackgroundDefinition.safe(level, location, NpcBackgroundDefinition.width(ready), ready.getBbHeight())
                                || NpcTrainWalkSpace.materializationBlocked(level, ready)
                                || !level.addFreshEntity(ready)) throw new IllegalArgumentException("space");
                        // On success the actor leaves the index, actor map, due queue and domain,
                        // and the entity is tracked and observed as a native.
                        unindex(session, id, actor); session.actors.remove(id); session.due.cancel(id);
                        NavigableSet<UUID> domain = session.domains.get(location.dimension()); if (domain != null) domain.remove(id);
                        session.restores++;
                        NpcWorldData.track(ready);
                        observe(ready);
                    } catch (Exception uncertain) {
                        // An entity already in the level despite the failure is not rolled back;
                        // the actor is dropped and the case is logged.
                        if (level.getEntity(id) == ready) {
                            unindex(session, id, actor); session.actors.remove(id); session.due.cancel(id);
                            LorvifenNpc.LOGGER.error("NPC {} admitted before callback failure; not retried", id, uncertain);
                            return;
                        }
                        NpcActorAuthorityService.discardCandidate(ready);
                        // Hand the same body back to virtual ownership under a fresh token.
                        session.store.prepare(back.token(), NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL,
                                UUID.randomUUID(), body, back.settingsRevision(), location, encode(actor.meta))
                                .thenCompose(session.store::commit).whenComplete((next, rollback) -> game(session, () -> {
                            actor.pending = false;
                            if (rollback == null) { unindex(session, id, actor); session.actors.remove(id); register(session, next, actor.plan, meta(next)); }
                            else session.waits++;
                        }));
                    }
                }));
            }));
        }));
    }

    /** Loads a train-trip residual body only within the shared background read limit. */
    static CompletableFuture<byte[]> readTrainCold(MinecraftServer server,
            NpcActorAuthorityPolicy.State state, String bodyResource) {
        Session session = get(server);
        // The same limits as the other reads apply, and null means the read was not started.
        if (session == null || session.closed || session.reads >= 2 || state == null
                || !session.store.available() || !session.store.durable(state.token().actor())
                || !state.equals(session.store.state(state.token().actor()))) return null;
        session.reads++;
        // A non-null bodyResource reads that referenced body instead of the state's own.
        CompletableFuture<byte[]> read = bodyResource == null
                ? session.store.readBody(state)
                : session.store.readReferencedBody(state, bodyResource);
        read.whenComplete((ignored, failure) -> game(session, () -> session.reads--));
        return read;
    }

    /**
     * Refreshes the dimension's schedule clock and returns its revision, which is bumped whenever
     * the schedule moved differently from game time.
     */
    static long trainClockRevision(MinecraftServer server, String dimension) {
        // Runs the same clock check as tick for callers outside it and returns 0 without a session
        // or level. It also stores the new schedule and tick, so the next check in tick measures
        // from here.
        Session session = get(server);
        if (session == null) return 0L;
        ServerLevel level = level(session, dimension);
        if (level == null) return 0L;
        Clock clock = clock(session, level);
        long value = schedule(level);
        long simDelta = session.simulation - clock.sim;
        long schedDelta = value - clock.schedule;
        if (simDelta < 0 || schedDelta != 0 && schedDelta != simDelta) {
            clock.revision++; clock.cursor = null; clock.rebase = true;
        }
        clock.schedule = value;
        clock.sim = session.simulation;
        return clock.revision;
    }

    /** Changes the background permission of a live or virtual NPC; callbacks run on the game thread. */
    public static CompletableFuture<Void> setEnabled(MinecraftServer server, UUID id, long expectedRevision, boolean enabled) {
        if (!server.isSameThread()) return CompletableFuture.failedFuture(new IllegalStateException("thread"));
        // Train cold and train transit ids are handed to their own services before any local
        // checks.
        if (NpcTrainColdExecutionService.managed(server, id)) {
            return NpcTrainColdExecutionService.setEnabled(server, id, expectedRevision, enabled);
        }
        if (NpcTrainTransitIndex.managed(server, id)) {
            return NpcCreatePassengerSettings.setEnabled(server, id, expectedRevision, enabled);
        }
        Session session = get(server);
        if (session == null || session.closed) return CompletableFuture.failedFuture(new IllegalStateException("target"));
        // The first level holding the id as an NPC entity wins, and the virtual path is not
        // consulted.
        for (ServerLevel level : server.getAllLevels()) if (level.getEntity(id) instanceof LorvifenNpcEntity npc) {
            // Stale revision, an editor hold or lack of authority all yield "conflict".
            if (!NpcActorAuthorityService.canAffect(npc) || npc.revision() != expectedRevision || npc.editorHeld()) {
                return CompletableFuture.failedFuture(new IllegalArgumentException("conflict"));
            }
            // A live body is changed through its normal settings.
            if (npc.backgroundPermission() != enabled) {
                // The live body is changed through its own settings, and only when the value
                // differs.
                NpcSettings settings = npc.settings();
                settings.dayCycle.unloadedExecution.enabled = enabled;
                npc.applySettings(settings);
            }
            return CompletableFuture.completedFuture(null);
        }
        Actor value = session.actors.get(id);
        // Fails with "conflict" when the actor is unknown, the store is unavailable, a step is
        // pending, the state is stale or not durable, or the settings revision differs from the
        // expected one.
        if (value == null || !session.store.available() || value.pending || !value.stored.equals(session.store.state(id))
                || !session.store.durable(id) || value.stored.settingsRevision() != expectedRevision) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("conflict"));
        }
        // An unchanged value completes at once without a write.
        if (value.meta.enabled == enabled) return CompletableFuture.completedFuture(null);
        // A change needs a read slot; none is queued when both are in use.
        if (session.reads >= 2) return CompletableFuture.failedFuture(new IllegalArgumentException("conflict"));
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The due ticket is cancelled so no step runs during the edit; pending and the read slot
        // are held until the callbacks finish.
        value.pending = true; session.reads++; session.due.cancel(id);
        session.store.readBody(value.stored).whenComplete((body, failure) -> game(session, () -> {
            session.reads--;
            if (failure != null) { settingFailed(session, id, value, result, failure); return; }
            try {
                ServerLevel level = level(session, value.stored.location().dimension());
                if (level == null) throw new IllegalArgumentException("target");
                CompoundTag tag = NpcActorAuthorityService.decode(body);
                // Edit the decoded settings JSON and write it back into the stored tag.
                JsonObject settingsJson = JsonParser.parseString(
                        NpcWire.unpack(tag.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
                // A missing dayCycle object is invalid, while an absent or null unloadedExecution
                // is created.
                JsonObject cycle = settingsJson.getAsJsonObject("dayCycle");
                if (cycle == null) throw new IllegalArgumentException("invalid");
                JsonObject unloaded = cycle.has("unloadedExecution") && !cycle.get("unloadedExecution").isJsonNull()
                        ? cycle.getAsJsonObject("unloadedExecution") : new JsonObject();
                unloaded.addProperty("enabled", enabled); cycle.add("unloadedExecution", unloaded);
                // addExact throws at Long.MAX_VALUE, and the catch reports that through
                // settingFailed.
                long next = Math.addExact(value.stored.settingsRevision(), 1L);
                tag.putString("LorvifenNpcSettings", NpcWire.pack(settingsJson.toString()));
                tag.putLong("LorvifenNpcRevision", next);
                // The body gets the plan with the new permission, and the actor adopts the same
                // plan after the commit.
                NpcBackgroundPolicy.Plan plan = value.plan.permission(enabled);
                tag.putString("LorvifenNpcBackgroundPlan", JSON.toJson(plan));
                NpcActorAuthorityPolicy.Location location = position(session, value);
                Clock clock = clock(session, level);
                // The runtime is frozen at the current schedule; for a stale plan it is replaced
                // by FROZEN at the current position with destination -1.
                NpcBackgroundPolicy.Runtime run = NpcBackgroundPolicy.freeze(value.plan, value.meta.run,
                        schedule(level), session.simulation, clock.revision);
                if (NpcBackgroundDefinition.stale(server, value.plan)) run = new NpcBackgroundPolicy.Runtime(clock.revision,
                        schedule(level), session.simulation, run.root(), run.action(), run.occurrence(), run.activity(),
                        NpcBackgroundPolicy.Status.FROZEN, location, -1, session.simulation, 1, run.patrol());
                // An earlier route fault stays set.
                Meta metadata = new Meta(run, enabled, value.meta.routeFault || NpcBackgroundDefinition.stale(server, value.plan));
                session.store.checkpoint(value.stored, NpcActorAuthorityService.encode(tag), next,
                        location, encode(metadata)).whenComplete((state, commit) -> game(session, () -> {
                    if (commit != null) { settingFailed(session, id, value, result, commit); return; }
                    // The actor is updated and reindexed; an enabled actor is due at once, while a
                    // disabled one stays unscheduled because its ticket was cancelled above.
                    value.pending = false; value.stored = state; value.plan = plan; value.meta = metadata; index(session, id, value);
                    if (enabled) session.due.schedule(id, ++value.version, session.simulation);
                    result.complete(null);
                }));
            } catch (Exception failed) { settingFailed(session, id, value, result, failed); }
        }));
        return result;
    }

    /**
     * Clears pending, counts a wait and fails the result; if the actor was enabled and its stored
     * state is still current, it is scheduled again after 20 ticks.
     */
    private static void settingFailed(Session session, UUID id, Actor value, CompletableFuture<Void> result, Throwable failure) {
        value.pending = false; session.waits++;
        if (value.meta.enabled && value.stored.equals(session.store.state(id))) session.due.schedule(id, ++value.version, next(session.simulation, 20L));
        result.completeExceptionally(failure);
    }

    /**
     * Sources are checked in order: cold train status, train transit, virtual actor, live entity,
     * then stored metadata. An id that none of them knows gets an empty object, as does a missing
     * session.
     */
    public static JsonObject status(MinecraftServer server, UUID id) {
        JsonObject json = new JsonObject();
        Session session = get(server); if (session == null) return json;
        Actor value = session.actors.get(id);
        JsonObject cold = NpcTrainColdExecutionService.status(server, id);
        if (!cold.entrySet().isEmpty()) return cold;
        NpcTrainTransitIndex.Located train = NpcTrainTransitIndex.locate(server, id);
        if (train != null) {
            json.addProperty("virtual", false);
            json.addProperty("editable", train.status() == NpcTrainTransitIndex.Status.STORED);
            json.addProperty("enabled", train.receipt() != null && train.receipt().enabled());
            json.addProperty("revision", train.authority().settingsRevision());
            // PENDING reads as saving, RIDING as native, STORED as waiting_adapter, and any other
            // status as reconciliation.
            json.addProperty("status", train.status() == NpcTrainTransitIndex.Status.PENDING ? "saving"
                    : train.status() == NpcTrainTransitIndex.Status.RIDING ? "native"
                    : train.status() == NpcTrainTransitIndex.Status.STORED ? "waiting_adapter" : "reconciliation");
            return json;
        }
        if (value != null) {
            NpcActorAuthorityPolicy.Location location = position(session, value);
            json.addProperty("virtual", true);
            json.addProperty("editable", session.store.available() && !value.pending
                    && value.stored.equals(session.store.state(id)) && session.store.durable(id));
            json.addProperty("enabled", value.meta.enabled); json.addProperty("revision", value.stored.settingsRevision());
            // The first match wins: unavailable store, pending write, stale stored state, route
            // change, and otherwise the runtime status in lower case.
            json.addProperty("status", !session.store.available() ? "saving_unavailable"
                    : value.pending ? "saving" : !value.stored.equals(session.store.state(id)) ? "reconciliation"
                    : value.meta.routeFault || NpcBackgroundDefinition.stale(server, value.plan)
                    ? "route_changed" : value.meta.run.status().name().toLowerCase(Locale.ROOT));
            json.addProperty("activity", value.meta.run.activity()); json.addProperty("dimension", location.dimension());
            json.addProperty("x", location.x()); json.addProperty("y", location.y()); json.addProperty("z", location.z());
            return json;
        }
        for (ServerLevel level : server.getAllLevels()) if (level.getEntity(id) instanceof LorvifenNpcEntity npc) {
            json.addProperty("trainCustody", NpcTrainAdminRequests.travelling(server, id));
            json.addProperty("editable", NpcActorAuthorityService.canAffect(npc) && !npc.editorHeld());
            json.addProperty("enabled", npc.backgroundPermission()); json.addProperty("revision", npc.revision());
            json.addProperty("status", npc.backgroundEnabled() ? "native" : "disabled"); return json;
        }
        // Only stored metadata is known, so the id is reported as awaiting reconciliation.
        NpcActorAuthorityPolicy.State state = session.store.state(id); Meta meta = state == null ? null : meta(state);
        if (meta != null) { json.addProperty("enabled", meta.enabled); json.addProperty("revision", state.settingsRevision()); json.addProperty("status", "reconciliation"); }
        return json;
    }

    /**
     * One line of counters, or "background=inactive" without a session.
     */
    public static String diagnostics(MinecraftServer server) {
        Session session = get(server);
        return session == null ? "background=inactive"
                : "native=" + session.natives.size() + ",virtual=" + session.actors.size()
                + ",due=" + session.due.size()
                + ",cells=" + session.index.size() + ",probes=" + session.probes.size()
                + ",reads=" + session.reads + ",events=" + session.events
                + ",restores=" + session.restores + ",waits=" + session.waits
                + ",compiled=" + session.compiled
                + ",trainColdRecoveries=" + session.trainColdRecoveries;
    }
}
