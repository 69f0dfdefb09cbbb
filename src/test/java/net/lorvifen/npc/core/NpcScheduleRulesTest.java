/*
 * Tests schedule time ranges and entry reordering. firstFreeHour steps through whole hours of 1000
 * ticks and returns the first one that no range touches, with ranges wrapping past midnight. move
 * relocates an entry found by identity, not by equals.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import net.lorvifen.npc.core.NpcScheduleTimeRanges.Range;
import org.junit.jupiter.api.Test;

/** Schedule time ranges (the first free hour, midnight wrap) and moving an entry in the list. */
class NpcScheduleRulesTest {
    @Test
    void firstFreeHourSkipsEveryTouchedHour() {
        assertEquals(0, NpcScheduleTimeRanges.firstFreeHour(List.of()));
        // The second range ends at 2500, inside the hour starting at 2000, so the first untouched
        // hour is 3000.
        assertEquals(3000, NpcScheduleTimeRanges.firstFreeHour(List.of(new Range(0, 1000), new Range(1000, 2500))));
        // The range from 23000 to 1000 wraps past midnight and takes hour 0, so the first free
        // hour is 1000.
        assertEquals(1000, NpcScheduleTimeRanges.firstFreeHour(List.of(new Range(23000, 1000))));
        // 1500 to 1600 touches the hour starting at 1000, so the answer skips to 2000.
        assertEquals(2000, NpcScheduleTimeRanges.firstFreeHour(List.of(new Range(0, 1000), new Range(1500, 1600))));
        // The test expects a range whose start equals its end to leave no free hour, giving -1.
        assertEquals(-1, NpcScheduleTimeRanges.firstFreeHour(List.of(new Range(5000, 5000))));
    }

    @Test
    void moveShiftsTheExactInstance() {
        String a = new String("a"), twin = new String("a");
        List<String> entries = new ArrayList<>(List.of(twin, "b", a));
        // move looks the entry up by reference, so a moves to index 0 while its equal twin stays,
        // now at index 1; the return value is the new index.
        assertEquals(0, NpcScheduleOrder.move(entries, a, 0));
        assertSame(a, entries.get(0));
        assertSame(twin, entries.get(1));
        NpcScheduleOrder.move(entries, a, 2);
        assertEquals(List.of("a", "b", "a"), entries);
        assertSame(a, entries.get(2));
        // Index 3 lies past the end of a three-entry list.
        assertThrows(IllegalArgumentException.class, () -> NpcScheduleOrder.move(entries, a, 3));
        // An equal string that is not in the list by reference is refused.
        assertThrows(IllegalArgumentException.class, () -> NpcScheduleOrder.move(entries, new String("b"), 0));
    }
}
