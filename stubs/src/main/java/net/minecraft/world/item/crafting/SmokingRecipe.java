// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(Ingredient input, ItemStack result, int cookingTime) { super(input, result, cookingTime); }
    @Override public RecipeType<SmokingRecipe> getType() { return RecipeType.SMOKING; }
}
