/*
 * Checks with JUnit which points NpcWorkArea counts inside its shapes, that NpcWorkSearch's order
 * stays in its box, visits no cell twice and never moves to a nearer shell, and how the stateful
 * FairTurn and EmptyPass objects answer a fixed run of calls.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Work area shapes and the search's visit order and turns. */
class NpcWorkAreaTest {
    @Test
    void areaShapesDependOnTheWork() {
        assertTrue(NpcWorkArea.lumber(5, 0, 64, 0, 3, 69, 4));
        assertFalse(NpcWorkArea.lumber(5, 0, 64, 0, 4, 64, 4));
        assertFalse(NpcWorkArea.lumber(5, 0, 64, 0, 0, 70, 0));
        // Absolute mining: square footprint, height 4. Relative mining: cylinder as high as the radius.
        assertTrue(NpcWorkArea.contains(true, false, 5, 0, 64, 0, 5, 68, 5));
        assertFalse(NpcWorkArea.contains(true, false, 5, 0, 64, 0, 0, 69, 0));
        assertFalse(NpcWorkArea.contains(true, true, 5, 0, 64, 0, 5, 64, 5));
        assertTrue(NpcWorkArea.contains(true, true, 5, 0, 64, 0, 0, 69, 0));
        assertTrue(NpcWorkArea.contains(false, false, 5, 0, 64, 0, 3, 68, 0));
        assertFalse(NpcWorkArea.contains(false, false, 5, 0, 64, 0, 3, 68, 1));
        // Arguments in the tens of millions must still give true, so the check has to hold at that
        // size and not only near zero.
        assertTrue(NpcWorkArea.contains(false, false, 30_000_000, -30_000_000, 0, 0, 0, 0, 0));
    }

    @Test
    void searchVisitsEveryCellOnceNearestShellFirst() {
        // The first value of each pair bounds |x| and |z| and the second bounds |y|, so a zero
        // leaves a single layer on that axis.
        for (int[] box : new int[][] {{2, 1}, {1, 3}, {3, 0}, {0, 2}}) {
            Set<Integer> seen = new HashSet<>();
            int shell = 0;
            for (int order = 0; order < NpcWorkSearch.size(box[0], box[1]); order++) {
                int cell = NpcWorkSearch.offset(order, box[0], box[1]);
                int x = NpcWorkSearch.x(cell), y = NpcWorkSearch.y(cell), z = NpcWorkSearch.z(cell);
                assertTrue(Math.abs(x) <= box[0] && Math.abs(z) <= box[0] && Math.abs(y) <= box[1]);
                int radius = Math.max(Math.max(Math.abs(x), Math.abs(z)), Math.abs(y));
                assertTrue(radius >= shell, "order " + order);
                shell = radius;
                assertTrue(seen.add(cell));
            }
        }
        // 75 is the 5 × 3 × 5 cell count of the box {2, 1}, so asking for that order must throw.
        assertThrows(IllegalArgumentException.class, () -> NpcWorkSearch.offset(75, 2, 1));
    }

    @Test
    void turnsShareTicksAndEmptyPassesCountMisses() {
        NpcWorkSearch.FairTurn turn = new NpcWorkSearch.FairTurn();
        NpcWorkSearch.Source[] sources = new NpcWorkSearch.Source[4];
        // With all three flags set, NEAR must take two of the four turns, and CHANGED and AREA one
        // each.
        for (int i = 0; i < 4; i++) sources[i] = turn.next(true, true, true);
        assertArrayEquals(new NpcWorkSearch.Source[] {NpcWorkSearch.Source.CHANGED, NpcWorkSearch.Source.NEAR,
                NpcWorkSearch.Source.AREA, NpcWorkSearch.Source.NEAR}, sources);
        assertEquals(NpcWorkSearch.Source.CHANGED, turn.next(true, false, false));
        assertEquals(NpcWorkSearch.Source.NONE, turn.next(false, false, false));
        NpcWorkSearch.EmptyPass pass = new NpcWorkSearch.EmptyPass();
        // Both calls of the || run, because the first returns false, and each counts a miss; the
        // third call, in the next assertion, is the first that must return true.
        assertFalse(pass.miss(3) || pass.miss(3));
        assertTrue(pass.miss(3) && pass.empty());
        assertThrows(IllegalArgumentException.class, () -> pass.miss(0));
    }
}
