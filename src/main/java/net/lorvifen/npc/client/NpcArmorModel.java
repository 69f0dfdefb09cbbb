/*
 * Humanoid armor model whose root comes from NpcCrankRig.root and whose standard pose
 * NpcPoseModel.apply then adjusts from the render state.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

final class NpcArmorModel extends HumanoidModel<NpcRenderState> {
    NpcArmorModel(ModelPart root) {
        super(NpcCrankRig.root(root, false, true, 1.0F));
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        super.setupAnim(state);
        NpcPoseModel.apply(this, state);
    }
}
