/*
 * Checks on the server whether a player's claimed block on a moving train carriage really lies
 * under the player's view. The carriage entity is confirmed by id, UUID and class name, and its
 * model is resolved through `NpcCreateTrainAccess`. Once the nearby chunks are known to be loaded,
 * a 6-block look ray is turned into the contraption's local space and clipped against its block
 * map through `BlocksView`. The hit must equal the claimed position, lie within reach, not be
 * hidden behind a world block or in a portal, and belong to a model that is still current. Any
 * failed check or thrown error gives null.
 */
package net.lorvifen.npc.compat;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateTrainSelectionAccess {
    /**
     * Result of a confirmed selection: the carriage model, the carrier entity and the claimed
     * local position.
     */
    public record Hit(NpcCreateTrainAccess.Model model, Entity carrier, BlockPos local) { }

    private NpcCreateTrainSelectionAccess() {
    }

    /**
     * Parameter types come from each argument's runtime class, with boxed `Float` mapped to
     * primitive `float`, so only a public method whose declared types equal those classes is
     * found; a null argument throws `NullPointerException`.
     */
    private static Object call(Entity carrier, String name, Class<?> returnType, Object... args) throws Throwable {
        var types = Arrays.stream(args)
                .map(value -> value instanceof Float ? float.class : value.getClass())
                .toArray(Class<?>[]::new);
        return MethodHandles.publicLookup().findVirtual(carrier.getClass(), name,
                MethodType.methodType(returnType, types)).bindTo(carrier).invokeWithArguments(args);
    }

    /**
     * Read-only block view over a contraption block map, keyed by local position, that
     * `BlockGetter.clip` can trace through.
     */
    private static final class BlocksView implements BlockGetter {
        final Map<?, ?> blocks;
        /**
         * Counts state lookups across the whole clip, so a very long trace is cut off after 8192
         * reads.
         */
        int reads;
        /**
         * Set when the clip asks for block entities or world height, data this map cannot provide;
         * `hit` then rejects the result.
         */
        boolean unknown;

        BlocksView(Map<?, ?> blocks) {
            this.blocks = blocks;
        }

        @Override
        public BlockState getBlockState(BlockPos point) {
            if (++this.reads > 8192) throw new IllegalArgumentException("train_binding_hit");
            var value = this.blocks.get(point);
            // Positions absent from the map read as air; a key that is present but maps to null
            // falls through to the throw.
            if (value == null && !this.blocks.containsKey(point)) return Blocks.AIR.defaultBlockState();
            if (value instanceof StructureTemplate.StructureBlockInfo info && point.equals(info.pos())) return info.state();
            // Any entry that is not a block info for the same position makes the whole selection
            // fail, because `hit` catches this exception and returns null.
            throw new IllegalArgumentException("train_binding_hit");
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos point) {
            this.unknown = true;
            return null;
        }

        @Override
        public FluidState getFluidState(BlockPos point) {
            return this.getBlockState(point).getFluidState();
        }

        @Override
        public int getHeight() {
            this.unknown = true;
            return 1024;
        }

        @Override
        public int getMinY() {
            this.unknown = true;
            return -512;
        }
    }

    public static Hit hit(ServerPlayer player, int entityId, UUID entityUuid, BlockPos claimed) {
        // Must run on the server thread; a null claim cannot match any hit.
        if (!player.level().getServer().isSameThread() || claimed == null) return null;
        var carrier = player.level().getEntity(entityId);
        if (carrier == null || !carrier.getUUID().equals(entityUuid) || carrier.isRemoved()) return null;
        var type = carrier.getClass().getName();
        var suffix = ".content.trains.entity.CarriageContraptionEntity";
        if (!type.endsWith(suffix)) return null;
        // For `com.simibubi.create.content.trains.entity.CarriageContraptionEntity` the prefix is
        // `com.simibubi.create`.
        var prefix = type.substring(0, type.length() - suffix.length());
        if (!Set.of("com.simibubi.create", "com.zurrtum.create").contains(prefix)
                || !NpcCreatePassengerApi.profile(prefix).ready()) return null;
        try {
            var loader = carrier.getClass().getClassLoader();
            var carriageType = Class.forName(prefix + ".content.trains.entity.Carriage", false, loader);
            var contraptionType = Class.forName(prefix + ".content.contraptions.Contraption", false, loader);
            var model = NpcCreateTrainAccess.model(player.level().getServer(), call(carrier, "getCarriage", carriageType));
            if (model == null) return null;
            var carriers = NpcCreateTrainAccess.carriers(model);
            // Only a carriage shown by exactly one entity, which must be this same entity, is
            // accepted.
            if (carriers == null || carriers.size() != 1 || carriers.get(0) != carrier) return null;
            var eye = player.getEyePosition();
            var end = eye.add(player.getLookAngle().scale(6.0));
            // Shifting right by 4 turns block coordinates into chunk coordinates; x from 15 to 17
            // gives chunks 0 to 1, and every chunk in that rectangle must already be loaded.
            int firstX = Math.min(BlockPos.containing(eye).getX(), BlockPos.containing(end).getX()) >> 4;
            int lastX = Math.max(BlockPos.containing(eye).getX(), BlockPos.containing(end).getX()) >> 4;
            int firstZ = Math.min(BlockPos.containing(eye).getZ(), BlockPos.containing(end).getZ()) >> 4;
            int lastZ = Math.max(BlockPos.containing(eye).getZ(), BlockPos.containing(end).getZ()) >> 4;
            for (int chunkX = firstX; chunkX <= lastX; chunkX++) {
                for (int chunkZ = firstZ; chunkZ <= lastZ; chunkZ++) {
                    if (player.level().getChunkSource().getChunkNow(chunkX, chunkZ) == null) return null;
                }
            }
            // World blocks along the same ray, used later to reject a contraption hit that lies
            // behind solid world geometry.
            var vanilla = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            var localEye = (Vec3) call(carrier, "toLocalVector", Vec3.class, eye, 1.0f);
            var localEnd = (Vec3) call(carrier, "toLocalVector", Vec3.class, end, 1.0f);
            // 36.001 is the squared 6-block reach plus a small tolerance; a local ray much longer
            // than the world ray means the transform is not usable.
            if (localEye == null || localEnd == null || !Double.isFinite(localEye.lengthSqr())
                    || !Double.isFinite(localEnd.lengthSqr()) || localEye.distanceToSqr(localEnd) > 36.001) return null;
            var contraption = call(carrier, "getContraption", contraptionType);
            var raw = MethodHandles.publicLookup().findVirtual(contraption.getClass(), "getBlocks", MethodType.methodType(Map.class))
                    .invoke(contraption);
            // Maps with more than 131072 entries are rejected before any trace.
            if (!(raw instanceof Map<?, ?> blocks) || blocks.size() > 131072) return null;
            var view = new BlocksView(blocks);
            var selected = view.clip(new ClipContext(localEye, localEnd, ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, player));
            // The clip is done with `OUTLINE` shapes in local space, so the claimed position is
            // compared in contraption-local coordinates.
            if (view.unknown || selected.getType() != HitResult.Type.BLOCK || !selected.getBlockPos().equals(claimed)) return null;
            var exact = (Vec3) call(carrier, "toGlobalVector", Vec3.class, selected.getLocation(), 1.0f);
            if (exact == null || eye.distanceToSqr(exact) > 36.001) return null;
            // The world hit wins when it is closer than the contraption hit by more than 1e-5 in
            // squared distance.
            if (vanilla.getType() == HitResult.Type.BLOCK && eye.distanceToSqr(vanilla.getLocation()) + 1.0e-5 < eye.distanceToSqr(exact)) return null;
            var hidden = MethodHandles.publicLookup()
                    .findVirtual(contraption.getClass(), "isHiddenInPortal", MethodType.methodType(boolean.class, BlockPos.class));
            if ((boolean) hidden.invoke(contraption, claimed)) return null;
            var current = NpcCreateTrainAccess.find(player.level().getServer(), model.id(), model.index());
            // The model is looked up again and compared by identity, so a train or carriage
            // swapped during these checks cancels the hit.
            if (current == null || current.train() != model.train() || current.carriage() != model.carriage()) return null;
            return new Hit(model, carrier, claimed.immutable());
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        } catch (Throwable unavailable) {
            return null;
        }
    }
}
