// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends a payload from the client to the server, which runs in this process as in single player. */
public final class ClientPacketDistributor {
    /** Payloads on their way to the server, which the host hands over one at a time; any thread may send. */
    public static final Queue<Runnable> WAITING = new ConcurrentLinkedQueue<>();

    private ClientPacketDistributor() { }

    /**
     * As on a real connection, the server's handler gets the payload only after this call has returned,
     * with the server's own copy of the client's player.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        // Needs the integrated server in this process; NeoForge sends over the client's
        // connection, so remote servers work there.
        Minecraft client = Minecraft.getInstance();
        ServerPlayer player = client.singleplayerServer.getPlayerList().getPlayer(client.player.getUUID());
        WAITING.add(() -> PayloadRegistrar.deliver(PayloadRegistrar.TO_SERVER, payload, player));
    }
}
