/*
 * Turns observed block cells in a region into a canonical snapshot with a SHA-256 fingerprint.
 * sampled sorts cells by x, y, z and each cell's shapes by their six bounds. It rejects duplicate
 * positions and budget overruns. It then streams region, cells and shapes into the digest while
 * building the snapshot's cell list, flattened shape list and combined hazard flag. Because
 * ordering and negative zero are normalized before hashing, the same cells given in any order
 * yield the same digest.
 */
package net.lorvifen.npc.core;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Owned geometry budget: callers sample a non-empty region with at most MAX_CELLS cells and MAX_SHAPES shapes. */
public final class NpcTrainColdGeometry {
    public static final int MAX_CELLS = 8_192, MAX_SHAPES = 4_096;
    public record Cell(int x, int y, int z, String state, List<NpcTrainWalkGeometry.Box> shapes, boolean hazardous) {
        /**
         * Coordinates are widened to long first because Math.abs(Integer.MIN_VALUE) stays negative
         * in int arithmetic and would slip past the ±30,000,000 bound.
         */
        public Cell { if (Math.abs((long) x) > 30_000_000L || Math.abs((long) y) > 30_000_000L || Math.abs((long) z) > 30_000_000L
                || state == null || state.isEmpty() || state.length() > 1_024) throw new IllegalArgumentException("cold_geometry_cell");
            // Only printable ASCII from space to tilde is allowed, so writeUTF stores one byte per
            // character.
            for (int i = 0; i < state.length(); i++) if (state.charAt(i) < ' ' || state.charAt(i) > '~') throw new IllegalArgumentException("cold_geometry_state");
            // The list is copied before the size check, so later changes to the caller's list
            // cannot affect the cell.
            shapes = List.copyOf(shapes);
            if (shapes.size() > MAX_SHAPES) throw new IllegalArgumentException("cold_geometry_shapes"); }
    }
    /**
     * Only sampled creates snapshots, and it passes unmodifiable list copies.
     */
    public static final class Snapshot { private final NpcTrainWalkGeometry.Box region; private final List<Cell> cells;
        private final List<NpcTrainWalkGeometry.Box> shapes; private final boolean hazardous; private final String digest;
        private Snapshot(NpcTrainWalkGeometry.Box region, List<Cell> cells, List<NpcTrainWalkGeometry.Box> shapes,
                boolean hazardous, String digest) { this.region = region; this.cells = cells; this.shapes = shapes; this.hazardous = hazardous; this.digest = digest; }
        public NpcTrainWalkGeometry.Box region() { return region; }
        public List<Cell> cells() { return cells; }
        public List<NpcTrainWalkGeometry.Box> shapes() { return shapes; }
        public boolean hazardous() { return hazardous; }
        public String digest() { return digest; }
    }
    private NpcTrainColdGeometry() {}
    /**
     * Maps -0.0 to 0.0; Double.compare orders -0.0 before 0.0 and their raw bits differ, so
     * without this, equal boxes could sort or hash differently.
     */
    private static double zero(double value) { return value == 0.0d ? 0.0d : value; }
    private static final Comparator<NpcTrainWalkGeometry.Box> BOX = Comparator
        .comparingDouble((NpcTrainWalkGeometry.Box value) -> zero(value.minX()))
        .thenComparingDouble(value -> zero(value.minY())).thenComparingDouble(value -> zero(value.minZ()))
        .thenComparingDouble(value -> zero(value.maxX())).thenComparingDouble(value -> zero(value.maxY()))
        .thenComparingDouble(value -> zero(value.maxZ()));
    /**
     * Compares position only, so two cells at the same spot compare equal whatever their state;
     * the duplicate check relies on this.
     */
    private static final Comparator<Cell> CELL = Comparator.comparingInt(Cell::x)
        .thenComparingInt(Cell::y).thenComparingInt(Cell::z);
    public static Snapshot sampled(NpcTrainWalkGeometry.Box region, List<Cell> observed) {
        Objects.requireNonNull(region); Objects.requireNonNull(observed);
        // The budget needs a non-empty region and 1 to 8,192 observed cells.
        if (region.empty() || observed.isEmpty() || observed.size() > MAX_CELLS) throw new IllegalArgumentException("cold_geometry_budget");
        // Sorting a copy leaves the caller's list in its original order.
        var cells = new ArrayList<>(observed); cells.sort(CELL);
        var shapes = new ArrayList<NpcTrainWalkGeometry.Box>(); boolean hazardous = false; Cell previous = null;
        try { var digest = MessageDigest.getInstance("SHA-256");
            // Bytes written here go only into the digest; the null stream discards them.
            var output = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
            // The leading tag marks the digest's layout, so other hashed data cannot share its
            // byte form.
            output.writeUTF("DNPC_COLD_GEOMETRY_1"); box(output, region); output.writeInt(cells.size());
            var canonical = new ArrayList<Cell>(cells.size());
            // After sorting, equal positions sit next to each other, so comparing with the
            // previous cell finds every duplicate.
            for (var cell : cells) { if (previous != null && CELL.compare(previous, cell) == 0)
                    throw new IllegalArgumentException("cold_geometry_duplicate_cell"); previous = cell;
                var sorted = new ArrayList<>(cell.shapes()); sorted.sort(BOX);
                // Written as a remaining-budget test on the running total; for example, with 4,000
                // shapes already taken, a cell with 100 shapes fails because only 96 remain.
                if (sorted.size() > MAX_SHAPES - shapes.size()) throw new IllegalArgumentException("cold_geometry_shapes");
                shapes.addAll(sorted); hazardous |= cell.hazardous(); output.writeInt(cell.x()); output.writeInt(cell.y());
                output.writeInt(cell.z()); output.writeUTF(cell.state()); output.writeBoolean(cell.hazardous());
                output.writeInt(sorted.size()); for (var shape : sorted) box(output, shape);
                // The stored cell carries the sorted shapes, so the snapshot matches the hashed
                // order; building the new Cell also reruns its checks.
                canonical.add(new Cell(cell.x(), cell.y(), cell.z(), cell.state(), sorted, cell.hazardous())); }
            output.flush();
            return new Snapshot(region, List.copyOf(canonical), List.copyOf(shapes), hazardous, HexFormat.of().formatHex(digest.digest()));
        } catch (NoSuchAlgorithmException | IOException impossible) { throw new AssertionError(impossible); }
    }
    private static void box(DataOutputStream out, NpcTrainWalkGeometry.Box box) throws IOException {
        // Each bound is hashed as raw IEEE bits after mapping -0.0 to 0.0, matching the
        // comparator's normalization.
        for (double value : new double[] { box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ() })
            out.writeLong(Double.doubleToLongBits(value == 0.0d ? 0.0d : value));
    }
}
