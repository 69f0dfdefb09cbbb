/*
 * Runs cooking batches for NPCs that are away from their stations, with at most one active batch
 * per server. While a batch is active, each tick rechecks authority, claim and station, and ends
 * the batch by cancelling world access and setting a 200-tick retry delay. While idle, one level
 * per tick is visited in turn and its next background claim becomes a batch. That happens only if
 * the claim carries a domain stored earlier by bind and NpcWorldAccessBroker grants access.
 * changed and beforeRelease collect station block entities and mark them changed before access for
 * a domain is released.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NpcCookingBackgroundService {
    /**
     * A batch ties a claim at a station position to its owner and to a per-batch machine domain
     * derived from the claim's stored domain.
     */
    private record Batch(ServerLevel level, BlockPos point, NpcCookingClaims.Claim claim, UUID owner,
                         NpcWorkDomainRegistry.Domain domain) {}
    /**
     * Per-server state: levels captured at creation, retry deadlines keyed by owner and batch,
     * dirty block entities held weakly, and diagnostic counters.
     */
    private static final class Session {
        final List<ServerLevel> levels = new ArrayList<>();
        final LinkedHashMap<String, Long> retry = new LinkedHashMap<>();
        final Map<BlockEntity, Boolean> dirty = new WeakHashMap<>();
        long checkpoints;
        int cursor;
        Batch active;
        boolean yielded;
        long requests;
        long progress;
        Session(MinecraftServer server) {
            for (ServerLevel level : server.getAllLevels()) levels.add(level);
        }
    }

    /**
     * Keyed by server instance identity; stopped drops the session when that server stops.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new java.util.IdentityHashMap<>();

    static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }

    static void bind(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, NpcCookingClaims.Claim claim) {
        // Nothing is stored without background permission or when the claim already has a domain.
        // JSON over 4096 characters is not stored, and runtime failures leave the claim unchanged.
        if (!npc.backgroundPermission() || !claim.backgroundDomain.isEmpty()) return;
        try {
            NpcWorkDomainRegistry.Domain domain = NpcWorkDomainRegistry.compile(entry, NpcActorAuthorityService.location(npc));
            String json = NpcSettings.GSON.toJson(domain);
            if (json.length() <= 4096) {
                claim.backgroundDomain = json;
                NpcCookingClaims.get((ServerLevel) npc.level()).changed();
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * True only while this owner's batch is active and the broker still holds access for it.
     */
    static boolean holds(MinecraftServer server, UUID owner) {
        Session s = SERVERS.get(server);
        return s != null && s.active != null && s.active.owner.equals(owner)
                && NpcWorldAccessBroker.contains(server, owner);
    }

    /**
     * Access is cancelled at once, and the yielded flag makes the next tick end the batch.
     */
    static void yield(MinecraftServer server, UUID owner) {
        Session s = SERVERS.get(server);
        if (s != null && s.active != null && s.active.owner.equals(owner)) {
            s.yielded = true;
            NpcWorldAccessBroker.cancel(server, owner);
        }
    }

    private static boolean authorized(MinecraftServer server, Batch b) {
        NpcActorAuthorityPolicy.State state = NpcActorAuthorityService.store(server).state(b.owner);
        // The claim must belong to the owner, and the owner's authority must be stable and held as
        // a virtual NPC. The owner must also be cleared for background work, not busy with native
        // work, and not suspended.
        return b.claim.owner.equals(b.owner.toString()) && state != null && state.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                && NpcBackgroundExecutionService.backgroundAuthorized(server, b.owner)
                && !NpcNativeWorkService.busy(server, b.owner)
                && !NpcWorkExecution.suspended(server, b.owner);
    }

    private static boolean pending(NpcCookingClaims.Claim c) {
        // Waiting for output, attached, with items left, under its total, and carrying a stored
        // domain.
        return "WAIT".equals(c.phase) && !c.detached && c.remaining > 0 && c.produced < c.total && !c.backgroundDomain.isEmpty();
    }

    private static String key(Batch b) { return b.owner + "/" + b.claim.batch; }

    private static void finish(MinecraftServer server, Session s) {
        Batch b = s.active;
        if (b == null) return;
        NpcWorldAccessBroker.cancel(server, b.owner);
        // The retry map holds at most 128 entries. At the limit, the oldest insertion is evicted
        // before the new deadline is added.
        if (s.retry.size() >= 128) s.retry.remove(s.retry.keySet().iterator().next());
        s.retry.put(key(b), server.overworld().getGameTime() + 200L);
        s.active = null;
        s.yielded = false;
    }

    static void progress(ServerLevel level, NpcCookingClaims.Claim claim) {
        Session s = SERVERS.get(level.getServer());
        Batch b = s == null ? null : s.active;
        // Progress counts only for the very claim object of the active batch on the same level
        // while access is ready.
        if (b != null && b.level == level && b.claim == claim
                && NpcWorldAccessBroker.ready(level.getServer(), b.owner, b.domain.id())) {
            NpcWorldAccessBroker.machineProgress(level.getServer(), b.owner, b.domain.id());
            s.progress += 1L;
        }
    }

    static void changed(NpcCookingStation station) {
        // Only stations under a cooking lease with a block entity are tracked.
        if (!NpcWorldAccessBroker.cookingLease(station.level, station.position)
                || !(station.entity instanceof BlockEntity entity)) return;
        Session s = SERVERS.computeIfAbsent(station.level.getServer(), Session::new);
        // Beyond 128 tracked entities, a new one is marked changed at once and counted, instead of
        // being deferred.
        if (s.dirty.size() >= 128 && !s.dirty.containsKey(entity)) {
            entity.setChanged();
            s.checkpoints += 1L;
            return;
        }
        s.dirty.put(entity, Boolean.TRUE);
    }

    /**
     * Marks every dirty entity inside the domain on this level as changed and removes it. Removed
     * entities are dropped silently. A failure faults the claim at that position and the entity is
     * still removed.
     */
    static void beforeRelease(ServerLevel level, NpcWorkDomainRegistry.Domain domain) {
        Session s = SERVERS.get(level.getServer());
        if (s == null) return;
        for (var it = s.dirty.keySet().iterator(); it.hasNext();) {
            BlockEntity entity = it.next();
            if (entity == null || entity.isRemoved()) { it.remove(); continue; }
            if (entity.getLevel() == level && domain.contains(entity.getBlockPos())) {
                try {
                    entity.setChanged();
                    s.checkpoints += 1L;
                } catch (RuntimeException failure) {
                    NpcCookingClaims.Claim c = NpcCookingClaims.get(level).at(entity.getBlockPos(), level.getGameTime());
                    if (c != null) NpcCookingClaims.get(level).fault(c, "saving_unavailable", false);
                    LorvifenNpc.LOGGER.warn("Cooking progress could not be checkpointed; original native state retained", failure);
                }
                it.remove();
            }
        }
    }

    static void tick(MinecraftServer server) {
        Session s = SERVERS.computeIfAbsent(server, Session::new);
        long now = server.overworld().getGameTime();
        if (s.active != null) {
            Batch b = s.active;
            if (s.yielded || !authorized(server, b) || !pending(b.claim)
                    || NpcCookingClaims.get(b.level).at(b.point, now) != b.claim) { finish(server, s); return; }
            if (!NpcWorldAccessBroker.contains(server, b.owner)) { finish(server, s); return; }
            // The batch is kept but waits while access is granted yet not ready.
            if (!NpcWorldAccessBroker.ready(server, b.owner, b.domain.id())) return;
            try {
                NpcCookingStation station = NpcCookingStation.find(b.level, b.point);
                NpcCookingRecipes.Recipe recipe = NpcCookingRecipes.find(b.level, b.claim.recipe);
                if (station == null || recipe == null || !station.hooked()
                        || !recipe.definition().equals(b.claim.definition)) {
                    NpcCookingClaims.get(b.level).fault(b.claim, "integration", false); finish(server, s); return;
                }
                String problem = NpcCookingSafety.inspect(station, b.claim, recipe);
                // A safety problem faults the claim, but the recipe gate is still touched. The
                // pending check below then ends the batch.
                if (!problem.isEmpty()) NpcCookingClaims.get(b.level).fault(b.claim, problem, false);
                NpcCookingRecipeGate.touch(station, b.claim);
                // The batch also ends when the station is not heated or reports no progress.
                if (!pending(b.claim) || !station.heated() || station.progress().isEmpty()) finish(server, s);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError invalid) {
                NpcCookingClaims.get(b.level).fault(b.claim, "integration", false); finish(server, s);
            }
            return;
        }
        if (s.levels.isEmpty() || NpcGlobalStore.get(server).backgroundWork.domains == 0) return;
        // Round-robin over the captured levels. With 3 levels, cursor values 0, 1, 2, 3 visit
        // levels 0, 1, 2, 0, and the cursor wraps to 0 at Integer.MAX_VALUE.
        ServerLevel level = s.levels.get(s.cursor++ % s.levels.size());
        if (s.cursor == Integer.MAX_VALUE) s.cursor = 0;
        Map.Entry<BlockPos, NpcCookingClaims.Claim> entry = NpcCookingClaims.get(level).nextBackground();
        if (entry == null || !pending(entry.getValue())) return;
        NpcCookingClaims.Claim c = entry.getValue();
        try {
            UUID owner = UUID.fromString(c.owner);
            NpcWorkDomainRegistry.Domain original = NpcSettings.GSON.fromJson(c.backgroundDomain, NpcWorkDomainRegistry.Domain.class);
            // The stored domain must be a COOK domain that contains the claim position and lies in
            // this level's dimension; otherwise the claim is skipped without a fault.
            if (original == null || !original.kind().equals("COOK") || !original.contains(entry.getKey())
                    || !original.center().dimension().equals(level.dimension().identifier().toString())) return;
            // Each batch gets its own COOK_MACHINE domain with the original bounds and an id
            // hashed from the original id and batch.
            NpcWorkDomainRegistry.Domain domain = new NpcWorkDomainRegistry.Domain(
                    NpcWorkExecution.hash(original.id() + "/machine/" + c.batch), original.center(), "COOK_MACHINE",
                    original.minX(), original.maxX(), original.minY(), original.maxY(), original.minZ(), original.maxZ());
            Batch b = new Batch(level, entry.getKey(), c, owner, domain);
            // Skipped while a retry deadline is pending, authority fails, or the owner already
            // holds broker access.
            if (s.retry.getOrDefault(key(b), 0L) > now || !authorized(server, b)
                    || NpcWorldAccessBroker.contains(server, owner)) return;
            NpcActorAuthorityPolicy.State state = NpcActorAuthorityService.store(server).state(owner);
            // authorized has already required a non-null state, so its epoch and settings revision
            // can be passed. The batch becomes active only if the request succeeds.
            if (NpcWorldAccessBroker.request(server, owner, state.token().epoch(), state.settingsRevision(), domain, true)) {
                s.active = b;
                s.requests++;
            }
        } catch (RuntimeException invalid) {
            NpcCookingClaims.get(level).fault(c, "integration", false);
        }
    }

    /**
     * Reports inactive when no session exists; otherwise 0 or 1 active batch and the counters.
     */
    static String diagnostics(MinecraftServer server) {
        Session s = SERVERS.get(server);
        return s == null ? "cookingMachines=inactive" : "cookingMachines=" + (s.active == null ? 0 : 1)
                + ",cookingMachineRequests=" + s.requests + ",cookingMachineProgress=" + s.progress
                + ",cookingProgressCheckpoints=" + s.checkpoints;
    }

    private NpcCookingBackgroundService() {}
}
