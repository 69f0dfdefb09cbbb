/*
 * Samples the collision boxes, block fingerprints and hazard flags of a train carriage's blocks
 * around a small region. The blocks come either from the live contraption's block map, read
 * through cached reflective handles, or from the saved block list decoded from NBT. read resolves
 * a geometry source and wraps its blocks in a LocalBlocks getter that records every state it hands
 * out. It walks each cell of the region widened by one block, then fetches the blocks again and
 * compares the recorded states before building cells. Any oversized input, reflective failure,
 * ambiguous read or change between the two fetches gives an empty result instead of a partial
 * snapshot.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainCarrierPose;
import net.lorvifen.npc.core.NpcTrainColdGeometry;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Reads cold train-owned block geometry from a loaded contraption or from its
 * saved NBT. Nested contraptions, block entities, and ambiguous reads are
 * treated as unknown instead of being approximated.
 */
public final class NpcCreateColdGeometryAccess {
    /**
     * Largest saved BlockList that saved accepts.
     */
    public static final int MAX_SAVED_BLOCKS = 4_096;
    /**
     * Largest live block map that loaded accepts.
     */
    public static final int MAX_LOADED_BLOCKS = 131_072;
    /**
     * Upper bound on the widened sampling box volume. Each axis is also capped at 32, so a
     * 10x10x10 box (1,000 cells) passes but an 11x10x10 box (1,100) does not.
     */
    public static final int MAX_CELLS = 1_024;
    /**
     * Per-LocalBlocks limit on getBlockState calls. Going past it throws, and read turns that into
     * an empty result.
     */
    public static final int MAX_READS = 8_192;
    /**
     * Limit on collision boxes summed over all sampled cells, not per cell.
     */
    public static final int MAX_SHAPES = 4_096;
    /**
     * Per-runtime-class cache of reflective handles, keyed by "field:" plus the field name or by
     * the method name, and filled lazily by field and loaded.
     */
    private static final ClassValue<Map<String, MethodHandle>> HANDLES =
            new ClassValue<>() {
                @Override
                protected Map<String, MethodHandle> computeValue(Class<?> type) {
                    return new HashMap<>();
                }
            };

    /**
     * Pairs the resolved geometry source with the sampled snapshot. loaded() is true when the
     * source has a live carrier entity and false when the blocks came from saved NBT.
     */
    public static final class Observation {
        private final NpcCreateTrainPoseAccess.GeometrySource source;
        private final NpcTrainColdGeometry.Snapshot geometry;

        private Observation(NpcCreateTrainPoseAccess.GeometrySource source,
                            NpcTrainColdGeometry.Snapshot geometry) {
            this.source = source;
            this.geometry = geometry;
        }

        public NpcTrainCarrierPose pose() {
            return source.pose();
        }

        public NpcTrainColdGeometry.Snapshot geometry() {
            return geometry;
        }

        public boolean loaded() {
            return source.carrier() != null;
        }

        public Entity carrier() {
            return source.carrier();
        }
    }

    private NpcCreateColdGeometryAccess() {
    }

    /**
     * Calls a zero-argument handle. Unchecked exceptions and errors pass through unchanged and any
     * other Throwable is wrapped, so callers only need to handle ReflectiveOperationException.
     */
    private static Object invoke(MethodHandle method, Object receiver)
            throws ReflectiveOperationException {
        try {
            return method.invoke(receiver);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable error) {
            throw new ReflectiveOperationException(error);
        }
    }

    /**
     * Reads a field by name, searching the target's class and then each superclass for the first
     * declaration. The getter handle is cached per runtime class, so the search runs once per
     * class and name.
     */
    private static Object field(Object target, String name)
            throws ReflectiveOperationException {
        Map<String, MethodHandle> methods = HANDLES.get(target.getClass());
        String key = "field:" + name;
        MethodHandle handle = methods.get(key);
        if (handle == null) {
            Class<?> owner = target.getClass();
            Field field = null;
            while (owner != null) {
                try {
                    field = owner.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException absent) {
                    owner = owner.getSuperclass();
                }
            }
            if (field == null) {
                throw new NoSuchFieldException(name);
            }
            // A private lookup in the declaring class is used because the field may be private. If
            // it cannot be obtained, an IllegalAccessException is thrown and read reports unknown.
            handle = MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                    .findGetter(owner, name, field.getType());
            methods.put(key, handle);
        }
        return invoke(handle, target);
    }

    /**
     * Returns the live block map only when both sub-contraption collections are present and empty
     * and the map has at most MAX_LOADED_BLOCKS entries. Otherwise it returns null, meaning
     * unknown. Values are checked per cell later by NativeBlocks.state.
     */
    private static NativeBlocks loaded(Object nativeGeometry)
            throws ReflectiveOperationException {
        if (!(field(nativeGeometry, "stabilizedSubContraptions") instanceof Map<?, ?> children)
                || !children.isEmpty()
                || !(field(nativeGeometry, "pendingSubContraptions") instanceof List<?> pending)
                || !pending.isEmpty()) {
            return null;
        }
        Map<String, MethodHandle> methods = HANDLES.get(nativeGeometry.getClass());
        MethodHandle handle = methods.get("getBlocks");
        if (handle == null) {
            // publicLookup only finds an accessible getBlocks whose return type is exactly Map.
            // Anything else throws and is treated as unknown.
            handle = MethodHandles.publicLookup().findVirtual(
                    nativeGeometry.getClass(), "getBlocks", MethodType.methodType(Map.class));
            methods.put("getBlocks", handle);
        }
        Object value = invoke(handle, nativeGeometry);
        if (value instanceof Map<?, ?> map && map.size() <= MAX_LOADED_BLOCKS) {
            return new NativeBlocks(map, false);
        }
        return null;
    }

    /**
     * An absent tag, an empty compound or an empty list counts as having no nested contraptions.
     * Any other tag, including a non-empty one, makes saved reject the geometry.
     */
    private static boolean emptyChildren(Tag tag) {
        return tag == null
                || tag instanceof CompoundTag compound && compound.isEmpty()
                || tag instanceof ListTag list && list.isEmpty();
    }

    /**
     * Rebuilds the position-to-state map from saved NBT. The palette is decoded as a whole, then
     * each BlockList row must have a long Pos and an int State index into the palette. A malformed
     * row, an out-of-range index or a repeated position rejects the whole save with null.
     */
    private static NativeBlocks saved(MinecraftServer server,
                                      NpcCreateTrainPoseAccess.GeometrySource source) {
        if (!(source.geometry() instanceof CompoundTag body)
                || !(body.get("Contraption") instanceof CompoundTag nativeGeometry)
                || !emptyChildren(nativeGeometry.get("SubContraptions"))
                || !(nativeGeometry.get("Blocks") instanceof CompoundTag blocks)
                || !(blocks.get("Palette") instanceof ListTag palette)
                || !(blocks.get("BlockList") instanceof ListTag entries)
                || entries.size() > MAX_SAVED_BLOCKS) {
            return null;
        }
        Optional<List<BlockState>> decoded =
                NpcCreateColdPaletteDecoder.read(server.overworld(), source.model(), palette);
        if (decoded.isEmpty()) {
            return null;
        }
        List<BlockState> states = decoded.get();
        HashMap<BlockPos, BlockState> result = new HashMap<>();
        for (Tag value : entries) {
            if (!(value instanceof CompoundTag row)
                    || !(row.get("Pos") instanceof LongTag)
                    || !(row.get("State") instanceof IntTag)) {
                return null;
            }
            // The IntTag check above means the default is not reached here. The range check still
            // rejects negatives and indices past the palette, e.g. State 5 with a 5-entry palette.
            int state = row.getIntOr("State", -1);
            if (state < 0 || state >= states.size()) {
                return null;
            }
            BlockPos point = BlockPos.of(row.getLongOr("Pos", 0L));
            // putIfAbsent returns the earlier state when a position repeats, so two rows for one
            // block make the save ambiguous.
            if (result.putIfAbsent(point, states.get(state)) != null) {
                return null;
            }
        }
        return new NativeBlocks(result, true);
    }

    /**
     * Gives one lookup over both map kinds: saved maps hold BlockState values, and loaded maps
     * hold StructureBlockInfo whose own pos must equal the key. A missing key reads as air, while
     * a key mapped to null or to an unexpected value throws, which read reports as unknown.
     */
    private record NativeBlocks(Map<?, ?> values, boolean saved) {
        BlockState state(BlockPos point) {
            Object value = values.get(point);
            if (value == null) {
                if (values.containsKey(point)) {
                    throw new IllegalArgumentException("cold_geometry_null_native_cell");
                }
                return Blocks.AIR.defaultBlockState();
            }
            if (saved) {
                if (value instanceof BlockState state) {
                    return state;
                }
            } else if (value instanceof StructureTemplate.StructureBlockInfo info
                    && info.pos().equals(point)) {
                return info.state();
            }
            throw new IllegalArgumentException("cold_geometry_native_cell");
        }
    }

    /**
     * Builds a text key from the block's registry id and its properties sorted by name, e.g. the
     * id followed by [facing=north;half=top;]. Equal states therefore give equal strings whatever
     * order getValues yields.
     */
    private static String fingerprint(BlockState state) {
        StringBuilder text = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .toString());
        TreeMap<String, String> properties = new TreeMap<>();
        state.getValues().forEach(value ->
                properties.put(value.property().getName(), value.valueName()));
        text.append('[');
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
        }
        return text.append(']').toString();
    }

    /**
     * Returns empty for every precondition failure, so callers cannot tell a missing train from
     * geometry that could not be read.
     */
    public static Optional<Observation> read(MinecraftServer server,
                                             NpcCreatePassengerPolicy.Seat reference,
                                             NpcTrainWalkGeometry.Box region) {
        if (server == null
                || !server.isSameThread()
                || server.overworld() == null
                || reference == null
                || region == null
                || region.empty()) {
            return Optional.empty();
        }
        try {
            Optional<NpcCreateTrainPoseAccess.GeometrySource> found =
                    NpcCreateTrainPoseAccess.geometry(server, reference);
            if (found.isEmpty()) {
                return Optional.empty();
            }
            NpcCreateTrainPoseAccess.GeometrySource source = found.get();
            NativeBlocks nativeBlocks = source.carrier() == null
                    ? saved(server, source) : loaded(source.geometry());
            if (nativeBlocks == null) {
                return Optional.empty();
            }
            // The region is widened by one block on every side because neighbouring blocks' shapes
            // can reach into it. For minX 2.3 and maxX 4.0, columns run from 1 to 5, so dx is 5.
            int minX = (int) Math.floor(region.minX()) - 1;
            int maxX = (int) Math.floor(region.maxX()) + 1;
            int minY = (int) Math.floor(region.minY()) - 1;
            int maxY = (int) Math.floor(region.maxY()) + 1;
            int minZ = (int) Math.floor(region.minZ()) - 1;
            int maxZ = (int) Math.floor(region.maxZ()) + 1;
            // Widths are computed in long so extreme coordinates cannot overflow before the range
            // checks. dx below 1 catches an inverted region.
            long dx = (long) maxX - minX + 1L;
            long dy = (long) maxY - minY + 1L;
            long dz = (long) maxZ - minZ + 1L;
            if (dx < 1L || dy < 1L || dz < 1L || dx > 32L || dy > 32L || dz > 32L
                    || dx * dy * dz > MAX_CELLS) {
                return Optional.empty();
            }
            LocalBlocks view = new LocalBlocks(nativeBlocks);
            HashMap<BlockPos, List<NpcTrainWalkGeometry.Box>> shapes = new HashMap<>();
            HashSet<BlockPos> hazardous = new HashSet<>();
            int count = 0;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos point = new BlockPos(x, y, z);
                        BlockState state = view.getBlockState(point);
                        // Shapes are queried without an entity context and come back in
                        // block-local coordinates, so each box is shifted by the cell's x, y and
                        // z.
                        ArrayList<NpcTrainWalkGeometry.Box> list = new ArrayList<>();
                        for (AABB box : state.getCollisionShape(
                                view, point, CollisionContext.empty()).toAabbs()) {
                            // count runs across all cells, so MAX_SHAPES bounds the total number
                            // of boxes.
                            if (++count > MAX_SHAPES) {
                                return Optional.empty();
                            }
                            list.add(new NpcTrainWalkGeometry.Box(
                                    box.minX + x, box.minY + y, box.minZ + z,
                                    box.maxX + x, box.maxY + y, box.maxZ + z));
                        }
                        shapes.put(point, list);
                        // Hazards are flagged only for cells that overlap the unwidened region
                        // horizontally by more than 1e-7, while vertically a cell that only
                        // touches the bottom or top face still counts. For region minX 2.0, cell
                        // x=1 (spanning 1 to 2) is excluded because 2 is not greater than
                        // 2.0000001.
                        if (x + 1 > region.minX() + 1.0E-7
                                && x < region.maxX() - 1.0E-7
                                && z + 1 > region.minZ() + 1.0E-7
                                && z < region.maxZ() - 1.0E-7
                                && y + 1 >= region.minY() - 1.0E-7
                                && y < region.maxY() + 1.0E-7
                                && (hazard(state) || !state.getFluidState().isEmpty())) {
                            hazardous.add(point);
                        }
                    }
                }
            }
            // The checks run only after sampling: conflicting repeated reads, a block-entity or
            // height query, or a source that geometryCurrent rejects discards the result.
            if (view.unknown
                    || !NpcCreateTrainPoseAccess.geometryCurrent(server, reference, source)) {
                return Optional.empty();
            }
            // The native blocks are fetched again and every recorded state is compared by
            // identity. A change to any block read during sampling, including neighbours read by
            // shape code, rejects the snapshot.
            NativeBlocks current = source.carrier() == null
                    ? saved(server, source) : loaded(source.geometry());
            if (current == null || !view.unchanged(current)) {
                return Optional.empty();
            }
            // Cells come from every position read, not only the sampling loop. Positions read only
            // as neighbours get an empty shape list and no hazard flag.
            ArrayList<NpcTrainColdGeometry.Cell> cells = new ArrayList<>(view.seen.size());
            for (Map.Entry<BlockPos, BlockState> entry : view.seen.entrySet()) {
                BlockPos point = entry.getKey();
                cells.add(new NpcTrainColdGeometry.Cell(point.getX(), point.getY(), point.getZ(),
                        fingerprint(entry.getValue()), shapes.getOrDefault(point, List.of()),
                        hazardous.contains(point)));
            }
            return Optional.of(new Observation(
                    source, NpcTrainColdGeometry.sampled(region, cells)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
            return Optional.empty();
        }
    }

    /**
     * Fixed set of block types treated as hazards. Fluids are checked separately at the call site.
     */
    private static boolean hazard(BlockState state) {
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.LAVA)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.WITHER_ROSE);
    }

    /**
     * BlockGetter handed to collision-shape code. It answers only from the native map and keeps
     * the first state returned for each position. It sets unknown whenever a query cannot be
     * answered from that map alone.
     */
    private static final class LocalBlocks implements BlockGetter {
        final NativeBlocks blocks;
        final Map<BlockPos, BlockState> seen = new HashMap<>();
        int reads;
        boolean unknown;

        LocalBlocks(NativeBlocks blocks) {
            this.blocks = blocks;
        }

        @Override
        public BlockState getBlockState(BlockPos point) {
            // The budget counts calls from the sampling loop, from shape code, and through
            // getBlockEntity and getFluidState.
            if (++reads > MAX_READS) {
                throw new IllegalArgumentException("cold_geometry_read_budget");
            }
            BlockState state = blocks.state(point);
            // immutable() guards against mutable positions that shape code may pass and later
            // reuse, which would otherwise shift the keys in seen.
            BlockPos key = point.immutable();
            BlockState before = seen.putIfAbsent(key, state);
            // Block states are shared canonical instances, so a different instance at the same
            // position means the map answered inconsistently.
            if (before != null && before != state) {
                unknown = true;
            }
            return state;
        }

        /**
         * Compares through current.state directly, so this check does not count against the read
         * budget.
         */
        boolean unchanged(NativeBlocks current) {
            for (Map.Entry<BlockPos, BlockState> entry : seen.entrySet()) {
                if (current.state(entry.getKey()) != entry.getValue()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos point) {
            if (getBlockState(point).hasBlockEntity()) {
                unknown = true;
            }
            return null;
        }

        @Override
        public FluidState getFluidState(BlockPos point) {
            return getBlockState(point).getFluidState();
        }

        /**
         * A contraption-local map has no world height, so asking for it marks the read unknown.
         * The returned value only lets the caller continue.
         */
        @Override
        public int getHeight() {
            unknown = true;
            return 1_024;
        }

        /**
         * Same reasoning as getHeight: the query marks the read unknown, and the value is only a
         * placeholder.
         */
        @Override
        public int getMinY() {
            unknown = true;
            return -512;
        }
    }
}
