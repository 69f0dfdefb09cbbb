/*
 * Moves an NPC around inside its work area while a day-cycle entry is active. Each tick lets a
 * running roam path continue for up to 160 ticks. Otherwise it searches, at most once per 20
 * ticks, for a standable block near the NPC inside the entry's area and action range, and starts a
 * roam path there. stop and reset zero both timers, so the next tick may search at once.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcWorkArea;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class NpcWorkRoam {
	/**
	 * Game tick before which no new search starts.
	 */
	private long nextPath;
	/**
	 * Game tick at which the current roam path began.
	 */
	private long started;

	void reset() {
		started = 0L;
		nextPath = 0L;
	}

	void stop(LorvifenNpcEntity npc) {
		if (npc.getNavigation() instanceof NpcActionNavigation navigation) navigation.stopWorkRoam();
		reset();
	}

	static boolean inArea(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos pos) {
		BlockPos c = entry.center(npc);
		if (entry.work == NpcDayCycle.Work.LUMBER) {
			return NpcWorkArea.lumber(entry.radius, c.getX(), c.getY(), c.getZ(),
					pos.getX(), pos.getY(), pos.getZ());
		}
		return NpcWorkArea.contains(entry.work == NpcDayCycle.Work.MINE, entry.relativeToNpc, entry.radius,
				c.getX(), c.getY(), c.getZ(), pos.getX(), pos.getY(), pos.getZ());
	}

	void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		if (!(npc.getNavigation() instanceof NpcActionNavigation navigation)) return;
		long now = npc.level().getGameTime();
		npc.activity("");
		if (navigation.workRoaming() && !navigation.isDone() && now - started < 160L) return;
		if (now < nextPath) return;
		navigation.stopWorkRoam();
		nextPath = now + 20L;
		BlockPos at = npc.blockPosition();
		// The search radius is capped at 8, e.g. an entry radius of 12 still samples x and z
		// offsets from -8 to 8.
		int radius = Math.min(8, entry.radius);
		int paths = 0;
		for (int i = 0; i < 8; i++) {
			int x = at.getX() + npc.getRandom().nextInt(radius * 2 + 1) - radius;
			int z = at.getZ() + npc.getRandom().nextInt(radius * 2 + 1) - radius;
			for (int j = 0; j < 9; j++) {
				// The offsets run 0, 1, -1, 2, -2, 3, -3, 4, -4, so heights closest to the NPC's
				// feet are tried first.
				int dy = j == 0 ? 0 : ((j + 1) / 2) * (j % 2 == 1 ? 1 : -1);
				BlockPos pos = new BlockPos(x, at.getY() + dy, z);
				if (!inArea(npc, entry, pos) || !NpcActionRange.allows(npc, pos)
						|| !npc.level().hasChunkAt(pos) || !npc.level().hasChunkAt(pos.above())
						|| !npc.level().hasChunkAt(pos.below())
						|| npc.distanceToSqr(Vec3.atBottomCenterOf(pos)) < 1.0
						|| !npc.level().getBlockState(pos.below()).isFaceSturdy(
								npc.level(), pos.below(), Direction.UP)
						|| !npc.level().getFluidState(pos).isEmpty()
						|| !npc.level().noCollision(npc, npc.getBoundingBox().move(
								Vec3.atBottomCenterOf(pos).subtract(npc.position())))) continue;
				if (navigation.navigateWorkRoam(entry, pos, 0.8)) {
					started = now;
				} else if (navigation.deferred()) {
					nextPath = now + 1L;
				} else if (++paths < 2) {
					// path failed: try the next column
					break;
				}
				return;
			}
		}
	}
}
