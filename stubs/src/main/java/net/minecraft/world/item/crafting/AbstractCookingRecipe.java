// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// One ingredient cooked into one result over cookingTime ticks.
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient input, ItemStack result, int cookingTime) { this.input = input; this.result = result; this.cookingTime = cookingTime; }
    public Ingredient input() { return input; }
    public ItemStack result() { return result; }
    public int cookingTime() { return cookingTime; }
    @Override public boolean matches(SingleRecipeInput in, Level level) { return input.test(in.item()); }
    @Override public ItemStack assemble(SingleRecipeInput in) { return result.copy(); }
    @Override public PlacementInfo placementInfo() { return new PlacementInfo(java.util.List.of(input)); }
}
