// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);
    ItemStack assemble(T input);
    RecipeType<? extends Recipe<T>> getType();
    PlacementInfo placementInfo();
}
