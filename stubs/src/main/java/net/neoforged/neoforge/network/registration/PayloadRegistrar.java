// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps the handlers of each side by payload type; both sides run in this one process. */
public class PayloadRegistrar {
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_SERVER = new HashMap<>();
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_CLIENT = new HashMap<>();
    /**
     * Never compared here; NeoForge checks the versions when client and server negotiate their
     * payloads.
     */
    public final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // The codec is unused here, since the payload object itself is handed over; NeoForge
        // encodes and decodes with it on a network connection.
        TO_SERVER.put(type, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, handler);
        return this;
    }

    /** Hands the payload to the handler of its type in the given side's map; the player is the context's. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> side, T payload, Player player) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) side.get(payload.type());
        if (handler != null) handler.handle(payload, () -> player);
    }
}
