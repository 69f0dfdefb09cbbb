/*
 * Maps a station name to the tool item it uses: cooking_pot uses a stick, and every other name
 * gets an empty string. A null name throws.
 */
package net.lorvifen.npc.core;

public final class NpcCookingToolPolicy {
    private NpcCookingToolPolicy() {
    }

    public static String item(String machine) {
        return switch (machine) {
            case "cooking_pot" -> "minecraft:stick";
            case "stove", "skillet" -> "";
            default -> "";
        };
    }
}
