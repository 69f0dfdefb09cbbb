/*
 * Translates between legacy key, button and modifier codes and the native codes carried by input
 * events, and builds native events from legacy values. A static table registers each key pair in
 * both directions. Modifiers map between four legacy bits and four pairs of native bits. Button
 * codes are swapped by fixed rules, and live modifier state is read from the keyboard when
 * building clicks.
 */
package net.lorvifen.npc.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Maps between legacy key, button and modifier codes and the native codes used by input events. */
public final class NpcInput {
    private static final Map<Integer, Integer> NATIVE_KEYS = new HashMap<>();
    /**
     * Mirrors NATIVE_KEYS. If a native code were registered twice, the last legacy code would win
     * here.
     */
    private static final Map<Integer, Integer> LEGACY_KEYS = new HashMap<>();

    private static void key(int legacy, int nativeKey) {
        NATIVE_KEYS.put(legacy, nativeKey);
        LEGACY_KEYS.put(nativeKey, legacy);
    }

    static {
        // Consecutive runs: legacy 65+i maps to native 4+i for 26 codes, and legacy 48+i maps
        // through the digits table.
        for (int i = 0; i < 26; i++) key(65 + i, 4 + i);
        int[] digits = {39, 30, 31, 32, 33, 34, 35, 36, 37, 38};
        for (int i = 0; i < 10; i++) key(48 + i, digits[i]);
        key(32, 44); key(256, 41); key(257, 40); key(258, 43); key(259, 42);
        key(260, 73); key(261, 76); key(262, 79); key(263, 80); key(264, 81);
        key(265, 82); key(266, 75); key(267, 78); key(268, 74); key(269, 77);
        key(280, 57); key(281, 71); key(282, 83); key(283, 70); key(284, 72);
        int[] function = {58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69,
                104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115};
        for (int i = 0; i < function.length; i++) key(290 + i, function[i]);
        key(340, 225); key(341, 224); key(342, 226); key(343, 227);
        key(344, 229); key(345, 228); key(346, 230); key(347, 231);
        key(39, 52); key(44, 54); key(45, 45); key(46, 55); key(47, 56);
        key(59, 51); key(61, 46); key(91, 47); key(92, 49); key(93, 48); key(96, 53);
    }

    /**
     * Returns -1 for any native key with no mapping.
     */
    public static int legacyKey(int nativeKey) { return LEGACY_KEYS.getOrDefault(nativeKey, -1); }
    public static int legacyButton(int nativeButton) {
        // Native 1 becomes 0, 3 becomes 1 and 2 stays 2. Other values pass through unchanged.
        return nativeButton == 1 ? 0 : nativeButton == 3 ? 1 : nativeButton == 2 ? 2 : nativeButton;
    }

    public static int legacyModifiers(int nativeModifiers) {
        // Each legacy bit is set if either native bit of its pair is set. For example, native 65
        // (1|64) gives legacy 3.
        return ((nativeModifiers & 3) != 0 ? 1 : 0)
                | ((nativeModifiers & 192) != 0 ? 2 : 0)
                | ((nativeModifiers & 768) != 0 ? 4 : 0)
                | ((nativeModifiers & 3072) != 0 ? 8 : 0);
    }

    /** Builds a native key event from a legacy key code and legacy modifier flags. */
    public static KeyEvent keyEvent(int legacyKey, int character, int legacyModifiers) {
        // Each legacy bit expands to both native bits of its pair. For example, legacy 5 gives
        // 3|768 = 771. An unmapped key code passes through as the native code.
        int modifiers = ((legacyModifiers & 1) != 0 ? 3 : 0) | ((legacyModifiers & 2) != 0 ? 192 : 0)
                | ((legacyModifiers & 4) != 0 ? 768 : 0) | ((legacyModifiers & 8) != 0 ? 3072 : 0);
        return new KeyEvent(NATIVE_KEYS.getOrDefault(legacyKey, legacyKey), character, modifiers);
    }

    public static boolean shiftDown() { return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229); }
    public static boolean controlDown() { return InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228)
            || InputConstants.isKeyDown(227) || InputConstants.isKeyDown(231); }
    public static boolean altDown() { return InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230); }
    /**
     * Sets both bits of each pair; no key check ever sets the 3072 group.
     */
    public static int modifiers() { return (shiftDown() ? 3 : 0) | (controlDown() ? 192 : 0) | (altDown() ? 768 : 0); }
    public static MouseButtonEvent click(double x, double y, int legacyButton) {
        // This is the inverse of legacyButton, and the current modifiers are attached to the
        // click.
        int nativeButton = legacyButton == 0 ? 1 : legacyButton == 1 ? 3 : legacyButton == 2 ? 2 : legacyButton;
        return new MouseButtonEvent(x, y, new MouseButtonInfo(nativeButton, modifiers()));
    }
    /**
     * Set from the repeated flag of the latest click before it is forwarded to widgets.
     */
    static boolean doubleClick;

    private NpcInput() {}
}
