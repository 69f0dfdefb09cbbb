// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    /**
     * Any index gives the item here. Minecraft throws for any index other than 0.
     */
    @Override public ItemStack getItem(int index) { return item; }
    @Override public int size() { return 1; }
}
