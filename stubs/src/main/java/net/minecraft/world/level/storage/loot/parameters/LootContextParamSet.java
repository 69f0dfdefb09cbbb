// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

// Which kind of roll a loot table is asked for.
public record LootContextParamSet(String name) {
}
