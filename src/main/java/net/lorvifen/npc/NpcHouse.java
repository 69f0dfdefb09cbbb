/*
 * Holds a house position and an optional assigned bed, both in one dimension, with validation that
 * throws IllegalArgumentException carrying short codes naming the failing part.
 */
package net.lorvifen.npc;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** Named house with an optional assigned bed. */
public final class NpcHouse {
    /** Stable identifier. */
    public String id = UUID.randomUUID().toString();
    /** Player-visible name. */
    public String name = "";
    /** Dimension containing both the house and its assigned bed. */
    public String dimension = "minecraft:overworld";
    /** House position. */
    public int x, y, z;
    /** Optional position of the assigned bed. */
    public boolean bedAssigned;
    /**
     * Meaningful only while bedAssigned is set; bed() returns null otherwise.
     */
    public int bedX, bedY, bedZ;

    public BlockPos position() {
        return new BlockPos(x, y, z);
    }

    public BlockPos bed() {
        return bedAssigned ? new BlockPos(bedX, bedY, bedZ) : null;
    }

    /**
     * Requires an id of 1 to 64 letters, digits, underscores or hyphens, a name of at most 40
     * chars without a NUL char, and a parseable dimension identifier.
     */
    public void validate() {
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")
                || name == null || name.length() > 40 || name.indexOf(0) >= 0
                || dimension == null || Identifier.tryParse(dimension) == null) {
            throw new IllegalArgumentException("house");
        }
        // Bed coordinates are range-checked even when no bed is assigned. The long cast keeps
        // Math.abs correct for Integer.MIN_VALUE; limits are 30,000,000 on x and z and -2048 to
        // 2048 on y.
        for (BlockPos p : List.of(position(), new BlockPos(bedX, bedY, bedZ))) {
            if (Math.abs((long) p.getX()) > 30_000_000L
                    || Math.abs((long) p.getZ()) > 30_000_000L
                    || p.getY() < -2048 || p.getY() > 2048) {
                throw new IllegalArgumentException("house_position");
            }
        }
    }

    /**
     * Accepts at most 16 houses, none null, each valid, with no two sharing an id.
     */
    public static void validate(List<NpcHouse> houses) {
        if (houses == null || houses.size() > 16) {
            throw new IllegalArgumentException("houses");
        }
        HashSet<String> ids = new HashSet<>();
        for (NpcHouse h : houses) {
            if (h == null) {
                throw new IllegalArgumentException("house");
            }
            h.validate();
            if (!ids.add(h.id)) throw new IllegalArgumentException("house_id");
        }
    }
}
