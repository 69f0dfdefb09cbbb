// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A level's chunk side: the tickets that keep chunks loaded, and the chunk map. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        chunkMap = new ChunkMap(level);
    }

    /** Every chunk of the stand-in level is at hand. */
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }

    /** A ticket at the chunk that keeps the chunks within radius fully loaded. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(pos.pack(), k -> new ArrayList<>()).add(new Ticket(type, ChunkLevel.byStatus(FullChunkStatus.FULL) - radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        List<Ticket> list = tickets.get(pos.pack());
        if (list == null) return;
        int level = ChunkLevel.byStatus(FullChunkStatus.FULL) - radius;
        list.removeIf(t -> t.getType() == type && t.getTicketLevel() == level);
        if (list.isEmpty()) tickets.remove(pos.pack());
    }

    public boolean hasActiveTickets() { return !tickets.isEmpty(); }
}
