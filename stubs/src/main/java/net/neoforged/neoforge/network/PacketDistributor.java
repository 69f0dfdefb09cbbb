// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayDeque;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class PacketDistributor {
    private static final ArrayDeque<Runnable> WAITING = new ArrayDeque<>();
    private static boolean handling;

    /**
     * The player's client runs in this process: its handler gets the payload at once. As on a real
     * connection, the client handles one payload at a time: one sent while it handles another waits
     * until that handler returns.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        WAITING.add(() -> PayloadRegistrar.deliver(PayloadRegistrar.TO_CLIENT, payload, player));
        if (handling) return;
        handling = true;
        try {
            for (Runnable next; (next = WAITING.poll()) != null; ) next.run();
        } finally {
            handling = false;
            WAITING.clear();
        }
    }
}
