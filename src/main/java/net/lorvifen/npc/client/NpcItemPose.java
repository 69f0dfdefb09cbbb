/*
 * Turns the NPC's current motion into a held-item transform on the pose stack. The preview entity
 * uses the preview motion and time; other NPCs skip while NpcDrmAnimation reports them active and
 * find their motion through their own binding, then the global one.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcMotion;
import net.minecraft.world.entity.HumanoidArm;

/** Applies the held-item offset sampled from the NPC's current motion. */
public final class NpcItemPose {
	private NpcItemPose(){}

	public static void apply(LorvifenNpcEntity npc,HumanoidArm arm,PoseStack pose,float partial){
		NpcMotion motion;float time;
		if(npc==NpcPoseModel.previewEntity){motion=NpcPoseModel.previewMotion;time=NpcPoseModel.previewTime;}
		else{
			if(NpcDrmAnimation.active(npc))return;
			String id=npc.motionBinding(npc.motionState());if(id==null)id=NpcGlobalClient.settings.bindings.get(npc.motionState());
			motion=NpcGlobalClient.settings.motions.get(id);time=npc.motionTime(partial,motion==null?20:motion.length);
		}
		if(motion==null)return;
		float[]value=motion.sample(arm==HumanoidArm.RIGHT?"right_item":"left_item",time);if(value==null)return;
		// Channels 3 to 5 are offsets in sixteenths of a block, applied before the channel 0 to 2
		// rotations in X, Y, Z order.
		pose.translate(value[3]/16f,value[4]/16f,value[5]/16f);
		pose.rotate(Axis.XP.rotationDegrees(value[0]));pose.rotate(Axis.YP.rotationDegrees(value[1]));pose.rotate(Axis.ZP.rotationDegrees(value[2]));
	}
}
