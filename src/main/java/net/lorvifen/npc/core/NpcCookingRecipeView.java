/*
 * Provides checks for recipe ids and kind-to-station matching, and the stall timeout for a recipe.
 * It also defines the mutable objects for recipe summary pages, recipe details with their
 * ingredients, and variant item lists, each with its own error text.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;

public final class NpcCookingRecipeView {
    private NpcCookingRecipeView() {
    }

    public static boolean id(String value) {
        // Requires a lowercase namespace of letters, digits, _ . or -, then a colon, then a path
        // that may also contain /, for example "example:soup/bowl". The whole id is at most 256
        // characters.
        return value != null && value.length() <= 256
                && value.matches("[a-z0-9_.-]+:[a-z0-9/._-]+");
    }

    public static boolean compatible(String kind, String station) {
        // A pot matches only cooking_pot, and fire matches stove or skillet; every other kind is
        // false. A null kind or station throws.
        return kind.equals("pot")
                ? station.equals("cooking_pot")
                : kind.equals("fire")
                        && (station.equals("stove") || station.equals("skillet"));
    }

    public static long stallTicks(int recipeTicks) {
        // The timeout is twice the recipe time plus 200, kept within 200 to 120000: 100 ticks
        // gives 400, and a negative time gives 200. Multiplying by 2L keeps large values from
        // overflowing int.
        return Math.min(120_000L, Math.max(200L, recipeTicks * 2L + 200L));
    }

    public static final class Summary {
        public String id = "";
        public String kind = "";
        public String item = "";
        public int count;
    }

    public static final class Page {
        public int offset;
        public int total;
        public List<Summary> rows = new ArrayList<>();
        public String error = "";
    }

    public static final class Ingredient {
        public int index;
        public int count;
        public int total;
        public List<String> examples = new ArrayList<>();
    }

    public static final class Detail {
        public String id = "";
        public String kind = "";
        public String result = "";
        public int count;
        public String container = "";
        public int containers;
        public int ticks;
        public String error = "";
        public String definition = "";
        public List<Ingredient> ingredients = new ArrayList<>();
    }

    public static final class Variants {
        public String id = "";
        public int index;
        public int total;
        public int offset;
        public List<String> items = new ArrayList<>();
        public String error = "";
    }
}
