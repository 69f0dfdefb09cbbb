/*
 * Walks an NPC to a spot from which it can see and reach a block, then turns it toward the block
 * before work begins. approach reports MOVING while pathing, AIMING while turning and READY after
 * 3 ticks of facing. It reports FAILED when the block is out of range or the NPC stalls; for
 * lumber it also fails when time runs out or no standing spot exists. Target, standing spot, stall
 * and path counters and facing time belong to one target and are reset when the target block
 * changes. tool checks the held item against a work entry's filters and the block's drop rules.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;

import net.lorvifen.npc.core.NpcWorkApproach;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NpcBlockWork {

	/**
	 * MOVING means still pathing, AIMING means in reach but still turning, READY means work may
	 * start, and FAILED means give up on this block.
	 */
	enum Access { MOVING, AIMING, READY, FAILED }

	private BlockPos target;
	private BlockPos standing;
	private Vec3 lastPosition = Vec3.ZERO;
	private final NpcWorkApproach.LumberProgress lumberProgress =
			new NpcWorkApproach.LumberProgress();
	private int stalled;
	private int nextPath;
	private int choice;
	private BlockPos facing;
	private long facingSince;

	void reset() {
		facing = null;
		standing = null;
		target = null;
		choice = 0;
		nextPath = 0;
		stalled = 0;
		lumberProgress.reset();
	}

	/**
	 * Always passes when the entry does not ask for the correct tool. When it does, the held item
	 * must match a non-empty filter list, lumber work needs an axe, and blocks that drop only with
	 * the right tool need it.
	 */
	static boolean tool(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockState state) {
		if (!entry.correctTool) return true;
		var stack = npc.getMainHandItem();
		var filters = entry.toolFilters();
		// Filters starting with '#' name an item tag, others an item id
		if (!filters.isEmpty() && filters.stream().noneMatch(id -> id.startsWith("#")
				? stack.is(TagKey.create(Registries.ITEM, Identifier.tryParse(id.substring(1))))
				: BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)))
			return false;
		if (entry.work == NpcDayCycle.Work.LUMBER && !stack.is(ItemTags.AXES)) return false;
		return !state.requiresCorrectToolForDrops() || stack.isCorrectToolForDrops(state);
	}

	/**
	 * The ray stops only at collision shapes and ignores fluids; the block counts as visible if
	 * nothing is hit or the first hit is the block itself.
	 */
	static boolean visible(LorvifenNpcEntity npc, BlockPos block, Vec3 eye) {
		var hit = npc.level().clip(new ClipContext(eye, Vec3.atCenterOf(block),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
		return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(block);
	}

	static boolean touching(LorvifenNpcEntity npc, BlockPos block) {
		// 9.0 is 3 squared: the eyes must be within 3 blocks of the block centre.
		return npc.getEyePosition().distanceToSqr(Vec3.atCenterOf(block)) <= 9.0
				&& visible(npc, block, npc.getEyePosition());
	}

	Access approach(LorvifenNpcEntity npc, BlockPos block) {
		return approach(npc, block, 0);
	}

	/**
	 * With layers 0 there is no limit; otherwise the block must lie below feet plus layers. For
	 * example, with layers 2 and feet at y 64, y 65 passes and y 66 fails.
	 */
	private static boolean height(BlockPos feet, BlockPos block, int layers) {
		return layers == 0 || block.getY() < feet.getY() + layers;
	}

	Access approachLumber(LorvifenNpcEntity npc, BlockPos block) {
		return approach(npc, block, 0, true);
	}

	Access approach(LorvifenNpcEntity npc, BlockPos block, int layers) {
		return approach(npc, block, layers, false);
	}

	private Access approach(LorvifenNpcEntity npc, BlockPos block,
			int layers, boolean lumber) {
		if (!npc.level().hasChunkAt(block) || !NpcActionRange.allows(npc, block)) {
			return Access.FAILED;
		}
		// A new target drops all progress kept for the previous one.
		if (!block.equals(target)) {
			reset();
			target = block;
			lastPosition = npc.position();
		}
		if (height(npc.blockPosition(), block, layers) && touching(npc, block)) {
			npc.getNavigation().stop();
			if (!block.equals(facing)) {
				facing = block;
				// Already facing the block skips the settle delay
				var aligned = npc.getLookAngle().dot(Vec3.atCenterOf(block)
						.subtract(npc.getEyePosition()).normalize()) > 0.996
						&& Math.abs(Mth.wrapDegrees(npc.yBodyRot - npc.getYRot())) < 5.0F;
				facingSince = npc.level().getGameTime() - (aligned ? 3 : 0);
				if (!aligned) npc.activity("");
			}
			npc.faceWork(Vec3.atCenterOf(block));
			stalled = 0;
			return npc.level().getGameTime() - facingSince >= 3L
					? Access.READY : Access.AIMING;
		}
		facing = null;
		npc.activity("");
		if (lumber && !NpcActionRange.deferred(npc)
				&& lumberProgress.expired(npc.getEyePosition().distanceToSqr(Vec3.atCenterOf(block)))) {
			npc.getNavigation().stop();
			return Access.FAILED;
		}
		// 0.0025 is 0.05 squared, so moving less than 0.05 blocks counts as a stalled tick;
		// non-lumber work fails after 100 of them.
		if (npc.position().distanceToSqr(lastPosition) > 0.0025) {
			stalled = 0;
			lastPosition = npc.position();
		} else if (++stalled > (lumber ? NpcWorkApproach.LUMBER_STALL_TICKS : 100)) {
			npc.getNavigation().stop();
			return Access.FAILED;
		}
		// Paths are requested at most once every 20 ticks.
		if (--nextPath > 0) return Access.MOVING;
		nextPath = 20;
		// A previously chosen spot is reused while it is still standable and the NPC has stalled
		// for fewer than 30 ticks.
		if (standing != null && stalled < 30 && standable(npc, standing, block, layers)) {
			if (NpcActionRange.navigateExact(npc, standing, 0.9)) {
				return Access.MOVING;
			}
			// A deferred request is retried next tick, and this tick's stall count is undone.
			if (NpcActionRange.deferred(npc)) {
				nextPath = 1;
				stalled = Math.max(0, stalled - 1);
				return Access.MOVING;
			}
		}
		var candidates = new ArrayList<BlockPos>();
		for (var offset : NpcWorkApproach.candidates(npc.getEyeHeight(), layers)) {
			var at = block.offset(offset.x(), offset.y(), offset.z());
			if (standable(npc, at, block, layers)) {
				candidates.add(at);
			}
		}
		if (lumber && candidates.isEmpty()) {
			standing = null;
			npc.getNavigation().stop();
			return Access.FAILED;
		}
		candidates.sort(Comparator.comparingDouble(p -> p.distSqr(npc.blockPosition())));
		if (!candidates.isEmpty()) {
			// Rotate through the nearest spots so a failed path tries another one next time
			for (int i = 0; i < Math.min(2, candidates.size()); i++) {
				// For example, with 3 candidates and choice at 4, indices 1 and then 2 are tried.
				standing = candidates.get(Math.floorMod(choice++, candidates.size()));
				if (NpcActionRange.navigateExact(npc, standing, 0.9)) {
					return Access.MOVING;
				}
				if (NpcActionRange.deferred(npc)) {
					nextPath = 1;
					stalled = Math.max(0, stalled - 1);
					return Access.MOVING;
				}
			}
		}
		// With no usable spot, the next attempt comes after the 20-tick wait.
		standing = null;
		return Access.MOVING;
	}

	/**
	 * A spot needs loaded chunks for itself and the blocks above and below, a sturdy top face
	 * underneath, the NPC's box free of collisions there, and eyes within 3 blocks of the block
	 * with a clear line to it.
	 */
	private boolean standable(LorvifenNpcEntity npc, BlockPos at, BlockPos block, int layers) {
		if (!height(at, block, layers)) return false;
		var level = npc.level();
		if (!level.hasChunkAt(at) || !level.hasChunkAt(at.above())
				|| !level.hasChunkAt(at.below()) || !NpcActionRange.allows(npc, at)
				|| !level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)) {
			return false;
		}
		var feet = Vec3.atBottomCenterOf(at);
		var eye = feet.add(0.0, npc.getEyeHeight(), 0.0);
		return eye.distanceToSqr(Vec3.atCenterOf(block)) <= 9.0
				&& level.noCollision(npc, npc.getBoundingBox().move(feet.subtract(npc.position())))
				&& visible(npc, block, eye);
	}

}
