package net.lorvifen.npc.core;

import java.util.List;

/** Finds the first hour of the day not touched by any existing schedule range. */
public final class NpcScheduleTimeRanges {
    public record Range(int start, int end) {}

    public static int firstFreeHour(List<Range> existing) {
        // An hour is used when a range covers its first or last tick or starts strictly inside it.
        // For example, the range (1500, 1800) marks hour 1000 as used through the third test, even
        // though neither end tick is covered. The method returns -1 when every hour is used.
        for (int start = 0; start < NpcDayCyclePolicy.DAY_TICKS; start += 1000) {
            boolean used = false;
            for (Range range : existing) {
                if (contains(range, start) || contains(range, start + 999)
                        || range.start() > start && range.start() < start + 1000) { used = true; break; }
            }
            if (!used) return start;
        }
        return -1;
    }

    private static boolean contains(Range range, int tick) {
        // A range whose start is not below its end wraps past midnight: (22000, 2000) covers ticks
        // from 22000 up and ticks below 2000. A range with equal start and end covers every tick.
        return range.start() < range.end() ? tick >= range.start() && tick < range.end()
                : tick >= range.start() || tick < range.end();
    }

    private NpcScheduleTimeRanges() {}
}
