/*
 * Drives an NPC to a dry spot from which it can reach and see a chosen water block, then aims at
 * it. approach is called repeatedly and returns MOVING while pathing, FAILED when the target is
 * unloaded or out of range or the NPC stays stuck, AIMING while it has just stopped, and READY
 * once it has held aim for three game ticks. Its fields carry progress between calls: the chosen
 * standing spot, a cycling scan index over candidate offsets, a repath countdown, a stall counter
 * with the last position, and the tick aiming began. A new target water block resets all of it.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.lorvifen.npc.core.NpcWorkSearch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class NpcFishingAccess {
    private BlockPos target; private BlockPos standing; private int scan; private int nextPath;
    private int stalled; private Vec3 last = Vec3.ZERO;
    private long aimed = -1L;
    void reset() { standing = null; target = null; stalled = 0; nextPath = 0; scan = 0;
        aimed = -1L; last = Vec3.ZERO; }

    /**
     * Dry footing means loaded chunks around the spot, no fluid at feet or head height, and a
     * sturdy top face on the block below.
     */
    private boolean dry(LorvifenNpcEntity npc, BlockPos at) {
        Level level = npc.level();
        return level.hasChunkAt(at) && level.hasChunkAt(at.below()) && level.hasChunkAt(at.above())
                && level.getFluidState(at).isEmpty() && level.getFluidState(at.above()).isEmpty()
                && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP);
    }

    private boolean reachable(LorvifenNpcEntity npc, BlockPos water, Vec3 eye) {
        return NpcNatureWorkSettings.fishingReach(eye.distanceToSqr(Vec3.atCenterOf(water)))
                && NpcBlockWork.visible(npc, water, eye);
    }

    NpcBlockWork.Access approach(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos water) {
        // Switching to a different water block discards the previous standing spot, scan position
        // and aim.
        if (!water.equals(target)) { reset(); target = water; last = npc.position(); }
        if (!npc.level().hasChunkAt(water) || !NpcActionRange.allows(npc, water))
            return NpcBlockWork.Access.FAILED;
        if (npc.isInWater() || !dry(npc, npc.blockPosition())
                || !reachable(npc, water, npc.getEyePosition())) {
            aimed = -1L; npc.activity("");
            // Movement of more than 0.05 blocks (squared 0.0025) since the last check resets the
            // stall count; over 200 still calls fail unless range handling is deferred.
            if (npc.position().distanceToSqr(last) > 0.0025) { stalled = 0; last = npc.position(); }
            else if (!NpcActionRange.deferred(npc) && ++stalled > 200) return NpcBlockWork.Access.FAILED;
            // nextPath starts at 0, so the first call repaths at once; afterwards it repaths every
            // 20 calls.
            if (--nextPath > 0) return NpcBlockWork.Access.MOVING; nextPath = 20;
            // A previously found standing spot is reused while it still qualifies, avoiding a
            // fresh scan.
            if (standing != null && standable(npc, entry, standing, water)
                    && NpcActionRange.navigateExact(npc, standing, 0.9))
                return NpcBlockWork.Access.MOVING;
            int total = NpcWorkSearch.size(8, 2);
            // Each call tests at most 32 candidates and stops early when the shared search budget
            // is spent; scan wraps modulo total so later calls continue where this one stopped.
            for (int n = 0; n < 32 && NpcActionBudget.search((ServerLevel) npc.level(), npc.getId()); n++) {
                int offset = NpcWorkSearch.offset(scan, 8, 2); scan = (scan + 1) % total;
                BlockPos at = water.offset(NpcWorkSearch.x(offset), NpcWorkSearch.y(offset), NpcWorkSearch.z(offset));
                if (standable(npc, entry, at, water)) {
                    standing = at;
                    if (NpcActionRange.navigateExact(npc, at, 0.9))
                        return NpcBlockWork.Access.MOVING;
                    // Setting nextPath to 1 makes the next call's decrement reach 0, so it retries
                    // pathing immediately.
                    if (NpcActionRange.deferred(npc)) { nextPath = 1; return NpcBlockWork.Access.MOVING; }
                }
            }
            return NpcBlockWork.Access.MOVING;
        }
        npc.getNavigation().stop(); npc.faceWork(Vec3.atCenterOf(water)); stalled = 0;
        if (aimed < 0L) aimed = npc.level().getGameTime();
        // aimed holds the tick aiming began, so READY comes once at least 3 ticks have passed
        // since then.
        return npc.level().getGameTime() - aimed >= 3L
                ? NpcBlockWork.Access.READY : NpcBlockWork.Access.AIMING;
    }

    private boolean standable(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos at, BlockPos water) {
        if (!NpcActionRange.allows(npc, at) || !npc.level().getWorldBorder().isWithinBounds(at)
                || at.distSqr(entry.center(npc)) > (double) entry.radius * entry.radius || !dry(npc, at)) return false;
        Vec3 feet = Vec3.atBottomCenterOf(at);
        // Reach and sight are tested from the eye height the NPC would have standing there, and
        // the NPC's own bounding box moved to that spot must be free of collisions.
        return reachable(npc, water, feet.add(0.0, npc.getEyeHeight(), 0.0))
                && npc.level().noCollision(npc, npc.getBoundingBox().move(feet.subtract(npc.position())));
    }
}
