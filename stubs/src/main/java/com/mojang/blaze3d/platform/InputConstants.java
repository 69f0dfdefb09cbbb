// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** The keys held down, by the host's key codes; the host keeps the set. */
public class InputConstants {
    public static final Set<Integer> DOWN = new HashSet<>();

    /**
     * Reads DOWN only; Minecraft asks GLFW for the key state.
     */
    public static boolean isKeyDown(int key) { return DOWN.contains(key); }
}
