// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public boolean hasShiftDown() { return (buttonInfo.modifiers() & 3) != 0; }
}
