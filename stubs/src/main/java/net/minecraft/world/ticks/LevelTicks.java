// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.ticks;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

// A level's scheduled block ticks; nothing schedules one in the stand-in, so there is none to clear.
public class LevelTicks<T> {
    public void clearArea(BoundingBox box) {}
}
