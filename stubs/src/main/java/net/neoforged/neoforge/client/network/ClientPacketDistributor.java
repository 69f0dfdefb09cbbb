// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends a payload from the client to the server, which runs in this process as in single player. */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() { }

    /** The server's handler gets the payload at once, with the server's own copy of the client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, payload,
                client.singleplayerServer.getPlayerList().getPlayer(client.player.getUUID()));
    }
}
