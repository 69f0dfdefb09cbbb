package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Activity choices with WORK expanded into its work subtypes; SLEEP is skipped. */
public final class NpcScheduleActionTypes {
    public record Choice(String activity, String work) {
        /**
         * For example, ("WORK", "MINE") gives "work.mine" and ("WAIT", "") gives "activity.wait",
         * matching the catalog IDs.
         */
        public String id() {
            return work.isEmpty()
                ? "activity." + activity.toLowerCase(Locale.ROOT)
                : "work." + work.toLowerCase(Locale.ROOT);
        }
    }

    public static List<Choice> choices(List<String> activities, List<String> works) {
        var result = new ArrayList<Choice>();
        for (var activity : activities) {
            if (activity.equals("SLEEP")) continue;
            // WORK is never listed itself; with an empty works list it adds nothing.
            if (activity.equals("WORK"))
                for (var work : works) result.add(new Choice("WORK", work));
            else result.add(new Choice(activity, ""));
        }
        return List.copyOf(result);
    }

    /** SLEEP is shown as REST; the work only applies to WORK. */
    public static Choice current(String activity, String work) {
        // A non-WORK activity always gets an empty work, so id() yields an activity ID.
        return new Choice(activity.equals("SLEEP") ? "REST" : activity,
            activity.equals("WORK") ? work : "");
    }

    private NpcScheduleActionTypes() {}
}
