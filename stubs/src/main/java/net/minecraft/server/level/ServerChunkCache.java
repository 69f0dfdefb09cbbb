// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A level's chunk side: the tickets that keep chunks loaded, and the chunk map. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final TicketStorage ticketStorage = new TicketStorage();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        chunkMap = new ChunkMap(level);
    }

    /** Every chunk of the stand-in level is at hand. */
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    /**
     * Ignores status and load and gives the level's chunk, while Minecraft may load or generate
     * the chunk, or give null.
     */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }

    /** A ticket at the chunk that keeps the chunks within radius fully loaded. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.addTicket(pos.pack(), new Ticket(type, ChunkLevel.byStatus(FullChunkStatus.FULL) - radius));
    }

    /** Withdraws one such ticket; others added the same way stay. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        int ticketLevel = ChunkLevel.byStatus(FullChunkStatus.FULL) - radius;
        boolean[] removed = {false};
        ticketStorage.removeTicketIf(pos.pack(), t -> !removed[0] && t.getType() == type && t.getTicketLevel() == ticketLevel && (removed[0] = true));
    }

    public boolean hasActiveTickets() { return ticketStorage.hasTickets(); }
}
