// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

/** A mob drawn as a humanoid, with the head-item and held-item layers. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends LivingEntityRenderer<T, S, M> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        // Minecraft also adds a wings layer here; this stub adds only the head and held-item
        // layers.
        addLayer(new CustomHeadLayer<>(this));
        addLayer(new ItemInHandLayer<>(this));
    }
}
