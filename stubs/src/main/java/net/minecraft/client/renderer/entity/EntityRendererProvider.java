// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type from the client's rendering parts. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final Font font;
        private final EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer();

        /**
         * The constructor keeps only the font and drops the other arguments, which Minecraft's
         * Context keeps and hands out through its getters.
         */
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderer,
                ItemInHandRenderer itemInHandRenderer, ResourceManager resources, EntityModelSet models, Font font) {
            this.font = font;
        }

        public Font getFont() { return font; }
        public EquipmentLayerRenderer getEquipmentRenderer() { return equipmentRenderer; }
        /** The baked geometry of a layer: the stand-in bakes none, so the part is empty. */
        public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(List.of(), new HashMap<>()); }
    }
}
