/*
 * Parts are sorted by nominal top and grouped into bands whose nominal ranges overlap. Each band
 * moves down by the growth collected in earlier bands. `Layout.at` maps any original y through the
 * recorded shifts.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shifts parts down where earlier parts measure taller than their nominal
 *  height, so grown parts do not overlap the parts below them. */
public final class NpcFormFlow {
    public record Part(
            int index,
            int y,
            int nominalHeight,
            int measuredHeight) {
    }

    public record Shift(
            int top,
            int bottom,
            int before,
            int after) {
    }

    public record Layout(
            Map<Integer, Integer> tops,
            List<Shift> shifts,
            int bottom) {

        /**
         * Shifts are in ascending band order. A y inside a band moves by the offset before that
         * band, and a y after it moves by the band's total. With shifts (0,10,0,5) and
         * (20,30,5,5), at(12) gives 17.
         */
        public int at(int y) {
            int delta = 0;
            for (Shift shift : shifts) {
                if (y < shift.top()) {
                    break;
                }
                if (y < shift.bottom()) {
                    return y + shift.before();
                }
                delta = shift.after();
            }
            return y + delta;
        }
    }

    private NpcFormFlow() {
    }

    /**
     * Nominal heights below 1 count as 1. Because `newBottom` starts at the nominal bottom, a part
     * that measures shorter never pulls later parts up.
     */
    public static Layout layout(List<Part> input) {
        ArrayList<Part> parts =
            new ArrayList<>(input);
        parts.sort(
            Comparator.comparingInt(Part::y));

        HashMap<Integer, Integer> tops =
            new HashMap<>();
        ArrayList<Shift> shifts =
            new ArrayList<>();
        int delta = 0;
        int bottom = 0;

        for (int i = 0;
                i < parts.size();) {
            int first = i;
            int top = parts.get(i).y();
            int oldBottom =
                top + Math.max(
                    1,
                    parts.get(i)
                        .nominalHeight());

            // The band grows while the next part starts above its current nominal bottom.
            for (i++;
                    i < parts.size()
                    && parts.get(i).y()
                        < oldBottom;
                    i++) {
                oldBottom = Math.max(
                    oldBottom,
                    parts.get(i).y()
                        + Math.max(
                            1,
                            parts.get(i)
                                .nominalHeight()));
            }

            int newBottom = oldBottom;
            for (int j = first; j < i; j++) {
                Part part = parts.get(j);
                tops.put(
                    part.index(),
                    part.y() + delta);
                newBottom = Math.max(
                    newBottom,
                    part.y()
                        + part.measuredHeight());
            }

            int before = delta;
            delta += newBottom - oldBottom;
            shifts.add(new Shift(
                top,
                oldBottom,
                before,
                delta));
            // For example, part A at y 0 with height 10 measures 15, and part B at y 20 with
            // height 10 measures 10. A's band adds 5, B's top becomes 25, and the layout bottom is
            // 35.
            bottom = Math.max(
                bottom,
                newBottom + before);
        }
        return new Layout(
            Map.copyOf(tops),
            List.copyOf(shifts),
            bottom);
    }
}
