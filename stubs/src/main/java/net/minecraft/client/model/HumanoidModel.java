// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** A humanoid: head, hat, body, arms and legs taken from the root's children. */
public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        hat = head.hasChild("hat") ? head.getChild("hat") : root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    protected ModelPart getArm(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? leftArm : rightArm; }
    public void translateToHand(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) { getArm(arm).translateAndRotate(pose); }

    public enum ArmPose {
        EMPTY, ITEM, BOW_AND_ARROW, CROSSBOW_CHARGE, CROSSBOW_HOLD
    }
}
