/*
 * Two shared chunk ticket type constants, created with identical arguments, that callers use both
 * to add their tickets and to remove them again.
 */
package net.lorvifen.npc;

import net.minecraft.server.level.TicketType;

/**
 * Chunk ticket types registered by {@link LorvifenNpc}. Both are removed explicitly by their
 * owners, so they never time out; like NpcDomainTickets.WORK they load and simulate the chunk.
 */
public final class NpcTickets {
	/** Loads the chunk of a scanned actor that an operator visits (NpcChangingTravel). */
	public static final TicketType CHANGING = new TicketType(0L, 6);
	/** Loads the chunks around a clipboard original while it is fetched (NpcClipboard). */
	public static final TicketType CLIPBOARD = new TicketType(0L, 6);

	private NpcTickets() {
	}
}
