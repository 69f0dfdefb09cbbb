// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;

// Walking: a step to a side cell, one up, or down a drop of up to three, onto a floor with room for the body.
public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * Unlike Minecraft, only the four sides are tried, with no diagonals, costs or danger, and
     * drops fixed at three.
     */
    @Override public int getNeighbors(Node[] choices, Node from) {
        int count = 0;
        for (Direction d : Direction.Plane.HORIZONTAL)
            for (int dy = 1; dy >= -3; dy--) {
                BlockPos at = new BlockPos(from.x + d.getStepX(), from.y + dy, from.z + d.getStepZ());
                if (!open(at) || !open(at.above())) continue;
                if (!mob.level().getBlockState(at.below()).getCollisionShape(mob.level(), at.below()).isEmpty()) { choices[count++] = new Node(at.getX(), at.getY(), at.getZ()); break; }
            }
        return count;
    }
    private boolean open(BlockPos at) {
        Level level = mob.level();
        var state = level.getBlockState(at);
        return state.getCollisionShape(level, at).isEmpty() || state.getBlock() instanceof DoorBlock && (canPassDoors || canOpenDoors);
    }
}
