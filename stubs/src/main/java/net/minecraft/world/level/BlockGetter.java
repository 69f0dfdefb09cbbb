// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);
    FluidState getFluidState(BlockPos pos);
    int getHeight();
    int getMinY();
    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }

    // Walks the cells the segment crosses, in order, and stops at the first shape it enters.
    default BlockHitResult clip(ClipContext c) {
        Vec3 a = c.from(), b = c.to(), d = b.subtract(a);
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dx = sx == 0 ? Double.MAX_VALUE : sx / d.x, dy = sy == 0 ? Double.MAX_VALUE : sy / d.y, dz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = dx * (sx > 0 ? x + 1 - a.x : a.x - x), ty = dy * (sy > 0 ? y + 1 - a.y : a.y - y), tz = dz * (sz > 0 ? z + 1 - a.z : a.z - z);
        while (true) {
            BlockHitResult hit = clipCell(c, new BlockPos(x, y, z));
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += dx; } else if (t == ty) { y += sy; ty += dy; } else { z += sz; tz += dz; }
        }
        Direction back = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (sx > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(d.y) >= Math.abs(d.z) ? (sy > 0 ? Direction.DOWN : Direction.UP) : (sz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(b, back, BlockPos.containing(b));
    }

    private BlockHitResult clipCell(ClipContext c, BlockPos pos) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = c.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, pos) : state.getShape(this, pos);
        FluidState fluid = state.getFluidState();
        // Any matching fluid counts as a full block here. Minecraft clips against the fluid's own
        // shape, whose height follows the fluid's level, and keeps the nearer of the block hit and
        // the fluid hit.
        if (c.fluid() == ClipContext.Fluid.ANY && !fluid.isEmpty() || c.fluid() == ClipContext.Fluid.SOURCE_ONLY && fluid.isSource()) shape = Shapes.block();
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB box : shape.toAabbs()) {
            AABB moved = box.move(pos.getX(), pos.getY(), pos.getZ());
            Vec3 at = moved.clip(c.from(), c.to()).orElse(null);
            if (at != null && (best == null || at.distanceToSqr(c.from()) < best.distanceToSqr(c.from()))) { best = at; bestBox = moved; }
        }
        if (best == null) return null;
        double e = 1.0E-7;
        Direction face = Math.abs(best.x - bestBox.minX) < e ? Direction.WEST : Math.abs(best.x - bestBox.maxX) < e ? Direction.EAST
                : Math.abs(best.y - bestBox.minY) < e ? Direction.DOWN : Math.abs(best.y - bestBox.maxY) < e ? Direction.UP
                : Math.abs(best.z - bestBox.minZ) < e ? Direction.NORTH : Direction.SOUTH;
        return new BlockHitResult(best, face, pos, false);
    }
}
