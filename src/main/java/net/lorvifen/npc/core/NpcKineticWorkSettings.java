/*
 * Holds a crank or valve work order: target block, optional standing position, timing and repeat
 * count. validate bounds every field. signature joins all fields into one colon-separated string,
 * so any change to any field, even an unused one, gives a different string.
 */
package net.lorvifen.npc.core;

public final class NpcKineticWorkSettings {
    public String dimension = "minecraft:overworld";
    public boolean targetSet;
    public boolean reverse;
    public boolean timed;
    public boolean positionSet;
    public int x;
    public int y;
    public int z;
    public int positionX;
    public int positionY;
    public int positionZ;
    public int duration = 200;
    public int repetitions = 1;
    public int interval = 20;

    public void validate() {
        // Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
        // stays negative as an int and would slip past the bound. Position fields are checked even
        // when targetSet or positionSet is false.
        if (dimension == null || dimension.length() > 128
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || Math.abs((long) x) > 30_000_000
                || Math.abs((long) z) > 30_000_000 || y < -2048 || y > 2048
                || Math.abs((long) positionX) > 30_000_000
                || Math.abs((long) positionZ) > 30_000_000 || positionY < -2048
                || positionY > 2048) {
            // Re-evaluates the dimension test so that a bad dimension reports kinetic_dimension
            // and anything else reports kinetic_position.
            throw new IllegalArgumentException(dimension == null
                    || dimension.length() > 128 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    ? "kinetic_dimension" : "kinetic_position");
        }
        if (duration < 20 || duration > 24000 || repetitions < 1 || repetitions > 64
                || interval < 4 || interval > 1200) {
            throw new IllegalArgumentException("kinetic_bounds");
        }
    }

    public String signature() {
        // The dimension itself contains a colon, so fields can be told apart only by position, not
        // by splitting.
        return dimension + ':' + targetSet + ':' + x + ':' + y + ':' + z + ':' + reverse + ':'
                + timed + ':' + duration + ':' + repetitions + ':' + interval + ':'
                + positionSet + ':' + positionX + ':' + positionY + ':' + positionZ;
    }

    public static boolean handles(String work) {
        return "CREATE_CRANK".equals(work) || "CREATE_VALVE".equals(work);
    }
}
