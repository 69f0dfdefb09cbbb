// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

/** Draws an equipment asset's layers on a model; the stand-in draws none. */
public class EquipmentLayerRenderer {
    public <S> void renderLayers(EquipmentClientInfo.LayerType type, ResourceKey<?> asset, Model<? super S> model, S state,
            ItemStack stack, PoseStack pose, SubmitNodeCollector nodes, int light, int outlineColor) { }
}
