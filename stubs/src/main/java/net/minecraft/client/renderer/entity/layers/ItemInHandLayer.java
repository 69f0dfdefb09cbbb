// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the items in the hands; the stand-in draws none. */
public class ItemInHandLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> parent) { super(parent); }

    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) { }

    protected void submitArmWithItem(S state, ItemStackRenderState item, ItemStack stack, HumanoidArm arm, PoseStack pose,
            SubmitNodeCollector nodes, int light) { }
}
