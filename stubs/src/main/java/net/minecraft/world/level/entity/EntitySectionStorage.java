// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.level.ChunkPos;

// The level's entities seen one chunk at a time (the stand-in keeps one section per chunk).
public class EntitySectionStorage<T extends EntityAccess> {
    private final List<T> entities;

    public EntitySectionStorage(List<T> entities) { this.entities = entities; }
    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        List<T> inside = entities.stream().filter(e -> !e.isRemoved() && ChunkPos.containing(e.blockPosition()).pack() == chunk).toList();
        return inside.isEmpty() ? Stream.empty() : Stream.of(new EntitySection<>(inside));
    }
}
