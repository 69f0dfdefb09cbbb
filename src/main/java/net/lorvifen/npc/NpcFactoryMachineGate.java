/*
 * Decides, on the server, whether a leased machine block entity may tick or press, and keeps a
 * per-level record of the positions it let through. allows, pressing and acceptingPress are entry
 * points that pass natural or unleased positions and route leased press and depot machines to
 * allowsMachine, which checks the batch's owner, authorization, observation and a kinetic proof.
 * Each admitted position goes into TOUCHED. after and afterPressing re-observe batches at those
 * positions, and beforeRelease and cleanupReady use the same set when a domain is released. Proof
 * results are cached per level and batch id for one game tick.
 */
package net.lorvifen.npc;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.lorvifen.npc.core.NpcMethodCache;
import net.lorvifen.npc.core.NpcWorkDomainPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.phys.AABB;

public final class NpcFactoryMachineGate {
    /**
     * One cached proof outcome. tick and domain decide whether it can be reused, and reason is
     * empty when valid.
     */
    private record Proof(long tick, String domain, boolean valid, String reason) {
    }

    /**
     * Weak keys let an unloaded level drop out. Each inner map is keyed by batch id and cleared
     * whole once it reaches 128 entries.
     */
    private static final Map<ServerLevel, Map<String, Proof>> PROOFS = new WeakHashMap<>();
    /**
     * Positions admitted by allowsMachine, kept in insertion order and capped at 128 per level.
     */
    private static final Map<ServerLevel, Set<BlockPos>> TOUCHED = new WeakHashMap<>();
    // Caches the "blockEntity" field of a behaviour class, searched up the class hierarchy.
    private static final ClassValue<Optional<Field>> OWNER = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            // Walks up the superclass chain, so an inherited field is found. The nearest
            // declaration wins.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField("blockEntity");
                    field.setAccessible(true);
                    return Optional.of(field);
                } catch (final NoSuchFieldException ignored) {
                }
            }
            return Optional.empty();
        }
    };

    /**
     * Returns null when no such field exists, its value is not a BlockEntity, or reading it
     * throws.
     */
    private static BlockEntity owner(Object behaviour) {
        try {
            Field field = OWNER.get(behaviour.getClass()).orElse(null);
            return field == null ? null : field.get(behaviour) instanceof BlockEntity entity ? entity : null;
        } catch (IllegalAccessException | RuntimeException unknown) {
            return null;
        }
    }

    /**
     * True only when the pressing behaviour is the hook type and points back to this same press.
     * Any reflective failure yields false, so the press's tick is refused.
     */
    static boolean hooked(BlockEntity press) {
        try {
            Object behaviour = NpcMethodCache.invoke(press, "getPressingBehaviour");
            return behaviour instanceof NpcFactoryPressingHook && owner(behaviour) == press;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
            return false;
        }
    }

    /**
     * Exact class-name match under two package roots, so subclasses of these machines are not
     * treated as devices.
     */
    private static boolean device(BlockEntity entity) {
        String n = entity.getClass().getName();
        return n.equals("com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity")
                || n.equals("com.zurrtum.create.content.kinetics.press.MechanicalPressBlockEntity")
                || n.equals("com.simibubi.create.content.logistics.depot.DepotBlockEntity")
                || n.equals("com.zurrtum.create.content.logistics.depot.DepotBlockEntity");
    }

    private static boolean create(BlockEntity entity) {
        String n = entity.getClass().getName();
        return n.startsWith("com.simibubi.create.") || n.startsWith("com.zurrtum.create.");
    }

    /**
     * Reads a public "running" field. If the read fails, it reports running, which makes
     * emptyInitialization refuse.
     */
    static boolean running(BlockEntity press) {
        try {
            Object behaviour = NpcMethodCache.invoke(press, "getPressingBehaviour");
            Field field = behaviour.getClass().getField("running");
            return field.getBoolean(behaviour);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unsupported) {
            return true;
        }
    }

    /**
     * Admits a machine that has no batch only when the lease is active with a process kind, the
     * depot reads as empty, a press is not running, and no live item entity lies nearby.
     */
    private static boolean emptyInitialization(ServerLevel level, BlockEntity entity, NpcWorldAccessBroker.BlockLease lease) {
        if (!lease.active() || lease.domain() == null || !Set.of("CREATE_PROCESS", "CREATE_PROCESS_MACHINE", "CREATE_PROCESS_ORDER")
                .contains(lease.domain().kind())) {
            return false;
        }
        // For a press, the depot is two blocks below. A press at y=70 checks y=68.
        BlockPos depot = entity.getClass().getName().endsWith(".press.MechanicalPressBlockEntity")
                ? entity.getBlockPos().below(2)
                : entity.getBlockPos();
        NpcCreateDepotContents.View view = NpcCreateDepotContents.read(NpcFactoryMachines.peek(level, depot));
        if (view == null || !view.empty()) {
            return false;
        }
        if (entity.getClass().getName().endsWith(".press.MechanicalPressBlockEntity") && running(entity)) {
            return false;
        }
        // AABB(depot) spans one block, and the inflate widens it by 1 on x and z and by 2 on y.
        // For a depot at y=68 the box covers y 66 to 71.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(depot).inflate(1.0D, 2.0D, 1.0D),
                e -> !e.isRemoved()).isEmpty();
    }

    /**
     * Reuses the cached result only for the same game tick and domain id. Otherwise it recomputes,
     * recording the recipe failure first and the kinetic status second.
     */
    static boolean proof(ServerLevel level, NpcCreateFactoryBatch batch, NpcWorkDomainRegistry.Domain domain) {
        Map<String, Proof> map = PROOFS.computeIfAbsent(level, k -> new HashMap<>());
        Proof previous = map.get(batch.id);
        long tick = level.getGameTime();
        if (previous != null && previous.tick == tick && previous.domain.equals(domain.id())) {
            return previous.valid;
        }
        boolean recipe = NpcFactoryMachines.recipe(level, batch);
        BlockEntity press = NpcFactoryMachines.peek(level, NpcFactoryMachines.pos(batch.press));
        boolean valid = recipe && NpcCreateKineticProof.factory(level, press, domain);
        String reason = valid ? "" : !recipe ? "recipe_definition_unverified" : NpcCreateKineticProof.factoryStatus(level, press);
        // Clearing drops every other batch's proof as well. Until they are recomputed, waiting
        // reports kinetic_initializing for them.
        if (map.size() >= 128) map.clear();
        map.put(batch.id, new Proof(tick, domain.id(), valid, reason));
        return valid;
    }

    /**
     * Gives the last recorded reason, which is empty after a valid proof and
     * "kinetic_initializing" when none has been recorded.
     */
    static String waiting(ServerLevel level, NpcCreateFactoryBatch batch) {
        Map<String, Proof> rows = PROOFS.get(level);
        Proof proof = rows == null ? null : rows.get(batch.id);
        return proof == null ? "kinetic_initializing" : proof.reason;
    }

    /**
     * Checks run in order. Non-server levels, unleased or natural positions, and classes outside
     * both package roots pass. A missing block entity is refused, logistics devices and other
     * non-device classes are delegated, a press needs only its hook, and a depot goes to
     * allowsMachine.
     */
    public static boolean allows(final Level world, final TickingBlockEntity ticker) {
        if (!(world instanceof ServerLevel level)) return true;
        NpcWorldAccessBroker.BlockLease lease = NpcWorldAccessBroker.blockLease(level, ticker.getPos());
        if (lease == null || lease.cause() == NpcWorkDomainPolicy.Cause.NATURAL) {
            return true;
        }
        BlockEntity entity = NpcFactoryMachines.peek(level, ticker.getPos());
        if (entity == null) return false;
        if (!create(entity)) return true;
        if (NpcCreateLogisticsProof.device(entity)) return NpcCreateLogisticsProof.initializes(level, entity, lease);
        if (!device(entity)) return NpcCreateKineticProof.primitive(entity,
                lease.domain() != null && lease.domain().kind().startsWith("CREATE_PROCESS"));
        if (entity.getClass().getName().endsWith(".press.MechanicalPressBlockEntity")) {
            return hooked(entity);
        }
        return allowsMachine(level, entity, lease);
    }

    private static boolean allowsMachine(ServerLevel level, BlockEntity entity, NpcWorldAccessBroker.BlockLease lease) {
        if (lease.domain() == null || !Set.of("CREATE_PROCESS", "CREATE_PROCESS_MACHINE", "CREATE_PROCESS_ORDER").contains(lease.domain().kind())) {
            return false;
        }
        BlockPos point = entity.getBlockPos();
        NpcFactoryBatches store = NpcFactoryBatches.get(level);
        // A quarantined store refuses every leased machine.
        if (store.quarantined()) return false;
        NpcCreateFactoryBatch batch = store.at(point);
        if (batch == null) return emptyInitialization(level, entity, lease);
        // The batch owner is compared with the lease owner's string form.
        if (lease.domain() == null || !batch.owner.equals(lease.owner().toString())
                || !NpcFactoryMachines.authorized(level, batch) || !NpcFactoryMachines.observe(level, batch)) {
            return false;
        }
        if (!proof(level, batch, lease.domain())) {
            return false;
        }
        boolean processing = batch.mayProcess(false, lease.active(), true, true, true, true);
        // Cleanup ticks are allowed once every output has been observed while the machine is not
        // yet quiet, in a late phase.
        boolean cleanup = batch.observed == batch.outputTotal && !batch.machineQuiet &&
                Set.of("OBSERVED", "DELIVER", "COMPLETE").contains(batch.phase);
        if (!processing && !cleanup) {
            return false;
        }
        Set<BlockPos> touched = TOUCHED.computeIfAbsent(level, k -> new LinkedHashSet<>());
        // When the set is full, the position is marked changed right away instead of being
        // recorded, so afterMachine and beforeRelease never see it.
        if (touched.size() >= 128) {
            entity.setChanged();
        } else {
            touched.add(entity.getBlockPos().immutable());
        }
        return true;
    }

    /**
     * Returns true to let pressing proceed. An unresolved owner, a non-server level, or an
     * unleased or natural position passes without checks.
     */
    public static boolean pressing(Object behaviour) {
        BlockEntity entity = owner(behaviour);
        if (entity == null) return true;
        if (!(entity.getLevel() instanceof ServerLevel level)) return true;
        NpcWorldAccessBroker.BlockLease lease = NpcWorldAccessBroker.blockLease(level, entity.getBlockPos());
        return (lease == null || lease.cause() == NpcWorkDomainPolicy.Cause.NATURAL) || allowsMachine(level, entity, lease);
    }

    /**
     * A leased press accepts only in BELT mode with an active lease and a WAIT batch that
     * allowsMachine admits. The depot must also hold a stack whose fingerprint equals the batch
     * input.
     */
    public static boolean acceptingPress(Object behaviour, Object mode) {
        BlockEntity entity = owner(behaviour);
        if (entity == null) return true;
        if (!(entity.getLevel() instanceof ServerLevel level)) return true;
        NpcWorldAccessBroker.BlockLease lease = NpcWorldAccessBroker.blockLease(level, entity.getBlockPos());
        if (lease == null || lease.cause() == NpcWorkDomainPolicy.Cause.NATURAL) return true;
        if (!(mode instanceof Enum<?> value) || !value.name().equals("BELT") || !lease.active()) return false;
        NpcCreateFactoryBatch batch = NpcFactoryBatches.get(level).at(entity.getBlockPos());
        if (batch == null || !batch.phase.equals("WAIT") || !allowsMachine(level, entity, lease)) return false;
        NpcCreateDepotContents.View view = NpcCreateDepotContents.read(NpcFactoryMachines.peek(level, NpcFactoryMachines.pos(batch.depot)));
        if (view == null) return false;
        for (final ItemStack stack : view.items()) {
            if (NpcFactoryMachines.fingerprint(level, stack).equals(batch.inputFingerprint)) return true;
        }
        return false;
    }

    /**
     * Runs after a press step so its batch is re-observed.
     */
    public static void afterPressing(Object behaviour) {
        BlockEntity entity = owner(behaviour);
        if (entity != null && entity.getLevel() instanceof ServerLevel level) {
            afterMachine(level, entity.getBlockPos());
        }
    }

    public static void after(final Level world, final TickingBlockEntity ticker) {
        if (world instanceof ServerLevel level) {
            afterMachine(level, ticker.getPos());
        }
    }

    /**
     * Only positions previously admitted are re-observed. Others return at once.
     */
    private static void afterMachine(ServerLevel level, BlockPos point) {
        Set<BlockPos> touched = TOUCHED.get(level);
        if (touched == null || !touched.contains(point)) return;
        NpcCreateFactoryBatch batch = NpcFactoryBatches.get(level).at(point);
        if (batch != null) NpcFactoryMachines.observe(level, batch);
    }

    /**
     * Marks each touched position inside the domain changed and removes it. Removing through the
     * iterator avoids a concurrent modification during the loop.
     */
    static void beforeRelease(ServerLevel level, NpcWorkDomainRegistry.Domain domain) {
        Set<BlockPos> touched = TOUCHED.get(level);
        if (touched == null) return;
        for (final Iterator<BlockPos> it = touched.iterator(); it.hasNext();) {
            final BlockPos point = it.next();
            if (!domain.contains(point)) continue;
            BlockEntity entity = NpcFactoryMachines.peek(level, point);
            if (entity != null) {
                entity.setChanged();
            }
            it.remove();
        }
    }

    /**
     * False while any touched batch in the domain is fault-free, fully observed and not yet quiet,
     * which means cleanup ticks are still pending.
     */
    static boolean cleanupReady(ServerLevel level, NpcWorkDomainRegistry.Domain domain) {
        Set<BlockPos> touched = TOUCHED.get(level);
        if (touched == null) return true;
        for (final BlockPos point : touched) {
            if (!domain.contains(point)) continue;
            NpcCreateFactoryBatch b = NpcFactoryBatches.get(level).at(point);
            if (b != null && b.fault.isEmpty() && b.observed == b.outputTotal && !b.machineQuiet) return false;
        }
        return true;
    }

    /**
     * Static-only holder, never instantiated.
     */
    private NpcFactoryMachineGate() {
    }
}
