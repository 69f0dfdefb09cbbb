// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
