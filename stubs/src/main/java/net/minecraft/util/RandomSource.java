// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public class RandomSource extends Random {
    public static RandomSource create() { return new RandomSource(); }
}
