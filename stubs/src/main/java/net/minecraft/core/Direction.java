// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    // A direction as its lower-case name.
    public static final Codec<Direction> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Direction d) { return DataResult.success(ops.createString(d.name().toLowerCase(Locale.ROOT))); }
        public <T> DataResult<Direction> parse(DynamicOps<T> ops, T input) {
            String name = ops.getStringValue(input).result().orElse("");
            for (Direction d : values()) if (d.name().equalsIgnoreCase(name)) return DataResult.success(d);
            return DataResult.error(() -> "Unknown direction: " + name);
        }
    };
    private static final List<Direction> CLOCKWISE = List.of(NORTH, EAST, SOUTH, WEST);
    private final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) { stepX = x; stepY = y; stepZ = z; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    /**
     * Up or down gives north here, and south from getCounterClockWise, where Minecraft throws
     * IllegalStateException for both.
     */
    public Direction getClockWise() { return CLOCKWISE.get((CLOCKWISE.indexOf(this) + 1) % 4); }
    public Direction getCounterClockWise() { return CLOCKWISE.get((CLOCKWISE.indexOf(this) + 3) % 4); }
    /**
     * Up and down give 0 here; Minecraft gives 270 for them, since their horizontal index of -1
     * masks to 3.
     */
    public float toYRot() { return switch (this) { case SOUTH -> 0; case WEST -> 90; case NORTH -> 180; case EAST -> 270; default -> 0; }; }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        @Override public Iterator<Direction> iterator() { return CLOCKWISE.iterator(); }
    }
}
