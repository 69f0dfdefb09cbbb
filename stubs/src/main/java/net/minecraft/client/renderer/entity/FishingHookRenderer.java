// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.FishingHookRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class FishingHookRenderer extends EntityRenderer<Entity, FishingHookRenderState> {
    public FishingHookRenderer(EntityRendererProvider.Context context) { super(context); }

    public FishingHookRenderState createRenderState() { return new FishingHookRenderState(); }

    /**
     * The empty body draws neither the hook nor its line, unlike Minecraft, which draws both.
     */
    public void submit(FishingHookRenderState state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) { }
}
