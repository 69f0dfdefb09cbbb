/*
 * Holds an NPC's respawn options as public mutable fields whose defaults are enabled, any time, a
 * 30-second delay and respawn at the death spot in the overworld.
 */
package net.lorvifen.npc;

import net.minecraft.resources.Identifier;

public final class NpcRespawnSettings {
    public enum Time { ANY, DAY, NIGHT }
    public enum Location { DEATH, HOME, CUSTOM }

    public Time time = Time.ANY;
    public boolean enabled = true;
    public int delaySeconds = 30;
    public Location location = Location.DEATH;
    public String dimension = "minecraft:overworld";
    public NpcDayCycle.Point point = new NpcDayCycle.Point();

    /**
     * Throws one IllegalArgumentException for any null field, an unparsable dimension, a delay
     * outside 1..86400 seconds, x or z beyond 30,000,000 either way, or y outside -2048..2048.
     */
    public void validate() {
        if (time == null || location == null || point == null || dimension == null
                || Identifier.tryParse(dimension) == null
                || delaySeconds < 1 || delaySeconds > 24 * 60 * 60
                || Math.abs((long) point.x) > 30_000_000L
                || Math.abs((long) point.z) > 30_000_000L
                || point.y < -2048 || point.y > 2048) throw new IllegalArgumentException("respawn");
    }
}
