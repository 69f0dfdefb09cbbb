/*
 * Recognizes two special names, ignoring case only for the Latin spelling, and holds the matching
 * texture and a 1-in-1000 odds denominator.
 */
package net.lorvifen.npc.core;

public final class NpcLorvifenEasterEgg {
    public static final int CHANCE_DENOMINATOR =
        1_000;
    public static final String TEXTURE =
        "lorvifen_npc:textures/entity/smartdochi.png";

    private NpcLorvifenEasterEgg() {}

    public static boolean matches(String name) {
        return "Lorvifen".equalsIgnoreCase(name) ||
            "도치".equals(name);
    }
}
