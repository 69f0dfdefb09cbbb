// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.protocol;

/** A message between server and client. */
public interface Packet<T> {
}
