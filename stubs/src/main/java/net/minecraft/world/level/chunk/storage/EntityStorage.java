// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    // The mod reaches the worker through reflection.
    private final IOWorker worker = new IOWorker();
}
