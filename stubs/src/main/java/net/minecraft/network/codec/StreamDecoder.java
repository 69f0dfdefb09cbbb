// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
