// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Turns an entity into a render state each frame and submits it; nothing is drawn. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) { font = context.getFont(); }

    public Font getFont() { return font; }
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partial) {
        S state = createRenderState();
        extractRenderState(entity, state, partial);
        return state;
    }

    public void extractRenderState(T entity, S state, float partial) { }
    protected AABB getBoundingBoxForCulling(T entity, float partial) { return entity.getBoundingBox(); }

    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z, float partial) {
        // Skips Minecraft's render-distance check; only the frustum decides.
        return frustum.isVisible(getBoundingBoxForCulling(entity, partial));
    }

    /**
     * Always false here; Minecraft shows names set visible, or custom names under the crosshair.
     */
    protected boolean shouldShowName(T entity, double distance) { return false; }

    public void submit(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.nameTag != null) submitNameDisplay(state, pose, nodes, camera);
    }

    protected void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) { }
}
