/*
 * Decides whether convex floor polygons at a foot box's height fully cover its horizontal
 * footprint, and answers SUPPORTED, UNSUPPORTED or UNKNOWN. Patch checks each polygon when it is
 * built and stores it in counter-clockwise order. covered moves each patch into coordinates
 * relative to the foot's min corner and clips it to the footprint rectangle. It then subtracts
 * that patch from the list of still-missing fragments. One Budget per call caps the total clip
 * work, and passing any limit gives UNKNOWN rather than a guess.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Bounded exact floor coverage for a rectangular foot box. */
public final class NpcTrainWalkSurfaces {
    /**
     * More patches than this returns UNKNOWN before any geometry is done.
     */
    public static final int MAX_PATCHES = 256;
    /**
     * Cap on uncovered fragments produced while subtracting a single patch.
     */
    public static final int MAX_FRAGMENTS = 256;
    /**
     * Cap on clip calls across one covered call, counted in the shared Budget.
     */
    public static final int MAX_CLIPS = 16_384;

    public enum Support { SUPPORTED, UNSUPPORTED, UNKNOWN }
    public record Corner(double x, double z) {
        public Corner { finite(x); finite(z); }
    }

    public record Patch(double height, List<Corner> corners) {
        public Patch {
            finite(height);
            corners = List.copyOf(corners);
            // Needs 3 to 8 corners with no repeats; the HashSet finds duplicates because Corner is
            // a record compared by value.
            if (corners.size() < 3 || corners.size() > 8 || new HashSet<>(corners).size() != corners.size()) {
                throw new IllegalArgumentException("train_walk_floor_polygon");
            }
            // Coordinates are taken relative to the first corner so the shoelace products stay
            // small even for corners far from the origin.
            List<Point> polygon = relative(corners, corners.get(0).x, corners.get(0).z);
            double orientation = area(polygon);
            if (Math.abs(orientation) <= MIN_AREA) throw new IllegalArgumentException("train_walk_floor_polygon");
            // A negative signed area means clockwise order in x/z. Reversing it gives
            // counter-clockwise order, which clip's keepInside mode and the convexity test below
            // rely on.
            if (orientation < 0.0) {
                ArrayList<Corner> mirrored = new ArrayList<>(corners);
                Collections.reverse(mirrored);
                corners = List.copyOf(mirrored);
                polygon = relative(corners, corners.get(0).x, corners.get(0).z);
            }
            // With counter-clockwise order, a polygon is convex only if every vertex lies on or
            // left of every edge. Tolerance is MIN_AREA, so collinear corners pass.
            for (int edge = 0; edge < polygon.size(); edge++) {
                for (Point vertex : polygon) {
                    if (side(polygon.get(edge), polygon.get((edge + 1) % polygon.size()), vertex)
                            < -MIN_AREA) {
                        throw new IllegalArgumentException("train_walk_floor_nonconvex");
                    }
                }
            }
        }
    }

    private record Point(double x, double z) {}
    private static final double EPS = 1.0E-7;
    /**
     * Equals 1.0E-14; used both as the degenerate-area floor and as the tolerance for the side
     * test.
     */
    private static final double MIN_AREA = EPS * EPS;

    private static void finite(double value) {
        // Rejects NaN, infinities and any magnitude above 30,000,000.
        if (!Double.isFinite(value) || Math.abs(value) > 30_000_000) {
            throw new IllegalArgumentException("train_walk_floor_coordinate");
        }
    }

    private NpcTrainWalkSurfaces() {}

    /**
     * Builds the box's top face at maxY. Corners go min→max x, then max→min x at maxZ, which has
     * positive area, so Patch keeps this order.
     */
    public static Patch rectangle(NpcTrainWalkGeometry.Box shape) {
        return new Patch(shape.maxY(), List.of(
                new Corner(shape.minX(), shape.minZ()), new Corner(shape.maxX(), shape.minZ()),
                new Corner(shape.maxX(), shape.maxZ()), new Corner(shape.minX(), shape.maxZ())));
    }

    /** One horizontal segment; vertical motion is explicit UNKNOWN. */
    public static Support flatSegment(NpcTrainWalkGeometry.Box body, NpcTrainWalkGeometry.Vec motion,
            List<Patch> floor) {
        Objects.requireNonNull(motion);
        // Any vertical component above EPS gives UNKNOWN. Otherwise only the horizontal part of
        // the motion is passed to swept before the coverage check.
        if (Math.abs(motion.y()) > EPS) return Support.UNKNOWN;
        return covered(body.swept(new NpcTrainWalkGeometry.Vec(motion.x(), 0.0, motion.z())), floor);
    }

    public static Support covered(NpcTrainWalkGeometry.Box foot, List<Patch> floor) {
        Objects.requireNonNull(foot); Objects.requireNonNull(floor);
        if (floor.size() > MAX_PATCHES) return Support.UNKNOWN;
        // An empty foot box is reported as unsupported, not as trivially covered.
        if (foot.empty()) return Support.UNSUPPORTED;
        double width = foot.maxX() - foot.minX(), height = foot.maxZ() - foot.minZ();
        // The footprint as a counter-clockwise rectangle from the origin, matching the coordinates
        // relative to foot.minX/minZ used below.
        List<Point> requirement = List.of(new Point(0, 0), new Point(width, 0),
                new Point(width, height), new Point(0, height));
        List<List<Point>> missing = new ArrayList<>(); missing.add(requirement);
        Budget budget = new Budget();
        for (Patch patch : floor) {
            // Only patches whose height is within EPS of the foot's bottom can support it.
            if (Math.abs(patch.height - foot.minY()) > EPS) continue;
            List<Point> covered = relative(patch.corners, foot.minX(), foot.minZ());
            // Sutherland–Hodgman clipping of the patch against the four footprint edges keeps only
            // its overlap with the footprint.
            for (int edge = 0; edge < 4 && !covered.isEmpty(); edge++) {
                covered = clip(covered, requirement.get(edge), requirement.get((edge + 1) % 4),
                        true, budget);
            }
            if (budget.exhausted) return Support.UNKNOWN;
            // Patches that touch the footprint only along a line or point are skipped.
            if (!positive(covered)) continue;
            List<List<Point>> points = new ArrayList<>();
            for (List<Point> remaining : missing) {
                List<Point> uncovered = remaining;
                // Subtracts the convex covered region from each missing fragment. The part outside
                // each edge becomes a new fragment, and the inside part moves on to the next edge.
                // Whatever is left after all edges lies inside the patch and is dropped. Example:
                // footprint 1×1 and a patch covering x 0..0.5 leave the fragment x 0.5..1.
                for (int edge = 0; edge < covered.size() && !uncovered.isEmpty(); edge++) {
                    Point start = covered.get(edge), end = covered.get((edge + 1) % covered.size());
                    List<Point> fragment = clip(uncovered, start, end, false, budget);
                    if (positive(fragment)) {
                        // Because keepInside false also counts points on the edge, both halves can
                        // share that boundary; sliver results are filtered by positive.
                        points.add(fragment); if (points.size() > MAX_FRAGMENTS) return Support.UNKNOWN;
                    }
                    uncovered = clip(uncovered, start, end, true, budget);
                    if (budget.exhausted) return Support.UNKNOWN;
                }
            }
            missing = points;
            // Returns as soon as nothing remains uncovered, without looking at later patches.
            if (missing.isEmpty()) return Support.SUPPORTED;
        }
        // All patches were used up and some fragment of positive area is still uncovered.
        return Support.UNSUPPORTED;
    }

    private static List<Point> relative(List<Corner> source, double originX, double originZ) {
        ArrayList<Point> points = new ArrayList<>(source.size());
        for (Corner corner : source) points.add(new Point(corner.x - originX, corner.z - originZ));
        return points;
    }

    /**
     * Mutable counter shared by every clip call in one covered call; exhausted stays set once the
     * cap is passed.
     */
    private static final class Budget { int clips; boolean exhausted; }

    /**
     * Shoelace formula; the result is positive for counter-clockwise polygons in x/z.
     */
    private static double area(List<Point> polygon) {
        double twice = 0.0;
        for (int i = 0; i < polygon.size(); i++) {
            Point a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            twice += a.x * b.z - b.x * a.z;
        }
        return twice * 0.5;
    }

    /**
     * A polygon counts only with at least 3 points and an area above MIN_AREA.
     */
    private static boolean positive(List<Point> polygon) {
        return polygon.size() >= 3 && Math.abs(area(polygon)) > MIN_AREA;
    }

    /**
     * Cross product of a→b with a→point; positive when point lies left of the directed line.
     */
    private static double side(Point a, Point b, Point point) {
        return (b.x - a.x) * (point.z - a.z) - (b.z - a.z) * (point.x - a.x);
    }

    private static List<Point> clip(List<Point> source, Point a, Point b, boolean keepInside,
            Budget budget) {
        // The call is counted before the empty check, so clipping an empty polygon still uses
        // budget.
        if (++budget.clips > MAX_CLIPS) { budget.exhausted = true; return List.of(); }
        if (source.isEmpty()) return source;
        ArrayList<Point> output = new ArrayList<>();
        Point previous = source.get(source.size() - 1);
        double previousSide = side(a, b, previous);
        // keepInside keeps the left side and its complement keeps the right side. Points exactly
        // on the line count as inside in both modes.
        boolean previousInside = keepInside ? previousSide >= 0.0 : previousSide <= 0.0;
        for (Point current : source) {
            double currentSide = side(a, b, current);
            boolean currentInside = keepInside ? currentSide >= 0.0 : currentSide <= 0.0;
            if (previousInside != currentInside) {
                // Here exactly one endpoint is strictly on the excluded side, so the two side
                // values differ and the denominator is non-zero.
                double t = previousSide / (previousSide - currentSide);
                double x = previous.x + t * (current.x - previous.x),
                        z = previous.z + t * (current.z - previous.z);
                // Snaps the crossing exactly onto an axis-aligned clip line so pieces split along
                // footprint edges share identical coordinates.
                if (a.x == b.x) x = a.x;
                if (a.z == b.z) z = a.z;
                append(output, new Point(x, z));
            }
            if (currentInside) append(output, current);
            previous = current; previousSide = currentSide; previousInside = currentInside;
        }
        // Removes a closing point that repeats the first, since append only removes consecutive
        // repeats.
        if (output.size() > 1 && output.get(0).equals(output.get(output.size() - 1))) {
            output.remove(output.size() - 1);
        }
        return output;
    }

    private static void append(List<Point> output, Point candidate) {
        if (output.isEmpty() || !output.get(output.size() - 1).equals(candidate)) output.add(candidate);
    }
}
