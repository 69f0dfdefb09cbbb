/*
 * Finds the largest number of recipe batches that the available item slots can supply, together
 * with the units each ingredient takes from each slot. batches steps down from the largest allowed
 * count and asks allocate for each count. allocate places units one at a time with route, a
 * capacity-aware augmenting-path search that can move an earlier unit to a different slot to free
 * room.
 */
package net.lorvifen.npc.core;

public final class NpcCookingPlanner {
    private NpcCookingPlanner() {
    }

    /**
     * allocation[ingredient][slot] is the number of units of that ingredient drawn from that slot.
     */
    public record Batch(int batches, int[][] allocation) {
    }

    // Tries the largest batch count first and returns the first one whose
    // ingredient demand can be fully allocated.
    public static Batch batches(boolean[][] compatible, int[] requiredPerBatch,
            int[] originalAvailable, int maximumBatches) {
        // The count is clamped to 1 to 64, so a zero or negative maximum still tries a single
        // batch.
        for (int batches = Math.min(64, Math.max(1, maximumBatches));
                batches >= 1; batches--) {
            int[] requirements = new int[requiredPerBatch.length];
            boolean exact = true;
            for (int i = 0; i < requirements.length; i++) {
                requirements[i] = requiredPerBatch[i] * batches;
                // Any ingredient needing more than 64 units skips this count. With 3 per batch,
                // counts above 21 are skipped, since 22 × 3 = 66.
                if (requirements[i] > 64) {
                    exact = false;
                }
            }
            if (exact) {
                int[][] allocation = allocate(compatible, requirements, originalAvailable);
                if (allocation != null) {
                    return new Batch(batches, allocation);
                }
            }
        }
        // Null means that not even one batch can be supplied.
        return null;
    }

    // Assigns each required unit to a compatible slot using augmenting paths;
    // returns null when the requirements cannot all be met.
    public static int[][] allocate(boolean[][] compatible, int[] requirements,
            int[] available) {
        // The limits are at most 7 ingredients and 512 slots; a mismatched length or a requirement
        // outside 0 to 64 throws rather than returning null.
        if (compatible.length != requirements.length || requirements.length > 7
                || available.length > 512) {
            throw new IllegalArgumentException("cooking_plan");
        }
        int[][] allocation = new int[requirements.length][available.length];
        int[] used = new int[available.length];
        for (int ingredient = 0; ingredient < requirements.length; ingredient++) {
            if (compatible[ingredient].length != available.length
                    || requirements[ingredient] < 0 || requirements[ingredient] > 64) {
                throw new IllegalArgumentException("cooking_plan");
            }
            // Each unit gets its own search with fresh visited arrays. A single unit that cannot
            // be placed fails the whole allocation.
            for (int unit = 0; unit < requirements[ingredient]; unit++) {
                if (!route(ingredient, compatible, available, allocation, used,
                        new boolean[requirements.length], new boolean[available.length])) {
                    return null;
                }
            }
        }
        return allocation;
    }

    private static boolean route(int ingredient, boolean[][] compatible,
            int[] available, int[][] allocation, int[] used,
            boolean[] visitedIngredient, boolean[] visitedSlot) {
        // Marking ingredients stops the recursion from cycling back through the same ingredient
        // within one search.
        if (visitedIngredient[ingredient]) {
            return false;
        }
        visitedIngredient[ingredient] = true;
        for (int slot = 0; slot < available.length; slot++) {
            // Slots with no availability are never used, even when compatible.
            if (!compatible[ingredient][slot] || visitedSlot[slot] || available[slot] <= 0) {
                continue;
            }
            visitedSlot[slot] = true;
            // While the slot has spare capacity, the unit is taken directly.
            if (used[slot] < available[slot]) {
                used[slot]++;
                allocation[ingredient][slot]++;
                return true;
            }
            // When the slot is full, this tries to re-route a unit of another ingredient held
            // here. Example: slots 0 and 1 hold one unit each, and B took slot 0 first; A fits
            // only slot 0, so B moves to slot 1 and A takes slot 0.
            for (int other = 0; other < allocation.length; other++) {
                if (allocation[other][slot] > 0
                        && route(other, compatible, available, allocation, used,
                                visitedIngredient, visitedSlot)) {
                    // The recursive call already placed the displaced unit elsewhere and counted
                    // it there. This slot's total is unchanged, so only ownership moves and used
                    // stays as it is.
                    allocation[other][slot]--;
                    allocation[ingredient][slot]++;
                    return true;
                }
            }
        }
        return false;
    }
}
