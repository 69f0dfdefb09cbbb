// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage;

// A file or folder under the world folder.
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
