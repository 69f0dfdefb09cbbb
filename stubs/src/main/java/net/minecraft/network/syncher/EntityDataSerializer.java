// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.syncher;

/** The kind of one synched value. */
public interface EntityDataSerializer<T> {
}
