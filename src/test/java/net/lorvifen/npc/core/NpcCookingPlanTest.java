/*
 * Tests the cooking planner's assignment of ingredient units to pot slots and how many batches it
 * can run. It also tests the refill check for an observed pot, which returns null when the pot's
 * numbers cannot be consistent.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The cooking planner's slot allocation and batch count, and the refill check of an observed pot. */
class NpcCookingPlanTest {
    @Test
    void allocationMovesAUnitToFreeAScarceSlot() {
        // Ingredient 0 fits both slots, ingredient 1 only slot 0; the first unit must move aside.
        boolean[][] compatible = {{true, true}, {true, false}};
        // Ingredient 0 goes to slot 1 and ingredient 1 to slot 0; this is the only way both units
        // fit a capacity of 1 per slot.
        assertArrayEquals(new int[][] {{0, 1}, {1, 0}}, NpcCookingPlanner.allocate(compatible, new int[] {1, 1}, new int[] {1, 1}));
        // Three units cannot fit two slots of capacity 1, so there is no allocation and the result
        // is null.
        assertNull(NpcCookingPlanner.allocate(compatible, new int[] {1, 2}, new int[] {1, 1}));
        // Asking for 65 units where a slot holds at most 64 is refused as an argument error, not
        // answered with null.
        assertThrows(IllegalArgumentException.class, () -> NpcCookingPlanner.allocate(compatible, new int[] {65, 0}, new int[] {64, 64}));
    }

    @Test
    void batchesTakeTheLargestCountThatFits() {
        boolean[][] one = {{true}};
        // Three units per batch in a slot of 64 gives 64 / 3 = 21 whole batches.
        assertEquals(21, NpcCookingPlanner.batches(one, new int[] {3}, new int[] {64}, 64).batches());
        // With a slot of 7 the count drops to 7 / 3 = 2.
        assertEquals(2, NpcCookingPlanner.batches(one, new int[] {3}, new int[] {7}, 64).batches());
        // A last argument of 0 still yields one batch here.
        assertEquals(1, NpcCookingPlanner.batches(one, new int[] {3}, new int[] {7}, 0).batches());
        // A slot of 2 cannot hold even one batch of 3, so the result is null.
        assertNull(NpcCookingPlanner.batches(one, new int[] {3}, new int[] {2}, 4));
    }

    @Test
    void refillAsksForWhatCompletedRecipesLeaveAndRefusesImpossiblePots() {
        // Three recipes of two meals, one recipe done: two of the first input are still needed.
        NpcCookingRefill.Pot pot = NpcCookingRefill.pot(new int[] {3, 0}, new int[] {1, 0}, 3, 2, 6, 0, 0, 2, 0, 0, true);
        assertEquals(2, pot.produced());
        assertArrayEquals(new int[] {2, 0}, pot.inputs());
        assertEquals(6, pot.containers());
        assertTrue(pot.missing());
        NpcCookingRefill.Pot full = NpcCookingRefill.pot(new int[] {3, 0}, new int[] {1, 0}, 3, 2, 6, 2, 2, 0, 2, 2, true);
        // A full pot gives 4 produced and needs only 2 containers, with nothing missing.
        assertEquals(4, full.produced());
        assertEquals(2, full.containers());
        assertFalse(full.missing());
        // Each null below is a combination of observed counts that no pot could reach, so the
        // check refuses it.
        assertNull(NpcCookingRefill.pot(new int[] {3}, new int[] {0}, 3, 2, 6, 4, 0, 2, 0, 0, false));
        assertNull(NpcCookingRefill.pot(new int[] {3}, new int[] {0}, 3, 2, 6, 0, 0, 3, 0, 0, false));
        assertNull(NpcCookingRefill.pot(new int[] {3}, new int[] {3}, 3, 2, 6, 0, 0, 2, 0, 0, false));
        assertNull(NpcCookingRefill.pot(new int[] {2}, new int[] {0}, 3, 2, 6, 0, 0, 0, 0, 0, false));
        assertNull(NpcCookingRefill.pot(new int[] {3}, new int[] {0}, 3, 2, 5, 0, 0, 0, 0, 0, false));
    }
}
