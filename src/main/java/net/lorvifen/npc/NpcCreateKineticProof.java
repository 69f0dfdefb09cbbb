/*
 * Decides, by reflecting on the kinetic block entities of the com.simibubi.create or
 * com.zurrtum.create packages, whether a small rotation network lies wholly inside the 3x3 chunk
 * area around a work domain's center chunk, so that background NPC work on it can be allowed.
 * inspect walks the network breadth-first from one block entity, following source links, network
 * member tables and the 26 surrounding blocks, and fails on anything unloaded, too large, outside
 * that area or missing from its allow lists; allows and factory call it, and factoryStatus reports
 * the same reflected state as text. touch records sampled block entities per level in a bounded
 * table, which beforeRelease and cleanupReady then use for the chunks around a domain. Reflection
 * failures end in false or a status string, never an exception.
 */
package net.lorvifen.npc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcKineticSessionPolicy;
import net.lorvifen.npc.core.NpcWorkDomainPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

final class NpcCreateKineticProof {
    /**
     * Largest number of distinct block entities a proof may visit; it also bounds the saved
     * network size, the member and source counts, and the queue (times 32).
     */
    private static final int LIMIT = 64;

    /**
     * Resolves the registered hand crank block, takes the package root in front of
     * ".content.kinetics." in its class name, accepts only the two known roots, and then builds an
     * Access for that root's HandCrankBlockEntity; any lookup failure means false, so true means
     * every reflected field was found.
     */
    static boolean available() {
        var id = Identifier.tryParse("create:hand_crank");
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return false;
        try {
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            var name = block.getClass().getName();
            int split = name.indexOf(".content.kinetics.");
            if (split < 0) return false;
            var root = name.substring(0, split);
            if (!root.equals("com.simibubi.create") && !root.equals("com.zurrtum.create")) return false;
            new Access(Class.forName(root + ".content.kinetics.crank.HandCrankBlockEntity", false, block.getClass().getClassLoader()));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Weakly keyed by level, so an unloaded level's table can be collected; each inner map keeps
     * insertion order, and its values are weak references, so a recorded block entity is not kept
     * alive by this table.
     */
    private static final Map<ServerLevel, LinkedHashMap<BlockPos, WeakReference<BlockEntity>>> TOUCHED = new WeakHashMap<>();

    /**
     * Only server-side block entities are recorded; the position is copied with immutable() so a
     * later change to a mutable position cannot corrupt the key.
     */
    static void touch(NpcCreateKinetics.Sample sample) {
        if (sample.entity() instanceof BlockEntity entity
            && entity.getLevel() instanceof ServerLevel level) {
            // The map is ordered by insertion and a put on an existing key keeps its place, so at
            // the 128-entry limit the first entry recorded goes first, not the least recently
            // touched one.
            var rows = TOUCHED.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
            // Evict the oldest entry once the per-level table is full.
            if (rows.size() >= 128 && !rows.containsKey(entity.getBlockPos())) rows.remove(rows.keySet().iterator().next());
            rows.put(entity.getBlockPos().immutable(), new WeakReference<>(entity));
        }
    }

    /**
     * Run before a domain is released: dead or removed entries are dropped anywhere in the level,
     * while every live entry whose chunk is within one chunk of the domain center in x and z is
     * removed after marking it changed.
     */
    static void beforeRelease(ServerLevel level, NpcWorkDomainRegistry.Domain domain) {
        var rows = TOUCHED.get(level); if (rows == null) return;
        Iterator<Map.Entry<BlockPos, WeakReference<BlockEntity>>> iterator = rows.entrySet().iterator();
        while (iterator.hasNext()) {
            var row = iterator.next();
            var entity = row.getValue().get();
            // Removing through the iterator is the only way to drop entries while walking a
            // LinkedHashMap without a ConcurrentModificationException.
            if (entity == null || entity.isRemoved()) { iterator.remove(); continue; }
            // Block x and z become chunk coordinates with floorDiv, so x = -1 falls in chunk -1,
            // not 0; the long cast keeps the subtraction from overflowing.
            if (Math.abs((long) Math.floorDiv(row.getKey().getX(), 16) - domain.center().x()) <= 1
                && Math.abs((long) Math.floorDiv(row.getKey().getZ(), 16) - domain.center().z()) <= 1) {
                // setChanged is called only when the loaded chunk still holds this same instance,
                // so a stale object for a replaced or reloaded block is never marked.
                if (peek(level, row.getKey()) == entity) entity.setChanged();
                iterator.remove();
            }
        }
    }

    /**
     * True when the level has no table or every live, still-loaded recorded entity near the domain
     * passes the session policy; rows are read here and never removed.
     */
    static boolean cleanupReady(ServerLevel level, NpcWorkDomainRegistry.Domain domain) {
        var rows = TOUCHED.get(level); if (rows == null) return true;
        for (var row : rows.entrySet()) {
            if (Math.abs((long) Math.floorDiv(row.getKey().getX(), 16) - domain.center().x()) > 1
                || Math.abs((long) Math.floorDiv(row.getKey().getZ(), 16) - domain.center().z()) > 1) continue;
            var entity = row.getValue().get();
            if (entity == null || entity.isRemoved()) continue;
            // Entries whose chunk is unloaded or whose block was replaced are skipped and do not
            // hold cleanup back.
            if (peek(level, row.getKey()) != entity) continue;
            // A null sample counts as not ready, so the caller waits rather than releasing a
            // network it could not read.
            var sample = NpcCreateKinetics.sample(level, row.getKey(), 0F);
            var cell = new NpcWorkDomainPolicy.Cell(level.dimension().identifier().toString(),
                Math.floorDiv(row.getKey().getX(), 16), Math.floorDiv(row.getKey().getZ(), 16));
            // Manual use only counts when the chunk's ticket cause is NATURAL.
            var manual = NpcKineticWorkLeases.manualBusy(level, row.getKey())
                && NpcDomainTickets.cause(level, cell) == NpcWorkDomainPolicy.Cause.NATURAL;
            if (sample == null || !NpcKineticSessionPolicy.cleanupReady(sample.inUse(), manual)) return false;
        }
        return true;
    }

    /**
     * Allowed registry paths in the "create" namespace; primitive also admits the sixteen dyed
     * valve handles and, in factory mode, the press and creative motor.
     */
    private static final Set<String> BLOCKS = Set.of(
        "shaft", "cogwheel", "large_cogwheel", "gearbox", "vertical_gearbox", "clutch",
        "gearshift", "andesite_encased_shaft", "brass_encased_shaft",
        "andesite_encased_cogwheel", "brass_encased_cogwheel",
        "andesite_encased_large_cogwheel", "brass_encased_large_cogwheel",
        "hand_crank", "copper_valve_handle"
    );
    /**
     * Allowed class-name tails, the part after ".content.kinetics."; the block id is checked
     * separately.
     */
    private static final Set<String> TYPES = Set.of(
        "base.KineticBlockEntity", "simpleRelays.SimpleKineticBlockEntity",
        "simpleRelays.BracketedKineticBlockEntity", "gearbox.GearboxBlockEntity",
        "transmission.ClutchBlockEntity", "transmission.GearshiftBlockEntity",
        "crank.HandCrankBlockEntity", "crank.ValveHandleBlockEntity"
    );

    /**
     * Reflected handles for one package root: the instance fields network, source and networkSize
     * on its KineticBlockEntity, and the static networks field of its TorquePropagator.
     */
    private static final class Access {
        final Field network, source, size;
        final Field networks;
        final Class<?> base;
        Access(Class<?> type) throws ReflectiveOperationException {
            Class<?> found = null;
            // Climbs the superclass chain until it meets either root's KineticBlockEntity; any
            // other class gets NoSuchFieldException, which every caller catches.
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                if (current.getName().equals("com.simibubi.create.content.kinetics.base.KineticBlockEntity")
                    || current.getName().equals("com.zurrtum.create.content.kinetics.base.KineticBlockEntity")) {
                    found = current;
                    break;
                }
            }
            if (found == null) throw new NoSuchFieldException("kinetic_base");
            base = found;
            network = field(base, "network");
            source = field(base, "source");
            size = field(base, "networkSize");
            var root = base.getName().substring(0, base.getName().indexOf(".content.kinetics."));
            // The propagator is loaded with the inspected class's loader and not initialised, so
            // its root always matches the base found above.
            networks = field(Class.forName(root + ".content.kinetics.TorquePropagator", false, type.getClassLoader()), "networks");
        }
    }

    /**
     * Searches declared fields from the given class upward, so a subclass field shadows a
     * superclass field of the same name; the field is made accessible before return.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { var f = current.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * getChunkNow never loads a chunk, so an unloaded position gives null instead of forcing a
     * load.
     */
    private static BlockEntity peek(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Checks the whole superclass chain, so any subclass of either root's KineticBlockEntity
     * counts as kinetic.
     */
    private static boolean kinetic(Object value) {
        if (value == null) return false;
        for (Class<?> current = value.getClass(); current != null; current = current.getSuperclass())
            if (current.getName().endsWith(".content.kinetics.base.KineticBlockEntity")
                && (current.getName().startsWith("com.simibubi.create.")
                || current.getName().startsWith("com.zurrtum.create.")))
                return true;
        return false;
    }

    /**
     * Checks only the concrete class's package, unlike kinetic.
     */
    private static boolean create(Object value) {
        return value != null && (value.getClass().getName().startsWith("com.simibubi.create.")
            || value.getClass().getName().startsWith("com.zurrtum.create."));
    }

    /**
     * Both the class-name tail and the block id must be accepted; split + 18 skips
     * ".content.kinetics.", so "com.simibubi.create.content.kinetics.gearbox.GearboxBlockEntity"
     * gives "gearbox.GearboxBlockEntity".
     */
    static boolean primitive(BlockEntity entity, boolean factory) {
        var name = entity.getClass().getName();
        int split = name.indexOf(".content.kinetics.");
        if (split < 0 || !(TYPES.contains(name.substring(split + 18)) || factory
            && Set.of("press.MechanicalPressBlockEntity", "motor.CreativeMotorBlockEntity").contains(name.substring(split + 18)))) return false;
        var key = BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock());
        if (key == null || !key.getNamespace().equals("create")) return false;
        return BLOCKS.contains(key.getPath())
            || factory && Set.of("mechanical_press", "creative_motor").contains(key.getPath())
            || key.getPath().matches("(?:white|orange|magenta|light_blue|yellow|lime|pink|gray|light_gray|cyan|purple|blue|brown|green|red|black)_valve_handle");
    }

    /**
     * The position's chunk must lie in the 3x3 area around the domain center and must already be
     * loaded.
     */
    private static boolean inBudget(ServerLevel level, BlockPos pos, NpcWorkDomainRegistry.Domain domain) {
        return Math.abs((long) Math.floorDiv(pos.getX(), 16) - domain.center().x()) <= 1
            && Math.abs((long) Math.floorDiv(pos.getZ(), 16) - domain.center().z()) <= 1
            && level.getChunkSource().getChunkNow(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)) != null;
    }

    /**
     * Gives true at once when the NPC lacks background permission or its location is watched;
     * otherwise it needs a ready domain from the broker and a proof on the sampled block entity in
     * the NPC's own level.
     */
    static boolean allows(LorvifenNpcEntity npc, NpcCreateKinetics.Sample sample) {
        if (!(npc.level() instanceof ServerLevel level)) return false;
        if (!npc.backgroundPermission()
            || NpcBackgroundDefinition.watched(level, NpcActorAuthorityService.location(npc))) return true;
        var domain = NpcWorldAccessBroker.domain(npc.level().getServer(), npc.getUUID());
        if (domain == null || !NpcWorldAccessBroker.ready(npc.level().getServer(), npc.getUUID())) return false;
        return sample.entity() instanceof BlockEntity original && original.getLevel() == level
            && inspect(level, original, domain, false);
    }

    static boolean factory(ServerLevel level, BlockEntity original, NpcWorkDomainRegistry.Domain domain) {
        return original != null && domain != null && inspect(level, original, domain, true);
    }

    /**
     * Builds text such as
     * "kinetic_initializing[id=…;saved=3;members=3;sources=1;unloaded=0;capacity=0.0;stress=0.0]",
     * ending early with world_missing or network_missing; a non-kinetic class gives
     * "kinetic_api_unavailable:NoSuchFieldException".
     */
    static String factoryStatus(ServerLevel level, BlockEntity original) {
        if (original == null) return "kinetic_original_unavailable";
        try {
            var access = new Access(original.getClass());
            var id = access.network.get(original);
            var size = access.size.getInt(original);
            var status = "kinetic_initializing[id=" + id + ";saved=" + size;
            // The static networks value is a map from level to a map from network id to network
            // object.
            if (!(access.networks.get(null) instanceof Map<?, ?> worlds)
                || !(worlds.get(level) instanceof Map<?, ?> networks)) return status + ";world_missing]";
            var network = id == null ? null : networks.get(id);
            if (network == null) return status + ";network_missing]";
            var members = field(network.getClass(), "members").get(network);
            var sources = field(network.getClass(), "sources").get(network);
            return status + ";members=" + (members instanceof Map<?, ?> m ? m.size() : -1)
                + ";sources=" + (sources instanceof Map<?, ?> s ? s.size() : -1)
                + ";unloaded=" + field(network.getClass(), "unloadedMembers").get(network)
                + ";capacity=" + field(network.getClass(), "unloadedCapacity").get(network)
                + ";stress=" + field(network.getClass(), "unloadedStress").get(network) + "]";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
            return "kinetic_api_unavailable:" + unknown.getClass().getSimpleName();
        }
    }

    /**
     * Any single failed check ends the search with false; true needs the whole connected graph
     * reached from the original to pass.
     */
    private static boolean inspect(ServerLevel level, BlockEntity original, NpcWorkDomainRegistry.Domain domain, boolean factory) {
        try {
            var access = new Access(original.getClass());
            var pending = new ArrayDeque<BlockEntity>();
            // Identity set, so two block entity objects that compare equal are still counted
            // apart.
            Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            pending.add(original);
            while (!pending.isEmpty()) {
                var entity = pending.removeFirst();
                if (seen.contains(entity)) continue;
                // With 64 already seen, a 65th distinct entity fails the proof; the peek check
                // rejects objects no longer held by their loaded chunk.
                if (seen.size() >= LIMIT || !primitive(entity, factory)
                    || !inBudget(level, entity.getBlockPos(), domain)
                    || factory && !factoryPoint(entity.getBlockPos(), domain)
                    || peek(level, entity.getBlockPos()) != entity) return false;
                seen.add(entity);
                // A non-null source must be a position in the area whose loaded block entity is
                // kinetic; that parent is queued so the rotation source is proven too.
                var source = access.source.get(entity);
                if (source != null) {
                    if (!(source instanceof BlockPos pos) || !inBudget(level, pos, domain)) return false;
                    var parent = peek(level, pos); if (parent == null || !kinetic(parent)) return false;
                    pending.add(parent);
                }
                var id = access.network.get(entity);
                var savedSize = access.size.getInt(entity);
                // The saved size must be 0 to 64, and below it may not exceed the live member
                // count.
                if (savedSize < 0 || savedSize > LIMIT) return false;
                // A network id needs a live network in this level's table with nothing unloaded,
                // every member a block entity of the same base class, and every source also a
                // member.
                if (id != null) {
                    if (!(access.networks.get(null) instanceof Map<?, ?> worlds)
                        || !(worlds.get(level) instanceof Map<?, ?> networks)) return false;
                    var network = networks.get(id); if (network == null) return false;
                    // The network must be fully loaded: no unloaded members, capacity or stress.
                    if (((Number) field(network.getClass(), "unloadedMembers").get(network)).intValue() != 0
                        || ((Number) field(network.getClass(), "unloadedCapacity").get(network)).floatValue() != 0.0F
                        || ((Number) field(network.getClass(), "unloadedStress").get(network)).floatValue() != 0.0F) return false;
                    if (!(field(network.getClass(), "members").get(network) instanceof Map<?, ?> members)
                        || members.size() > LIMIT || savedSize > members.size()) return false;
                    if (!(field(network.getClass(), "sources").get(network) instanceof Map<?, ?> sources)
                        || sources.size() > LIMIT) return false;
                    for (var member : members.keySet()) {
                        if (!(member instanceof BlockEntity nativeEntity) || !access.base.isInstance(nativeEntity)) return false;
                        if (!seen.contains(nativeEntity) && !pending.contains(nativeEntity)) pending.add(nativeEntity);
                    }
                    for (var member : sources.keySet()) if (!members.containsKey(member)) return false;
                }
                // Visits all 27 positions of the surrounding cube, including the entity's own,
                // which is already seen and so skipped; any unloaded chunk in the cube fails the
                // proof.
                for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                    var point = entity.getBlockPos().offset(x, y, z);
                    var chunk = level.getChunkSource().getChunkNow(Math.floorDiv(point.getX(), 16), Math.floorDiv(point.getZ(), 16));
                    if (chunk == null) return false;
                    var neighbour = chunk.getBlockEntity(point); if (neighbour == null) continue;
                    // Kinetic neighbours must be in the area and are queued; any other block
                    // entity from those packages fails, except in factory mode a depot on a
                    // factory point.
                    if (kinetic(neighbour)) {
                        if (!inBudget(level, point, domain)) return false;
                        if (!seen.contains(neighbour)) pending.add(neighbour);
                    } else if (create(neighbour) && (!factory || !neighbour.getClass().getName()
                        .endsWith(".content.logistics.depot.DepotBlockEntity") || !factoryPoint(point, domain))) return false;
                }
                // This caps the queue at 64 * 32 = 2048 entries, because neighbours can be queued
                // many times before they are first seen.
                if (pending.size() > LIMIT * 32) return false;
            }
            // The original is always processed first and any rejection returns early, so reaching
            // here means at least it was seen.
            return !seen.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The point must be in the center chunk itself, off its outer ring: local x and z from 1 to
     * 14, so x = 17 passes (local 1) and x = 16 fails (local 0), and the domain must contain it.
     */
    private static boolean factoryPoint(BlockPos p, NpcWorkDomainRegistry.Domain d) {
        return Math.floorDiv(p.getX(), 16) == d.center().x()
            && Math.floorDiv(p.getZ(), 16) == d.center().z()
            && Math.floorMod(p.getX(), 16) > 0 && Math.floorMod(p.getX(), 16) < 15
            && Math.floorMod(p.getZ(), 16) > 0 && Math.floorMod(p.getZ(), 16) < 15
            && d.contains(p);
    }

    /**
     * Only static helpers; no instances.
     */
    private NpcCreateKineticProof() { }
}
