// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.util;

/** Packed light: block light in the low 16 bits, sky light in the high 16 bits. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int max(int a, int b) { return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16; }
}
