/*
 * Classifies humanoid pose preset ids and answers the pose rules built on them: which entity
 * states block a scheduled pose, which presets stay on during a greeting, and how crawl animation
 * time advances. ScheduledHug tracks one timed hug window, keyed by action and occurrence.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Set;

public final class NpcHumanoidPresets {

    public static final String CRAWL = "dnpc_crawl";
    public static final String HUG = "dnpc_hug";
    public static final List<String> IDS = List.of(CRAWL, "dnpc_lie_down", HUG, "dnpc_sit",
            "dnpc_dance_step", "dnpc_dance_shoulders", "dnpc_dance_bounce");

    /**
     * These states block scheduled poses; any other state allows one. A null state throws
     * NullPointerException, because a Set.of set rejects null lookups.
     */
    private static final Set<String> PROTECTED_STATES = Set.of(
            "death", "hurt", "attack", "sleep", "ranged", "aim", "swim",
            "ride", "interact", "carry", "take_items");

    private NpcHumanoidPresets() {}

    public static boolean isPreset(String id) {
        return id != null && IDS.contains(id);
    }

    public static boolean allowsScheduledPose(String state) {
        return !PROTECTED_STATES.contains(state);
    }

    public static boolean keepsPoseDuringGreeting(String id) {
        return "dnpc_sit".equals(id) || "dnpc_lie_down".equals(id);
    }

    public static float sampleTime(String id, float elapsed, boolean moving) {
        // Crawl is held at frame zero while standing still: elapsed 3.5 gives 0 when not moving
        // and 3.5 when moving.
        return CRAWL.equals(id) && !moving ? 0F : elapsed;
    }

    public static final class ScheduledHug {
        private String action = "";
        private long occurrence;
        private long until = Long.MIN_VALUE;

        public boolean play(String action, long occurrence, long now, int length) {
            // A new action or occurrence restarts the window. Repeating the same pair keeps the
            // original end, so play("a",5,100,40) and then play("a",5,130,40) both return true
            // until now reaches 140.
            if (!action.equals(this.action) || occurrence != this.occurrence) {
                this.action = action;
                this.occurrence = occurrence;
                until = now + length;
            }
            return now < until;
        }

        public void stop() {
            until = Long.MIN_VALUE;
        }

        public String action() {
            return action;
        }

        public long occurrence() {
            return occurrence;
        }

        /**
         * Restores identity but leaves the window expired, so a later play with the same pair
         * returns false instead of restarting.
         */
        public void load(String action, long occurrence) {
            this.action = action;
            this.occurrence = occurrence;
            stop();
        }
    }
}
