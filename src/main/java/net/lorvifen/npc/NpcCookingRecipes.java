/*
 * Turns the server's recipe manager contents into Recipe snapshots for the pot cooking type and
 * campfire cooking, reading accessors by reflection where recipe classes differ. list captures
 * every matching recipe into per-level lists sorted by id, and rebuilds them only when the level's
 * recipe manager object changes. find captures one recipe by id and memoizes the result, including
 * a failed null, keyed by manager and recipe object identity. Both go through capture, which
 * filters by type, collects ingredients, result, container and cook time, applies size limits, and
 * computes a SHA-256 definition fingerprint. clear drops both caches.
 */
package net.lorvifen.npc;

import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcMethodCache;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;

final class NpcCookingRecipes {
    /**
     * Immutable snapshot of one cooking recipe: kind is "pot" or "fire" when built by capture, and
     * definition is the hex fingerprint that NpcCookingSafety compares against a claim's stored
     * definition.
     */
    record Recipe(String id, Object nativeRecipe, Object holder, List<Ingredient> ingredients, ItemStack result,
                  ItemStack container, int time, String kind, String definition, NpcCookingWorkflows.Plan workflow) {
        /** Pot and campfire recipes have no workflow. */
        Recipe(String id, Object nativeRecipe, Object holder, List<Ingredient> ingredients, ItemStack result,
               ItemStack container, int time, String kind, String definition) {
            this(id, nativeRecipe, holder, ingredients, result, container, time, kind, definition, null);
        }
    }

    /**
     * manager is the recipe manager instance the lists were built from; list compares it by
     * identity to decide whether to rebuild.
     */
    private record Cache(Object manager, List<Recipe> pot, List<Recipe> fire) {
    }

    /**
     * Weak keys let an entry disappear once its level is no longer strongly referenced elsewhere.
     */
    private static final Map<ServerLevel, Cache> CACHE = new WeakHashMap<>();

    /**
     * value may be null, so a recipe that failed capture is not retried until the manager or
     * recipe object changes.
     */
    private record Live(Object manager, Object recipe, Recipe value) {
    }
    private static final Map<ServerLevel, Map<String, Live>> LIVE = new WeakHashMap<>();

    /**
     * After this, the next list or find call captures recipes again from scratch.
     */
    static void clear() {
        CACHE.clear();
        LIVE.clear();
    }

    static Object call(Object owner, String name, Object... args) throws ReflectiveOperationException {
        return NpcMethodCache.invoke(owner, name, args);
    }

    // Returns the result of the first of the named no-arg methods that can be invoked, or null.
    private static Object optional(Object owner, String... names) {
        for (String name : names) {
            try {
                // Only a ReflectiveOperationException moves on to the next name; any other
                // exception thrown by the call propagates.
                return call(owner, name);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Normalises a recipe value to an ItemStack: null gives EMPTY, a stored stack is copied, an
     * Optional is unwrapped recursively, and anything else has its "create" method invoked and
     * cast.
     */
    private static ItemStack stack(Object value) throws ReflectiveOperationException {
        if (value == null) {
            return ItemStack.EMPTY;
        }
        if (value instanceof ItemStack stored) {
            return stored.copy();
        }
        if (value instanceof Optional<?> opt) {
            return stack(opt.orElse(null));
        }
        return (ItemStack) call(value, "create");
    }

    static List<ItemStack> alternatives(Ingredient ingredient) {
        // Each holder becomes a new stack of count 1, one per item the ingredient accepts.
        return ingredient.items().map(holder -> new ItemStack(holder.value())).toList();
    }

    static String ingredientData(ServerLevel level, Ingredient ingredient) {
        // Encoding uses the level's registry-aware JSON context; getOrThrow raises an exception if
        // the ingredient cannot be encoded.
        return Ingredient.CODEC
            .encodeStart(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), ingredient)
            .getOrThrow()
            .toString();
    }

    // SHA-256 fingerprint of everything that defines the recipe's behaviour.
    static String definition(ServerLevel level, String kind, List<Ingredient> ingredients,
                                     ItemStack result, ItemStack container, int time) {
        // Fields are joined with '|', so kind "fire" and time 600 start the text as "fire|600|"
        // followed by the encoded result and container.
        StringBuilder value = new StringBuilder(kind)
            .append('|').append(time)
            .append('|').append(NpcStackData.encode(result, level.registryAccess()))
            .append('|').append(NpcStackData.encode(container, level.registryAccess()));
        for (Ingredient ingredient : ingredients) {
            value.append('|').append(ingredientData(level, ingredient));
            // Alternatives are forced to count 1 and sorted, so the order in which an ingredient
            // lists its items does not change the hash.
            alternatives(ingredient).stream()
                .map(s -> NpcStackData.encode(s.copyWithCount(1), level.registryAccess()))
                .sorted().forEach(s -> value.append('|').append(s));
        }
        try {
            // The 32-byte digest becomes a 64-character lowercase hex string.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    static Recipe find(ServerLevel level, String id) {
        // Ids that NpcCookingRecipeView.id rejects return null before Identifier.parse ever sees
        // them.
        if (!NpcCookingRecipeView.id(id)) {
            return null;
        }
        Object entry = level.getServer().getRecipeManager()
            .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse(id))).orElse(null);
        Object live = entry == null ? null : ((RecipeHolder<?>) entry).value();
        if (live == null) {
            return null;
        }
        RecipeManager manager = level.getServer().getRecipeManager();
        Map<String, Live> map = LIVE.computeIfAbsent(level, l -> new HashMap<>());
        Live ready = map.get(id);
        // A hit needs the same manager and the same recipe object, so a reload that creates new
        // objects forces a fresh capture.
        if (ready != null && ready.manager() == manager && ready.recipe() == live) {
            return ready.value();
        }
        Recipe value = null;
        // Any capture failure leaves value null, and that null is cached below like a success.
        try {
            value = capture(level, live, entry, id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // At 4096 ids the whole map is cleared rather than evicting single entries, bounding
        // memory per level.
        if (map.size() >= 4096) {
            map.clear();
        }
        map.put(id, new Live(manager, live, value));
        return value;
    }

    static List<Recipe> list(ServerLevel level, boolean pot) {
        Object manager = level.getServer().getRecipeManager();
        Cache cache = CACHE.get(level);
        // Rebuild when the level has no cache yet or its recipe manager is a different instance.
        if (cache == null || cache.manager() != manager) {
            ArrayList<Recipe> pots = new ArrayList<>();
            ArrayList<Recipe> fire = new ArrayList<>();
            for (RecipeHolder<?> entry : level.getServer().getRecipeManager().getRecipes()) {
                Object recipe = entry.value();
                String id = entry.id().identifier().toString();
                // A recipe whose capture throws is skipped; the rest are still processed.
                try {
                    Recipe value = capture(level, recipe, entry, id);
                    if (value != null) {
                        (value.kind().equals("pot") ? pots : fire).add(value);
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
                // Capture stops once 4096 cooking recipes are collected; later recipes from the
                // manager are left out.
                if (pots.size() + fire.size() >= 4096) {
                    break;
                }
            }
            // Sorting by id gives a stable order regardless of the manager's iteration order.
            pots.sort(Comparator.comparing(Recipe::id));
            fire.sort(Comparator.comparing(Recipe::id));
            cache = new Cache(manager, List.copyOf(pots), List.copyOf(fire));
            CACHE.put(level, cache);
        }
        return pot ? cache.pot() : cache.fire();
    }

    private static Recipe capture(ServerLevel level, Object recipe, Object entry, String id)
        throws ReflectiveOperationException {
        net.minecraft.world.item.crafting.Recipe<?> nativeValue =
            (net.minecraft.world.item.crafting.Recipe<?>) recipe;
        // A type without a registry key cannot be classified, so the recipe is skipped.
        Identifier typeKey = BuiltInRegistries.RECIPE_TYPE.getKey(nativeValue.getType());
        if (typeKey == null) {
            return null;
        }
        String type = typeKey.toString();
        boolean isPot = type.equals("farmersdelight:cooking");
        // Accepts the pot type and campfire cooking under both its namespaced and bare spelling;
        // every other type returns null.
        if (!isPot && !type.equals("minecraft:campfire_cooking")
            && !type.equals("campfire_cooking")) {
            return null;
        }
        // "input" is tried before "getIngredients"; it may yield one Ingredient or an iterable,
        // whose non-Ingredient elements are dropped.
        Object raw = optional(recipe, "input", "getIngredients");
        ArrayList<Ingredient> ingredients = new ArrayList<>();
        if (raw instanceof Ingredient single) {
            ingredients.add(single);
        } else if (raw instanceof Iterable<?> values) {
            for (Object item : values) {
                if (item instanceof Ingredient ingredient) {
                    ingredients.add(ingredient);
                }
            }
        }
        // Only 1 to 6 ingredients are accepted, matching the six input slots that NpcCookingSafety
        // checks on a pot.
        if (ingredients.isEmpty() || ingredients.size() > 6) {
            return null;
        }
        Object output = optional(recipe, "result");
        // Campfire results are assembled from an empty input; otherwise the "result" accessor is
        // used, falling back to a reflective assemble with an empty input.
        ItemStack result = recipe instanceof CampfireCookingRecipe fire
            ? fire.assemble(new SingleRecipeInput(ItemStack.EMPTY))
            : output != null ? stack(output) : stack(call(recipe, "assemble",
            new SingleRecipeInput(ItemStack.EMPTY)));
        // Only pots carry a container; a missing accessor gives null, which stack turns into
        // EMPTY.
        ItemStack container = isPot ? stack(optional(recipe, "getOutputContainer", "container"))
            : ItemStack.EMPTY;
        Object ticks = recipe instanceof CampfireCookingRecipe fire
            ? fire.cookingTime() : optional(recipe, "getCookTime");
        // A missing or non-numeric time defaults to 200 ticks, and lower values are raised to 1,
        // so 0 becomes 1.
        int time = ticks instanceof Number n ? Math.max(1, n.intValue()) : 200;
        // Rejects empty results, counts above 64, and result or container encodings longer than
        // 16384 characters.
        if (result.isEmpty() || result.getCount() > 64
            || NpcStackData.encode(result, level.registryAccess()).length() > 16384
            || NpcStackData.encode(container, level.registryAccess()).length() > 16384) {
            return null;
        }
        String kind = isPot ? "pot" : "fire";
        return new Recipe(id, recipe, entry, List.copyOf(ingredients), result, container, time,
            kind, definition(level, kind, ingredients, result, container, time));
    }
}
