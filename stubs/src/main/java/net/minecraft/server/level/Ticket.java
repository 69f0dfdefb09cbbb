// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

/** A ticket keeping a chunk at a level; lower levels load more. */
public class Ticket {
    private final TicketType type;
    private final int ticketLevel;

    public Ticket(TicketType type, int ticketLevel) {
        this.type = type;
        this.ticketLevel = ticketLevel;
    }

    public TicketType getType() { return type; }

    public int getTicketLevel() { return ticketLevel; }
}
