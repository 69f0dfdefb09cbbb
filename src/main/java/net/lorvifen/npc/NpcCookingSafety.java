/*
 * Checks whether a cooking station still matches what a claim recorded, returning an empty string
 * when work may continue or a reason code otherwise. Pot stations compare input slots 0 to 5 with
 * the claim's decoded inputs, meal slot 6 and output slot 8 with the recipe result, and slot 7
 * with the container, then pass all counts to NpcCookingRefill.pot. Other stations compare their
 * raw slots with the claim's raw stack and load count. Both paths can update the claim's produced
 * count, load or phase and then mark the claims as changed.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcCookingRefill;
import net.minecraft.world.item.ItemStack;

final class NpcCookingSafety {
    /**
     * Two empty stacks are equal; otherwise item, components and count must all match.
     */
    static boolean same(ItemStack left, ItemStack right) {
        return left.isEmpty() ? right.isEmpty()
            : !right.isEmpty() && ItemStack.isSameItemSameComponents(left, right)
            && left.getCount() == right.getCount();
    }

    static String inspect(NpcCookingStation station, NpcCookingClaims.Claim claim,
                          NpcCookingRecipes.Recipe recipe)
        throws ReflectiveOperationException {
        if (claim.detached || !claim.kind.equals(station.kind)) {
            return "station_changed";
        }
        // A claim with no stored definition is reported as legacy_batch instead of being compared
        // with the fingerprint.
        if (claim.definition.isEmpty()) {
            return "legacy_batch";
        }
        if (!claim.definition.equals(recipe.definition())) {
            return "recipe_changed";
        }
        if (station.pot()) {
            int[] planned = new int[6];
            int[] actual = new int[6];
            for (int i = 0; i < 6; i++) {
                ItemStack value = station.get(i);
                ItemStack expected = NpcStackData.decode(claim.inputs.get(i), station.level.registryAccess());
                // A non-empty slot must hold the planned input item; an emptied slot passes and
                // records count 0.
                if (!value.isEmpty()
                    && (expected.isEmpty() || !ItemStack.isSameItemSameComponents(value, expected))) {
                    return "input_changed";
                }
                planned[i] = expected.getCount();
                actual[i] = value.getCount();
            }
            ItemStack meal = station.get(6);
            ItemStack output = station.get(8);
            ItemStack expected = recipe.result();
            // && binds tighter than ||, so a mismatch in either the meal slot or the output slot
            // fails.
            if (!meal.isEmpty() && !ItemStack.isSameItemSameComponents(meal, expected)
                || !output.isEmpty() && !ItemStack.isSameItemSameComponents(output, expected)) {
                return "output_changed";
            }
            ItemStack bowls = station.get(7);
            // With no container in the recipe, the expected stack is EMPTY, so any item in slot 7
            // fails this check.
            if (!bowls.isEmpty()
                && !ItemStack.isSameItemSameComponents(bowls, recipe.container())) {
                return "input_changed";
            }
            NpcCookingRefill.Pot plan = NpcCookingRefill.pot(
                planned, actual, claim.batches, recipe.result().getCount(),
                claim.total, claim.produced, claim.collected,
                meal.getCount(), output.getCount(), bowls.getCount(), !recipe.container().isEmpty());
            // A null plan means the counts cannot be reconciled with the claim.
            if (plan == null) {
                return "input_changed";
            }
            // changed tracks whether produced moved or the phase switched, so claims are marked
            // changed only when needed.
            boolean changed = claim.produced != plan.produced();
            claim.produced = plan.produced();
            if (plan.missing() && !"FILL".equals(claim.phase)) {
                claim.phase = "FILL";
                changed = true;
            }
            if (changed) {
                NpcCookingClaims.get(station.level).changed();
            }
            return "";
        }
        ItemStack expected = NpcStackData.decode(claim.raw, station.level.registryAccess());
        int count = 0;
        // A stove checks six raw slots; any other non-pot station checks only slot 0.
        int slots = station.kind.equals("stove") ? 6 : 1;
        for (int i = 0; i < slots; i++) {
            ItemStack value = station.get(i);
            if (!value.isEmpty() && !ItemStack.isSameItemSameComponents(value, expected)) {
                return "input_changed";
            }
            count += value.getCount();
        }
        // Raw items still expected equal the load minus batches already produced: loaded 4,
        // produced 4 and result count 2 leave 2.
        int expectedCount = claim.loaded - (claim.produced / Math.max(1, recipe.result().getCount()));
        // More raw items than expected, or a negative expectation, means someone else changed the
        // inputs.
        if (count > expectedCount || expectedCount < 0) {
            return "input_changed";
        }
        // Fewer raw items than planned: shrink the load and go back to filling.
        if (count < expectedCount) {
            // Expecting 3 but finding 1 lowers loaded by 2.
            claim.loaded -= expectedCount - count;
            claim.phase = "FILL";
            NpcCookingClaims.get(station.level).changed();
        }
        return "";
    }

    private NpcCookingSafety() {
    }
}
