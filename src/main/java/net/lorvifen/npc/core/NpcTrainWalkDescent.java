/*
 * Plans and checks a level horizontal step off a ledge down onto a lower floor. plan builds two
 * boxes: an envelope, which is the start body stretched down to the floor, and a landing, which is
 * the body shifted by the horizontal delta with its bottom on the floor. clear tests both boxes
 * against collision boxes, and support tests them against surface patches.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class NpcTrainWalkDescent {
    public static final double MAX_DROP = 0.5;
    private static final double EPS = 1e-7;
    public record Plan(NpcTrainWalkGeometry.Box envelope, NpcTrainWalkGeometry.Box landing) {}
    private NpcTrainWalkDescent() {}

    /**
     * Example: start Y 10.0 to 11.8, floor 9.6 and delta (0.3, 0, 0) give a drop of 0.4, which
     * passes. The envelope then spans Y 9.6 to 11.8, and the landing spans Y 9.6 to 11.4, shifted
     * 0.3 in X.
     */
    public static Optional<Plan> plan(NpcTrainWalkGeometry.Box start, NpcTrainWalkGeometry.Vec delta, double floor) {
        Objects.requireNonNull(start); Objects.requireNonNull(delta);
        if (!Double.isFinite(floor) || Math.abs(floor) > 3.0e7 || start.empty()
                || Math.abs(delta.y()) > EPS) return Optional.empty();
        double drop = start.minY() - floor;
        double horizontal = delta.x() * delta.x() + delta.z() * delta.z();
        // Refuses drops no larger than the contact gap, and horizontal moves that are near zero or
        // longer than 4 (squared length above 16).
        if (drop <= NpcTrainWalkGeometry.MAX_CONTACT_GAP || drop > 0.5001002
                || horizontal <= 9.999999999999998e-15 || horizontal > 16.0) return Optional.empty();
        return Optional.of(new Plan(
                new NpcTrainWalkGeometry.Box(start.minX(), floor, start.minZ(), start.maxX(), start.maxY(), start.maxZ()),
                new NpcTrainWalkGeometry.Box(start.minX() + delta.x(), floor, start.minZ() + delta.z(),
                        start.maxX() + delta.x(), floor + start.maxY() - start.minY(),
                        start.maxZ() + delta.z())));
    }

    public static boolean clear(NpcTrainWalkGeometry.Box start, NpcTrainWalkGeometry.Vec delta,
            double floor, List<NpcTrainWalkGeometry.Box> obstacles) {
        Objects.requireNonNull(obstacles);
        if (obstacles.size() > NpcTrainWalkGeometry.MAX_SHAPES)
            throw new IllegalArgumentException("train_descent_shape_budget");
        Optional<Plan> plan = plan(start, delta, floor);
        if (plan.isEmpty()) return false;
        NpcTrainWalkGeometry.Vec still = new NpcTrainWalkGeometry.Vec(0, 0, 0);
        // A zero-motion sweep is a plain overlap test: the body must not already intersect
        // anything where it stands or where it lands.
        if (!NpcTrainWalkGeometry.clearSegment(start, still, obstacles)
                || !NpcTrainWalkGeometry.clearSegment(plan.get().landing, still, obstacles)) return false;
        // Only shapes reaching above the starting floor can block the horizontal sweep.
        ArrayList<NpcTrainWalkGeometry.Box> above = new ArrayList<>();
        for (NpcTrainWalkGeometry.Box obstacle : obstacles)
            if (obstacle.maxY() > start.minY() + EPS) above.add(obstacle);
        return NpcTrainWalkGeometry.clearSegment(plan.get().envelope, delta, above);
    }

    public static NpcTrainWalkSurfaces.Support support(NpcTrainWalkGeometry.Box start, NpcTrainWalkGeometry.Vec delta,
            double floor, List<NpcTrainWalkSurfaces.Patch> patches) {
        Objects.requireNonNull(patches);
        // Too many patches gives UNKNOWN and no descent plan gives UNSUPPORTED. Otherwise, any
        // landing result other than SUPPORTED is returned as is.
        if (patches.size() > NpcTrainWalkGeometry.MAX_SUPPORTS) return NpcTrainWalkSurfaces.Support.UNKNOWN;
        Optional<Plan> plan = plan(start, delta, floor);
        if (plan.isEmpty()) return NpcTrainWalkSurfaces.Support.UNSUPPORTED;
        NpcTrainWalkSurfaces.Support landing = NpcTrainWalkSurfaces.covered(plan.get().landing, patches);
        if (landing != NpcTrainWalkSurfaces.Support.SUPPORTED) return landing;
        ArrayList<NpcTrainWalkSurfaces.Patch> carried = new ArrayList<>();
        for (NpcTrainWalkSurfaces.Patch patch : patches) {
            // Patches whose height lies between the floor and the starting bottom are lowered to
            // the floor, so the flat check along the envelope, whose bottom is at the floor, can
            // use them. Patches outside that band are dropped.
            if (patch.height() >= floor - EPS && patch.height() <= start.minY() + EPS)
                carried.add(new NpcTrainWalkSurfaces.Patch(floor, patch.corners()));
        }
        return NpcTrainWalkSurfaces.flatSegment(plan.get().envelope, delta, carried);
    }
}
