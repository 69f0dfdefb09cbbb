// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

// The key of one value handed to a loot table.
public record LootContextParam<T>(String name) {
}
