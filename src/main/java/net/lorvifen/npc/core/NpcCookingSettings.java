/*
 * Stores a cooking job's source, station and output points, recipe id, definition digest, batch
 * size and repeat flag. validate throws on any out-of-range value and then checks each point.
 */
package net.lorvifen.npc.core;

public final class NpcCookingSettings {
    public Point source = new Point();
    public Point station = new Point();
    public Point output = new Point();
    public String recipe = "";
    public String definition = "";
    public int batch = 6;
    public boolean repeat = true;

    public void validate() {
        if (source == null || station == null || output == null
                || batch < 1 || batch > 64
                || recipe == null || (!recipe.isEmpty() && !NpcCookingRecipeView.id(recipe))
                || definition == null || (!definition.isEmpty()
                        && !definition.matches("[a-f0-9]{64}"))) {
            throw new IllegalArgumentException("cooking");
        }
        source.validate();
        station.validate();
        output.validate();
    }

    public static final class Point {
        public boolean set;
        public String dimension = "minecraft:overworld";
        public int x;
        public int y;
        public int z;

        public void validate() {
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || Math.abs((long) x) > 30_000_000
                    || Math.abs((long) z) > 30_000_000 || y < -2048 || y > 2048) {
                throw new IllegalArgumentException("cooking_point");
            }
        }
    }
}
