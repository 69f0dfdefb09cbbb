// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client;

public class DeltaTracker {
    public float partialTick = 1;

    /**
     * Ignores runsNormally and returns the field; the game gives each frame's own fraction.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
