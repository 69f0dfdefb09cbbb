// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Chunk levels: 31 ticks entities, 32 ticks blocks, 33 is loaded, higher is only generated. */
public final class ChunkLevel {
    private static final int FULL_CHUNK_LEVEL = 33;

    private ChunkLevel() {}

    public static int byStatus(FullChunkStatus status) {
        return switch (status) {
            case ENTITY_TICKING -> FULL_CHUNK_LEVEL - 2;
            case BLOCK_TICKING -> FULL_CHUNK_LEVEL - 1;
            case FULL -> FULL_CHUNK_LEVEL;
            case INACCESSIBLE -> FULL_CHUNK_LEVEL + 1;
        };
    }

    /** How far chunks at this level are generated: the stand-in generates nothing outside the loaded ring. */
    public static ChunkStatus generationStatus(int level) { return level <= FULL_CHUNK_LEVEL ? ChunkStatus.FULL : ChunkStatus.EMPTY; }
}
