/*
 * A humanoid model for NPCs. `setupAnim` runs the vanilla animation first, then `apply` layers
 * onto the parts, in order: editor motion samples, a cooking arm pose, a crank pose, fixed head
 * facing and per-part scales. Later layers overwrite earlier rotations, so their order inside
 * `apply` decides which source wins. `apply` and `part` accept any HumanoidModel, so other
 * humanoid models can reuse the same layering. The static preview fields hold the entity, preset
 * and playback time shown by the editor preview.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.core.NpcCookingMotion;
import net.lorvifen.npc.core.NpcPartScales;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/** Humanoid model with segment-local post-animation offsets for editor rotation/position. */
public final class NpcPoseModel extends HumanoidModel<NpcRenderState> {
    /** Entity rendered by the editor preview. */
    public static LorvifenNpcEntity previewEntity;

    /** Preset being edited in the preview and its playback time. */
    public static NpcMotion previewMotion;
    public static float previewTime;

    /**
     * Overlay layers taken from the rig tree. The sleeves live under NpcCrankRig.nativePart of
     * each arm, not directly under the arm.
     */
    public final ModelPart jacket;
    public final ModelPart rightSleeve;
    public final ModelPart leftSleeve;
    public final ModelPart rightPants;
    public final ModelPart leftPants;
    private final boolean slim;

    public NpcPoseModel(ModelPart root, boolean slim) {
        // The root passed to the superclass is the one returned by NpcCrankRig.root, so its arm
        // parts are whatever that rig builds.
        super(NpcCrankRig.root(root, slim, false, 0));
        this.slim = slim;
        jacket = body.getChild("jacket");
        rightSleeve = NpcCrankRig.nativePart(rightArm).getChild("right_sleeve");
        leftSleeve = NpcCrankRig.nativePart(leftArm).getChild("left_sleeve");
        rightPants = rightLeg.getChild("right_pants");
        leftPants = leftLeg.getChild("left_pants");
    }

    /**
     * Maps a part name to the model field. Any unrecognised name, not only "left_leg", falls
     * through to the left leg.
     */
    static ModelPart part(HumanoidModel<?> model, String name) {
        return switch (name) {
            case "head" -> model.head;
            case "body" -> model.body;
            case "right_arm" -> model.rightArm;
            case "left_arm" -> model.leftArm;
            case "right_leg" -> model.rightLeg;
            default -> model.leftLeg;
        };
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        super.setupAnim(state);
        apply(this, state);
    }

    static void apply(HumanoidModel<?> model, NpcRenderState state) {
        // NpcCrankRig.reset runs before every layer below, so all rotations and the += position
        // offsets are applied after it.
        NpcCrankRig.reset(model);
        if (model instanceof NpcPoseModel pose) {
            // Sleeve overlays show only when no crank pose is active.
            pose.rightSleeve.visible = pose.leftSleeve.visible = state.crankPose == null;
        }
        // The leg swing written by super.setupAnim is saved here so preserveStride can put it back
        // after motion samples overwrite the legs.
        float rightStride = model.rightLeg.xRot;
        float leftStride = model.leftLeg.xRot;
        if (state.motion != null) {
            for (String name : NpcMotion.BODY_PARTS) {
                float[] value = state.motion.sample(name, state.motionTime);
                if (value == null) {
                    continue;
                }
                ModelPart part = part(model, name);
                // Sample indices 0–2 are degrees and replace the animated rotation. Indices 3–5
                // are position offsets added on top. A null sample leaves the part as animated.
                part.xRot = (float) Math.toRadians(value[0]);
                part.yRot = (float) Math.toRadians(value[1]);
                part.zRot = (float) Math.toRadians(value[2]);
                part.x += value[3];
                part.y += value[4];
                part.z += value[5];
            }
            if (state.preserveStride) {
                model.rightLeg.xRot = rightStride;
                model.leftLeg.xRot = leftStride;
            }
            // A working NPC without an authored body looks where it faces, and its right arm
            // pitches along with its head.
            if (state.working && !state.authoredBody) {
                model.head.yRot = (float) Math.toRadians(state.yRot);
                model.head.xRot = (float) Math.toRadians(state.xRot);
                model.rightArm.xRot += (float) Math.toRadians(state.xRot);
            }
        }
        if (state.cookingPose != null) {
            if (state.cookingFacing) {
                model.head.xRot = state.xRot * Mth.PI / 180 + state.cookingNod;
                model.head.yRot = state.yRot * Mth.PI / 180;
                model.head.zRot = 0;
            }
            NpcCookingMotion.Pose pose = state.cookingPose;
            ModelPart main = state.cookingLeft ? model.leftArm : model.rightArm;
            ModelPart other = state.cookingLeft ? model.rightArm : model.leftArm;
            // The main arm follows 40% of the head pitch, so looking down 45° adds 0.785 × 0.4 ≈
            // 0.31 rad. For left-handed cooking, yaw and roll flip sign to mirror the pose.
            main.xRot = pose.mainX() + state.xRot * Mth.PI / 180 * 0.4F;
            main.yRot = pose.mainY() * (state.cookingLeft ? -1 : 1);
            main.zRot = pose.mainZ() * (state.cookingLeft ? -1 : 1);
            other.xRot = pose.otherX();
            other.yRot = pose.otherY() * (state.cookingLeft ? -1 : 1);
            other.zRot = pose.otherZ() * (state.cookingLeft ? -1 : 1);
        }
        // Crank posing runs after cooking, so its writes take precedence.
        NpcCrankClient.apply(model, state.crankPose);
        // Fixed head facing is skipped during a crank pose and for authored bodies.
        if (!state.authoredBody && state.fixedRotation && state.crankPose == null) {
            model.head.yRot = (float) Math.toRadians(state.yRot);
            model.head.xRot = (float) Math.toRadians(state.xRot);
            model.head.zRot = 0;
        }
        // Scales multiply the current values rather than replacing them. Rows of partScales follow
        // the order of NpcPartScales.PARTS.
        for (int i = 0; i < NpcPartScales.PARTS.size(); i++) {
            ModelPart part = part(model, NpcPartScales.PARTS.get(i));
            part.xScale *= state.partScales[i][0];
            part.yScale *= state.partScales[i][1];
            part.zScale *= state.partScales[i][2];
        }
    }

    @Override
    public void translateToHand(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
        if (!slim) {
            super.translateToHand(state, arm, pose);
            return;
        }
        // Keep third-person held-item anchors aligned with the slim model's exposed skin.
        ModelPart part = this.getArm(arm);
        // The arm is shifted half a unit outward only while the superclass computes the hand
        // anchor. The finally block restores x even if that call throws, so the shared part is
        // never left displaced.
        float offset = arm == HumanoidArm.RIGHT ? 0.5f : -0.5f;
        part.x += offset;
        try {
            super.translateToHand(state, arm, pose);
        } finally {
            part.x -= offset;
        }
    }

}
