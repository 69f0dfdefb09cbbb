// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The client's own player: its connection to the server and the messages shown to it. */
public class LocalPlayer extends Player {
    public ClientPacketListener connection;
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(ClientLevel level) { super(level); }

    public void sendSystemMessage(Component message) { messages.add(message); }
    /**
     * Goes into the same list as chat messages, where Minecraft shows it above the hotbar.
     */
    public void sendOverlayMessage(Component message) { messages.add(message); }
}
