/*
 * Rejects a bound train trip whose walk paths are unusable. Each path needs at least two points,
 * steps no longer than 4 blocks horizontally and 1 vertically, and some point within 2 blocks of
 * its door's centre. The boarding path must end, and the exit path must start, within 2 blocks of
 * the seat centre.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Objects;

/** Geometric checks on a bound train trip: walk paths must reach their doors and the seat. */
public final class NpcTrainBindingGeometry {
    private NpcTrainBindingGeometry() {
    }

    /**
     * Returns the squared distance, so a limit of 4.0 below means 2 blocks.
     */
    private static double distance(NpcTrainWalkGeometry.Vec first, NpcTrainWalkGeometry.Vec second) {
        double dx = first.x() - second.x();
        double dy = first.y() - second.y();
        double dz = first.z() - second.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private static void path(List<NpcTrainWalkGeometry.Vec> points, NpcCreatePassengerPolicy.Point door) {
        if (points.size() < 2) {
            throw new IllegalArgumentException("train_binding_route");
        }
        boolean reachesDoor = false;
        // Targets the door block's centre in x and z; y stays at the block's base.
        NpcTrainWalkGeometry.Vec center = new NpcTrainWalkGeometry.Vec(door.x() + 0.5D,
                door.y(), door.z() + 0.5D);
        for (int i = 0; i < points.size(); i++) {
            NpcTrainWalkGeometry.Vec p = points.get(i);
            // Any point may reach the door, not only the first or the last.
            if (distance(p, center) <= 4.0D) {
                reachesDoor = true;
            }
            if (i > 0) {
                NpcTrainWalkGeometry.Vec from = points.get(i - 1);
                double dx = p.x() - from.x();
                double dz = p.z() - from.z();
                // 16 is 4 squared; the tiny extra tolerance on both limits lets steps of exactly 4
                // blocks across or 1 up pass despite rounding, such as (0,0,0) to (4,1,0).
                if (dx * dx + dz * dz > 16.000001D
                        || Math.abs(p.y() - from.y()) > 1.000001D) {
                    throw new IllegalArgumentException("train_binding_route");
                }
            }
        }
        if (!reachesDoor) {
            throw new IllegalArgumentException("train_binding_route");
        }
    }

    public static void validate(NpcTrainTripSettings binding) {
        Objects.requireNonNull(binding);
        // bound() is checked first, so route and its paths can be used below.
        if (!binding.bound()) {
            throw new IllegalArgumentException("train_binding_incomplete");
        }
        NpcTrainTripRoute route = binding.route;
        path(route.boardPath(), route.boarding().door());
        path(route.exitPath(), route.alighting().door());
        NpcTrainWalkGeometry.Vec seat = new NpcTrainWalkGeometry.Vec(binding.seatX + 0.5D,
                binding.seatY, binding.seatZ + 0.5D);
        // The boarding path's last point and the exit path's first point must lie within 2 blocks
        // of the seat block's centre.
        if (distance(route.boardPath().get(route.boardPath().size() - 1), seat) > 4.0D
                || distance(route.exitPath().get(0), seat) > 4.0D) {
            throw new IllegalArgumentException("train_binding_route");
        }
    }
}
