/*
 * Draws an NPC's fishing line and bobber by reusing the vanilla fishing hook renderer. extract
 * runs first each frame, storing the cast, time, water target and a body-based fallback hand point
 * in the render state. hand may then replace the hand point with the tip of the rendered rod, and
 * submit uses whichever hand point exists together with the water target to place the bobber and
 * draw the line. Positions are relative to the NPC's interpolated position.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.core.NpcFishingLine;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.FishingHookRenderer;
import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class NpcFishingRender {
    private final FishingHookRenderer renderer;

    NpcFishingRender(EntityRendererProvider.Context context) { renderer = new FishingHookRenderer(context); }

    static void extract(LorvifenNpcEntity npc, NpcRenderState state, float partialTick) {
        state.fishingCast = npc.fishingVisualActive() ? npc.fishingVisual() : null;
        // Cleared every frame so a rod tip from an earlier frame is never reused; hand must run
        // after this to set it.
        state.fishingHand = null;
        state.fishingTime = npc.level().getGameTime() + partialTick;
        if (state.fishingCast == null) return;
        NpcFishingLine.Cast cast = state.fishingCast;
        Vec3 npcPos = npc.getPosition(partialTick);
        // Targets the center of the cast block's top (+0.5 on x and z, +1.02 on y), relative to
        // the NPC.
        state.fishingWater = new Vec3(cast.x() + 0.5 - npcPos.x, cast.y() + 1.02 - npcPos.y, cast.z() + 0.5 - npcPos.z);
        double bodyYaw = Math.toRadians(npc.yBodyRot);
        double armSign = npc.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        double npcScale = npc.kineticScale();
        state.fishingLeft = armSign < 0;
        // Fallback hand: 0.35 toward the main-arm side, 0.8 forward, 0.45 below eye height, all
        // scaled; at yaw 0, right arm, scale 1 this is x -0.35, z 0.8.
        state.fishingFallback = npc.modelOffset().add(
                -Math.cos(bodyYaw) * armSign * 0.35 * npcScale - Math.sin(bodyYaw) * 0.8 * npcScale,
                npc.getEyeHeight() - 0.45 * npcScale,
                -Math.sin(bodyYaw) * armSign * 0.35 * npcScale + Math.cos(bodyYaw) * 0.8 * npcScale);
    }

    static void hand(NpcRenderState state, ItemStackRenderState item, ItemStack stack, HumanoidArm arm, PoseStack pose) {
        // Acts only for the arm on the casting side and only when that hand holds a fishing rod.
        if (state.fishingCast == null || arm == HumanoidArm.LEFT != state.fishingLeft || !(stack.getItem() instanceof FishingRodItem)) return;
        Vector3f tip = new Vector3f();
        float[] best = {-1};
        // The tip is the extent vertex farthest from the item origin; best starts at -1 so an item
        // with no vertices falls back to (0, 0.6, 0).
        item.visitExtents(v -> {
            float length = v.lengthSquared();
            if (length > best[0]) { best[0] = length; tip.set(v); }
        });
        if (best[0] < 0) tip.set(0, 0.6F, 0);
        // Multiplies the inverse of fishingBase by the current pose to move the tip from item
        // space into the space of fishingBase.
        new Matrix4f(state.fishingBase).invert().mul(pose.last().pose()).transformPosition(tip);
        state.fishingHand = new Vec3(tip.x, tip.y, tip.z);
    }

    void submit(NpcRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.fishingCast == null) return;
        Vec3 hand = state.fishingHand == null ? state.fishingFallback : state.fishingHand;
        Vec3 water = state.fishingWater;
        NpcFishingLine.Point bobber = NpcFishingLine.bobber(state.fishingCast, state.fishingTime,
                new NpcFishingLine.Point(hand.x, hand.y, hand.z), new NpcFishingLine.Point(water.x, water.y, water.z));
        FishingHookRenderState hook = new FishingHookRenderState();
        hook.lightCoords = state.lightCoords;
        // The line origin offset runs from a point 0.25 above the bobber to the hand.
        hook.lineOriginOffset = hand.subtract(bobber.x(), bobber.y() + 0.25, bobber.z());
        // Push and pop in try/finally keep the bobber translation out of the caller's pose.
        pose.pushPose();
        try {
            pose.translate(bobber.x(), bobber.y(), bobber.z());
            renderer.submit(hook, pose, nodes, camera);
        } finally { pose.popPose(); }
    }
}
