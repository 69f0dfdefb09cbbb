// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package com.mojang.blaze3d.platform;

/** The game window: a size and a scale, no real window. */
public class Window {
    /**
     * Fixed values here; Minecraft computes them from the framebuffer.
     */
    public int guiScaledWidth = 854, guiScaledHeight = 480;
    public double guiScale = 1;
    public long handle;

    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public double getGuiScale() { return guiScale; }
    public long handle() { return handle; }
}
