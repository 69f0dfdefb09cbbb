/*
 * Holds per-entity values from extraction for the NPC renderer, on top of the humanoid state.
 * These cover fishing-line, cooking and crank poses, texture and model flags, motion data, item
 * attachments, the name tag with its title, hitbox preview size and visual snapshots. Matrices and
 * arrays are allocated once with the state.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.core.NpcCookingMotion;
import net.lorvifen.npc.core.NpcFishingLine;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class NpcRenderState extends HumanoidRenderState {
    public boolean fixedRotation, polishing, carryingParcel, parcelLeft;
    NpcFishingLine.Cast fishingCast;
    double fishingTime;
    boolean fishingLeft;
    Vec3 fishingWater, fishingFallback, fishingHand;
    final Matrix4f fishingBase = new Matrix4f();
    NpcCrankClient.Pose crankPose;
    Identifier texture;
    boolean slim, working, preserveStride, titleAbove, nameBackground, previewHitbox;
    NpcCookingMotion.Pose cookingPose;
    boolean cookingLeft, cookingFacing;
    float cookingNod;
    NpcMotion motion;
    boolean authoredBody;
    float[] motionRoot;
    float motionTime, sleepingCorrection;
    /**
     * Six entries of three scale factors each, allocated once per state.
     */
    final float[][] partScales = new float[6][3];
    final Matrix4f rightItemPose = new Matrix4f();
    final Matrix4f leftItemPose = new Matrix4f();
    /**
     * Four item render states created up front with the state.
     */
    final ItemStackRenderState[] attachments = {new ItemStackRenderState(), new ItemStackRenderState(),
            new ItemStackRenderState(), new ItemStackRenderState()};
    Component title = Component.empty();
    float nameX, nameY, nameZ;
    float nameHeight;
    float hitboxWidth, hitboxDepth;
    Vec3 modelOffset = Vec3.ZERO;
    NpcModdedVisual.Snapshot visual;
    NpcGeckoVisual.Snapshot gecko;
}
