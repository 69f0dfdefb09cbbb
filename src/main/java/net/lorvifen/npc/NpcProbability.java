/*
 * Handles lists of rows that each carry a percentage chance: it spreads 100 percent evenly, checks
 * that every chance is between 0 and 100 and that the total is at most 100, and picks a row from a
 * roll in [0, 1).
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

public final class NpcProbability {
    private NpcProbability() {}

    public static <T> void equal(List<T> rows, ObjDoubleConsumer<T> setter) {
        if (rows.isEmpty()) return;
        // Works in hundredths of a percent so the shares add up to exactly 100; for 3 rows, base
        // is 3333 and remainder 1, giving 33.34, 33.33 and 33.33.
        var base = 10_000 / rows.size(); var remainder = 10_000 % rows.size();
        for (int i = 0; i < rows.size(); i++) setter.accept(rows.get(i), (base + (i < remainder ? 1 : 0)) / 100D);
    }

    public static <T> void validate(List<T> rows, ToDoubleFunction<T> chance) {
        double total = 0;
        for (var row : rows) {
            double value = chance.applyAsDouble(row);
            if (!Double.isFinite(value) || value < 0 || value > 100) throw new IllegalArgumentException("probability");
            total += value;
        }
        // The small margin above 100 absorbs floating-point rounding in sums such as 33.34 + 33.33
        // + 33.33.
        if (total > 100.000001) throw new IllegalArgumentException("probability_total");
    }

    public static <T> T choose(List<T> rows, ToDoubleFunction<T> chance, double roll) {
        if (!Double.isFinite(roll) || roll < 0 || roll >= 1) throw new IllegalArgumentException("probability_roll");
        double cursor = roll * 100D;
        // Rows take consecutive slices of 0 to 100. With chances 30 and 50, a roll of 0.4 gives a
        // cursor of 40, which drops to 10 and then -40, so the second row is picked. Rolls of 0.8
        // or more land in the unassigned 20 and return null.
        for (var row : rows) { cursor -= chance.applyAsDouble(row); if (cursor < 0) return row; }
        return null;
    }
}
