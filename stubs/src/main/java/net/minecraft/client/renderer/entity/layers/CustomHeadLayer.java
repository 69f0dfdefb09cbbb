// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Draws a block or skull worn on the head; the stand-in draws none. */
public class CustomHeadLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public CustomHeadLayer(RenderLayerParent<S, M> parent) { super(parent); }

    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) { }
}
