/*
 * Builds and drives a two-segment arm for humanoid models. root() rebuilds a model root with each
 * arm wrapped as a part holding the original arm as "native" and a hidden "upper" segment with an
 * "elbow" child. aim() hides native, shows the segments and sets their joints from
 * NpcArmKinematics. reset() restores native, hand() moves a pose stack to the end of the lower
 * segment, and copy() moves segment state from one model to another. reset(), aim(), hand() and
 * copy() change nothing on arms without these children.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.core.NpcArmKinematics;
import net.lorvifen.npc.core.NpcArmTexture;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

final class NpcCrankRig {
	/**
	 * Only the listed children that exist are carried over; right_arm and left_arm must exist and
	 * are replaced by their wrapped forms. The new root has no cubes of its own.
	 */
	static ModelPart root(ModelPart root, boolean slim, boolean armor, float scale) {
		HashMap<String, ModelPart> parts = new HashMap<>();
		for (String name : List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg",
			"left_leg", "jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants",
			"cloak", "ear")) {
			if (root.hasChild(name)) {
				parts.put(name, root.getChild(name));
			}
		}
		// These puts overwrite the plain arms stored by the loop above.
		parts.put("right_arm", arm(root.getChild("right_arm"), true, slim, armor, scale));
		parts.put("left_arm", arm(root.getChild("left_arm"), false, slim, armor, scale));
		return new ModelPart(List.of(), parts);
	}

	/**
	 * Arms are 3 pixels wide when slim and 4 otherwise; armor uses a 32-pixel-high texture and
	 * mirrors the left arm.
	 */
	private static ModelPart arm(ModelPart original, boolean right, boolean slim, boolean armor, float scale) {
		int width = slim ? 3 : 4;
		// The left arm without armor reads from 32,48; the right arm and all armor arms read from
		// 40,16.
		int tx = !right && !armor ? 32 : 40;
		int ty = !right && !armor ? 48 : 16;
		int texHeight = armor ? 32 : 64;
		HashMap<String, ModelPart> upperChildren = new HashMap<>();
		HashMap<String, ModelPart> lowerChildren = new HashMap<>();
		if (!armor) {
			int ox = right ? 40 : 48;
			int oy = right ? 32 : 48;
			upperChildren.put("sleeve", segment(ox, oy, width, true, 0.25F, false, 64, Map.of()));
			lowerChildren.put("sleeve", segment(ox, oy, width, false, 0.25F, false, 64, Map.of()));
		}
		// lower is built first because it becomes a child of upper; it hangs 6 pixels below the
		// upper pivot.
		ModelPart lower = segment(tx, ty, width, false, scale, !right && armor, texHeight, lowerChildren);
		lower.setInitialPose(PartPose.offset(0.0F, 6.0F, 0.0F));
		lower.resetPose();
		upperChildren.put("elbow", lower);
		ModelPart upper = segment(tx, ty, width, true, scale, !right && armor, texHeight, upperChildren);
		upper.visible = false;
		// The original arm's pose moves to the wrapper and the original is zeroed, so native draws
		// in the same place when nested.
		PartPose pose = original.getInitialPose();
		original.setInitialPose(PartPose.ZERO);
		original.resetPose();
		ModelPart arm = new ModelPart(List.of(), new HashMap<>(Map.of("native", original, "upper", upper)));
		arm.setInitialPose(pose);
		arm.resetPose();
		return arm;
	}

	static ModelPart nativePart(ModelPart arm) {
		return arm.hasChild("native") ? arm.getChild("native") : arm;
	}

	/**
	 * The upper segment spans y -2..6 (8 pixels) and the lower spans 0..6 of its own pivot; the
	 * lower's side UVs start 6 rows further down.
	 */
	private static ModelPart segment(int tx, int ty, int width, boolean upper, float inflate,
		boolean mirror, int texHeight, Map<String, ModelPart> children) {
		float startY = upper ? -2.0F : 0.0F;
		float height = upper ? 8.0F : 6.0F;
		Direction cut = upper ? Direction.UP : Direction.DOWN;
		EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
		sides.remove(cut);
		if (!upper) {
			sides.remove(Direction.UP);
		}
		var cubes = new ArrayList<ModelPart.Cube>();
		// The main cube leaves out the cut face, and the lower segment also leaves out its top.
		cubes.add(cube(tx, upper ? ty : ty + 6, width, startY, height, inflate, mirror, texHeight, sides));
		// The cut face gets its own cube with UVs and texture height from NpcArmTexture.elbow.
		NpcArmTexture.Cut uv = NpcArmTexture.elbow(tx, ty, width, upper, texHeight);
		cubes.add(cube(uv.u(), uv.v(), width, startY, height, inflate, mirror,
			uv.textureHeight(), EnumSet.of(cut)));
		// The lower segment's top face is drawn from the arm's base UV origin.
		if (!upper) {
			cubes.add(cube(tx, ty, width, startY, height, inflate, mirror,
				texHeight, EnumSet.of(Direction.UP)));
		}
		return new ModelPart(cubes, new HashMap<>(children));
	}

	/**
	 * Each cube is centered on x, 4 pixels deep from z -2, on a 64-pixel-wide texture.
	 */
	private static ModelPart.Cube cube(int tx, int ty, int width, float startY, float height,
		float inflate, boolean mirror, int texHeight, Set<Direction> visible) {
		return new ModelPart.Cube(tx, ty, -width / 2.0F, startY, -2.0F, width, height, 4.0F,
			inflate, inflate, inflate, mirror, 64.0F, texHeight, visible);
	}

	/**
	 * Undoes what aim() shows, so the original arm renders again.
	 */
	static void reset(HumanoidModel<?> model) {
		for (ModelPart arm : List.of(model.rightArm, model.leftArm)) {
			if (arm.hasChild("native")) {
				arm.getChild("native").visible = true;
				arm.getChild("upper").visible = false;
			}
		}
	}

	/**
	 * target is in the same pixel space as the arm's pivot; aim() does nothing to arms without an
	 * upper segment.
	 */
	static void aim(ModelPart arm, Vec3 target, boolean right, boolean slim,
		float scaleX, float scaleY, float scaleZ) {
		if (!arm.hasChild("upper")) {
			return;
		}
		arm.getChild("native").visible = false;
		ModelPart upper = arm.getChild("upper");
		upper.visible = true;
		upper.resetPose();
		ModelPart lower = upper.getChild("elbow");
		lower.resetPose();
		// The upper segment is shifted half width outward per side, so that shift is taken off the
		// target before solving.
		float side = (slim ? 0.5F : 1.0F) * (right ? -1 : 1);
		upper.x = side;
		// Dividing by each scale, at least 0.01 to avoid dividing by zero, moves the target into
		// unscaled arm space.
		NpcArmKinematics.Joint joint = NpcArmKinematics.solve(
			(target.x - arm.x) / Math.max(0.01F, scaleX) - side,
			(target.y - arm.y) / Math.max(0.01F, scaleY),
			(target.z - arm.z) / Math.max(0.01F, scaleZ), right);
		upper.xRot = joint.x();
		upper.yRot = joint.y();
		upper.zRot = joint.z();
		// The solver's single scale is applied uniformly to upper, so the lower segment is scaled
		// with it.
		upper.xScale = upper.yScale = upper.zScale = joint.scale();
		lower.xRot = joint.elbow();
	}

	/**
	 * Returns false when the segments are not showing, leaving the caller to place the item its
	 * usual way.
	 */
	static boolean hand(HumanoidModel<?> model, HumanoidArm arm, PoseStack pose, boolean compensate) {
		ModelPart part = arm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
		if (!part.hasChild("upper") || !part.getChild("upper").visible) {
			return false;
		}
		part.translateAndRotate(pose);
		ModelPart upper = part.getChild("upper");
		upper.translateAndRotate(pose);
		ModelPart lower = upper.getChild("elbow");
		lower.translateAndRotate(pose);
		// 0.375 block is 6 pixels, the length of the lower segment, so the stack ends at its far
		// end.
		pose.translate(0.0F, 0.375F, 0.0F);
		// Undoing the lower rotation, then the upper one, keeps the position at the end of the
		// lower segment but returns the orientation to that of the outer arm part.
		if (compensate) {
			pose.rotate(new Quaternionf().rotationZYX(lower.zRot, lower.yRot, lower.xRot).conjugate());
			pose.rotate(new Quaternionf().rotationZYX(upper.zRot, upper.yRot, upper.xRot).conjugate());
		}
		return true;
	}

	/**
	 * Only arms that have segments in both models are copied: the native and upper visibility plus
	 * both segments' transforms.
	 */
	static void copy(HumanoidModel<?> source, HumanoidModel<?> target) {
		for (int i = 0; i < 2; i++) {
			ModelPart from = i == 0 ? source.rightArm : source.leftArm;
			ModelPart to = i == 0 ? target.rightArm : target.leftArm;
			if (from.hasChild("upper") && to.hasChild("upper")) {
				to.getChild("native").visible = from.getChild("native").visible;
				ModelPart upperFrom = from.getChild("upper");
				ModelPart upperTo = to.getChild("upper");
				upperTo.visible = upperFrom.visible;
				copyPart(upperFrom, upperTo);
				copyPart(upperFrom.getChild("elbow"), upperTo.getChild("elbow"));
			}
		}
	}

	/**
	 * Copies position, rotation and scale only; the caller handles the upper segment's visibility,
	 * and the elbow's visibility is left as it is.
	 */
	private static void copyPart(ModelPart from, ModelPart to) {
		to.x = from.x;
		to.y = from.y;
		to.z = from.z;
		to.xRot = from.xRot;
		to.yRot = from.yRot;
		to.zRot = from.zRot;
		to.xScale = from.xScale;
		to.yScale = from.yScale;
		to.zScale = from.zScale;
	}

	private NpcCrankRig() {
	}
}
