// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Poses its model and hands the state to its layers; nothing is drawn. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();
    protected final ItemModelResolver itemModelResolver = new ItemModelResolver();

    /**
     * The shadow radius is dropped here, while Minecraft keeps it to size the shadow.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public M getModel() { return model; }
    protected void addLayer(RenderLayer<S, M> layer) { layers.add(layer); }
    public abstract Identifier getTextureLocation(S state);
    /** No hurt or white flash is drawn, so there is no overlay. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlay) { return 0; }

    /**
     * Only the body-yaw turn is applied; Minecraft also tilts dying, sleeping and spin-attacking
     * entities here.
     */
    protected void setupRotations(S state, PoseStack pose, float yaw, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        pose.pushPose();
        setupRotations(state, pose, state.bodyRot, 1);
        model.setupAnim(state);
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
        pose.popPose();
        super.submit(state, pose, nodes, camera);
    }
}
