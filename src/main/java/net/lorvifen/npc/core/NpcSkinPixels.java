/*
 * Turns a skin pixel array into a new 4096-entry array in the 64x64 layout, leaving the input
 * unchanged. normalize checks the size, pads legacy skins, and fills the left limbs with
 * mirrorLimb, which copies six faces through face. It then sets the top byte on the base layer
 * rectangles through opaque.
 */
package net.lorvifen.npc.core;

import java.util.Arrays;

/** Brings a downloaded skin, given as rows of 64 pixels, to the 64x64 layout. */
public final class NpcSkinPixels {
    private NpcSkinPixels() {}

    /**
     * A 64x64 skin is kept. A legacy 64x32 skin gets its left leg and left arm from the right ones,
     * mirrored. The base layers of head, body and limbs are then made opaque, so only the overlay
     * layers may be see-through.
     */
    public static int[] normalize(int width, int height, int[] pixels) {
        // Only 64x32 and 64x64 are accepted, and the array length must match exactly. Otherwise
        // skin_size is thrown.
        if (width != 64 || height != 32 && height != 64 || pixels.length != width * height)
            throw new IllegalArgumentException("skin_size");
        // A 64x32 skin is padded with zeros, so rows 32 to 63 start empty and the overlay areas
        // there stay zero.
        int[] result = Arrays.copyOf(pixels, 64 * 64);
        if (height == 32) {
            // The right leg at (0, 16) becomes the left leg at (16, 48), and the right arm at (40,
            // 16) becomes the left arm at (32, 48).
            mirrorLimb(result, 0, 16, 16, 48);
            mirrorLimb(result, 40, 16, 32, 48);
        }
        // These cover the head base, then the strip with body, right leg and right arm, then the
        // left leg and left arm. ORing sets the top byte and keeps the low 24 bits.
        opaque(result, 0, 0, 32, 16);
        opaque(result, 0, 16, 64, 32);
        opaque(result, 16, 48, 48, 64);
        return result;
    }

    /**
     * Copies a 4x12x4 limb from (u, v) to (toU, toV) as its mirror image: each face is flipped, and
     * the outer (u) and inner (u + 8) sides trade places.
     */
    private static void mirrorLimb(int[] pixels, int u, int v, int toU, int toV) {
        // The top face at u + 4 and the bottom face at u + 8, each 4x4, keep their place and are
        // only flipped.
        face(pixels, u + 4, v, toU + 4, toV, 4);
        face(pixels, u + 8, v, toU + 8, toV, 4);
        face(pixels, u, v + 4, toU + 8, toV + 4, 12);
        face(pixels, u + 4, v + 4, toU + 4, toV + 4, 12);
        face(pixels, u + 8, v + 4, toU, toV + 4, 12);
        face(pixels, u + 12, v + 4, toU + 12, toV + 4, 12);
    }

    private static void face(int[] pixels, int x, int y, int toX, int toY, int height) {
        // Each row is flipped: source column 0 lands at toX + 3 and column 3 at toX. The copy runs
        // in place, which is correct only while source and target areas differ, as in every call
        // here.
        for (int row = 0; row < height; row++)
            for (int column = 0; column < 4; column++)
                pixels[(toY + row) * 64 + toX + 3 - column] = pixels[(y + row) * 64 + x + column];
    }

    private static void opaque(int[] pixels, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) pixels[y * 64 + x] |= 0xFF000000;
    }
}
