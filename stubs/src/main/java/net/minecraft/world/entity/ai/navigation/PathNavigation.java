// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

// Plain path state: a created path runs straight to its target; tick steers the move control
// node by node.
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected WalkNodeEvaluator nodeEvaluator;
    protected boolean hasDelayedRecomputation;
    protected final PathFinder pathFinder;
    private float maxVisitedNodesMultiplier = 1F;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        pathFinder = createPathFinder(Math.max(1, (int) (mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16)));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);
    public WalkNodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    /**
     * Stored but never read by path creation here, while Minecraft's scales the visited-node limit
     * by it.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) { maxVisitedNodesMultiplier = multiplier; }
    public void resetMaxVisitedNodesMultiplier() { maxVisitedNodesMultiplier = 1F; }

    public Path createPath(BlockPos target, int accuracy) { return createPath(Set.of(target), 8, false, accuracy, (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE)); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }
    protected Path createPath(Set<BlockPos> targets, int offset, boolean upward, int accuracy, float range) {
        if (targets.isEmpty() || !canUpdatePath()) return null;
        BlockPos target = targets.iterator().next();
        // Reached here only means within range plus offset, with no search, while Minecraft's
        // marks whether the target node was found.
        boolean reached = mob.blockPosition().distSqr(target) <= (double) (range + offset) * (range + offset);
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), target, reached);
    }
    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }
    public boolean moveTo(Path path, double speed) {
        if (path == null || path.getNodeCount() == 0) { this.path = null; return false; }
        this.path = path;
        speedModifier = speed;
        return true;
    }
    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public void stop() { path = null; }
    protected boolean canUpdatePath() { return !mob.isPassenger(); }

    public void tick() {
        if (isDone()) return;
        if (canUpdatePath()) followThePath();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, getGroundY(next), next.z, speedModifier);
    }
    protected void followThePath() {
        Vec3 next = path.getNextEntityPos(mob), at = getTempMobPos();
        double dx = next.x - at.x, dz = next.z - at.z;
        if (dx * dx + dz * dz < 0.25 && Math.abs(next.y - at.y) < 1) path.advance();
        doStuckDetection(at);
    }
    /**
     * Empty here, so a blocked mob keeps its path, while Minecraft's drops a stalled path.
     */
    protected void doStuckDetection(Vec3 position) {}
    protected Vec3 getTempMobPos() { return mob.position(); }
    protected double getGroundY(Vec3 position) { return position.y; }
    public boolean shouldRecomputePath(BlockPos position) { return path != null && !path.isDone(); }
    public void recomputePath() { if (path != null) moveTo(createPath(path.getTarget(), 0), speedModifier); }
}
