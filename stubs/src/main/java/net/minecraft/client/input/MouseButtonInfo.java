// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
