/*
 * Ground navigation for NPCs that limits pathfinding to loaded terrain, allowed targets and a
 * per-server action budget whenever the NPC owns its AI; other mobs keep vanilla behaviour. An
 * exact-target mode, entered through navigateExact, navigateMiningStand and navigateScheduled,
 * keeps one target block and reuses a reaching route to it. It also spaces out failed attempts
 * through nextExactAttempt and exactFailures. Near the end it takes over the last node: it steers
 * to the block's bottom center, stops on arrival and runs its own progress-based stall check.
 * Block updates near the remaining route only mark it dirty, and tick replans once the retry tick
 * allows. The deferred flag records a budget or canUpdatePath refusal so callers can retry on the
 * next tick.
 */
package net.lorvifen.npc;

import java.util.Set;

import net.lorvifen.npc.core.NpcMiningGeometry;
import net.lorvifen.npc.core.NpcTravelPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

final class NpcActionNavigation extends GroundPathNavigation {
    /**
     * Set when planning was refused for budget or movement-state reasons rather than failing;
     * cleared at the start of every planning call and by stop.
     */
    private boolean deferred;
    /**
     * True only during the createPath call made by navigateExact; it lifts the range cap and
     * applies the node cap. Reset in a finally block so a thrown search cannot leave it set.
     */
    private boolean planningExact;
    /**
     * Chooses NpcActionBudget.scheduledPath over NpcActionBudget.path for the same window as
     * planningExact.
     */
    private boolean planningScheduled;
    /**
     * A block change touched the remaining exact route; tick replans once nextExactAttempt is
     * reached.
     */
    private boolean exactDirty;

    NpcActionNavigation(final Mob mob, final Level level) {
        super(mob, level);
    }

    /**
     * The base navigation calls this while it is being constructed, so it must not read this
     * class's own fields.
     */
    @Override protected PathFinder createPathFinder(final int maxVisitedNodes) {
        nodeEvaluator = new NpcWorkNodeEvaluator();
        nodeEvaluator.setCanPassDoors(true);
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /**
     * Stall baseline for the exact doStuckDetection: next node index, squared distance and the
     * tick of the last improvement; -1 means no baseline yet.
     */
    private int progressNode = -1;
    private double progressDistance;
    private long progressAt;
    /**
     * Immutable copy of the exact target; while null, recomputation and stuck detection fall back
     * to vanilla.
     */
    private BlockPos exactTarget;
    /**
     * Switches arrived from NpcTravelPolicy.arrived to NpcMiningGeometry.atStand.
     */
    private boolean preciseMiningStand;
    /**
     * Game tick before which navigateExact will not plan; 0 allows an attempt at once.
     */
    private long nextExactAttempt;
    /**
     * Consecutive failed plans or stalls, passed to NpcTravelPolicy.retryTicks; reset after a
     * successful plan and by releaseExact.
     */
    private int exactFailures;
    private int exactPlans;
    /**
     * While true, stop() does nothing, so code run inside retainExternalPath cannot drop the
     * caller's path.
     */
    private boolean retainingExternalPath;

    void clearDeferred() {
        deferred = false;
    }

    boolean deferred() {
        return deferred;
    }

    /**
     * Clears the exact target and its retry and progress state, but neither the current path nor
     * deferred; callers drop those separately.
     */
    void releaseExact() {
        preciseMiningStand = false;
        exactTarget = null;
        nextExactAttempt = 0L;
        exactFailures = 0;
        exactDirty = false;
        progressNode = -1;
    }

    /**
     * False without an exact target; otherwise compares the mob's position with the target block's
     * integer coordinates.
     */
    private boolean arrived() {
        return exactTarget != null
                && (preciseMiningStand
                ? NpcMiningGeometry.atStand(
                        mob.getX(), mob.getY(), mob.getZ(),
                        exactTarget.getX(), exactTarget.getY(), exactTarget.getZ())
                : NpcTravelPolicy.arrived(
                        mob.getX(), mob.getY(), mob.getZ(),
                        exactTarget.getX(), exactTarget.getY(), exactTarget.getZ()));
    }

    /**
     * Clears input, speed and horizontal velocity but keeps vertical velocity so falling
     * continues. It also retargets the move control to the current spot at speed 0 so it stops
     * chasing an old wanted position.
     */
    private void brake() {
        mob.setXxa(0.0F);
        mob.setZza(0.0F);
        mob.setSpeed(0.0F);
        mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.0, 1.0, 0.0));
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
    }

    /**
     * Runs the callback with stop() disabled, then restores the previous path and speed whatever
     * the callback planned. Exact state and deferred are always cleared, even if the callback
     * throws. The previous flag is restored so a nested call does not re-enable stop early.
     */
    void retainExternalPath(final Runnable runnable) {
        var retained = path;
        var speed = speedModifier;
        boolean previous = retainingExternalPath;
        retainingExternalPath = true;
        try {
            runnable.run();
        } finally {
            releaseExact();
            deferred = false;
            path = retained;
            speedModifier = speed;
            retainingExternalPath = previous;
        }
    }

    @Override
    public void stop() {
        if (retainingExternalPath) {
            return;
        }
        // Must be checked before releaseExact clears exactTarget; braking on arrival keeps the mob
        // from coasting past the target.
        if (arrived()) {
            brake();
        }
        releaseExact();
        deferred = false;
        super.stop();
    }

    /**
     * Only an NPC whose ownsAi() is true gets the range, chunk and budget checks.
     */
    private boolean controlled() {
        return mob instanceof LorvifenNpcEntity npc && npc.ownsAi();
    }

    @Override
    public Path createPath(final BlockPos target, final int accuracy) {
        deferred = false;
        // Rejects unloaded or disallowed targets early; the base call then reaches the set-based
        // overload below, where the budget and region checks run.
        if (controlled()
                && (!level.hasChunkAt(target)
                || !NpcActionRange.allows((LorvifenNpcEntity) mob, target))) {
            return null;
        }
        return super.createPath(target, accuracy);
    }

    /**
     * Base-class callers always get the variant without the external region guard.
     */
    @Override protected Path createPath(final Set<BlockPos> targets, final int offset, final boolean upward, final int accuracy, final float range) {
        return createPath(targets, offset, upward, accuracy, range, false);
    }

    private Path createPath(final Set<BlockPos> targets, final int offset, final boolean upward, final int accuracy, final float range, final boolean guardExternalRegion) {
        deferred = false;
        // Mobs without NPC control plan as vanilla, unless the guard also requires a server level
        // with every chunk loaded within offset plus the rounded-up range.
        if (!controlled()) {
            if (guardExternalRegion
                    && (!(level instanceof ServerLevel loaded)
                    || !hasLoadedPathRegion(loaded, offset + (int) Math.ceil(range)))) {
                return null;
            }
            return super.createPath(targets, offset, upward, accuracy, range);
        }
        // An empty target set or a non-server level yields no path and no deferral.
        if (!(level instanceof ServerLevel server) || targets.isEmpty()) return null;
        var npc = (LorvifenNpcEntity) mob;
        for (var target : targets) {
            if (!level.hasChunkAt(target) || !NpcActionRange.allows(npc, target)) return null;
        }
        // Caps the search. For example, offset 8 and range 16 give radius 24 around the mob.
        // During exact planning the range cap is MAX_SEARCH_RANGE instead of 16.
        var localOffset = Math.min(offset, 8);
        var localRange = Math.min(range, planningExact ? NpcTravelPolicy.MAX_SEARCH_RANGE : 16.0F);
        int radius = (int) Math.ceil(localRange) + localOffset;
        boolean granted = planningScheduled
            ? NpcActionBudget.scheduledPath(server, npc.getId())
            : NpcActionBudget.path(server, npc.getId());
        // A refused grant is a deferral, not a failure, so navigateExact retries next tick without
        // backoff.
        if (!granted) {
            deferred = true;
            return null;
        }
        // An unloaded region returns null without deferred, which navigateExact counts as a
        // failure with backoff.
        if (!hasLoadedPathRegion(server, radius)) return null;
        if (planningExact) {
            exactPlans++;
            // The denominator mirrors the base node budget of follow range times 16. The
            // multiplier therefore caps visited nodes at MAX_VISITED_NODES and never raises them
            // above the base.
            setMaxVisitedNodesMultiplier((float) Math.min(1.0,
                NpcTravelPolicy.MAX_VISITED_NODES / Math.max(1.0, mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0)));
        }
        try {
            return super.createPath(targets, localOffset, upward, accuracy, localRange);
        } finally { if (planningExact) resetMaxVisitedNodesMultiplier(); }
    }

    /**
     * Checks each chunk column that overlaps the square of the given radius around the mob,
     * without loading any. The shift floors negatives. For example, x 10 with radius 24 spans
     * blocks -14..34, which are chunks -1..2.
     */
    private boolean hasLoadedPathRegion(final ServerLevel server, final int radius) {
        var at = mob.blockPosition();
        var chunks = server.getChunkSource();
        for (int x = (at.getX() - radius) >> 4; x <= (at.getX() + radius) >> 4; x++)
            for (int z = (at.getZ() - radius) >> 4; z <= (at.getZ() + radius) >> 4; z++)
                if (chunks.getChunkNow(x, z) == null) return false;
        return true;
    }

    /** Starts or reuses an exact path without replanning a route that is still current. */
    boolean navigateExact(final BlockPos target, final double speed) {
        return navigateExact(target, speed, false, false);
    }

    /** Same bounded attempt as navigateExact, but permits the tighter mining standing tolerance. */
    boolean navigateMiningStand(final BlockPos target, final double speed) {
        return navigateExact(target, speed, true, false);
    }

    boolean navigateScheduled(final BlockPos target, final double speed) {
        return navigateExact(target, speed, false, true);
    }

    /**
     * Order matters. A new target drops the old route and state, arrival brakes and succeeds, and
     * a reaching route to the same target is reused with the new speed. Otherwise the stale route
     * stops, the backoff is honoured, and a fresh plan is made with accuracy 0.
     */
    private boolean navigateExact(final BlockPos target, final double speed,
                                  final boolean precise, final boolean scheduled) {
        deferred = false;
        long now = level.getGameTime();
        if (!target.equals(exactTarget)) {
            super.stop();
            releaseExact();
            exactTarget = target.immutable();
        }
        // Assigned after releaseExact, which would otherwise reset it to false.
        preciseMiningStand = precise;
        if (arrived()) {
            brake();
            super.stop();
            return true;
        }
        if (!isDone() && path.canReach() && target.equals(path.getTarget())) {
            speedModifier = speed;
            return true;
        }
        if (!isDone()) super.stop();
        // The mob stands still while waiting out the backoff, since any stale path was just
        // stopped.
        if (now < nextExactAttempt) return false;
        if (!canUpdatePath()) {
            deferred = true;
            nextExactAttempt = now + 1L;
            return false;
        }
        planningExact = true;
        planningScheduled = scheduled;
        final Path route;
        try {
            route = createPath(Set.of(target), 8, false, 0,
                NpcTravelPolicy.searchRange(mob.distanceToSqr(Vec3.atBottomCenterOf(target))));
        } finally {
            planningExact = false;
            planningScheduled = false;
        }
        // Set inside createPath when the budget refused; the retry comes next tick and
        // exactFailures stays unchanged.
        if (deferred) {
            nextExactAttempt = now + 1L;
            return false;
        }
        if (route != null && route.canReach() && super.moveTo(route, speed)) {
            exactFailures = 0;
            progressNode = -1;
            progressAt = now;
            // A route marked dirty after this plan is not replanned by tick until 20 ticks later.
            nextExactAttempt = now + 20L;
            return true;
        }
        super.stop();
        nextExactAttempt = now + NpcTravelPolicy.retryTicks(++exactFailures);
        return false;
    }

    /**
     * True only when the mob is heading for the path's last node and that node is the target block
     * itself, not a nearby best-effort end.
     */
    private boolean finalExactNode() {
        return exactTarget != null
                && path != null
                && !path.isDone()
                && path.getNextNodeIndex() == path.getNodeCount() - 1
                && path.getEndNode() != null
                && path.getEndNode().asBlockPos().equals(exactTarget);
    }

    @Override
    protected void followThePath() {
        // On the target node, vanilla node advancement is skipped; tick steers, and this method
        // stops on arrival or checks for a stall.
        if (finalExactNode()) {
            if (arrived()) {
                stop();
                return;
            }
            doStuckDetection(getTempMobPos());
            return;
        }
        super.followThePath();
    }

    @Override
    public boolean shouldRecomputePath(final BlockPos position) {
        if (exactTarget == null) return super.shouldRecomputePath(position);
        // Already dirty, no live path, or the base check finds the change irrelevant: there is
        // nothing to recompute.
        if (exactDirty || path == null || path.isDone() || !super.shouldRecomputePath(position)) {
            return false;
        }
        // Only a change close to one of the remaining nodes affects the exact route.
        int maxHorizontal = (int) Math.ceil(mob.getBbWidth() / 2.0F);
        int maxVertical = (int) Math.ceil(mob.getBbHeight());
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            BlockPos node = path.getNodePos(i);
            int dy = position.getY() - node.getY();
            if (Math.abs(position.getX() - node.getX()) <= maxHorizontal
                    && Math.abs(position.getZ() - node.getZ()) <= maxHorizontal
                    && dy >= -1 && dy <= maxVertical) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void recomputePath() {
        if (exactTarget == null) {
            super.recomputePath();
            return;
        }
        // Keep the current route; tick replans it once the retry delay allows.
        exactDirty = true;
        // Clearing the delayed flag stops the base tick from calling this again on every tick.
        hasDelayedRecomputation = false;
    }

    @Override
    protected void doStuckDetection(final Vec3 position) {
        if (exactTarget == null) {
            super.doStuckDetection(position);
            return;
        }
        if (path == null || path.isDone()) return;
        int node = path.getNextNodeIndex();
        // Measures to the target's bottom center on the final node, otherwise to the next node's
        // entity position.
        double distance = position.distanceToSqr(finalExactNode()
            ? Vec3.atBottomCenterOf(exactTarget) : path.getNextEntityPos(mob));
        long now = level.getGameTime();
        // Progress means a new node index or a squared distance at least 0.01 shorter; either
        // resets the 80-tick stall clock.
        if (node != progressNode || distance < progressDistance - 0.01) {
            progressNode = node;
            progressDistance = distance;
            progressAt = now;
        } else if (now - progressAt >= 80L) {
            // Drop the stalled route so the next attempt plans a fresh one.
            super.stop();
            nextExactAttempt = now + NpcTravelPolicy.retryTicks(++exactFailures);
            progressNode = -1;
        }
    }

    @Override
    public void tick() {
        // Losing NPC control drops exact mode so the base navigation runs unaltered.
        if (!controlled()) {
            releaseExact();
            deferred = false;
        } else if (exactTarget != null && exactDirty
                && level.getGameTime() >= nextExactAttempt) {
            // Target, speed and precision are saved before super.stop. The replan always uses the
            // normal budget, not the scheduled one.
            var target = exactTarget;
            var speed = speedModifier;
            boolean precise = preciseMiningStand;
            exactDirty = false;
            super.stop();
            navigateExact(target, speed, precise, false);
            // A deferred replan stays dirty so it is retried; any other failure leaves the retry
            // to the backoff.
            if (deferred) exactDirty = true;
        }
        super.tick();
        // Runs after the base tick so its wanted position wins; speed is scaled by finalSpeed of
        // the horizontal squared distance to the center.
        if (finalExactNode()) {
            Vec3 center = Vec3.atBottomCenterOf(exactTarget);
            double dx = mob.getX() - center.x;
            double dz = mob.getZ() - center.z;
            mob.getMoveControl().setWantedPosition(
                center.x, getGroundY(center), center.z,
                speedModifier * NpcTravelPolicy.finalSpeed(dx * dx + dz * dz));
        }
    }

    Path actionPath(final BlockPos target) {
        return actionPath(target, 1);
    }

    /**
     * Plans through the budgeted set overload with offset 8 and range 16, and without the external
     * region guard.
     */
    Path actionPath(final BlockPos target, final int accuracy) {
        return createPath(Set.of(target), 8, false, accuracy, 16.0F);
    }

    /**
     * Reference to the route navigateWorkRoam started; any other moveTo replaces path, so
     * workRoaming turns false.
     */
    private Path roamPath;

    /** True while the current path is the one NpcWorkRoam started. */
    boolean workRoaming() {
        return roamPath != null && path == roamPath;
    }

    /** Plans a short roam path inside the work area under the shared action budget. */
    boolean navigateWorkRoam(final NpcDayCycle.Entry entry, final BlockPos target, final double speed) {
        // A target outside the area returns false and leaves the current path untouched.
        if (!NpcWorkRoam.inArea((LorvifenNpcEntity) mob, entry, target)) return false;
        Path route = actionPath(target, 0);
        roamPath = route != null && super.moveTo(route, speed) ? route : null;
        return roamPath != null;
    }

    void stopWorkRoam() {
        // Stops only a path this class started for roaming, never one set by other code.
        if (workRoaming()) stop();
        roamPath = null;
    }

    Path actionPathInLoadedRegion(final BlockPos target, final int accuracy) {
        // Unlike actionPath, mobs without NPC control also need a loaded region around them.
        return createPath(Set.of(target), 8, false, accuracy, 16.0F, true);
    }
}
