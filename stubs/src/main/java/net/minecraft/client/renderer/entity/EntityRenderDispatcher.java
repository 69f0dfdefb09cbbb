// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer of each entity type, as the host made them from the registered providers. */
public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Looks up by entity type only; Minecraft picks a player's renderer by its skin model
        // instead.
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    /** The entity's render state from its renderer, or a bare state when its type has none. */
    public <T extends Entity> EntityRenderState extractEntity(T entity, float partial) {
        EntityRenderer<? super T, ?> renderer = getRenderer(entity);
        return renderer == null ? new EntityRenderState() : renderer.createRenderState(entity, partial);
    }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
}
