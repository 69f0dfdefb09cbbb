/*
 * Static catalogue of built-in sample schedule names, the task subset among them, and the military
 * presets, each listing the mod ids it requires and its action ids. ALL holds the nine names whose
 * bundled copies are recognized by digest, followed by the eight TASKS in the same order.
 */
package net.lorvifen.npc.core;

import java.util.List;

public final class NpcScheduleSamples {
    private static final List<String> TASKS = List.of(
            "hunter", "cook", "patrol", "courier", "block_carrier", "daily_rotation",
            "military_watch", "military_route");
    private static final List<String> ALL = List.of(
            "default", "resident", "companion", "nearby_gatherer", "nearby_miner", "ground_gatherer",
            "farmer", "lumberjack", "hauler", "hunter", "cook", "patrol", "courier",
            "block_carrier", "daily_rotation", "military_watch", "military_route");
    public static final String MILITARY_PROVIDER = "lorvifen_warfare:military";

    /**
     * One military preset: its id, the mod ids that must be present, and the action ids it lists.
     */
    public record Military(String id, List<String> requirements, List<String> actions) {
    }

    /**
     * Every entry requires lorvifen_warfare. Only the vehicle crew also needs its vehicle addon and
     * superbwarfare.
     */
    private static final List<Military> MILITARY = List.of(
            new Military("dw_guard", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:guard", "lorvifen_warfare:sleep")),
            new Military("dw_patrol", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:patrol", "lorvifen_warfare:rest")),
            new Military("dw_responder", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:standby", "lorvifen_warfare:rest")),
            new Military("dw_escort", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:escort", "lorvifen_warfare:standby")),
            new Military("dw_noncombatant", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:standby", "lorvifen_warfare:rest")),
            new Military("dw_base_rotation", List.of("lorvifen_warfare"),
                    List.of("lorvifen_warfare:guard", "lorvifen_warfare:rest", "lorvifen_warfare:standby", "lorvifen_warfare:sleep")),
            new Military("dwe_vehicle_crew", List.of("lorvifen_warfare", "lorvifen_warfare_vehicle", "superbwarfare"),
                    List.of("lorvifen_warfare_vehicle:crew_duty", "lorvifen_warfare_vehicle:dismount",
                            "lorvifen_warfare:rest"))
    );

    /**
     * The list is built with List.of, so callers cannot change the presets.
     */
    public static List<Military> military() { return MILITARY; }

    /**
     * Only the two military task samples count as native. The MILITARY presets form a separate
     * list and are not matched here.
     */
    public static boolean militaryNative(String id) {
        return id.equals("military_watch") || id.equals("military_route");
    }

    /**
     * Only "cook" has a requirement, farmersdelight. Every other name, including unknown ones,
     * gets an empty list.
     */
    public static List<String> requirements(String id) {
        return id.equals("cook") ? List.of("farmersdelight") : List.of();
    }

    public static List<String> taskNames() {
        return TASKS;
    }

    /**
     * Both name lists are built with List.of and cannot be modified.
     */
    public static List<String> names() {
        return ALL;
    }

    public static boolean contains(String name) {
        return ALL.contains(name);
    }

    private NpcScheduleSamples() {}
}
