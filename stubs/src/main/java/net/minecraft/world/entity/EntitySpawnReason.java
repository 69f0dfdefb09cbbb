// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { COMMAND, LOAD, SPAWN_ITEM_USE, NATURAL }
