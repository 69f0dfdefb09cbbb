/*
 * Looks up the recipe type registered under the create:sandpaper_polishing identifier and applies
 * a matching recipe to an item stack. Only server-side levels are served. can and polish share
 * recipe(), which returns null for a client level, an unregistered type or an empty stack. Both
 * convert runtime and linkage errors into false or ItemStack.EMPTY, so a missing or incompatible
 * recipe type never throws to the caller.
 */
package net.lorvifen.npc.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public final class NpcCreatePolishingRecipes {
    private NpcCreatePolishingRecipes() {}

    private static final Identifier ID = Identifier.fromNamespaceAndPath("create", "sandpaper_polishing");

    public static boolean ready() {
        return BuiltInRegistries.RECIPE_TYPE.containsKey(ID);
    }

    @SuppressWarnings("unchecked")
    private static Recipe<SingleRecipeInput> recipe(Level level, ItemStack input) {
        if (!(level instanceof ServerLevel server) || !ready() || input.isEmpty()) {
            return null;
        }

        // The unchecked cast is only reached after ready() has confirmed the type is registered.
        RecipeType<Recipe<SingleRecipeInput>> type = (RecipeType<Recipe<SingleRecipeInput>>) BuiltInRegistries.RECIPE_TYPE.getValue(ID);
        return server.recipeAccess().getRecipeFor(type, new SingleRecipeInput(input), level)
            .map(RecipeHolder::value)
            .orElse(null);
    }

    public static boolean can(Level level, ItemStack input) {
        try {
            return recipe(level, input) != null;
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }

    public static ItemStack polish(Level level, ItemStack input) {
        try {
            Recipe<SingleRecipeInput> recipe = recipe(level, input);
            // The recipe is assembled from a one-item copy, so the result is sized for one item
            // whatever the stack holds. A stack of 16 is assembled as count 1, and the input stack
            // itself is not modified.
            return recipe == null ? ItemStack.EMPTY : recipe.assemble(new SingleRecipeInput(input.copyWithCount(1)));
        } catch (RuntimeException | LinkageError error) {
            return ItemStack.EMPTY;
        }
    }
}
