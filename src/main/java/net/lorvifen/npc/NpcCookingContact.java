/*
 * Drives an NPC to a spot beside a cooking station and holds it there until it has been aimed for
 * three ticks. approach is called repeatedly and keeps the chosen standing block, a stall counter
 * and a retry countdown between calls. reset clears them whenever the target station changes.
 * Standing spots are the four horizontal neighbours from two below to one above the station,
 * filtered by standable and tried front side first.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;

import net.lorvifen.npc.core.NpcCookingMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Walks an NPC to a standing position beside a cooking station and aims it at the station. */
final class NpcCookingContact {
	private BlockPos target, standing;
	private int retry, stalled;
	private Vec3 last = Vec3.ZERO;
	private long aimed;

	/**
	 * last is not cleared here; approach sets it when the target changes.
	 */
	void reset() { standing = null; target = null; stalled = 0; retry = 0; aimed = 0L; }

	/** The actor must occupy a short-range work pose and the exact station must be unobstructed. */
	static boolean close(LorvifenNpcEntity npc, BlockPos station) {
		return NpcCookingMotion.close(npc.getX(), npc.getEyeY(), npc.getZ(), npc.getBbWidth(),
				station.getX(), station.getY(), station.getZ())
				&& NpcBlockWork.visible(npc, station, npc.getEyePosition());
	}

	/** Moves next to the station, preferring its front side; true once in place and aimed for a few ticks. */
	boolean approach(LorvifenNpcEntity npc, BlockPos pos) {
		if (!npc.level().hasChunkAt(pos)) return false;
		if (!NpcActionRange.allows(npc, pos)) return false;
		if (!pos.equals(target)) { reset(); target = pos.immutable(); last = npc.position(); }
		if (standing != null && !standable(npc, standing, pos)) { standing = null; retry = 0; }
		// In place only when the standing block is reached and the NPC can reach and see the
		// station from where it stands.
		if (standing != null && NpcActionRange.arrived(npc, standing) && close(npc, pos)) {
			npc.getNavigation().stop();
			var look = npc.dayEntryInternal();
			boolean facing = npc.cookingLook(Vec3.atCenterOf(pos),
					look == null ? 40 : look.job.interval + 30);
			// Records the first tick in place; it returns to 0 whenever the NPC is not in place.
			if (aimed == 0L) aimed = npc.level().getGameTime();
			// Require a few ticks of aiming before reporting contact.
			return facing && npc.level().getGameTime() - aimed >= 3L;
		}
		aimed = 0L;
		npc.activity("");
		// 0.0025 is the square of 0.05 blocks; moving less than that counts as stalled unless
		// range work is deferred.
		if (npc.position().distanceToSqr(last) > 0.0025) { stalled = 0; last = npc.position(); }
		else if (!NpcActionRange.deferred(npc)) stalled++;
		// retry is 0 after reset, so the first call plans at once; after that planning runs once
		// every 10 calls.
		if (--retry > 0) return false;
		retry = 10;
		// Keeps heading for the chosen spot until it has stalled for 60 counted calls.
		if (standing != null && stalled < 60) {
			NpcActionRange.navigateExact(npc, standing, 0.9);
			return false;
		}
		Direction preferred = null;
		BlockState current = npc.level().getBlockState(pos);
		// Only a horizontal "facing" property sets a preferred side.
		for (Property<?> property : current.getProperties()) if (property.getName().equals("facing")
				&& current.getValue(property) instanceof Direction facing && facing.getAxis().isHorizontal())
			preferred = facing;
		final Direction front = preferred;
		ArrayList<BlockPos> candidates = new ArrayList<>();
		for (Direction side : Direction.Plane.HORIZONTAL) for (int dy = -2; dy <= 1; dy++) {
			BlockPos candidate = pos.relative(side).offset(0, dy, 0);
			if (standable(npc, candidate, pos)) candidates.add(candidate);
		}
		// Score is 0 for the front column and 100 otherwise, plus squared block distance: a front
		// spot 9 away scores 9 and a side spot 1 away scores 101, so the front one is tried first.
		candidates.sort(Comparator.comparingDouble(candidate -> (front != null
				&& candidate.getX() == pos.getX() + front.getStepX()
				&& candidate.getZ() == pos.getZ() + front.getStepZ() ? 0 : 100)
				+ candidate.distSqr(npc.blockPosition())));
		for (BlockPos candidate : candidates) {
			// After a stall, the stuck spot is skipped in favour of the others.
			if (candidate.equals(standing) && stalled >= 60) continue;
			if (NpcActionRange.navigateExact(npc, candidate, 0.9)) { standing = candidate; stalled = 0; return false; }
			// retry of 1 makes the next call plan again right away.
			if (NpcActionRange.deferred(npc)) { retry = 1; return false; }
		}
		// No candidate could be navigated to, so the work is reported blocked.
		standing = null;
		npc.getNavigation().stop();
		npc.workBlocked("cooking: no accessible adjacent work position");
		return false;
	}

	private static boolean standable(LorvifenNpcEntity npc, BlockPos ownBlock, BlockPos station) {
		Level level = npc.level();
		// Needs the spot and the blocks above and below loaded, within range, and a floor with a
		// sturdy top face.
		if (!level.hasChunkAt(ownBlock) || !level.hasChunkAt(ownBlock.above())
				|| !level.hasChunkAt(ownBlock.below()) || !NpcActionRange.allows(npc, ownBlock)
				|| !level.getBlockState(ownBlock.below()).isFaceSturdy(level, ownBlock.below(), Direction.UP))
			return false;
		Vec3 feet = Vec3.atBottomCenterOf(ownBlock);
		Vec3 eye = feet.add(0.0, npc.getEyeHeight(), 0.0);
		// Tests the pose the NPC would have there: reach from the eye, no collision for its box
		// moved to the spot, and line of sight to the station.
		return NpcCookingMotion.close(feet.x, eye.y, feet.z, npc.getBbWidth(),
				station.getX(), station.getY(), station.getZ()) && level.noCollision(npc,
				npc.getBoundingBox().move(feet.subtract(npc.position())))
				&& NpcBlockWork.visible(npc, station, eye);
	}
}
