// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Renders a GeckoLib entity through its model and layers; nothing is drawn. */
public class GeoEntityRenderer<T extends Entity & GeoEntity> extends EntityRenderer<T, EntityRenderState> {
    private final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() { return model; }
    public EntityRenderState createRenderState() { return new EntityRenderState(); }
    public void addRenderLayer(GeoRenderLayer<T> layer) { renderLayers.add(layer); }
    /**
     * Fixed false here; GeckoLib decides from the entity whether its name is shown.
     */
    public boolean shouldShowName(T animatable) { return false; }

    protected void applyRotations(T animatable, PoseStack pose, float ageInTicks, float yaw, float partialTick) {
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
    }

    /**
     * Neither applyRotations nor any render layer is called from here, unlike GeckoLib's render.
     */
    public void render(T animatable, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { }
}
