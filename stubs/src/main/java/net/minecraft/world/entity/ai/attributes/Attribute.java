// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue) {}
