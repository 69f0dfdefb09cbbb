// Stand-in for Curios (outside code, not part of this mod): only what the mod calls.
package top.theillusivec4.curios.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Draws an entity's curios; no entity has curios in the stand-in, so nothing is submitted. */
public class CuriosLayer<S extends EntityRenderState, M extends Model<? super S>> extends RenderLayer<S, M> {
    public CuriosLayer(RenderLayerParent<S, M> parent, EntityRendererProvider.Context context) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
    }
}
