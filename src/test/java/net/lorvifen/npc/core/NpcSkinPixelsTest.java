/*
 * Tests skin normalization. A 64x32 skin grows to 64x64, with its right leg and arm copied
 * mirrored into the left limb areas. Base pixels are forced opaque and overlay pixels keep their
 * alpha. Sizes other than 64x32 and 64x64, or an array that does not match the size given, are
 * refused.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Legacy 64x32 skins gain mirrored left limbs; base layers become opaque, overlays stay as they are. */
class NpcSkinPixelsTest {
    /**
     * Pixels are stored row-major with a row width of 64.
     */
    static int at(int[] pixels, int x, int y) { return pixels[y * 64 + x]; }

    @Test
    void legacySkinMirrorsRightLimbsIntoTheLeftOnes() {
        int[] legacy = new int[64 * 32];
        legacy[20 * 64 + 4] = 0x11223344;   // right leg, front face, first column
        legacy[20 * 64] = 0x55667788;       // right leg, outer side
        legacy[16 * 64 + 44] = 0x01020304;  // right arm, top face
        legacy[8 * 64 + 40] = 0x80FFFFFF;   // hat overlay
        legacy[8 * 64 + 8] = 0x00123456;    // head base
        int[] skin = NpcSkinPixels.normalize(64, 32, legacy);
        assertEquals(64 * 64, skin.length);
        // The leg front pixel at (4, 20) appears at (23, 52) with alpha forced to FF.
        assertEquals(0xFF223344, at(skin, 23, 52));
        // The outer side pixel at (0, 20) lands at (27, 52), so the mirror also swaps the limb's
        // outer and inner sides.
        assertEquals(0xFF667788, at(skin, 27, 52));
        assertEquals(0xFF020304, at(skin, 39, 48));
        // The hat overlay keeps its 0x80 alpha.
        assertEquals(0x80FFFFFF, at(skin, 40, 8));
        assertEquals(0xFF123456, at(skin, 8, 8));
        // Left-over areas of the new half, such as (0, 40), stay 0.
        assertEquals(0, at(skin, 0, 40));
    }

    @Test
    void modernSkinKeepsItsLayoutAndOddSizesAreRefused() {
        int[] modern = new int[64 * 64];
        modern[52 * 64 + 20] = 0x00ABCDEF;
        modern[36 * 64 + 4] = 0x10ABCDEF;
        int[] skin = NpcSkinPixels.normalize(64, 64, modern);
        // A base pixel with alpha 00 in a 64x64 skin still becomes opaque.
        assertEquals(0xFFABCDEF, at(skin, 20, 52));
        // This pixel keeps its 0x10 alpha, so its position is treated as overlay.
        assertEquals(0x10ABCDEF, at(skin, 4, 36));
        assertThrows(IllegalArgumentException.class, () -> NpcSkinPixels.normalize(64, 48, new int[64 * 48]));
        // A 64x64 array given as 64x32 is refused.
        assertThrows(IllegalArgumentException.class, () -> NpcSkinPixels.normalize(64, 32, new int[64 * 64]));
    }
}
