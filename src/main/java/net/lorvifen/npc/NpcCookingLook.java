/*
 * Holds a look target for at least 40 ticks and, on each tick while the NPC is cooking in place,
 * turns its body, head and pitch toward the target in small steps. aim sets the target and reports
 * whether the current rotation is already within tolerance; tick does the turning.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcCookingMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Gradually turns a cooking NPC toward the station it is working at. */
final class NpcCookingLook {
	private Vec3 target;
	private long until;
	private boolean tracking;
	private float yaw, pitch;

	/** Sets the look target and reports whether the NPC already faces it closely enough. */
	boolean aim(LorvifenNpcEntity actor, Vec3 position, int ticks) {
		target = position;
		// A request of 20 ticks still holds the target for 40.
		until = actor.level().getGameTime() + Math.max(40, ticks);
		if (actor.fixedRotation()) return true;
		return Math.abs(Mth.wrapDegrees(actor.getYRot() - yaw(actor, position))) <= 8.0F
				&& Math.abs(actor.getXRot() - pitch(actor, position)) <= 4.0F;
	}

	/**
	 * Yaw 0 faces +z: a target straight along +z gives atan2(1, 0) = 90, minus 90 = 0.
	 */
	private static float yaw(LorvifenNpcEntity actor, Vec3 position) {
		return (float) (Math.toDegrees(Math.atan2(position.z - actor.getZ(),
				position.x - actor.getX())) - 90.0);
	}

	/**
	 * Negative pitch looks up: a target above the eye gives a positive angle, which is negated.
	 */
	private static float pitch(LorvifenNpcEntity actor, Vec3 position) {
		double x = position.x - actor.getX(), z = position.z - actor.getZ();
		return (float) -Math.toDegrees(Math.atan2(position.y - actor.getEyeY(), Math.sqrt(x * x + z * z)));
	}

	void tick(LorvifenNpcEntity actor) {
		var entry = actor.dayEntryInternal();
		// Any failed condition stops tracking, so the next start takes its starting angles from
		// the NPC's current rotation.
		if (target == null || actor.level().getGameTime() >= until || !actor.isAlive() || actor.fixedRotation()
				|| !actor.ownsAi() || actor.getTarget() != null || actor.interactionPaused()
				|| entry == null || entry.activity != NpcDayCycle.Activity.WORK
				|| entry.work != NpcDayCycle.Work.COOK || !actor.getNavigation().isDone()
				|| !NpcCookingContact.close(actor, BlockPos.containing(target))) {
			tracking = false;
			return;
		}
		if (!tracking) { yaw = actor.getYRot(); pitch = actor.getXRot(); tracking = true; }
		float previousYaw = yaw, previousPitch = pitch;
		float targetYaw = yaw(actor, target), targetPitch = pitch(actor, target);
		// Turn by at most 10 degrees of yaw and 1.25 degrees of pitch per tick.
		yaw = Mth.approachDegrees(yaw, targetYaw, 10.0F);
		pitch = Mth.approachDegrees(pitch, targetPitch, 1.25F);
		actor.setYRot(yaw); actor.yBodyRot = yaw; actor.yHeadRot = yaw; actor.setXRot(pitch);
		actor.getLookControl().setLookAt(target.x, target.y, target.z, 10.0F, 1.25F);
		// Progress is reported only when the aim-progress test on this tick's step passes.
		if (NpcCookingMotion.aimProgress(previousYaw, previousPitch, yaw, pitch, targetYaw, targetPitch))
			NpcWorldAccessBroker.progress(actor);
	}
}
