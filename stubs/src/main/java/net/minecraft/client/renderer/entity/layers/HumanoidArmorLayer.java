// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/** Draws worn armour; the stand-in draws none. */
public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    /**
     * The armour models and equipment renderer are dropped; Minecraft's layer keeps them to draw
     * each worn piece.
     */
    public HumanoidArmorLayer(RenderLayerParent<S, M> parent, ArmorModelSet<A> models, EquipmentLayerRenderer renderer) {
        super(parent);
    }

    /** True when the stack is equipment with an asset for that slot. */
    public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot && equippable.assetId().isPresent();
    }

    public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) { }
}
