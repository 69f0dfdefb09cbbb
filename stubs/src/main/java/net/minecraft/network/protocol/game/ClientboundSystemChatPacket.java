// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A message for the player's chat, or for the bar above the hotbar (overlay). */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
