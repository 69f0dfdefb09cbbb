// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
