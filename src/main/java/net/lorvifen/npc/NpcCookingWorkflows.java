/*
 * Turns recognized recipe holders, plus one synthetic cheese recipe, into NpcCookingRecipes.Recipe
 * entries with a kind, ingredients, results, cooking time, optional tool and a step plan. capture
 * picks the kind from the recipe's registered type. Smoking, smelting and cutting recipes must
 * have exactly one ingredient, while pizza compiling recipes go to pizza, which asks chain for an
 * ordered run of stages starting from wheat dough. Optional mods are detected through registry
 * lookups and reflective method checks before their recipes are used. Each entry's definition is a
 * SHA-256 hex digest mixing the shared definition text with per-recipe content digests cached in
 * contracts.
 */
package net.lorvifen.npc;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.npc.core.NpcCookingOperations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.ItemLike;

final class NpcCookingWorkflows {
    /**
     * One pizza stage: the recipe value and its holder, the topping taken from the recipe's second
     * ingredient, and the single block item that stage yields.
     */
    record Step(Object recipe, Object holder, Ingredient topping, ItemStack result) {}
    /**
     * steps is filled only for pizza; tool is the cutting tool or rolling pin, otherwise
     * Ingredient.EMPTY; results lists what the workflow hands out, which can be several stacks for
     * cutting.
     */
    record Plan(List<Step> steps, Ingredient tool, List<ItemStack> results) {}
    /**
     * Content digests keyed by the recipe object itself; weak keys let an entry go once its recipe
     * object is no longer referenced elsewhere, and the synchronized wrapper serializes
     * computeIfAbsent across threads.
     */
    private static final Map<Object, String> contracts = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns an empty string when the recipe type has no registry key, so such recipes fall
     * through to null in capture.
     */
    static String type(Recipe<?> o) {
        Identifier id = BuiltInRegistries.RECIPE_TYPE.getKey(o.getType());
        return id == null ? "" : id.toString();
    }
    /**
     * Callers must pass a RecipeHolder; any other object throws ClassCastException.
     */
    static Recipe<?> value(Object o) {
        return (Recipe<?>) ((RecipeHolder<?>) o).value();
    }
    static String id(Object o) {
        return ((RecipeHolder<?>) o).id().toString();
    }
    /**
     * Unparsable or unregistered ids give ItemStack.EMPTY, which is how callers test whether an
     * optional mod's item exists.
     */
    static ItemStack item(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ITEM.containsKey(key)
                ? new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(key))
                : ItemStack.EMPTY;
    }
    static boolean block(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.BLOCK.containsKey(key);
    }
    /**
     * Loads the class without running its static initializer and looks for a public method,
     * inherited ones included, with that name and parameter count; a missing class or linkage
     * failure reads as false.
     */
    static boolean method(String name, String method, int args) {
        try {
            Class<?> type = Class.forName(
                    name,
                    false,
                    NpcCookingWorkflows.class.getClassLoader());
            return Arrays.stream(type.getMethods()).anyMatch(m ->
                m.getName().equals(method) && m.getParameterCount() == args);
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
    /**
     * Pizza support needs the dough block and both procedure entry points with the expected
     * parameter counts, so differing signatures are treated as the mod being absent.
     */
    static boolean pizzaReady() {
        return block("farmerspizzeria:dough")
            && method("net.hardzi.farmerspizzeria.procedures.DoughOnBlockRightclickedProcedure", "execute", 6)
            && method("net.hardzi.farmerspizzeria.procedures.PizzaCompilingProcedureProcedure", "execute", 5);
    }

    static boolean cheeseReady() {
        return block("frenchdelight:round_cheese_mold")
            && !item("frenchdelight:heated_curdled_milk").isEmpty()
            && !item("frenchdelight:gruyer").isEmpty()
            && method("net.mcreator.frenchdelight.procedures.RoundCheeseMoldFillProcedure", "execute", 5)
            && method("net.mcreator.frenchdelight.procedures.GruyerClaimProcedure", "execute", 4);
    }
    /**
     * Reads the recipe's JSON from server resources, trying recipe/ and then recipes/, and returns
     * the SHA-256 hex of its bytes, so a datapack edit changes the digest. At most 65537 bytes are
     * read; a file over 65536 bytes or any lookup or read failure moves on to the next prefix, and
     * if neither yields a digest the recipe id is returned. Computed once per source object.
     */
    static String contract(ServerLevel level, String id, Object source) {
        return contracts.computeIfAbsent(source, ignored -> {
            Identifier resource = Identifier.tryParse(id);
            for (String prefix : List.of("recipe/", "recipes/")) {
                try {
                    Optional<Resource> found = level.getServer().getResourceManager()
                        .getResource(Identifier.tryParse(
                            resource.getNamespace() + ":" + prefix + resource.getPath() + ".json"));
                    if (found.isPresent()) {
                        try (InputStream stream = found.get().open()) {
                            byte[] bytes = stream.readNBytes(65537);
                            if (bytes.length > 65536) continue;
                            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                        }
                    }
                } catch (Exception ignored2) {}
            }
            return id;
        });
    }
    static NpcCookingRecipes.Recipe cheese(ServerLevel level) {
        // Returns null unless the cheese mold block, both items and both procedures are present.
        if (!cheeseReady()) return null;
        List<Ingredient> in = List.of(Ingredient.of(item("frenchdelight:heated_curdled_milk")));
        ItemStack out = item("frenchdelight:gruyer");
        // Fixed 1200-tick time under a fixed id; the plan holds no steps and no tool, only a copy
        // of the gruyer stack.
        String def = NpcCookingRecipes.definition(level, "cheese", in, out, ItemStack.EMPTY, 1200);
        return new NpcCookingRecipes.Recipe("lorvifen_npc:frenchdelight/gruyer", null, null, in, out,
            ItemStack.EMPTY, 1200, "cheese", def, new Plan(List.of(), Ingredient.EMPTY, List.of(out.copy())));
    }
    static NpcCookingRecipes.Recipe capture(ServerLevel level, Recipe<?> source, Object holder, String id)
            throws ReflectiveOperationException {
        String type = type(source);
        String kind;
        // Namespaced and bare type names are both accepted for smoking and smelting; unknown types
        // return null, and pizza compiling recipes leave through pizza once its mod checks pass.
        if (type.equals("minecraft:smoking") || type.equals("smoking")) kind = "smoke";
        else if (type.equals("minecraft:smelting") || type.equals("smelting")) kind = "bake";
        else if (type.equals("farmersdelight:cutting")) kind = "cut";
        else if (type.equals("farmerspizzeria:pizza_compiling")) {
            return pizzaReady() ? pizza(level, source, holder, id) : null;
        }
        else return null;
        ArrayList<Ingredient> ingredients = new ArrayList<>(source.placementInfo().ingredients());
        // Only single-input recipes fit these one-item workflows; zero or several ingredients
        // reject the recipe.
        if (ingredients.size() != 1) return null;
        // The result comes from calling assemble reflectively with an empty input stack; an empty
        // result rejects the recipe.
        ItemStack result = ((ItemStack) NpcCookingRecipes.call(source, "assemble", new SingleRecipeInput(ItemStack.EMPTY))).copy();
        if (result.isEmpty()) return null;
        Ingredient tool = kind.equals("cut")
            ? (Ingredient) NpcCookingRecipes.call(source, "getTool")
            : Ingredient.EMPTY;
        ArrayList<ItemStack> results = new ArrayList<>();
        // Every cutting output must be a non-empty ItemStack of at most 64 items, and there must
        // be 1 to 16 of them, or the whole recipe is rejected; other kinds receive a copy of the
        // assembled result.
        if (kind.equals("cut")) {
            Object list = NpcCookingRecipes.call(source, "getResults");
            if (!(list instanceof Iterable<?> values)) return null;
            for (Object value : values) {
                if (value instanceof ItemStack stack && !stack.isEmpty() && stack.getCount() <= 64) {
                    results.add(stack.copy());
                } else return null;
            }
            if (results.isEmpty() || results.size() > 16) return null;
        } else results.add(result.copy());
        // Recipes that are not AbstractCookingRecipe take 48 ticks.
        int time = source instanceof AbstractCookingRecipe cooking ? cooking.cookingTime() : 48;
        String def = NpcCookingRecipes.definition(level, kind, ingredients, result, ItemStack.EMPTY, time);
        // Appending the JSON digest and, for cutting, the tool's ingredient data makes a changed
        // datapack file or tool change the final hash even when the shared definition text is
        // identical.
        def = hash(def + contract(level, id, source) + (tool.isEmpty()
            ? "" : NpcCookingRecipes.ingredientData(level, tool)));
        return new NpcCookingRecipes.Recipe(id, source, holder, List.copyOf(ingredients), result,
            ItemStack.EMPTY, time, kind, def, new Plan(List.of(), tool, List.copyOf(results)));
    }
    private static NpcCookingRecipes.Recipe pizza(
            ServerLevel level,
            Recipe<?> source,
            Object holder,
            String id) throws ReflectiveOperationException {
        // Every pizza compiling recipe, sorted by id so chain builds its graph in a stable order.
        List<RecipeHolder<?>> all = level.getServer().getRecipeManager().getRecipes().stream()
            .filter(entry -> type(value(entry)).equals("farmerspizzeria:pizza_compiling"))
            .sorted(Comparator.comparing(NpcCookingWorkflows::id)).toList();
        List<Object> steps = chain(source, holder, all, new HashSet<>(), 0);
        // Chains that are null, empty or longer than five stages reject the recipe.
        if (steps == null || steps.isEmpty() || steps.size() > 5) return null;
        ArrayList<Ingredient> ingredients = new ArrayList<>();
        // Wheat dough comes first and each stage adds its second ingredient as a topping, so a
        // three-stage chain yields four ingredients.
        ingredients.add(Ingredient.of(item("farmersdelight:wheat_dough")));
        ArrayList<Step> plan = new ArrayList<>();
        ItemStack result = ItemStack.EMPTY;
        StringBuilder versions = new StringBuilder();
        for (Object step : steps) {
            Recipe<?> r = value(step);
            if (r.placementInfo().ingredients().size() != 2) return null;
            Object raw = NpcCookingRecipes.call(r, "getResultItems");
            // Each stage's first output must be a block item; its single-count copy becomes the
            // running result, so the final result is the last stage's output.
            if (!(raw instanceof List<?> list) || list.isEmpty()
                    || !(list.get(0) instanceof ItemStack out)
                    || !(out.getItem() instanceof BlockItem)) return null;
            result = out.copyWithCount(1);
            Ingredient topping = r.placementInfo().ingredients().get(1);
            ingredients.add(topping);
            plan.add(new Step(r, step, topping, result));
            // Every stage's content digest feeds the hash, so editing any stage's JSON changes the
            // pizza's definition.
            versions.append(contract(level, id(step), r));
        }
        ItemStack rolling = item("farmerspizzeria:rolling_pin");
        if (rolling.isEmpty()) return null;
        Ingredient tool = Ingredient.of(rolling);
        // Fixed 200-tick time, with the rolling pin as the tool.
        String def = hash(NpcCookingRecipes.definition(
            level, "pizza", ingredients, result, ItemStack.EMPTY, 200) + versions);
        return new NpcCookingRecipes.Recipe(
            id, source, holder, List.copyOf(ingredients), result, ItemStack.EMPTY,
            200, "pizza", def, new Plan(List.copyOf(plan), tool, List.of(result.copy())));
    }

    /**
     * Builds a graph over the pizza recipes and asks NpcCookingOperations.preparationPath for the
     * stage ids leading to the holder; a null holder or more than 256 recipes gives null.
     */
    private static List<Object> chain(
            Recipe<?> target,
            Object holder,
            List<?> all,
            Set<String> seen,
            int depth) throws ReflectiveOperationException {
        if (holder == null || all.size() > 256) return null;
        LinkedHashMap<String, Object> nodes = new LinkedHashMap<>();
        HashMap<String, ItemStack> results = new HashMap<>();
        HashSet<String> roots = new HashSet<>();
        LinkedHashMap<String, List<String>> previous = new LinkedHashMap<>();
        ItemStack dough = item("farmersdelight:wheat_dough");
        // Only two-ingredient recipes whose first result is an ItemStack become nodes; those whose
        // base ingredient accepts wheat dough are roots.
        for (Object node : all) {
            Recipe<?> recipe = value(node);
            if (recipe.placementInfo().ingredients().size() != 2) continue;
            Object raw = NpcCookingRecipes.call(recipe, "getResultItems");
            if (!(raw instanceof List<?> list) || list.isEmpty()
                    || !(list.get(0) instanceof ItemStack result)) continue;
            String key = id(node);
            nodes.put(key, node);
            results.put(key, result);
            if (!dough.isEmpty() && recipe.placementInfo().ingredients().get(0).test(dough)) roots.add(key);
        }
        // A node's parents are every node, itself included, whose result its base ingredient
        // accepts, sorted by id for a stable order.
        for (var entry : nodes.entrySet()) {
            Ingredient base = value(entry.getValue()).placementInfo().ingredients().get(0);
            ArrayList<String> parents = new ArrayList<>();
            for (var candidate : results.entrySet()) {
                if (base.test(candidate.getValue())) parents.add(candidate.getKey());
            }
            Collections.sort(parents);
            previous.put(entry.getKey(), List.copyOf(parents));
        }
        List<String> path = NpcCookingOperations.preparationPath(id(holder), previous, roots);
        // An empty path rejects the recipe; otherwise ids map back to their holders in path order.
        if (path.isEmpty()) return null;
        ArrayList<Object> result = new ArrayList<>();
        for (String key : path) result.add(nodes.get(key));
        return result;
    }
    /**
     * SHA-256 over the UTF-8 bytes of value.toString(), as lowercase hex; every Java platform must
     * provide SHA-256, so the checked exception is only rethrown unchecked.
     */
    private static String hash(Object value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
    private NpcCookingWorkflows() {}
}
