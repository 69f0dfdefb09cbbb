// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<SmeltingRecipe> SMELTING = register("smelting");
    public static final RecipeType<SmokingRecipe> SMOKING = register("smoking");
    public static final RecipeType<CampfireCookingRecipe> CAMPFIRE_COOKING = register("campfire_cooking");

    private static <T extends Recipe<?>> RecipeType<T> register(String name) { return BuiltInRegistries.RECIPE_TYPE.register(Identifier.withDefaultNamespace(name), new RecipeType<>()); }
}
