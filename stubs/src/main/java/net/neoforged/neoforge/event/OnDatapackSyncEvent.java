// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final ServerPlayer player;

    /** A null player: the sync goes to every player after a reload. */
    public OnDatapackSyncEvent(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Only the player is kept; NeoForge's event also offers the player list and the relevant
     * players.
     */
    public ServerPlayer getPlayer() {
        return player;
    }
}
