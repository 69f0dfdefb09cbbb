// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T> {
    private final List<T> entities;

    public EntitySection(List<T> entities) { this.entities = entities; }
    public Stream<T> getEntities() { return entities.stream(); }
}
