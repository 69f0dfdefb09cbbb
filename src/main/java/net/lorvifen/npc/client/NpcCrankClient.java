/*
 * Works out client-side arm and body poses for an NPC that carries a parcel, polishes, or works
 * the kinetic block at its kineticTarget. snapshot() builds a Pose in model pixel units and
 * returns null when no such pose applies; apply() writes that Pose onto a HumanoidModel through
 * NpcCrankRig.aim. For kind 2 samples, a weak map keyed by the sampled entity keeps a smoothed
 * rotation angle and the NPC's yaw. snapshot() updates that map before it calls grip(), and grip()
 * reads the angle and yaw from it.
 */
package net.lorvifen.npc.client;

import java.util.WeakHashMap;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcPolishingMotion;
import net.lorvifen.npc.core.NpcValveMotion;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class NpcCrankClient {
	record Pose(Vec3 right, Vec3 left, Vec3 center, float lean, float roll, boolean valve, boolean slim, boolean carry,
		float rx, float ry, float rz, float lx, float ly, float lz) {
	}

	/**
	 * raw is the last sampled angle, target is that angle with 90-degree wraps unrolled, shown
	 * eases toward target, yaw is the NPC yaw last stored by snapshot, and time is the game time
	 * of the last update.
	 */
	private static final class Phase {
		float raw, target, shown, yaw;
		double time;

		Phase(float angle, double time) {
			shown = target = raw = angle;
			this.time = time;
		}
	}

	/**
	 * Weak keys let an entry go once its sampled entity object is no longer referenced elsewhere.
	 */
	private static final WeakHashMap<Object, Phase> PHASES = new WeakHashMap<>();

	/**
	 * Returns null without a kinetic target, otherwise the heading in degrees from the
	 * interpolated feet to the block center.
	 */
	static Float yaw(LorvifenNpcEntity npc, float partial) {
		BlockPos target = npc.kineticTarget();
		if (target == null) {
			return null;
		}
		Vec3 feet = npc.getPosition(partial);
		Vec3 center = Vec3.atCenterOf(target);
		// atan2 gives the angle from +x, and subtracting 90 shifts it: a block straight along +z
		// gives atan2(1,0)=90, so yaw 0; one along +x gives -90.
		return (float) (Math.toDegrees(Math.atan2(center.z - feet.z, center.x - feet.x)) - 90.0);
	}

	/**
	 * The first sample of an entity only seeds the entry, so smoothing starts from the current
	 * angle with no jump.
	 */
	private static void phase(NpcCreateKinetics.Sample sample, double time) {
		if (sample.kind() != 2) {
			return;
		}
		Phase phase = PHASES.get(sample.entity());
		if (phase == null) {
			PHASES.put(sample.entity(), new Phase(sample.angle(), time));
			return;
		}
		// The elapsed time is clamped to 0..2 ticks. A call with no elapsed time returns early, so
		// a frame is never counted twice.
		double delta = Math.max(0.0, Math.min(2.0, time - phase.time));
		if (delta == 0.0) {
			return;
		}
		float step = sample.angle() - phase.raw;
		// Jumps over 45 degrees are treated as wraps by a multiple of 90. For example, raw 80 and
		// new 5 give step -75, round(-0.83) = -1, so the step becomes 15.
		if (Math.abs(step) > 45.0F) {
			step -= Math.round(step / 90.0F) * 90;
		}
		phase.target += step;
		// Exponential easing: with delta 1, shown covers 1 - e^-0.7, about 50% of the gap to
		// target.
		phase.shown += (phase.target - phase.shown) * (float) (1.0 - Math.exp(-delta * 0.7));
		phase.raw = sample.angle();
		phase.time = time;
	}

	/**
	 * True only for a living, awake NPC with no visual entity and no native appearance, whose
	 * main-hand item gives NpcCreateJobs a non-null address.
	 */
	static boolean parcel(LorvifenNpcEntity npc) {
		return npc.isAlive() && !npc.isSleeping() && npc.visualEntity().isEmpty()
			&& npc.nativeAppearance().isBlank() && NpcCreateJobs.address(npc.getMainHandItem()) != null;
	}

	static Pose snapshot(LorvifenNpcEntity npc, float partial) {
		// The parcel pose uses fixed hand targets with carry set, so apply() bends only the arms
		// around them.
		if (parcel(npc)) {
			return new Pose(new Vec3(-5.2, 9.5, -8.0),
				new Vec3(5.2, 9.5, -8.0), new Vec3(0.0, 9.5, -8.0), 0.0F, 0.0F,
				true, npc.slim(), true,
				(float) npc.partScale("right_arm", 0),
				(float) npc.partScale("right_arm", 1),
				(float) npc.partScale("right_arm", 2),
				(float) npc.partScale("left_arm", 0),
				(float) npc.partScale("left_arm", 1),
				(float) npc.partScale("left_arm", 2));
		}
		BlockPos pos = npc.kineticTarget();
		// Polishing is checked before the kinetic target, so it needs no target block; the motion
		// is sampled at game time plus partial, minus polishingStart.
		if (npc.polishing() && npc.isAlive() && !npc.isSleeping() && npc.visualEntity().isEmpty()
			&& npc.nativeAppearance().isBlank()) {
			NpcPolishingMotion.Hands motion = NpcPolishingMotion.sample(npc.level().getGameTime()
				+ partial - npc.polishingStart());
			return new Pose(new Vec3(motion.rightX(), motion.rightY(), motion.rightZ()),
				new Vec3(motion.leftX(), motion.leftY(), motion.leftZ()), new Vec3(0.0, 3.0, -16.0), 0.08F, 0.0F,
				true, npc.slim(), false,
				(float) npc.partScale("right_arm", 0),
				(float) npc.partScale("right_arm", 1),
				(float) npc.partScale("right_arm", 2),
				(float) npc.partScale("left_arm", 0),
				(float) npc.partScale("left_arm", 1),
				(float) npc.partScale("left_arm", 2));
		}
		// The kinetic path needs a target and the same living, awake, plain-appearance conditions;
		// returning null makes apply() leave the model alone.
		if (pos == null || !npc.isAlive() || npc.isSleeping() || !npc.visualEntity().isEmpty()
			|| !npc.nativeAppearance().isBlank()) {
			return null;
		}
		NpcCreateKinetics.Sample sample = NpcCreateKinetics.sample(npc.level(), pos, partial);
		if (sample == null) {
			return null;
		}
		double scale = npc.kineticScale();
		// The scale divides every offset below, so a non-finite or non-positive value gives no
		// pose.
		if (!Double.isFinite(scale) || scale <= 0.0) {
			return null;
		}
		// phase() runs first and the yaw is stored next, so the grip() calls below read this
		// frame's smoothed angle and yaw.
		phase(sample, (double) npc.level().getGameTime() + partial);
		Vec3 feet = npc.getPosition(partial);
		Vec3 center = Vec3.atCenterOf(pos);
		// Height of the block center above the feet in scaled blocks; it drives lean below.
		double shoulder = (center.y - feet.y) / scale;
		float yaw = yaw(npc, partial);
		if (sample.kind() == 2) {
			PHASES.get(sample.entity()).yaw = yaw;
		}
		Vec3 right = local(center.add(grip(sample, 0)), feet, scale, yaw);
		Vec3 left = local(center.add(grip(sample, 1)), feet, scale, yaw);
		// Lean is 0.35 + (1.5 - shoulder) × k, clamped to 0.3..1.22. With shoulder 1.0 and kind 2
		// (k 1.1) it is 0.9; with shoulder 0.5 and kind 1 (k 0.85) it is 1.2.
		float lean = (float) Math.max(0.3, Math.min(1.22, 0.35 + (1.5 - shoulder)
			* (sample.kind() == 2 ? 1.1 : 0.85)));
		// Only kind 1 rolls the body, by (right.x + 6) × 0.025 clamped to -0.15..0.35; right.x 2
		// gives 0.2.
		float roll = sample.kind() == 1 ? (float) Math.max(-0.15, Math.min(0.35, (right.x + 6.0) * 0.025)) : 0.0F;
		return new Pose(right, left, local(center, feet, scale, yaw), lean, roll, sample.kind() == 2, npc.slim(),
			false,
			(float) npc.partScale("right_arm", 0), (float) npc.partScale("right_arm", 1),
			(float) npc.partScale("right_arm", 2), (float) npc.partScale("left_arm", 0),
			(float) npc.partScale("left_arm", 1), (float) npc.partScale("left_arm", 2));
	}

	/**
	 * Returns the hand's offset from the block center in blocks, before the conversion to model
	 * space.
	 */
	static Vec3 grip(NpcCreateKinetics.Sample sample, int hand) {
		Direction face = sample.facing();
		float angle = sample.angle();
		float lift = 0.0F;
		Vector3f offset;
		// Kind 1 takes a fixed offset and turns it from facing -z to the block facing, then
		// rotates it with the sample angle.
		if (sample.kind() == 1) {
			offset = new Vector3f(-0.4375F, 0.0F, -0.125F);
			offset.rotate(new Quaternionf().rotateTo(0.0F, 0.0F, -1.0F,
				face.getStepX(), face.getStepY(), face.getStepZ()));
		} else {
			// For kind 2, NpcValveMotion turns the smoothed angle, or the raw angle before any
			// phase exists, into a per-hand angle and lift.
			Phase phase = PHASES.get(sample.entity());
			NpcValveMotion.Grip grip = NpcValveMotion.grip(phase == null ? (double) angle : phase.shown, hand);
			angle = grip.angle();
			lift = grip.lift();
			float yaw = phase == null ? 0.0F : phase.yaw;
			double radians = Math.toRadians(yaw);
			float sign = hand == 0 ? 1.0F : -1.0F;
			// sign puts the two hands on opposite sides, 0.375 blocks out across the NPC's stored
			// yaw; yaw 0 gives (-0.375·sign, 0, 0).
			offset = new Vector3f((float) -Math.cos(radians) * 0.375F * sign, 0.0F,
				(float) -Math.sin(radians) * 0.375F * sign);
			Vector3f normal = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
			// Removing the component along the face normal keeps the hand in the face's plane. If
			// little is left, a fixed +x offset is used, since normalizing a near-zero vector
			// would give no usable direction.
			offset.sub(new Vector3f(normal).mul(offset.dot(normal)));
			if (offset.lengthSquared() < 0.001F) {
				offset.set(0.375F, 0.0F, 0.0F);
			} else {
				offset.normalize().mul(0.375F);
			}
			// Moves the grip 1.5/16 block against the face normal.
			offset.add(normal.mul(-1.5F / 16.0F));
		}
		Direction.Axis axis = face.getAxis();
		// Rotates about the face's axis by the angle in degrees; lift is then added along the
		// facing and stays 0 for kind 1.
		offset.rotateAxis(angle * Mth.PI / 180.0F, axis == Direction.Axis.X ? 1.0F : 0.0F,
			axis == Direction.Axis.Y ? 1.0F : 0.0F, axis == Direction.Axis.Z ? 1.0F : 0.0F);
		return new Vec3(offset.x + face.getStepX() * lift, offset.y + face.getStepY() * lift,
			offset.z + face.getStepZ() * lift);
	}

	/**
	 * Converts a world point into model pixels: the offset from the feet is turned by yaw and
	 * divided by scale, with 16 pixels per block.
	 */
	private static Vec3 local(Vec3 world, Vec3 feet, double scale, float yaw) {
		Vec3 offset = world.subtract(feet);
		double radians = Math.toRadians(yaw);
		double cos = Math.cos(radians);
		double sin = Math.sin(radians);
		// y is measured down from 1.501 blocks above the feet: a point at that height maps to 0,
		// and one at the feet maps to 24.016.
		return new Vec3((cos * offset.x + sin * offset.z) * 16.0 / scale,
			(1.501 - offset.y / scale) * 16.0,
			(sin * offset.x - cos * offset.z) * 16.0 / scale);
	}

	/**
	 * Returns false for a null pose. Every part it moves is first reset, so poses from earlier
	 * frames do not build up.
	 */
	static boolean apply(HumanoidModel<?> model, Pose pose) {
		if (pose == null) {
			return false;
		}
		// Carry resets and aims only the arms, leaving the body, head and legs as the model
		// already has them.
		if (pose.carry) {
			int index = 0;
			for (ModelPart arm : new ModelPart[] { model.rightArm, model.leftArm }) {
				arm.resetPose();
				NpcCrankRig.aim(arm, index == 0 ? pose.right : pose.left, index == 0, pose.slim,
					index == 0 ? pose.rx : pose.lx, index == 0 ? pose.ry : pose.ly,
					index == 0 ? pose.rz : pose.lz);
				index++;
			}
			return true;
		}
		// The full pose resets all six parts, then tilts the legs forward and hangs the body from
		// the hip at the lean and roll angles.
		for (ModelPart part : new ModelPart[] { model.body, model.head, model.rightArm, model.leftArm,
			model.rightLeg, model.leftLeg }) {
			part.resetPose();
		}
		float legLean = 0.18F;
		// With 12-pixel legs tilted 0.18 rad, hipY ≈ 24 - 11.81 = 12.19 and hipZ ≈ -2.15.
		float hipY = 24.0F - 12.0F * (float) Math.cos(legLean);
		float hipZ = -12.0F * (float) Math.sin(legLean);
		float cos = (float) Math.cos(pose.lean);
		float sin = (float) Math.sin(pose.lean);
		float rollCos = (float) Math.cos(pose.roll);
		float rollSin = (float) Math.sin(pose.roll);
		for (ModelPart leg : new ModelPart[] { model.rightLeg, model.leftLeg }) {
			leg.y = hipY;
			leg.z = hipZ;
			leg.xRot = legLean;
		}
		// The body's pivot sits 12 pixels from the hip along the leaned and rolled body; with no
		// lean or roll it is straight above the hip at 0.19.
		model.body.x = 12.0F * cos * rollSin;
		model.body.y = hipY - 12.0F * cos * rollCos;
		model.body.z = hipZ - 12.0F * sin;
		model.body.xRot = pose.lean;
		model.body.zRot = pose.roll;
		model.head.x = model.body.x;
		model.head.y = model.body.y;
		model.head.z = model.body.z;
		// The head pitches toward the target center, offset by 4 and 2 pixels, and is clamped to
		// -0.44..1.48 rad.
		model.head.xRot = Mth.clamp((float) Math.atan2(pose.center.y - model.head.y + 4.0,
			-(pose.center.z - model.head.z + 2.0)), -0.44F, 1.48F);
		model.head.yRot = model.head.zRot = 0.0F;
		int index = 0;
		for (ModelPart arm : new ModelPart[] { model.rightArm, model.leftArm }) {
			float sx = index == 0 ? pose.rx : pose.lx;
			float sy = index == 0 ? pose.ry : pose.ly;
			float sz = index == 0 ? pose.rz : pose.lz;
			// side is half width for slim arms and negative for the right arm. The shoulder point
			// is turned with the body roll and lean, then the scaled side shift is taken back off.
			float side = (pose.slim ? 0.5F : 1.0F) * (index == 0 ? -1 : 1);
			float pivotX = arm.x + side * sx;
			float pivotY = arm.y - 12.0F;
			arm.x = pivotX * rollCos - pivotY * cos * rollSin - side * sx;
			arm.y = hipY + pivotX * rollSin + pivotY * cos * rollCos;
			arm.z = hipZ + pivotY * sin;
			// Without valve, the left hand hangs 9·sy down and 2·sz along -z from its shoulder
			// instead of following a grip.
			Vec3 goal = index == 0 ? pose.right : pose.valve ? pose.left
				: new Vec3(arm.x + side * sx, arm.y + 9.0F * sy, arm.z - 2.0F * sz);
			NpcCrankRig.aim(arm, goal, index == 0, pose.slim, sx, sy, sz);
			index++;
		}
		return true;
	}

	private NpcCrankClient() {
	}
}
