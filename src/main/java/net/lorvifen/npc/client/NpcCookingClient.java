/*
 * Overrides a humanoid model's head and arm rotations for cooking activities, using the pose
 * NpcCookingMotion samples for the ticks elapsed since the motion began. A false return means no
 * cooking pose applies and the model is left as it was.
 */
package net.lorvifen.npc.client;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.core.NpcCookingMotion;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

final class NpcCookingClient {
    private NpcCookingClient() {
    }

    static boolean apply(LorvifenNpcEntity npc, HumanoidModel<?> model, float partial) {
        if (npc.isSleeping()) return false;
        NpcCookingMotion.Pose pose = NpcCookingMotion.sample(
                npc.activity(), npc.level().getGameTime() - npc.motionStart() + partial);
        if (pose == null) return false;
        if (!npc.activity().equals("cook_carry")) {
            // Except while carrying, the head takes the entity's pitch in radians plus a nod, and
            // its yaw is the head-minus-body angle wrapped to -180..180 degrees.
            model.head.xRot = npc.getXRot() * Mth.PI / 180.0F
                    + NpcCookingMotion.nod(npc.level().getGameTime() + partial);
            model.head.yRot = Mth.wrapDegrees(npc.yHeadRot - npc.yBodyRot) * Mth.PI / 180.0F;
            model.head.zRot = 0.0F;
        }
        boolean leftMain = npc.getMainArm() == HumanoidArm.LEFT;
        ModelPart carry = leftMain ? model.leftArm : model.rightArm;
        ModelPart free = leftMain ? model.rightArm : model.leftArm;
        // The carry arm is the main arm and tilts with 40% of the pitch; for example, a 30 degree
        // pitch adds 0.2094 rad. The Y and Z signs flip for a left main arm to mirror the pose.
        carry.xRot = pose.mainX() + npc.getXRot() * Mth.PI / 180.0F * 0.4F;
        carry.yRot = pose.mainY() * (leftMain ? -1 : 1);
        carry.zRot = pose.mainZ() * (leftMain ? -1 : 1);
        free.xRot = pose.otherX();
        free.yRot = pose.otherY() * (leftMain ? -1 : 1);
        free.zRot = pose.otherZ() * (leftMain ? -1 : 1);
        return true;
    }
}
