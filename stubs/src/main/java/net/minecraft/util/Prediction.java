// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

/** Whether an action is also predicted on the client. */
public enum Prediction {
    SERVER_ONLY
}
