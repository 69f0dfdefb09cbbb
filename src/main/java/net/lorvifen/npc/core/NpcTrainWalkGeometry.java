/*
 * Axis-aligned box geometry for walking: finite vectors and boxes, a swept-box collision test, and
 * a check that the tops of support boxes fully cover a body's bottom face. clearSegment applies
 * the sweep to every obstacle. groundedSegment, groundedContact and contactFloor build on
 * grounded, and contactFloor also retries at support heights just below the body through
 * contactSupportBody. Every coordinate must be finite and at most 3.0e7 in magnitude, and list
 * sizes are capped by MAX_SHAPES and MAX_SUPPORTS.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.TreeSet;

public final class NpcTrainWalkGeometry {
    public record Vec(double x, double y, double z) {
        public Vec { finite(x); finite(y); finite(z); }
        public Vec subtract(Vec value) { return new Vec(x - value.x, y - value.y, z - value.z); }
        double axis(int index) { return index == 0 ? x : index == 1 ? y : z; }
    }
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Box {
            finite(minX); finite(minY); finite(minZ); finite(maxX); finite(maxY); finite(maxZ);
            if (maxX < minX || maxY < minY || maxZ < minZ) throw new IllegalArgumentException("train_walk_box");
        }
        /**
         * A box no thicker than EPSILON on any axis counts as empty, and the collision and support
         * checks then ignore it or return false.
         */
        public boolean empty() { return maxX - minX <= EPSILON || maxY - minY <= EPSILON || maxZ - minZ <= EPSILON; }
        public Box moved(Vec delta) { return new Box(minX + delta.x, minY + delta.y, minZ + delta.z,
                maxX + delta.x, maxY + delta.y, maxZ + delta.z); }
        /**
         * Union of the box at its start and end positions, used by groundedSegment to demand
         * support under the whole path.
         */
        public Box swept(Vec delta) { return new Box(Math.min(minX, minX + delta.x), Math.min(minY, minY + delta.y),
                Math.min(minZ, minZ + delta.z), Math.max(maxX, maxX + delta.x),
                Math.max(maxY, maxY + delta.y), Math.max(maxZ, maxZ + delta.z)); }
        double min(int axis) { return axis == 0 ? minX : axis == 1 ? minY : minZ; }
        double max(int axis) { return axis == 0 ? maxX : axis == 1 ? maxY : maxZ; }
    }
    /**
     * Z interval of one support box clipped to the body, used while scanning a strip in grounded.
     */
    private record Span(double from, double to) {}
    public static final double EPSILON = 1e-7;
    public static final double MAX_CONTACT_GAP = 0.00010020000000000001;
    public static final int MAX_SHAPES = 4096, MAX_SUPPORTS = 256;
    private NpcTrainWalkGeometry() {}
    private static void finite(double value) {
        if (!Double.isFinite(value) || Math.abs(value) > 3.0e7)
            throw new IllegalArgumentException("train_walk_coordinate");
    }
    public static Optional<Box> contactSupportBody(Box body, double supportY) {
        Objects.requireNonNull(body); finite(supportY);
        double gap = body.minY - supportY;
        // A floor qualifies only if it is at most the contact gap below the body's bottom (up to
        // EPSILON above is tolerated) and below its top. The result is the body extended down to
        // that floor.
        if (body.empty() || gap < -EPSILON || gap > MAX_CONTACT_GAP || supportY >= body.maxY) return Optional.empty();
        return Optional.of(new Box(body.minX, supportY, body.minZ, body.maxX, body.maxY, body.maxZ));
    }

    public static boolean inscribedContact(Box body, Vec center, double overlap,
            double baseY, double topY, double entranceWindow) {
        Objects.requireNonNull(body); Objects.requireNonNull(center);
        finite(overlap); finite(baseY); finite(topY); finite(entranceWindow);
        if (overlap <= 0.0 || topY <= baseY || entranceWindow < 0.0 || entranceWindow > 1.0 || body.empty()
                || body.maxY < baseY - EPSILON || body.minY > topY + MAX_CONTACT_GAP) return false;
        // Treats the body as a circle whose radius is half its narrower horizontal width. Example:
        // width 0.6, overlap 0.1 and window 0.5 give a reach of 0.9 around center in X and Z.
        double radius = Math.min(body.maxX - body.minX, body.maxZ - body.minZ) * 0.5;
        double dx = (body.minX + body.maxX) * 0.5 - center.x;
        double dz = (body.minZ + body.maxZ) * 0.5 - center.z;
        double reach = radius + overlap + entranceWindow;
        return dx * dx + dz * dz <= reach * reach;
    }
    public static double approachSpeed(double distance) {
        finite(distance); if (distance < 0.0) throw new IllegalArgumentException("train_walk_distance");
        // Four times the distance, clamped to [0.3, 0.8]: distance 0.05 gives 0.3, distance 0.1
        // gives 0.4, and distances of 0.2 or more give 0.8.
        return Math.min(0.8, Math.max(0.3, distance * 4.0));
    }
    public static boolean sweepIntersects(Box body, Vec delta, Box obstacle) {
        Objects.requireNonNull(body); Objects.requireNonNull(delta); Objects.requireNonNull(obstacle);
        if (body.empty() || obstacle.empty()) return false;
        // Slab test: narrow the [0, 1] interval of motion in which the boxes overlap on every axis.
        double min = 0.0, max = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double motion = delta.axis(axis), start = body.min(axis), extent = body.max(axis);
            // With no motion on this axis, the boxes must already overlap there by more than
            // EPSILON, or no collision is possible.
            if (Math.abs(motion) < 1e-12) {
                if (extent <= obstacle.min(axis) + EPSILON || start >= obstacle.max(axis) - EPSILON) return false;
                continue;
            }
            // The obstacle is shrunk by EPSILON so that mere touching is not a hit. Example: body
            // X 0 to 1, obstacle X 2 to 3 and motion 2 give enter about 0.5 and leave about 1.5,
            // so X overlaps during [0.5, 1].
            double enter = (obstacle.min(axis) + EPSILON - extent) / motion;
            double leave = (obstacle.max(axis) - EPSILON - start) / motion;
            if (enter > leave) { double swapped = enter; enter = leave; leave = swapped; }
            min = Math.max(min, enter); max = Math.min(max, leave); if (min >= max) return false;
        }
        return min < 1.0 && max > 0.0 && Math.max(0.0, min) < Math.min(1.0, max);
    }
    public static boolean clearSegment(Box body, Vec delta, List<Box> obstacles) {
        Objects.requireNonNull(obstacles); if (obstacles.size() > MAX_SHAPES)
            throw new IllegalArgumentException("train_walk_shape_budget");
        for (Box obstacle : obstacles) if (sweepIntersects(body, delta, obstacle)) return false;
        return true;
    }
    public static boolean groundedSegment(Box before, Vec delta, List<Box> obstacles) {
        Objects.requireNonNull(before); Objects.requireNonNull(delta); Objects.requireNonNull(obstacles);
        // Any vertical motion is rejected, and horizontal motion needs support under the union of
        // the start and end boxes.
        if (Math.abs(delta.y) > EPSILON) return false;
        return grounded(before.swept(new Vec(delta.x, 0.0, delta.z)), obstacles);
    }
    public static boolean groundedContact(Box body, List<Box> obstacles) {
        return contactFloor(body, obstacles).isPresent();
    }
    public static OptionalDouble contactFloor(Box body, List<Box> obstacles) {
        if (grounded(body, obstacles)) return OptionalDouble.of(body.minY);
        // The TreeSet sorts candidate tops ascending, so the lowest qualifying floor is returned.
        // More than MAX_SUPPORTS distinct heights ends the search with no result.
        TreeSet<Double> floors = new TreeSet<>();
        for (Box shape : obstacles) {
            double gap = body.minY - shape.maxY;
            if (gap < -EPSILON || gap > MAX_CONTACT_GAP) continue;
            floors.add(shape.maxY); if (floors.size() > MAX_SUPPORTS) return OptionalDouble.empty();
        }
        for (double floor : floors) {
            Optional<Box> support = contactSupportBody(body, floor);
            if (support.isPresent() && grounded(support.get(), obstacles)) return OptionalDouble.of(floor);
        }
        return OptionalDouble.empty();
    }
    public static boolean grounded(Box body, List<Box> obstacles) {
        Objects.requireNonNull(body); Objects.requireNonNull(obstacles);
        if (body.empty()) return false; if (obstacles.size() > MAX_SHAPES)
            throw new IllegalArgumentException("train_walk_shape_budget");
        ArrayList<Box> support = new ArrayList<>(); TreeSet<Double> edges = new TreeSet<>();
        edges.add(body.minX); edges.add(body.maxX);
        for (Box obstacle : obstacles) {
            // A support box must have its top at the body's bottom within EPSILON and overlap the
            // body by more than EPSILON in both X and Z. Its clipped X edges split the body into
            // strips.
            if (obstacle.empty() || Math.abs(obstacle.maxY - body.minY) > EPSILON
                    || obstacle.maxX <= body.minX + EPSILON || obstacle.minX >= body.maxX - EPSILON
                    || obstacle.maxZ <= body.minZ + EPSILON || obstacle.minZ >= body.maxZ - EPSILON) continue;
            support.add(obstacle);
            if (support.size() > MAX_SUPPORTS) throw new IllegalArgumentException("train_walk_support_budget");
            edges.add(Math.max(body.minX, obstacle.minX)); edges.add(Math.min(body.maxX, obstacle.maxX));
        }
        if (support.isEmpty()) return false;
        // Every X strip between support edges must have its full Z range covered.
        Double lastEdge = null;
        for (double current : edges) {
            if (lastEdge == null) { lastEdge = current; continue; }
            double left = lastEdge; lastEdge = current;
            if (current - left <= EPSILON) continue;
            // One probe at the strip's midpoint is enough, because no support box begins or ends
            // inside a strip.
            double probe = (left + current) * 0.5; ArrayList<Span> spans = new ArrayList<>();
            for (Box box : support) if (box.minX < probe + EPSILON && box.maxX > probe - EPSILON)
                spans.add(new Span(Math.max(body.minZ, box.minZ), Math.min(body.maxZ, box.maxZ)));
            spans.sort(Comparator.comparingDouble(Span::from));
            double reached = body.minZ;
            for (Span span : spans) {
                // A gap wider than EPSILON between sorted spans, or coverage that stops short of
                // maxZ, means unsupported area. For example, spans 0 to 0.4 and 0.5 to 1 fail at
                // 0.5.
                if (span.from > reached + EPSILON) return false;
                reached = Math.max(reached, span.to); if (reached >= body.maxZ - EPSILON) break;
            }
            if (reached < body.maxZ - EPSILON) return false;
        }
        return true;
    }
}
