/*
 * Draws the item states held in the render state's attachments onto the parent model, each inside
 * its own pushed pose. Index 0 goes on the head, index 1 on the body, and every later index on the
 * right leg. Each item first follows its model part's transform, then gets a fixed offset, a half
 * turn about Y and a scale. It is then submitted with the entity's light, overlay coordinates and
 * outline colour.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

final class NpcWearableLayer extends RenderLayer<NpcRenderState, NpcPoseModel> {
    NpcWearableLayer(RenderLayerParent<NpcRenderState, NpcPoseModel> parent) {
        super(parent);
    }

    /**
     * True only for a non-empty stack that the humanoid armour layer would not draw in that slot.
     */
    static boolean ordinary(ItemStack stack, EquipmentSlot slot) {
        return !stack.isEmpty() && !HumanoidArmorLayer.shouldRender(stack, slot);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector nodes,
                       int light, NpcRenderState state, float yaw, float pitch) {
        // An invisible entity draws none of its attachments.
        if (state.isInvisible) return;
        for (int i = 0; i < state.attachments.length; i++) {
            ItemStackRenderState item = state.attachments[i];
            if (item.isEmpty()) continue;
            NpcPoseModel model = getParentModel();
            // Indexes 2 and above share the right leg and differ only by their offset below.
            ModelPart part = i == 0 ? model.head : i == 1 ? model.body : model.rightLeg;
            pose.pushPose();
            try {
                part.translateAndRotate(pose);
                switch (i) {
                    case 0 -> pose.translate(0.0D, -0.25D, 0.0D);
                    case 1 -> pose.translate(0.0D, 0.375D, -0.2D);
                    case 2 -> pose.translate(0.0D, 0.25D, -0.15D);
                    // Any index past 2 sits lower on the leg (0.65) than index 2 (0.25).
                    default -> pose.translate(0.0D, 0.65D, -0.15D);
                }
                pose.rotate(Axis.YP.rotationDegrees(180.0F));
                // Head items are largest, body items half size, and leg items 0.3.
                float scale = i == 0 ? 0.625F : i == 1 ? 0.5F : 0.3F;
                // Negating Y and Z flips the item into the model's inverted axes; index 1, for
                // example, ends up scaled by (0.5, -0.5, -0.5).
                pose.scale(scale, -scale, -scale);
                item.submit(pose, nodes, light,
                        LivingEntityRenderer.getOverlayCoords(state, 0.0F),
                        state.outlineColor);
            } finally {
                // Popping in finally keeps the pose stack balanced even if translation or
                // submission throws, so the next attachment and later layers never inherit this
                // transform.
                pose.popPose();
            }
        }
    }
}
