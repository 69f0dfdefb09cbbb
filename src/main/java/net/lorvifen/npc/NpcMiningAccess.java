/*
 * Gets an NPC within reach of a block to mine. If the block's surface is visible and in reach from
 * the NPC's current eyes, it aims directly. Otherwise it scans candidate standing spots around the
 * block and paths to the nearest usable ones. approach is meant to be called every tick and
 * returns AIMING, READY, MOVING or FAILED. Between calls, fields hold the target, its block state,
 * the change-journal version, scan progress, the sorted stands and the current path target.
 * prepareAim only turns the NPC toward the block, without moving it.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.npc.core.NpcMiningGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NpcMiningAccess {
   private BlockPos target;
   private BlockPos standing;
   private BlockState state;
   private Vec3 aiming;
   /**
    * Game time at which the current aim point was set; READY is reported 3 ticks later.
    */
   private long aimedAt;
   /**
    * NpcMiningChanges version last seen for the target's level.
    */
   private long revision;
   /**
    * Index of the next offset to test for a stand.
    */
   private int scan;
   /**
    * Index of the next stand in the sorted list to path to.
    */
   private int choice;
   /**
    * Ticks left before re-pathing to the current stand.
    */
   private int nextPath;
   private int stalled;
   private boolean scanned;
   /**
    * node is the block the NPC stands in; feet is the exact foot position on top of its support.
    */
   private record Stand(BlockPos node, Vec3 feet) {}
   private final List<Stand> stands = new ArrayList<>();
   private List<NpcMiningGeometry.Offset> offsets = List.of();

   void reset() {
      standing = null;
      target = null;
      state = null;
      aiming = null;
      stalled = 0;
      nextPath = choice = scan = 0;
      scanned = false;
      stands.clear();
      offsets = List.of();
   }

   /**
    * Restarts only the stand search; the target, state and revision are left unchanged.
    */
   private void plan(LorvifenNpcEntity npc, BlockPos block, int size) {
      standing = null;
      stands.clear();
      choice = scan = 0;
      scanned = false;
      nextPath = 0;
      offsets = NpcMiningGeometry.standingOffsets(npc.getEyeHeight(), size);
   }

   private static Vec3 face(LorvifenNpcEntity npc, BlockPos target, Vec3 eye) {
      return face(npc, target, eye, NpcMiningGeometry.REACH);
   }

   // Nearest visible point on the block's outline within reach, or null if none or chunks are not loaded.
   private static Vec3 face(LorvifenNpcEntity npc, BlockPos target, Vec3 eye, double reach) {
      Level level = npc.level();
      if (!(level instanceof ServerLevel)) return null;
      // Covers the eye and block, padded one block on each side, as chunk coordinates. For
      // example, eye x 15.5 and block x 16 give floor(14.5)>>4 = 0 to floor(18.0)>>4 = 1. Any
      // unloaded chunk in that range aborts before ray clipping.
      int minX = (int) Math.floor(Math.min(eye.x, target.getX()) - 1.0) >> 4;
      int maxX = (int) Math.floor(Math.max(eye.x, target.getX() + 1.0) + 1.0) >> 4;
      int minZ = (int) Math.floor(Math.min(eye.z, target.getZ()) - 1.0) >> 4;
      int maxZ = (int) Math.floor(Math.max(eye.z, target.getZ() + 1.0) + 1.0) >> 4;
      for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
         if (((ServerLevel)level).getChunkSource().getChunkNow(x, z) == null) return null;
      VoxelShape shape = level.getBlockState(target).getShape(level, target);
      // A block with an empty shape is treated as a full cube, so it still gets sample points.
      List<AABB> boxes = shape.isEmpty() ? List.of(new AABB(0,0,0,1,1,1)) : shape.toAabbs();
      Vec3 nearest = null;
      double best = reach * reach;
      for (AABB raw : boxes) for (NpcMiningGeometry.Point rawPoint : NpcMiningGeometry.surfacePoints(
              eye.x - target.getX(), eye.y - target.getY(), eye.z - target.getZ(),
              raw.minX, raw.minY, raw.minZ, raw.maxX, raw.maxY, raw.maxZ)) {
         Vec3 end = new Vec3(target.getX()+rawPoint.x(), target.getY()+rawPoint.y(), target.getZ()+rawPoint.z());
         // The small tolerance lets points at exactly the reach through; the hit point is then
         // checked against best exactly.
         if (eye.distanceToSqr(end) > best + 1.0E-3) continue;
         BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, npc));
         // A point counts only if the ray's first outline hit is the target block itself.
         if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(target)) {
            double exact = eye.distanceToSqr(hit.getLocation());
            if (exact <= best) { best = exact; nearest = hit.getLocation(); }
         }
      }
      return nearest;
   }

   private static Stand stand(LorvifenNpcEntity npc, BlockPos candidate, BlockPos target, int size) {
      Level level = npc.level();
      // Rejects a candidate whose own chunk, or the chunk above or below it, is not loaded.
      if (!level.hasChunkAt(candidate) || !level.hasChunkAt(candidate.above()) || !level.hasChunkAt(candidate.below())) return null;
      if (!NpcActionRange.allows(npc, candidate)) return null;
      // Standing on the target is rejected, since mining it would remove the support.
      if (candidate.below().equals(target)) return null;
      VoxelShape support = level.getBlockState(candidate.below()).getCollisionShape(level, candidate.below());
      if (support.isEmpty()) return null;
      double top = support.max(Direction.Axis.Y);
      // The support's top is in block-local units, so a slab top of 0.5 places the feet at
      // candidate y minus 0.5.
      Vec3 feet = Vec3.atBottomCenterOf(candidate).add(0.0, top - 1.0, 0.0);
      if (!NpcMiningGeometry.height(feet.y, target.getY(), size)) return null;
      if (!level.getFluidState(candidate).isEmpty()) return null;
      if (!level.noCollision(npc, npc.getBoundingBox().move(feet.subtract(npc.position())))) return null;
      Vec3 eye = feet.add(0.0, npc.getEyeHeight(), 0.0);
      // From the stand's eye height, the block must be visible within 2.95 blocks.
      if (face(npc, target, eye, 2.95) == null) return null;
      return new Stand(candidate, feet);
   }

   NpcBlockWork.Access approach(LorvifenNpcEntity npc, BlockPos block, int size) {
      if (!(npc.level() instanceof ServerLevel level) || !level.hasChunkAt(block) || !NpcActionRange.allows(npc, block)) return NpcBlockWork.Access.FAILED;
      BlockState now = level.getBlockState(block);
      long version = NpcMiningChanges.version(level);
      // Block states are shared instances, so == detects any state change. An unchanged target is
      // replanned only when a journalled change lies within 5 blocks.
      if (block.equals(target) && now == state) {
         if (version != revision) {
            boolean nearby = NpcMiningChanges.since(level, revision).stream().anyMatch(change -> change.position().distSqr(block) <= 25.0);
            revision = version;
            if (nearby) plan(npc, block, size);
         }
      } else { reset(); target = block; state = now; revision = version; plan(npc, block, size); }
      // Direct aiming is skipped when the NPC stands on the block or the height check fails.
      if (!block.equals(npc.blockPosition().below()) && NpcMiningGeometry.height(npc.getY(), block.getY(), size)) {
         Vec3 point = face(npc, block, npc.getEyePosition());
         if (point != null) {
            npc.getNavigation().stop();
            // The aim timer restarts when the point moves more than 0.2 blocks (0.04 squared).
            if (aiming == null || aiming.distanceToSqr(point) > 0.04) { aiming = point; aimedAt = level.getGameTime(); }
            npc.faceWork(point);
            stalled = 0;
            return level.getGameTime() - aimedAt >= 3 ? NpcBlockWork.Access.READY : NpcBlockWork.Access.AIMING;
         }
      }
      aiming = null;
      npc.activity("");
      // Reaching a stand without gaining aim clears it, so the search moves on to the next stand.
      if (standing != null && NpcMiningGeometry.atStand(npc.getX(), npc.getY(), npc.getZ(), standing.getX(),
              standing.getY(), standing.getZ())) standing = null;
      if (standing != null) {
         // Re-paths every 20 ticks after checking the stand is still valid. A deferred request
         // sets nextPath to 1, so the next call re-paths at once.
         if (--nextPath > 0) return NpcBlockWork.Access.MOVING;
         nextPath = 20;
         if (stand(npc, standing, block, size) != null && NpcActionRange.navigateMiningStand(npc, standing, 0.9)) return NpcBlockWork.Access.MOVING;
         if (NpcActionRange.deferred(npc)) { nextPath = 1; return NpcBlockWork.Access.MOVING; }
         standing = null;
      }
      if (!scanned) {
         // Candidate stands are checked a few at a time across ticks.
         int checked = 0;
         // At most 16 offsets are tested per call, and fewer if NpcActionBudget refuses. MOVING is
         // returned until the scan is complete.
         while (checked++ < 16 && scan < offsets.size() && NpcActionBudget.search(level, npc.getId())) {
            NpcMiningGeometry.Offset offset = offsets.get(scan++);
            Stand found = stand(npc, block.offset(offset.x(), offset.y(), offset.z()), block, size);
            if (found != null) this.stands.add(found);
         }
         if (scan < offsets.size()) return NpcBlockWork.Access.MOVING;
         scanned = true;
         // Nearest foot position first.
         stands.sort(Comparator.comparingDouble(s -> npc.position().distanceToSqr(s.feet())));
      }
      int paths = 0;
      // At most two path attempts per call. A successful path still advances choice, so a later
      // failure falls through to the next stand.
      while (choice < stands.size() && paths++ < 2) {
         Stand stand = stands.get(choice);
         standing = stand.node();
         if (NpcActionRange.navigateMiningStand(npc, standing, 0.9)) { choice++; nextPath = 20; return NpcBlockWork.Access.MOVING; }
         // When deferred, choice is not advanced, so the same stand is retried on the next call.
         if (NpcActionRange.deferred(npc)) { standing = null; return NpcBlockWork.Access.MOVING; }
         choice++; standing = null;
      }
      if (choice < stands.size()) return NpcBlockWork.Access.MOVING;
      npc.getNavigation().stop();
      return NpcBlockWork.Access.FAILED;
   }

   void prepareAim(LorvifenNpcEntity npc, BlockPos block) {
      if (!npc.level().hasChunkAt(block) || !NpcActionRange.allows(npc, block) || block.equals(npc.blockPosition().below())) return;
      Vec3 point = face(npc, block, npc.getEyePosition());
      if (point == null) return;
      BlockState now = npc.level().getBlockState(block);
      if (!block.equals(target) || state != now) {
         reset();
         target = block;
         state = now;
         // face only returns a point on a ServerLevel, so the cast holds here.
         revision = NpcMiningChanges.version((ServerLevel)npc.level());
         // Resets the plan for a new target with size 0; stands are not scanned by this method.
         plan(npc, block, 0);
      }
      npc.getNavigation().stop();
      if (aiming == null || aiming.distanceToSqr(point) > 0.04) { aiming = point; aimedAt = npc.level().getGameTime(); }
      npc.faceWork(point);
   }
}
