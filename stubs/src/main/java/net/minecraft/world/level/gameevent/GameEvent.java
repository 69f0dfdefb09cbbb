// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.gameevent;

// Something that happened in the world that listeners (sculk sensors) may hear.
public record GameEvent(String name) {
    public static final GameEvent BLOCK_CHANGE = new GameEvent("block_change");
    public static final GameEvent FLUID_PICKUP = new GameEvent("fluid_pickup");
    public static final GameEvent SHEAR = new GameEvent("shear");
}
