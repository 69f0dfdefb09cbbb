// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.List;

// Keeps a level's entities; the stand-in holds every entity in memory, so each chunk's are loaded.
public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final List<T> entities;
    // The mod reaches both stores through reflection.
    private final EntitySectionStorage<T> sectionStorage;
    private final EntityPersistentStorage<T> permanentStorage;

    public PersistentEntitySectionManager(List<T> entities, EntityPersistentStorage<T> permanentStorage) {
        this.entities = entities; this.permanentStorage = permanentStorage; sectionStorage = new EntitySectionStorage<>(entities);
    }
    public boolean addNewEntity(T entity) { return addEntity(entity, false); }
    // Refuses an entity whose UUID is already here.
    public boolean addEntity(T entity, boolean loaded) {
        if (entities.stream().anyMatch(e -> !e.isRemoved() && e.getUUID().equals(entity.getUUID()))) return false;
        entities.add(entity);
        return true;
    }
    public boolean areEntitiesLoaded(long chunk) { return true; }
}
