/*
 * Grants and runs one background work-domain lease per running server, keeping per-server state in
 * a Session created by initialize and dropped by stopped. request validates an NPC's authority and
 * queues a domain with the policy. tick then checks the next queued request by reading the chunks
 * around its center one at a time, verifying generation and, when needed, Create dependencies, and
 * only then admits it and adds a ticket. While a lease exists, tick re-checks authority and drives
 * it through LOADING, ACTIVE and DRAINING until release. The dimension and ticker hooks keep the
 * lease's level awake and tick only the lease's entities and block entities, while canAct and
 * canStart limit what NPCs inside the footprint may do.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcWorkDomainPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Static-only broker; a Session is created only through initialize, so every entry point treats a
 * missing session as inactive.
 */
public final class NpcWorldAccessBroker {
    /**
     * Keyed by identity, so two server instances never share state; only initialize, get and
     * stopped touch the map, and they are synchronized, while Session fields are changed without
     * locks.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();
    /**
     * Mutable per-server state shared by every broker method; the policy holds the queue and the
     * single current lease, while these fields hold what the policy does not.
     */
    private static final class Session {
        final NpcWorkDomainPolicy policy = new NpcWorkDomainPolicy();
        final Map<UUID, NpcWorkDomainRegistry.Domain> domains = new HashMap<>();
        /**
         * checking is the queued request whose chunks are being verified, cursor indexes its
         * (2*radius+1)^2 chunk grid, and reading is the one outstanding chunk read for that
         * cursor.
         */
        NpcWorkDomainPolicy.Request checking; NpcCreateKineticAdmission createProof; int cursor, radius; CompletableFuture<Optional<CompoundTag>> reading;
        // Access-ordered cache of centers whose surroundings were already verified as generated.
        final LinkedHashMap<NpcWorkDomainPolicy.Cell, Boolean> generated = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Domain id mapped to the game tick before which new requests for that domain are refused;
         * insertion-ordered so reject can evict the oldest entry once 256 are held.
         */
        final LinkedHashMap<String, Long> retry = new LinkedHashMap<>();
        /**
         * leaseLevel and leaseDomain are set on admission and cleared by release; ticket is true
         * only while a ticket is registered; cause is cached per tick through causeTick.
         */
        ServerLevel leaseLevel; NpcWorkDomainRegistry.Domain leaseDomain; boolean ticket, closed, failed; long causeTick = Long.MIN_VALUE; NpcWorkDomainPolicy.Cause cause = NpcWorkDomainPolicy.Cause.UNKNOWN;
        /**
         * Per-cell causes are memoized only for the game tick in blockCauseTick and are cleared
         * when the tick changes.
         */
        final Map<NpcWorkDomainPolicy.Cell, NpcWorkDomainPolicy.Cause> blockCauses = new HashMap<>(); long blockCauseTick = Long.MIN_VALUE;
        /**
         * Levels that beginDimensionTick is currently holding awake; identity-based like SERVERS.
         */
        final Set<ServerLevel> wakeLevels = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * scopedLevel names the level whose tick is scoped in the current dimension tick; tickerGc
         * is a rotating index into the level's block ticker list.
         */
        ServerLevel scopedLevel; int tickerGc; long scopedTicks, entityDispatches, blockDispatches;
        /**
         * reason and the counters are only reported by diagnostics; actionTick records the last
         * game tick on which the lease owner started an action.
         */
        String reason = ""; long simulation, requests, grants, releases, refused, reads, actions, actionTick = Long.MIN_VALUE;
    }

    private NpcWorldAccessBroker() {}

    /**
     * Idempotent: a second call for the same server keeps the existing session.
     */
    public static synchronized void initialize(MinecraftServer server) {
        SERVERS.computeIfAbsent(server, value -> new Session());
    }

    private static synchronized Session get(MinecraftServer server) {
        return SERVERS.get(server);
    }

    /**
     * Linear search matching the dimension identifier string; returns null when no loaded level
     * matches.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel value : server.getAllLevels()) {
            if (value.dimension().identifier().toString().equals(dimension)) return value;
        }
        return null;
    }

    /**
     * Returns true only when the policy accepted the request into its queue; any validation
     * failure returns false without queuing anything.
     */
    public static boolean request(
        MinecraftServer server,
        UUID actor,
        long epoch,
        long revision,
        NpcWorkDomainRegistry.Domain domain,
        boolean enabled
    ) {
        // Session state is unsynchronized, so calls from other threads are refused.
        if (!server.isSameThread()) return false;
        Session session = get(server);
        if (session == null || session.closed || session.failed) return false;
        // A disabled request also withdraws any queued or running work for the actor.
        if (!enabled) {
            cancel(server, actor);
            return false;
        }
        NpcActorAuthorityPolicy.State authority =
            NpcActorAuthorityService.store(server).state(actor);
        // Epoch and settings revision must match exactly, and the authority must be durable; tick
        // later accepts an epoch up to one higher for a running lease.
        if (authority == null || authority.token().epoch() != epoch
            || authority.settingsRevision() != revision
            || !NpcActorAuthorityService.store(server).durable(actor)) return false;
        // Negative game time is clamped to zero, so a domain with no retry entry (default 0)
        // always passes the next check.
        long now = Math.max(0L, server.overworld().getGameTime());
        // A domain refused by reject stays blocked until 200 ticks after that refusal's simulation
        // tick.
        if (session.retry.getOrDefault(domain.id(), 0L) > now) return false;
        var request = new NpcWorkDomainPolicy.Request(
            actor,
            domain.id(),
            domain.center(),
            epoch,
            revision,
            now
        );
        // Counted before the policy decides, so refused requests are included.
        session.requests++;
        if (!session.policy.request(request, true)) return false;
        // The domain is remembered only after the policy accepts, and tick reads it back when it
        // checks and admits this actor.
        session.domains.put(actor, domain);
        return true;
    }

    public static void cancel(MinecraftServer server, UUID actor) {
        Session session = get(server);
        if (session == null) return;
        // A running lease is not released here: if the actor owns it, it is set to drain and tick
        // releases it once cleanup is due.
        session.policy.cancel(actor);
        session.domains.remove(actor);
        if (session.policy.current() != null
            && session.policy.current().request().actor().equals(actor)) {
            session.policy.drain(Math.max(0L, server.overworld().getGameTime()));
        }
    }

    /**
     * True only while the actor's lease is ACTIVE and the session has not failed; LOADING and
     * DRAINING leases report false.
     */
    public static boolean ready(MinecraftServer server, UUID actor) {
        Session session = get(server);
        var lease = session == null ? null : session.policy.current();
        return lease != null
            && lease.phase() == NpcWorkDomainPolicy.Phase.ACTIVE
            && lease.request().actor().equals(actor)
            && !session.failed;
    }

    public static boolean ready(MinecraftServer server, UUID actor, String domain) {
        Session session = get(server);
        var lease = session == null ? null : session.policy.current();
        // lease is dereferenced only after ready succeeds, which already proved it non-null and
        // owned by this actor.
        return ready(server, actor) && lease.request().domain().equals(domain);
    }

    /**
     * Progress is recorded only while the actor's lease is ready for this exact domain id.
     */
    static void machineProgress(MinecraftServer server, UUID actor, String domain) {
        if (ready(server, actor, domain)) {
            Session session = get(server);
            session.policy.progress(server.overworld().getGameTime());
        }
    }

    /**
     * True for an actor that is either waiting in the queue or holding the current lease in any
     * phase.
     */
    public static boolean contains(MinecraftServer server, UUID actor) {
        Session session = get(server);
        return session != null && (session.policy.pending(actor) != null
            || session.policy.current() != null && session.policy.current().request().actor().equals(actor));
    }

    /**
     * NPCs without a lease domain are unrestricted; with one, the point must lie inside it.
     */
    public static boolean allows(
        LorvifenNpcEntity npc,
        BlockPos point
    ) {
        var domain = npc.level().getServer() == null
            ? null
            : domain(npc.level().getServer(), npc.getUUID());
        return domain == null || domain.contains(point);
    }

    public static boolean draining(MinecraftServer server, UUID actor) {
        Session session = get(server);
        var lease = session == null ? null : session.policy.current();
        return lease != null
            && lease.phase() == NpcWorkDomainPolicy.Phase.DRAINING
            && lease.request().actor().equals(actor);
    }

    /**
     * Returns the leased domain only to the current lease owner and only after admission set
     * leaseDomain, so queued actors get null.
     */
    public static NpcWorkDomainRegistry.Domain domain(MinecraftServer server, UUID actor) {
        Session session = get(server);
        return session == null
            ? null
            : session.leaseDomain != null
                && session.policy.current() != null
                && session.policy.current().request().actor().equals(actor)
                    ? session.leaseDomain : null;
    }

    /**
     * Release hooks run first, while leaseLevel and leaseDomain are still set, so cooking, machine
     * and kinetic state can be settled before the ticket goes away.
     */
    private static void release(Session session) {
        if (session.ticket && session.leaseLevel != null && session.leaseDomain != null) {
            NpcCookingBackgroundService.beforeRelease(
                session.leaseLevel,
                session.leaseDomain
            );
            NpcFactoryMachineGate.beforeRelease(session.leaseLevel, session.leaseDomain);
            NpcCreateKineticProof.beforeRelease(session.leaseLevel, session.leaseDomain);
        }
        // The ticket is removed using the released lease's own center and actor; releases is
        // counted only when a ticket was actually held.
        var old = session.policy.release();
        if (old != null) {
            if (session.ticket) {
                NpcDomainTickets.remove(
                    session.leaseLevel,
                    old.request().center(),
                    old.request().actor()
                );
                session.releases++;
            }
            // If the actor has already queued again, its domain entry is kept because tick needs
            // it for the new request.
            if (session.policy.pending(old.request().actor()) == null) {
                session.domains.remove(old.request().actor());
            }
        }
        // Cleared even when the policy had no lease, so a later admission always starts from empty
        // lease fields.
        session.ticket = false;
        session.leaseLevel = null;
        session.leaseDomain = null;
        session.causeTick = Long.MIN_VALUE;
    }

    /**
     * True only for points inside a ticketed COOK or COOK_MACHINE lease in this exact level.
     */
    static boolean cookingLease(ServerLevel level,
        BlockPos point) {
        Session session = get(level.getServer());
        return session != null
            && session.ticket
            && session.leaseLevel == level
            && session.leaseDomain != null
            && (session.leaseDomain.kind().equals("COOK")
                || session.leaseDomain.kind().equals("COOK_MACHINE"))
            && session.leaseDomain.contains(point);
    }

    /**
     * Snapshot of the lease covering a block: its owner and domain, whether it is ACTIVE rather
     * than in another phase, and the cause for the block's chunk.
     */
    record BlockLease(UUID owner, NpcWorkDomainRegistry.Domain domain, boolean active,
        NpcWorkDomainPolicy.Cause cause) {}

    /**
     * Returns null unless a ticketed lease in this level includes the block's chunk in its block
     * footprint.
     */
    static BlockLease blockLease(ServerLevel level,
        BlockPos point) {
        Session session = get(level.getServer());
        var lease = session == null ? null : session.policy.current();
        if (lease == null || !session.ticket || session.leaseLevel != level) return null;
        // floorDiv maps blocks to chunks correctly for negatives: x = -1 gives chunk -1, where
        // plain division would give 0.
        var cell = new NpcWorkDomainPolicy.Cell(level.dimension().identifier().toString(),
            Math.floorDiv(point.getX(), 16), Math.floorDiv(point.getZ(), 16));
        if (!lease.footprint().block().contains(cell)) return null;
        long tick = level.getGameTime();
        // The cache is scoped to one game tick, so causes are recomputed at most once per chunk
        // per tick.
        if (session.blockCauseTick != tick) {
            session.blockCauses.clear();
            session.blockCauseTick = tick;
        }
        var cause = session.blockCauses.computeIfAbsent(cell,
            value -> NpcDomainTickets.blockCause(level, value));
        return new BlockLease(lease.request().actor(), session.leaseDomain,
            lease.phase() == NpcWorkDomainPolicy.Phase.ACTIVE, cause);
    }

    /**
     * Marks the session closed so tick and the dimension hook stop, releases the lease now, and
     * keeps the session in SERVERS until stopped is called.
     */
    public static void stopping(MinecraftServer server) {
        Session session = get(server);
        if (session != null) {
            session.closed = true;
            release(session);
            session.domains.clear();
            session.reading = null;
            session.checking = null;
        }
    }

    public static synchronized void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }

    /**
     * Refuses the request being checked: its domain is blocked for 200 ticks, the actor is removed
     * from the queue, and all scan state is reset.
     */
    private static void reject(Session session) {
        if (session.checking != null) {
            // Retry entries are capped at 256 by evicting the oldest inserted domain.
            if (session.retry.size() >= 256) {
                session.retry.remove(session.retry.keySet().iterator().next());
            }
            session.retry.put(session.checking.domain(), session.simulation + 200L);
            session.policy.cancel(session.checking.actor());
            session.domains.remove(session.checking.actor());
        }
        session.checking = null;
        session.reading = null;
        session.cursor = 0;
        // Counted even when nothing was being checked.
        session.refused++;
    }

    /**
     * Returns the empty-time value the level should use; returning 0 keeps an otherwise idle level
     * ticking for the lease.
     */
    public static int beginDimensionTick(ServerLevel level, int emptyTime) {
        Session session = get(level.getServer());
        if (session == null || session.closed) return emptyTime;
        // Reset first so scopedDimension reports true only for a level that passes the wake branch
        // in this same tick.
        session.scopedLevel = null;
        boolean owned = session.ticket && session.leaseLevel == level;
        boolean was = session.wakeLevels.contains(level);
        if (!owned && !was) return emptyTime;
        boolean natural = NpcDomainTickets.naturallyActive(level);
        // A level that is active on its own ticks normally and is no longer tracked as woken.
        if (natural) {
            session.wakeLevels.remove(level);
            return emptyTime;
        }
        // Example: an owned level with a bounded wake and emptyTime 299 returns 299 unchanged; at
        // 300 it is recorded, scoped and returns 0, and while it remains recorded it returns 0
        // every tick.
        if (owned && NpcDomainTickets.boundedWake(level)
            && (was || emptyTime >= 300)) {
            session.wakeLevels.add(level);
            session.scopedLevel = level;
            session.scopedTicks++;
            return 0;
        }
        // When a woken level loses ownership, at least 300 is returned, so it does not restart a
        // full empty-time countdown.
        if (was) {
            session.wakeLevels.remove(level);
            return Math.max(300, emptyTime);
        }
        return emptyTime;
    }

    public static boolean scopedDimension(ServerLevel level) {
        Session session = get(level.getServer());
        return session != null && session.scopedLevel == level;
    }

    /**
     * Over budget, the reason is recorded and the lease drains at the last simulation tick instead
     * of being released at once.
     */
    private static void overloaded(Session session, String reason) {
        session.reason = reason;
        session.policy.drain(session.simulation);
    }

    /**
     * Ticks only entities in the lease's center chunk that the level's own tick list holds; always
     * returns true, including when the budget is exceeded and nothing is ticked.
     */
    public static boolean tickScopedEntities(
        ServerLevel level,
        EntityTickList original,
        Consumer<Entity> tick
    ) {
        Session session = get(level.getServer());
        var lease = session == null ? null : session.policy.current();
        if (lease == null || !session.ticket) return true;
        var center = lease.request().center();
        var candidates = new ArrayList<Entity>();
        // The box spans the center chunk's full height, and the predicate re-checks each entity's
        // chunk because the box query can also return entities only overlapping its edge.
        var box = new AABB(
            center.x() * 16, level.getMinY(), center.z() * 16,
            center.x() * 16 + 16, level.getMaxY(), center.z() * 16 + 16);
        // At most 257 are collected so that going past the 256-entity budget can be detected
        // without gathering every entity.
        level.getEntities(EntityTypeTest.forClass(
                Entity.class), box,
            value -> original.contains(value)
                && Math.floorDiv(value.blockPosition().getX(), 16) == center.x()
                && Math.floorDiv(value.blockPosition().getZ(), 16) == center.z(),
            candidates, 257);
        if (candidates.size() > 256) {
            overloaded(session, "domain_entity_budget");
            return true;
        }
        for (var value : candidates) {
            tick.accept(value);
            session.entityDispatches++;
        }
        return true;
    }

    public static Iterator<TickingBlockEntity>
        scopedBlockTickers(
        ServerLevel level,
        List<TickingBlockEntity> original
    ) {
        Session session = get(level.getServer());
        var lease = session == null ? null : session.policy.current();
        if (lease == null || !session.ticket) return Collections.emptyIterator();
        // Incrementally prune removed tickers from the original list, a few per call.
        for (int checked = 0; checked < 8 && !original.isEmpty(); checked++) {
            // The index wraps around, so successive calls sweep the whole list eight entries at a
            // time.
            if (session.tickerGc >= original.size()) session.tickerGc = 0;
            // After a removal the next entry shifts into the same index, so the index only moves
            // forward when nothing was removed.
            if (original.get(session.tickerGc).isRemoved()) original.remove(session.tickerGc);
            else session.tickerGc++;
        }
        var selected = new ArrayList<TickingBlockEntity>();
        // Only chunks of the block footprint that are already loaded are visited; getChunkNow does
        // not load missing ones.
        for (var cell : lease.footprint().block()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cell.x(), cell.z());
            if (chunk == null) continue;
            for (var value : NpcDomainTickets.tickers(chunk)) {
                if (value.isRemoved()) continue;
                // More than 1024 live tickers drains the lease and dispatches none for this call.
                if (selected.size() >= 1024) {
                    overloaded(session, "domain_block_entity_budget");
                    return Collections.emptyIterator();
                }
                selected.add(value);
            }
        }
        session.blockDispatches += selected.size();
        return selected.iterator();
    }

    /**
     * Expected once per server tick on the server thread; it either supervises the current lease
     * or advances the check of one queued request, never both.
     */
    public static void tick(MinecraftServer server) {
        Session session = get(server);
        if (session == null || session.closed) return;
        long now = Math.max(0L, server.overworld().getGameTime());
        // Stored for reject and overloaded, which have no server to read the time from.
        session.simulation = now;
        var active = session.policy.current();
        if (active != null) {
            var authority = NpcActorAuthorityService.store(server)
                .state(active.request().actor());
            // A running lease stays valid while the revision matches, the epoch is the requested
            // one or one more, and the actor is not deleted.
            boolean matches = authority != null
                && authority.settingsRevision() == active.request().revision()
                && authority.token().epoch() >= active.request().epoch()
                && authority.token().epoch() <= active.request().epoch() + 1L
                && authority.phase() != NpcActorAuthorityPolicy.Phase.DELETED;
            // The NPC is looked up only in the lease's level; it is null there when not loaded or
            // of another type.
            var entity = session.leaseLevel == null
                ? null
                : session.leaseLevel.getEntity(active.request().actor()) instanceof LorvifenNpcEntity npc
                    ? npc : null;
            matches = matches && (entity == null || NpcNativeWorkService.definitionMatches(entity));
            // Example: with the global domain count at 0 the lease is never enabled; otherwise a
            // loaded NPC's own flag decides, and an unloaded one counts as enabled while its
            // domain entry remains.
            boolean enabled = NpcGlobalStore.get(server).backgroundWork.domains > 0
                && (entity == null
                    ? session.domains.containsKey(active.request().actor())
                    : entity.backgroundEnabled());
            if (session.policy.expired(now, enabled, matches)) session.policy.drain(now);
            // current() is read again because drain may have changed the phase; a LOADING lease
            // becomes ACTIVE once its ticket is active.
            if (session.policy.current().phase() == NpcWorkDomainPolicy.Phase.LOADING
                && NpcDomainTickets.active(session.leaseLevel, active.request().center())) {
                session.policy.ready(now);
                session.grants++;
            }
            // Outside DRAINING, or without lease fields, cleanup is not blocked; while draining,
            // both kinetic and machine cleanup must report ready.
            boolean controlReleased =
                session.policy.current().phase() != NpcWorkDomainPolicy.Phase.DRAINING
                || session.leaseLevel == null || session.leaseDomain == null
                || (NpcCreateKineticProof.cleanupReady(session.leaseLevel, session.leaseDomain)
                    && NpcFactoryMachineGate.cleanupReady(session.leaseLevel, session.leaseDomain));
            // The policy may release only when the owning NPC is not loaded in the lease level and
            // control is released.
            if (session.policy.cleanupDue(now, entity == null && controlReleased)) {
                release(session);
            }
            // While any lease exists no queued request is checked.
            return;
        }
        if (NpcGlobalStore.get(server).backgroundWork.domains == 0) {
            // With background domains globally off, an in-progress check is refused and the queue
            // is not advanced.
            if (session.checking != null) reject(session);
            return;
        }
        if (session.checking == null) {
            session.checking = session.policy.next();
            if (session.checking == null) return;
            // A new check starts with a fresh radius, cursor and Create admission built from the
            // actor's stored domain.
            session.radius = NpcDomainTickets.generationRadius();
            session.cursor = 0;
            session.createProof = NpcCreateKineticAdmission.begin(
                session.domains.get(session.checking.actor())
            );
            // An unsupported ticket backend or a radius outside 2..16 sets failed, after which
            // request and ready refuse everything for this session.
            if (!NpcDomainTickets.supported()
                || session.radius < 2
                || session.radius > 16) {
                session.failed = true;
                reject(session);
                return;
            }
        }
        var request = session.checking;
        var level = level(server, request.center().dimension());
        var authority = NpcActorAuthorityService.store(server).state(request.actor());
        // The request is revalidated on every tick of its check, so a changed epoch or revision, a
        // lost domain or a missing level refuses it mid-scan.
        if (level == null
            || !session.domains.containsKey(request.actor())
            || authority == null
            || authority.token().epoch() != request.epoch()
            || authority.settingsRevision() != request.revision()
            || !NpcActorAuthorityService.store(server).durable(request.actor())) {
            reject(session);
            return;
        }
        if (!NpcDomainTickets.naturallyActive(level)
            && !NpcDomainTickets.boundedWake(level)) {
            session.reason = "domain_global_controller_unbounded";
            reject(session);
            return;
        }
        // Chunks around the center are scanned one read per tick, row by row.
        int side = session.radius * 2 + 1;
        int total = side * side;
        // A center already verified skips the scan, but only when no Create proof is required.
        if (session.createProof == null && session.generated.containsKey(request.center())) {
            session.cursor = total;
        }
        if (session.reading != null) {
            // Only one read is outstanding; the offset is recomputed from the cursor that issued
            // it.
            if (!session.reading.isDone()) return;
            int x = session.cursor % side - session.radius;
            int z = session.cursor / side - session.radius;
            try {
                // getNow throws a RuntimeException for a read that completed exceptionally or was
                // cancelled, which the catch turns into a refusal.
                var result = session.reading.getNow(Optional.empty());
                if (result.isEmpty()
                    || !NpcDomainTickets.generated(
                        result.get(),
                        Math.max(Math.abs(x), Math.abs(z))
                    )) {
                    session.reason = "generation_unverified@" + (request.center().x() + x)
                        + "," + (request.center().z() + z);
                    reject(session);
                    return;
                }
                // With a Create admission, every read chunk is also fed to it with absolute chunk
                // coordinates.
                if (session.createProof != null
                    && !session.createProof.chunk(
                        result.get(),
                        request.center().x() + x,
                        request.center().z() + z
                    )) {
                    session.reason = "create_dependencies_unverified";
                    reject(session);
                    return;
                }
            } catch (RuntimeException failedRead) {
                session.reason = "generation_read_failed";
                reject(session);
                return;
            }
            session.reading = null;
            session.cursor++;
        }
        // Up to 8 cells whose ring needs no read are skipped per tick, and the skipped cursors
        // never issue reads.
        for (int skipped = 0; skipped < 8 && session.cursor < total
            && NpcDomainTickets.empty(Math.max(
                Math.abs(session.cursor % side - session.radius),
                Math.abs(session.cursor / side - session.radius)
            )); skipped++) {
            session.cursor++;
        }
        // If the skip limit stopped on another skippable cell, the scan resumes next tick instead
        // of reading it.
        if (session.cursor < total && NpcDomainTickets.empty(Math.max(
            Math.abs(session.cursor % side - session.radius),
            Math.abs(session.cursor / side - session.radius)
        ))) return;
        if (session.cursor < total) {
            int x = request.center().x() + session.cursor % side - session.radius;
            int z = request.center().z() + session.cursor / side - session.radius;
            // The read is issued and the tick ends; its result is checked on a later tick once
            // done.
            session.reading = NpcDomainTickets.read(level, x, z);
            session.reads++;
            return;
        }
        // After all cells, the Create admission must also report the full set complete.
        if (session.createProof != null && !session.createProof.complete()) {
            session.reason = "create_primitive_cluster_missing";
            reject(session);
            return;
        }
        // Access-ordered, so the first key is the least recently used center; the cache stays at
        // 128 entries.
        if (session.generated.size() >= 128) {
            session.generated.remove(session.generated.keySet().iterator().next());
        }
        session.generated.put(request.center(), true);
        try {
            var footprint = NpcDomainTickets.profile(request.center());
            // Only an admitted request gets lease fields and a ticket; a policy refusal goes
            // through reject like any failed check.
            if (!session.policy.admit(request, footprint, 1, true, now)) {
                reject(session);
                return;
            }
            // The lease fields are set before the ticket is added so release can always find the
            // level, center and domain to remove.
            session.leaseLevel = level;
            session.leaseDomain = session.domains.get(request.actor());
            NpcDomainTickets.add(session.leaseLevel, request.center(), request.actor());
            session.ticket = true;
            session.checking = null;
            session.cursor = 0;
            session.causeTick = Long.MIN_VALUE;
        } catch (RuntimeException invalid) {
            session.failed = true;
            release(session);
            reject(session);
            LorvifenNpc.LOGGER.error("NPC work ticket backend disabled; pending work retained", invalid);
        }
    }

    /**
     * The cause is cached for one game tick, but a NATURAL cause is never reused and is queried
     * again on each call.
     */
    private static NpcWorkDomainPolicy.Cause cause(Session session, long tick) {
        if (session.causeTick != tick
            || session.cause == NpcWorkDomainPolicy.Cause.NATURAL) {
            session.cause = NpcDomainTickets.cause(
                session.leaseLevel,
                session.policy.current().request().center()
            );
            session.causeTick = tick;
        }
        return session.cause;
    }

    /**
     * Server-side NPCs are limited only while a ticketed lease exists and they stand in its entity
     * footprint; mayAct then decides from the cause, their background flag and whether they own
     * the lease.
     */
    public static boolean canAct(LorvifenNpcEntity npc) {
        if (npc.level().isClientSide() || npc.level().getServer() == null) return true;
        Session session = get(npc.level().getServer());
        var lease = session == null ? null : session.policy.current();
        if (lease == null || !session.ticket) return true;
        var cell = new NpcWorkDomainPolicy.Cell(
            npc.level().dimension().identifier().toString(),
            Math.floorDiv(npc.blockPosition().getX(), 16),
            Math.floorDiv(npc.blockPosition().getZ(), 16)
        );
        if (!lease.footprint().entity().contains(cell)) return true;
        return NpcWorkDomainPolicy.mayAct(
            cause(session, npc.level().getGameTime()),
            npc.backgroundEnabled(),
            lease.request().actor().equals(npc.getUUID())
        );
    }

    /**
     * Non-owners need only canAct; the lease owner also needs an ACTIVE lease, background domains
     * on, and no other start in this game tick.
     */
    public static boolean canStart(LorvifenNpcEntity npc) {
        if (!canAct(npc)) return false;
        MinecraftServer server = npc.level().getServer();
        Session session = server == null ? null : get(server);
        var lease = session == null ? null : session.policy.current();
        if (lease == null || !lease.request().actor().equals(npc.getUUID())) return true;
        // At most one action start per game tick for the lease owner.
        if (lease.phase() != NpcWorkDomainPolicy.Phase.ACTIVE
            || NpcGlobalStore.get(server).backgroundWork.domains == 0
            || session.actionTick == npc.level().getGameTime()) return false;
        session.actionTick = npc.level().getGameTime();
        session.actions++;
        return true;
    }

    /**
     * Progress is recorded for the current lease owner in any phase, unlike machineProgress, which
     * requires a ready lease.
     */
    public static void progress(LorvifenNpcEntity npc) {
        Session session = npc.level().getServer() == null
            ? null
            : get(npc.level().getServer());
        var lease = session == null ? null : session.policy.current();
        if (lease != null && lease.request().actor().equals(npc.getUUID())) {
            session.policy.progress(npc.level().getGameTime());
        }
    }

    /**
     * Comma-separated key=value summary of the lease, queue, counters and last refusal reason.
     */
    public static String diagnostics(MinecraftServer server) {
        Session session = get(server);
        if (session == null) return "domains=inactive";
        var lease = session.policy.current();
        return "domainActive=" + (lease == null ? 0 : 1)
            + ",domainQueued=" + session.policy.queued()
            + ",domainReads=" + session.reads
            + ",domainGrants=" + session.grants
            + ",domainReleases=" + session.releases
            + ",domainTickets=" + (session.ticket ? 1 : 0)
            + ",domainRefused=" + session.refused
            + ",domainFault=" + session.failed
            + ",domainReason=" + session.reason
            + ",scopedTicks=" + session.scopedTicks
            + ",entityDispatches=" + session.entityDispatches
            + ",blockDispatches=" + session.blockDispatches;
    }
}
