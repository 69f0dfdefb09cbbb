/*
 * Holds one block's mining progress as public fields that are filled in, checked by validate and
 * wiped by clear.
 */
package net.lorvifen.npc.core;

/** Serialisable partial mining progress on one block. */
public final class NpcMiningProgress {
    public String definition = "";
    public String block = "";
    public String tool = "";
    public String dimension = "";
    public int x;
    public int y;
    public int z;
    public long stamp;
    public float progress;

    /** A valid partial record names its target; an empty record carries no other state. */
    public boolean present() {
        // A record with a definition but progress 0 passes validate, yet it is not present.
        return !definition.isEmpty() && progress > 0.0F;
    }

    public void clear() {
        // Coordinates are not reset; validate accepts any in-range coordinates on an empty record.
        definition = block = tool = dimension = "";
        stamp = 0L;
        progress = 0.0F;
    }

    public void validate() {
        // Casting to long before Math.abs stops Integer.MIN_VALUE from staying negative and
        // slipping under the bound. A named record needs a 64-character lowercase hex definition,
        // block and tool.
        if (definition == null || block == null || tool == null || dimension == null
                || !Float.isFinite(progress) || progress < 0.0F || progress > 1.0F || stamp < 0L
                || Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                || y < -2048 || y > 2048 || dimension.length() > 128
                || (definition.isEmpty() && (!block.isEmpty() || !tool.isEmpty()
                || !dimension.isEmpty() || progress != 0.0F))
                || (!definition.isEmpty() && (!definition.matches("[a-f0-9]{64}")
                || !block.matches("[a-f0-9]{64}") || !tool.matches("[a-f0-9]{64}")
                || dimension.isBlank()))) {
            throw new IllegalArgumentException("mining_progress");
        }
    }
}
