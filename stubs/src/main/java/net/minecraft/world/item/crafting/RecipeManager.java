// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

// The loaded recipes; the stand-in server loads no data packs, so this holds what is added.
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }
    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return recipes.stream().filter(r -> r.id().equals(key)).findFirst(); }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.stream().filter(r -> r.value().getType() == type && ((T) r.value()).matches(input, level)).map(r -> (RecipeHolder<T>) r).findFirst();
    }
}
