// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.level;

/** A kind of chunk ticket; told apart by identity. Flag 4 simulates its chunks. */
public class TicketType {
    private static final int FLAG_SIMULATION = 4;
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public boolean doesSimulate() { return (flags & FLAG_SIMULATION) != 0; }
}
