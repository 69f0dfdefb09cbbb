/*
 * Reconciles what is seen at a cooking pot with its plan. It works out how many meals have been
 * produced, the input still owed for each ingredient, the containers still needed, and whether
 * anything is short. Any inconsistency returns null rather than a partial result.
 */
package net.lorvifen.npc.core;

public final class NpcCookingRefill {
    /**
     * inputs holds the remaining request for each ingredient; missing is set when any input or
     * container still falls short.
     */
    public record Pot(int produced, int[] inputs, int containers,
            boolean missing) {
    }

    private NpcCookingRefill() {
    }

    // Checks the observed pot state against the plan; returns null when the
    // observation is inconsistent.
    public static Pot pot(int[] plannedInputs, int[] suppliedInputs, int recipes,
            int mealsPerRecipe, int expectedMeals, int previousProduced,
            int servedContainers, int pickedMeals, int visibleOutput,
            int visibleContainers, boolean needsContainers) {
        if (plannedInputs.length != suppliedInputs.length || recipes <= 0
                || mealsPerRecipe <= 0 || expectedMeals != recipes * mealsPerRecipe
                || previousProduced < 0 || servedContainers < 0 || pickedMeals < 0
                || visibleOutput < 0 || visibleContainers < 0) {
            return null;
        }
        // Produced meals are the ones picked up, the ones still visible in the output, and the
        // ones already served in containers.
        int produced = pickedMeals + visibleOutput + servedContainers;
        // The total may not shrink, exceed the plan, or include part of a recipe.
        if (produced < previousProduced || produced > expectedMeals
                || produced % mealsPerRecipe != 0) {
            return null;
        }
        int completed = produced / mealsPerRecipe;
        int[] requested = new int[plannedInputs.length];
        boolean incomplete = false;
        for (int i = 0; i < requested.length; i++) {
            // Each planned input is either unused (0) or needed once per recipe.
            if (plannedInputs[i] != 0 && plannedInputs[i] != recipes) {
                return null;
            }
            // Example: 3 recipes, 2 meals each, and 2 produced give completed 1, so each used
            // input still needs 3 - 1 = 2.
            requested[i] = plannedInputs[i] == 0
                    ? 0 : plannedInputs[i] - completed;
            // Supplying more than is still owed is inconsistent; supplying less marks the pot
            // incomplete.
            if (suppliedInputs[i] < 0 || suppliedInputs[i] > requested[i]) {
                return null;
            }
            incomplete |= suppliedInputs[i] < requested[i];
        }
        // Example: 6 expected meals with 2 visible and 1 served leaves 3 containers needed.
        int containers = needsContainers
                ? expectedMeals - visibleOutput - servedContainers : 0;
        if (visibleContainers > containers) {
            return null;
        }
        return new Pot(produced, requested, containers,
                incomplete || visibleContainers < containers);
    }
}
