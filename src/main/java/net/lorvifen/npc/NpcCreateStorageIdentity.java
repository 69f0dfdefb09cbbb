/*
 * Decides whether two configured storage points refer to the same container, treating both halves
 * of a double chest as one. same first compares coordinates and dimension, then asks members for
 * the set of positions that make up the block at the left point. members checks that a chest's two
 * halves point at each other with matching facing, and gives null when chunks are not loaded or
 * the blocks do not agree.
 */
package net.lorvifen.npc;

import java.util.Set;

import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class NpcCreateStorageIdentity {
    public static boolean same(
        Level level,
        NpcCreateJobSettings.Point left,
        NpcCreateJobSettings.Point right
    ) {
        // Points that are unset, null or in different dimensions are never the same.
        if (level == null ||
            left == null ||
            right == null ||
            !left.set ||
            !right.set ||
            left.dimension == null ||
            !left.dimension.equals(right.dimension)) {
            return false;
        }
        BlockPos leftPosition = new BlockPos(left.x, left.y, left.z);
        BlockPos rightPosition = new BlockPos(right.x, right.y, right.z);
        // Identical coordinates in the same dimension match without touching the world, so the
        // chunk does not need to be loaded.
        if (leftPosition.equals(rightPosition)) {
            return true;
        }
        // Chest pairing can only be checked in the level passed in, so points from another
        // dimension fail here.
        if (!left.dimension.equals(level.dimension().identifier().toString())) {
            return false;
        }
        Set<BlockPos> members = members(level, leftPosition);
        return members != null && members.contains(rightPosition);
    }

    /**
     * Gives the block's own position for non-chests and single chests, both halves for a
     * consistent double chest, and null when the position is unloaded, out of build height or
     * inconsistent.
     */
    public static Set<BlockPos> members(Level level, BlockPos position) {
        if (level == null ||
            position == null ||
            level.isOutsideBuildHeight(position) ||
            !level.hasChunkAt(position)) {
            return null;
        }
        BlockPos origin = position.immutable();
        BlockState state = level.getBlockState(origin);
        if (!(state.getBlock() instanceof ChestBlock)) {
            return Set.of(origin);
        }
        if (!state.hasProperty(ChestBlock.TYPE) ||
            !state.hasProperty(ChestBlock.FACING)) {
            return null;
        }
        ChestType type = state.getValue(ChestBlock.TYPE);
        if (type == ChestType.SINGLE) {
            return Set.of(origin);
        }
        // getConnectedDirection gives the side where this half expects its partner.
        BlockPos neighbor = origin.relative(ChestBlock.getConnectedDirection(state));
        if (!level.hasChunkAt(neighbor)) {
            return null;
        }
        BlockState paired = level.getBlockState(neighbor);
        if (!paired.is(state.getBlock()) ||
            !paired.hasProperty(ChestBlock.TYPE) ||
            !paired.hasProperty(ChestBlock.FACING)) {
            return null;
        }
        ChestType pairedType = paired.getValue(ChestBlock.TYPE);
        // The partner must be the opposite half, with the same type value ruled out, must face the
        // same way, and must point back to the origin. A half-broken or mismatched pair gives null
        // rather than one position.
        if (pairedType == ChestType.SINGLE ||
            pairedType == type ||
            paired.getValue(ChestBlock.FACING) != state.getValue(ChestBlock.FACING) ||
            !neighbor.relative(ChestBlock.getConnectedDirection(paired)).equals(origin)) {
            return null;
        }
        return Set.of(origin, neighbor.immutable());
    }

    private NpcCreateStorageIdentity() {
    }
}
