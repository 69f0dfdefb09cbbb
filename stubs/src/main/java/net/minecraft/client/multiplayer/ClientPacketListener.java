// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** The client's connection to the server: keeps the packets sent for the host to deliver. */
public class ClientPacketListener {
    public final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) { sent.add(packet); }
}
