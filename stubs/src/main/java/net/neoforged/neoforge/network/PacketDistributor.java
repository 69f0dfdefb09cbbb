// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    /** Payloads on their way to the client, which the host hands over one at a time; any thread may send. */
    public static final Queue<Runnable> WAITING = new ConcurrentLinkedQueue<>();

    /**
     * The player's client runs in this process. As on a real connection, its handler gets the payload
     * only after this call has returned, when the host delivers what each side sent.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        WAITING.add(() -> PayloadRegistrar.deliver(PayloadRegistrar.TO_CLIENT, payload, player));
    }
}
