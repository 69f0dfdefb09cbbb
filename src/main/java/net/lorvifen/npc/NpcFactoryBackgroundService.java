/*
 * Runs background machine work for factory batches, one active batch per server. Each tick either
 * watches the active batch or picks a new one. The active batch is finished once it yields, loses
 * authority, stops being pending, is replaced in the level store, or loses its broker grant.
 * Otherwise the session moves round-robin through the levels, takes the next background batch from
 * NpcFactoryBatches, derives a machine domain and asks NpcWorldAccessBroker for access. Press
 * state is read by reflection and counted as progress for diagnostics. finish puts the batch on a
 * retry cooldown. stopped is the only thing that drops a server's session.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NpcFactoryBackgroundService {
    /**
     * Per-server state. levels is fixed when the session is created, and retry maps a batch id to
     * the game time before which it is not picked again.
     */
    private static final class Session {
        final List<ServerLevel> levels = new ArrayList<>();
        final LinkedHashMap<String, Long> retry = new LinkedHashMap<>();
        int cursor;
        Batch active;
        boolean yielded;
        String observed = "";
        String waiting = "";
        long requests;
        long progress;

        Session(MinecraftServer server) {
            for (ServerLevel level : server.getAllLevels()) {
                levels.add(level);
            }
        }
    }

    /**
     * Keyed by server instance identity, not equals.
     */
    private static final Map<MinecraftServer, Session> SERVERS = new IdentityHashMap<>();

    static void stopped(MinecraftServer server) {
        SERVERS.remove(server);
    }

    /**
     * True only when the actor owns the active batch and the broker still holds its grant.
     */
    static boolean holds(MinecraftServer server, UUID actor) {
        Session s = SERVERS.get(server);
        return s != null && s.active != null && s.active.owner.equals(actor)
                && NpcWorldAccessBroker.contains(server, actor);
    }

    /**
     * Cancels the broker grant at once, and the next tick finishes the batch because of the
     * yielded flag.
     */
    static void yield(MinecraftServer server, UUID actor) {
        Session s = SERVERS.get(server);
        if (s != null && s.active != null && s.active.owner.equals(actor)) {
            s.yielded = true;
            NpcWorldAccessBroker.cancel(server, actor);
        }
    }

    /**
     * Pending means no fault, all inputs inserted and a domain set, and then either WAIT, or
     * OBSERVED, DELIVER or COMPLETE while the machine is not yet quiet.
     */
    private static boolean pending(NpcCreateFactoryBatch b) {
        return b.fault.isEmpty() && b.inserted == b.inputTotal && !b.domain.isEmpty()
                && (b.phase.equals("WAIT") || (!b.machineQuiet
                && Set.of("OBSERVED", "DELIVER", "COMPLETE").contains(b.phase)));
    }

    /**
     * Needs the owner's authority token to be of the virtual owner kind, the machines to be
     * authorized and no native work running for the owner.
     */
    private static boolean authorized(MinecraftServer server, Batch b) {
        var state = NpcActorAuthorityService.store(server).state(b.owner);
        return state != null
                && state.token().owner() == NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                && NpcFactoryMachines.authorized(b.level, b.value)
                && !NpcNativeWorkService.busy(server, b.owner);
    }

    private static void finish(MinecraftServer server, Session s) {
        Batch b = s.active;
        if (b == null) return;
        NpcWorldAccessBroker.cancel(server, b.owner);
        // Bounded retry cooldown, oldest entry evicted first
        if (s.retry.size() >= 128) s.retry.remove(s.retry.keySet().iterator().next());
        // The batch cannot be picked again for 200 game ticks after it finishes.
        s.retry.put(b.value.id, server.overworld().getGameTime() + 200L);
        s.active = null;
        s.yielded = false;
        s.observed = "";
    }

    // Reads the press state reflectively; empty when unavailable
    private static String progress(ServerLevel level, NpcCreateFactoryBatch b) {
        BlockEntity press = NpcFactoryMachines.peek(level, NpcFactoryMachines.pos(b.press));
        if (press == null) return "";
        try {
            Object behaviour = NpcMethodCache.invoke(press, "getPressingBehaviour");
            // Joins runningTicks, running and the batch's observed value, so a change in any of
            // the three counts as a new observation.
            return behaviour.getClass().getField("runningTicks").getInt(behaviour) + "/"
                    + behaviour.getClass().getField("running").getBoolean(behaviour) + "/" + b.observed;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            return "";
        }
    }

    static void tick(MinecraftServer server) {
        Session s = SERVERS.computeIfAbsent(server, Session::new);
        long now = server.overworld().getGameTime();
        if (s.active != null) {
            Batch b = s.active;
            // The != check compares instances, so a batch replaced under the same id in the level
            // store also ends the session.
            if (s.yielded || !authorized(server, b) || !pending(b.value)
                    || NpcFactoryBatches.get(b.level).find(b.value.id) != b.value
                    || !NpcWorldAccessBroker.contains(server, b.owner)) {
                finish(server, s);
                return;
            }
            // Waits, without finishing, until the broker grant for this domain is ready.
            if (!NpcWorldAccessBroker.ready(server, b.owner, b.domain.id())) return;
            if (!NpcFactoryMachines.observe(b.level, b.value)) {
                // finish does not clear waiting, so this reason stays visible in diagnostics.
                s.waiting = "original_batch_changed";
                finish(server, s);
                return;
            }
            if (!NpcFactoryMachineGate.proof(b.level, b.value, b.domain)) {
                s.waiting = NpcFactoryMachineGate.waiting(b.level, b.value);
                return;
            }
            s.waiting = "";
            String current = progress(b.level, b.value);
            if (!current.isEmpty() && !current.equals(s.observed)) {
                // The first reading only sets a baseline; only later changes count as progress.
                if (!s.observed.isEmpty()) {
                    NpcWorldAccessBroker.machineProgress(server, b.owner, b.domain.id());
                    s.progress++;
                }
                s.observed = current;
            }
            // The observation step may have moved the batch out of pending, so it is checked
            // again.
            if (!pending(b.value)) finish(server, s);
            return;
        }
        if (s.levels.isEmpty()) return;
        if (NpcGlobalStore.get(server).backgroundWork.domains == 0) return;
        // Post-increment round-robin: with 3 levels and cursor 4 this picks index 1 and leaves
        // cursor at 5. Resetting at Integer.MAX_VALUE keeps the index from going negative.
        ServerLevel level = s.levels.get(s.cursor++ % s.levels.size());
        if (s.cursor == Integer.MAX_VALUE) s.cursor = 0;
        NpcCreateFactoryBatch value = NpcFactoryBatches.get(level).nextBackground();
        // Only one batch from one level is looked at per tick.
        if (value == null || !pending(value)) return;
        try {
            UUID owner = UUID.fromString(value.owner);
            NpcWorkDomainRegistry.Domain original = NpcSettings.GSON.fromJson(
                    value.domain, NpcWorkDomainRegistry.Domain.class);
            // The stored domain must be CREATE_PROCESS, contain both the depot and the press, and
            // be in this level's dimension; if not, the batch is skipped without a fault.
            if (original == null || !original.kind().equals("CREATE_PROCESS")
                    || !original.contains(NpcFactoryMachines.pos(value.depot))
                    || !original.contains(NpcFactoryMachines.pos(value.press))
                    || !original.center().dimension().equals(level.dimension().identifier().toString())) {
                return;
            }
            // The machine domain keeps the original bounds and center, but gets its own id, hashed
            // from the original id and the batch id, and kind CREATE_PROCESS_MACHINE.
            NpcWorkDomainRegistry.Domain domain = new NpcWorkDomainRegistry.Domain(
                    NpcWorkExecution.hash(original.id() + "/factory/" + value.id),
                    original.center(), "CREATE_PROCESS_MACHINE", original.minX(), original.maxX(),
                    original.minY(), original.maxY(), original.minZ(), original.maxZ());
            Batch b = new Batch(level, value, owner, domain);
            // Skipped while cooling down, when not authorized, or when the owner already holds
            // some broker grant.
            if (s.retry.getOrDefault(value.id, 0L) > now || !authorized(server, b)
                    || NpcWorldAccessBroker.contains(server, owner)) return;
            var state = NpcActorAuthorityService.store(server).state(owner);
            // The batch becomes active only if the broker accepts the request.
            if (NpcWorldAccessBroker.request(server, owner, state.token().epoch(),
                    state.settingsRevision(), domain, true)) {
                s.active = b;
                s.requests++;
            }
        } catch (RuntimeException invalid) {
            // Any runtime failure here, such as a bad owner UUID or bad domain JSON, marks the
            // batch as faulted.
            NpcFactoryBatches.get(level).fault(value, "factory_background_definition");
        }
    }

    static String diagnostics(MinecraftServer server) {
        Session s = SERVERS.get(server);
        return s == null ? "factoryMachines=inactive" : "factoryMachines=" + (s.active == null ? 0 : 1)
                + ",factoryMachineRequests=" + s.requests + ",factoryMachineProgress=" + s.progress
                + ",factoryMachineWait=" + s.waiting;
    }

    private record Batch(ServerLevel level, NpcCreateFactoryBatch value, UUID owner,
                         NpcWorkDomainRegistry.Domain domain) {}

    private NpcFactoryBackgroundService() {}
}
