// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** A player's connection: keeps the packets sent to its client, which runs in this process. */
public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) { sent.add(packet); }

    /** The client here has every payload channel registered for clients. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return PayloadRegistrar.TO_CLIENT.containsKey(type); }
}
