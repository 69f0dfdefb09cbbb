// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Who watches which chunk, and the saved chunks (the stand-in saves none). */
public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    /** The players whose view distance reaches the chunk. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        int view = level.getServer().getPlayerList().getViewDistance();
        return level.players().stream().filter(p -> {
            ChunkPos at = ChunkPos.containing(p.blockPosition());
            int distance = Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z()));
            return onlyOnEdge ? distance == view : distance <= view;
        }).toList();
    }

    /**
     * Always completes empty, where Minecraft reads the chunk's saved tag from the region files on
     * disk.
     */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return CompletableFuture.completedFuture(Optional.empty()); }
}
