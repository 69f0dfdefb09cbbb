// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** A player: the humanoid with its outer layers (jacket, sleeves, pants). */
public class PlayerModel<T extends HumanoidRenderState> extends HumanoidModel<T> {
    public final ModelPart jacket, rightSleeve, leftSleeve, rightPants, leftPants;

    /**
     * Ignores slim, which Minecraft uses to shift slim arms for held items.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        jacket = body.getChild("jacket");
        rightSleeve = rightArm.getChild("right_sleeve");
        leftSleeve = leftArm.getChild("left_sleeve");
        rightPants = rightLeg.getChild("right_pants");
        leftPants = leftLeg.getChild("left_pants");
    }
}
