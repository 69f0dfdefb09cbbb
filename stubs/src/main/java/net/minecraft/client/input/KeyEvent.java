// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
}
