// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.Ticket;

// The tickets that keep chunks loaded, by packed chunk position.
public class TicketStorage {
    private final Long2ObjectOpenHashMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();

    public void addTicket(long chunk, Ticket ticket) { tickets.computeIfAbsent(chunk, k -> new ArrayList<>()).add(ticket); }
    public void removeTicketIf(long chunk, Predicate<Ticket> which) {
        List<Ticket> list = tickets.get(chunk);
        if (list != null && list.removeIf(which) && list.isEmpty()) tickets.remove(chunk);
    }
    public boolean hasTickets() { return !tickets.isEmpty(); }
}
