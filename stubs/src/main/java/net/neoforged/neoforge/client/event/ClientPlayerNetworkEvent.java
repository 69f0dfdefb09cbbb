// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries nothing here; NeoForge's LoggingOut gives the player, game mode and connection.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
