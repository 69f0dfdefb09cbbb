// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** A packet buffer for payloads that may refer to registry entries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * No registry access is held, unlike Minecraft's, which takes one.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
