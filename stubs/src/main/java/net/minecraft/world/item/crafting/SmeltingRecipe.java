// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient input, ItemStack result, int cookingTime) { super(input, result, cookingTime); }
    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }
}
