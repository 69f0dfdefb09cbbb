// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean shouldOffsetY) {}
