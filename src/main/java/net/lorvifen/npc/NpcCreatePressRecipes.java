/*
 * Checks whether a Create mechanical press turns a given material into one expected item and, if
 * it does, builds a fingerprint of that recipe. inspect reaches the press's recipe through
 * reflection via NpcMethodCache. It accepts only a plain pressing recipe with one item ingredient,
 * no fluids and one guaranteed result, and the recipe must be the exact object the server's recipe
 * manager holds under its id. It then joins the id, duration, counts, encoded stacks and
 * ingredient alternatives into a pipe-separated string and hashes it. Any failed check, and any
 * reflective or runtime error, gives null.
 */
package net.lorvifen.npc;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

final class NpcCreatePressRecipes {
    /**
     * definition holds the hash of the recipe fingerprint, not the text itself, and result is a
     * one-item copy of the press output.
     */
    record Proof(String definition, ItemStack result) {
    }

    static Proof inspect(
        ServerLevel level,
        BlockEntity press,
        ItemStack material,
        int requestedJobs,
        int requestedOutput,
        String expectedResult
    ) {
        // Both job and output counts must lie in 1..64, so an empty material, or zero, negative or
        // oversized counts, give null before any reflection runs.
        if (material.isEmpty() ||
            requestedJobs < 1 ||
            requestedJobs > 64 ||
            requestedOutput < 1 ||
            requestedOutput > 64) {
            return null;
        }
        String pressClass = press.getClass().getName();
        // Only these two press block entity class names are accepted, and the class name is
        // matched exactly, so subclasses fail.
        if (!Set.of(
            "com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity",
            "com.zurrtum.create.content.kinetics.press.MechanicalPressBlockEntity"
        ).contains(pressClass)) {
            return null;
        }
        // Any reflective, linkage or runtime failure in the steps below is caught at the end and
        // turned into null.
        try {
            // The recipe is looked up for one item of the material, so the stack's own count does
            // not affect which recipe is found.
            Object dispatchHolder = recipe(press, material.copyWithCount(1));
            if (dispatchHolder == null) {
                return null;
            }
            Object dispatchRecipe = unwrap(dispatchHolder);
            // The recipe class name is built from the press's own package prefix. For example,
            // "com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity" gives
            // "com.simibubi.create.content.kinetics.press.PressingRecipe".
            String pressingRecipeClass =
                pressClass.substring(0, pressClass.indexOf(".content.kinetics.")) +
                    ".content.kinetics.press.PressingRecipe";
            if (dispatchRecipe == null ||
                !dispatchRecipe.getClass().getName().equals(pressingRecipeClass)) {
                return null;
            }
            List<Ingredient> recipeIngredients = ingredients(dispatchRecipe);
            // ingredients returns an empty list unless there is exactly one Ingredient, so this
            // also rejects multi-ingredient recipes. The full material stack must match it.
            if (recipeIngredients.size() != 1 || !recipeIngredients.get(0).test(material)) {
                return null;
            }
            Object fluidIngredients = call(dispatchRecipe, "getFluidIngredients");
            Object fluidResults = call(dispatchRecipe, "getFluidResults");
            if (!(fluidIngredients instanceof Collection<?> fluids) ||
                !fluids.isEmpty() ||
                !(fluidResults instanceof Collection<?> outputFluids) ||
                !outputFluids.isEmpty()) {
                return null;
            }
            Object results = call(dispatchRecipe, "getRollableResults");
            if (!(results instanceof List<?> result) || result.size() != 1) {
                return null;
            }
            Object output = result.get(0);
            Object chance = call(output, "getChance");
            // Only a result with a chance of exactly 1.0 is accepted, so random or bonus outputs
            // never qualify.
            if (!(chance instanceof Number number) || number.floatValue() != 1.0F) {
                return null;
            }
            Object rawStack = call(output, "getStack");
            if (!(rawStack instanceof ItemStack resultStack) ||
                resultStack.isEmpty() ||
                !BuiltInRegistries.ITEM.getKey(resultStack.getItem()).toString().equals(expectedResult) ||
                (long) resultStack.getCount() * requestedJobs != requestedOutput) {
                return null;
            }
            int duration = ((Number) call(dispatchRecipe, "getProcessingDuration")).intValue();
            // Durations outside 0..120000 are rejected.
            if (duration < 0 || duration > 120_000) {
                return null;
            }
            String id = id(level, dispatchHolder, dispatchRecipe);
            // The id must pass NpcCookingRecipeView.id, and registered must confirm that the same
            // recipe object sits under that id.
            if (!NpcCookingRecipeView.id(id) || !registered(level, id, dispatchRecipe)) {
                return null;
            }
            String materialData = NpcStackData.encode(material.copyWithCount(1), level.registryAccess());
            String outputData = NpcStackData.encode(resultStack.copyWithCount(1), level.registryAccess());
            // Each single-item encoding is capped at 2048 characters before anything is appended.
            if (materialData.length() > 2048 || outputData.length() > 2048) {
                return null;
            }
            // The fields are joined with '|' in a fixed order, so the same recipe and request
            // always give the same string and hash. The last field encodes the result with its
            // real count.
            StringBuilder definition = new StringBuilder()
                .append(id)
                .append('|').append(duration)
                .append('|').append(requestedJobs)
                .append('|').append(requestedOutput)
                .append('|').append(materialData)
                .append('|').append(NpcStackData.encode(resultStack, level.registryAccess()));
            for (Ingredient ingredient : recipeIngredients) {
                definition.append('|').append(NpcCookingRecipes.ingredientData(level, ingredient));
                List<ItemStack> routes = NpcCookingRecipes.alternatives(ingredient);
                // An ingredient with more than 4096 alternative stacks is refused.
                if (routes.size() > 4096) {
                    return null;
                }
                // The alternatives are encoded as single items and sorted, so their order in the
                // ingredient does not change the hash.
                routes.stream()
                    .map(stack -> NpcStackData.encode(stack.copyWithCount(1), level.registryAccess()))
                    .sorted()
                    .forEach(encoded -> definition.append('|').append(encoded));
                // The whole definition is capped at 128 KiB. The check runs after each
                // ingredient's alternatives are added.
                if (definition.length() > 128 * 1024) {
                    return null;
                }
            }
            return new Proof(NpcWorkExecution.hash(definition.toString()), resultStack.copyWithCount(1));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static Object recipe(BlockEntity press, ItemStack input)
        throws ReflectiveOperationException {
        return ((Optional<?>) invoke(press, "getRecipe", input)).orElse(null);
    }

    private static Object invoke(Object target, String name, Object... arguments)
        throws ReflectiveOperationException {
        return NpcMethodCache.invoke(target, name, arguments);
    }

    private static Object unwrap(Object holder) {
        return holder instanceof RecipeHolder<?> typed ? typed.value() : null;
    }

    private static String id(ServerLevel level, Object holder, Object recipe)
        throws ReflectiveOperationException {
        // The raw cast holds because inspect only gets here after unwrap has found a RecipeHolder.
        return ((RecipeHolder) holder).id().identifier().toString();
    }

    private static boolean registered(ServerLevel level, String id, Object recipe) {
        Object holder = level.getServer().getRecipeManager()
            .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse(id)))
            .orElse(null);
        // Reference equality is required, so a different recipe object registered under the same
        // id fails.
        return holder instanceof RecipeHolder<?> typed && typed.value() == recipe;
    }

    private static Object call(Object target, String name)
        throws ReflectiveOperationException {
        return invoke(target, name);
    }

    private static Object field(Object target, String name)
        throws ReflectiveOperationException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Exactly one Ingredient gives a one-element list. Any other shape or count gives an empty
     * list, which inspect treats as a rejection.
     */
    private static List<Ingredient> ingredients(Object recipe)
        throws ReflectiveOperationException {
        Object value = call(recipe, "getIngredients");
        if (value instanceof List<?> ingredients &&
            ingredients.size() == 1 &&
            ingredients.get(0) instanceof Ingredient ingredient) {
            return List.of(ingredient);
        }
        return List.of();
    }

    private NpcCreatePressRecipes() {
    }
}
