// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

// Where a level's entities are saved between sessions.
public interface EntityPersistentStorage<T> {
}
