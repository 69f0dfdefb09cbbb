/*
 * Draws the NPC's held items: a carried parcel in the matching hand is fixed against the body,
 * flipped and scaled to 0.85. Any other item attaches to a hand posed by NpcCrankRig or, failing
 * that, by the model's standard hand, then gets the usual item rotation and the per-arm item pose.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Held item layer that places a carried parcel against the body and supports articulated hands. */
final class NpcHeldItemLayer extends ItemInHandLayer<NpcRenderState, NpcPoseModel> {
	NpcHeldItemLayer(RenderLayerParent<NpcRenderState, NpcPoseModel> parent) {
		super(parent);
	}

	@Override
	protected void submitArmWithItem(
		NpcRenderState state,
		ItemStackRenderState item,
		ItemStack stack,
		HumanoidArm arm,
		PoseStack pose,
		SubmitNodeCollector nodes,
		int light
	) {
		if (item.isEmpty()) return;
		pose.pushPose();
		try {
			// Parses as (arm == LEFT) == parcelLeft, so the parcel is drawn only for the arm on
			// the side parcelLeft names.
			if (state.carryingParcel && arm == HumanoidArm.LEFT == state.parcelLeft) {
				getParentModel().body.translateAndRotate(pose);
				pose.translate(0, 0.59375, -0.5);
				pose.rotate(Axis.XP.rotationDegrees(180));
				pose.scale(0.85f, 0.85f, 0.85f);
				pose.translate(0, 0.125, 0);
				item.submit(pose, nodes, light, LivingEntityRenderer.getOverlayCoords(state, 0), state.outlineColor);
				return;
			}
			boolean articulated = NpcCrankRig.hand(getParentModel(), arm, pose, state.polishing);
			if (!articulated) {
				getParentModel().translateToHand(state, arm, pose);
			}
			pose.rotate(Axis.XP.rotationDegrees(-90));
			pose.rotate(Axis.YP.rotationDegrees(180));
			// An articulated hand already places the item, so the side and depth offsets apply
			// only to the standard hand.
			pose.translate(
				articulated ? 0 : (arm == HumanoidArm.LEFT ? -1 : 1) / 16.0f,
				0.125f,
				articulated ? 0 : -0.625f
			);
			pose.mulPose(arm == HumanoidArm.LEFT ? state.leftItemPose : state.rightItemPose);
			NpcFishingRender.hand(state, item, stack, arm, pose);
			item.submit(pose, nodes, light, LivingEntityRenderer.getOverlayCoords(state, 0), state.outlineColor);
		}
		finally {
			// Popping in finally balances the push on every path, including the parcel's early
			// return.
			pose.popPose();
		}
	}
}
