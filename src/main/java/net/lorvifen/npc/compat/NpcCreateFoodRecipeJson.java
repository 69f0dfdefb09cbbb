/*
 * Rewrites a few specific recipe JSON documents, chosen by recipe id and type, from
 * single-ingredient or compound-ingredient layouts into list layouts. normalize returns a deep
 * copy when it rewrites, and the original element for anything else: non-objects, unknown ids and
 * inputs whose shape does not match exactly. The input itself is never modified.
 */
package net.lorvifen.npc.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** Converts only the listed Farmer's Delight and Create recipe wrappers; every other JSON remains untouched. */
public final class NpcCreateFoodRecipeJson {
    /**
     * Item names, following the milling id prefix, whose milling recipes are rewritten.
     */
    private static final Set<String> MILLING = Set.of(
            "rice_panicle", "wild_beetroots", "wild_cabbages", "wild_carrots",
            "wild_onions", "wild_potatoes", "wild_rice", "wild_tomatoes");

    private NpcCreateFoodRecipeJson() {
    }

    public static JsonElement normalize(String id, JsonElement input) {
        if (input == null || !input.isJsonObject()) {
            return input;
        }
        JsonObject source = input.getAsJsonObject();
        String type = string(source.get("type"));

        String millingPrefix = "farmersdelight:integration/create/milling/";
        // Skips recipes that already have ingredients or lack a usable single ingredient, so a
        // converted recipe passed in again comes back unchanged.
        if (id.startsWith(millingPrefix) && MILLING.contains(id.substring(millingPrefix.length()))
                && "create:milling".equals(type)
                && source.has("ingredient") && !source.get("ingredient").isJsonNull()
                && !source.has("ingredients")) {
            JsonObject result = source.deepCopy();
            JsonArray ingredients = new JsonArray();
            // Moves the single ingredient into a one-element array, so {ingredient: X} becomes
            // {ingredients: [X]}.
            ingredients.add(result.remove("ingredient"));
            result.add("ingredients", ingredients);
            return result;
        }

        if (id.equals("farmersdelight:integration/create/filling/chocolate_pie")
                && "create:filling".equals(type)
                && source.has("ingredient") && !source.get("ingredient").isJsonNull()
                && source.has("result") && !source.get("result").isJsonNull()
                && !source.has("ingredients") && !source.has("results")
                && source.has("fluid_ingredient") && source.get("fluid_ingredient").isJsonObject()) {
            JsonObject fluid = source.getAsJsonObject("fluid_ingredient");
            String tag = string(fluid.get("fluid_tag"));
            // The fluid must have exactly type, amount and fluid_tag keys, type fluid_tag, a
            // numeric amount and a tag string of # plus at least one more character; anything else
            // leaves the recipe as it is.
            if (!fluid.keySet().equals(Set.of("type", "amount", "fluid_tag"))
                    || !"fluid_tag".equals(string(fluid.get("type")))
                    || tag == null || !tag.startsWith("#") || tag.length() < 2
                    || !fluid.get("amount").isJsonPrimitive()
                    || !fluid.get("amount").getAsJsonPrimitive().isNumber()) {
                return input;
            }
            // The result holds ingredients [item, {ingredient: tag, amount}] and results [result],
            // with the fluid_ingredient key removed.
            JsonObject result = source.deepCopy();
            JsonObject nativeFluid = new JsonObject();
            nativeFluid.addProperty("ingredient", tag);
            nativeFluid.add("amount", fluid.get("amount").deepCopy());
            JsonArray ingredients = new JsonArray();
            ingredients.add(result.remove("ingredient"));
            ingredients.add(nativeFluid);
            result.add("ingredients", ingredients);
            JsonArray results = new JsonArray();
            results.add(result.remove("result"));
            result.add("results", results);
            result.remove("fluid_ingredient");
            return result;
        }

        if (((id.equals("create:emptying/compat/farmersdelight/milk_bottle")
                && "create:emptying".equals(type))
                || (id.equals("create:haunting/compat/farmersdelight/rotten_tomato")
                && "create:haunting".equals(type)))
                && source.has("ingredients") && source.get("ingredients").isJsonArray()) {
            JsonObject result = null;
            JsonArray ingredients = source.getAsJsonArray("ingredients");
            // Each ingredient that is a compound wrapper around exactly one entry is replaced by
            // that entry, while other elements keep their place.
            for (int i = 0; i < ingredients.size(); i++) {
                JsonElement element = ingredients.get(i);
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject ingredient = element.getAsJsonObject();
                if (!ingredient.keySet().equals(Set.of("type", "ingredients"))
                        || !"neoforge:compound".equals(string(ingredient.get("type")))
                        || !ingredient.get("ingredients").isJsonArray()
                        || ingredient.getAsJsonArray("ingredients").size() != 1) {
                    continue;
                }
                // The copy is made lazily so an input with nothing to unwrap is returned as the
                // same object.
                if (result == null) {
                    result = source.deepCopy();
                }
                result.getAsJsonArray("ingredients").set(i,
                        ingredient.getAsJsonArray("ingredients").get(0).deepCopy());
            }
            return result == null ? input : result;
        }
        return input;
    }

    /**
     * Returns the string value, or null for a missing, non-primitive or non-string element such as
     * a number.
     */
    private static String string(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }
}
