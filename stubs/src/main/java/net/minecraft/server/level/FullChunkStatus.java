// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

/** How far a loaded chunk runs, from least to most. */
public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING
}
