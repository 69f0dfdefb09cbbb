// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.entity.Entity;

// The entities a level ticks; a pass walks a copy, so a tick may add or remove entities.
public class EntityTickList {
    private final List<Entity> entities;

    public EntityTickList(List<Entity> entities) { this.entities = entities; }
    public boolean contains(Entity entity) { return entities.contains(entity); }
    // Entities removed by the end of the pass leave the level.
    public void forEach(Consumer<Entity> action) {
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) action.accept(e);
        entities.removeIf(Entity::isRemoved);
    }
}
