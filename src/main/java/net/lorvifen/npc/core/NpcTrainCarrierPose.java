/*
 * Describes where one train carriage stood at a given native tick and sequence, as an origin plus
 * three axes. The constructor requires the axes to be unit length, mutually perpendicular and
 * right-handed within small tolerances. sampled() derives the axes from sampled points, matches()
 * ties the pose to one seat, tick and sequence, and global() and local() convert points between
 * carriage and world space.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Sampled carriage pose: an origin and orthonormal, right-handed axes that map carriage-local
 * points to world points and back.
 */
public record NpcTrainCarrierPose(
        UUID train,
        int carriage,
        String dimension,
        String catalog,
        long nativeTick,
        long sequence,
        NpcTrainWalkGeometry.Vec origin,
        NpcTrainWalkGeometry.Vec axisX,
        NpcTrainWalkGeometry.Vec axisY,
        NpcTrainWalkGeometry.Vec axisZ
) {
    /**
     * Tolerance on each squared length and each dot product; the determinant check allows three
     * times this.
     */
    private static final double EPS = 0.0003D;

    public NpcTrainCarrierPose {
        Objects.requireNonNull(train);
        Objects.requireNonNull(origin);
        Objects.requireNonNull(axisX);
        Objects.requireNonNull(axisY);
        Objects.requireNonNull(axisZ);
        // Validates the dimension name.
        new NpcActorAuthorityPolicy.Location(dimension, 0D, 0D, 0D);
        // Unit axes and zero dot products make the axes orthonormal; a determinant near +1 rather
        // than -1 makes them right-handed.
        if (carriage < 0 || carriage > 1023 || catalog == null
                || !catalog.matches("[0-9a-f]{64}") || nativeTick < 0L || sequence < 1L
                || Math.abs(dot(axisX, axisX) - 1D) > EPS
                || Math.abs(dot(axisY, axisY) - 1D) > EPS
                || Math.abs(dot(axisZ, axisZ) - 1D) > EPS
                || Math.abs(dot(axisX, axisY)) > EPS
                || Math.abs(dot(axisX, axisZ)) > EPS
                || Math.abs(dot(axisY, axisZ)) > EPS
                || Math.abs(determinant(axisX, axisY, axisZ) - 1D) > 0.0009D) {
            throw new IllegalArgumentException("train_native_pose_sample");
        }
    }

    /**
     * Each axis is its sample point minus identity, so x, y and z must each lie one block from
     * identity along perpendicular directions. For example, identity (100,64,50) and x at
     * (101,64,50) give axisX (1,0,0); anything else fails the constructor.
     */
    public static NpcTrainCarrierPose sampled(
            NpcCreatePassengerPolicy.Seat seat,
            long nativeTick,
            long sequence,
            NpcTrainWalkGeometry.Vec identity,
            NpcTrainWalkGeometry.Vec x,
            NpcTrainWalkGeometry.Vec y,
            NpcTrainWalkGeometry.Vec z) {
        Objects.requireNonNull(seat);
        return new NpcTrainCarrierPose(seat.train(), seat.carriage(), seat.dimension(),
                seat.catalog(), nativeTick, sequence, identity, subtract(x, identity),
                subtract(y, identity), subtract(z, identity));
    }

    public boolean matches(
            NpcCreatePassengerPolicy.Seat seat,
            long currentNativeTick,
            long currentSequence) {
        // The tick and sequence must match exactly, so a pose serves only the sample it came from.
        return seat != null && train.equals(seat.train()) && carriage == seat.carriage()
                && dimension.equals(seat.dimension()) && catalog.equals(seat.catalog())
                && nativeTick == currentNativeTick && sequence == currentSequence;
    }

    private static double dot(NpcTrainWalkGeometry.Vec first, NpcTrainWalkGeometry.Vec second) {
        return first.x() * second.x() + first.y() * second.y() + first.z() * second.z();
    }

    private static double determinant(
            NpcTrainWalkGeometry.Vec first,
            NpcTrainWalkGeometry.Vec second,
            NpcTrainWalkGeometry.Vec third) {
        // Determinant of the matrix whose columns are the three vectors; the standard axes give 1
        // and a mirrored set gives -1.
        return first.x() * (second.y() * third.z() - second.z() * third.y())
                - second.x() * (first.y() * third.z() - first.z() * third.y())
                + third.x() * (first.y() * second.z() - first.z() * second.y());
    }

    private static double determinant(
            double firstX, double firstY, double firstZ,
            NpcTrainWalkGeometry.Vec second,
            NpcTrainWalkGeometry.Vec third) {
        // Same determinant with the first column given as raw numbers, which lets local()
        // substitute the offset into one column.
        return firstX * (second.y() * third.z() - second.z() * third.y())
                - second.x() * (firstY * third.z() - firstZ * third.y())
                + third.x() * (firstY * second.z() - firstZ * second.y());
    }

    private static NpcTrainWalkGeometry.Vec subtract(
            NpcTrainWalkGeometry.Vec first,
            NpcTrainWalkGeometry.Vec second) {
        return new NpcTrainWalkGeometry.Vec(first.x() - second.x(), first.y() - second.y(),
                first.z() - second.z());
    }

    public Optional<NpcTrainWalkGeometry.Vec> global(NpcTrainWalkGeometry.Vec local) {
        if (local == null) {
            return Optional.empty();
        }
        try {
            // Computes origin plus each local coordinate times its axis. With origin (100,64,50),
            // standard axes and local (1,2,3), the result is (101,66,53).
            return Optional.of(new NpcTrainWalkGeometry.Vec(
                    origin.x() + axisX.x() * local.x() + axisY.x() * local.y()
                            + axisZ.x() * local.z(),
                    origin.y() + axisX.y() * local.x() + axisY.y() * local.y()
                            + axisZ.y() * local.z(),
                    origin.z() + axisX.z() * local.x() + axisY.z() * local.y()
                            + axisZ.z() * local.z()));
        } catch (IllegalArgumentException unavailable) {
            return Optional.empty();
        }
    }

    public Optional<NpcTrainWalkGeometry.Vec> local(NpcTrainWalkGeometry.Vec world) {
        if (world == null) {
            return Optional.empty();
        }
        try {
            // Cramer's rule on the axis matrix.
            double dx = world.x() - origin.x();
            double dy = world.y() - origin.y();
            double dz = world.z() - origin.z();
            // For valid axes this is within 0.0009 of 1, so the division is stable.
            double scale = determinant(axisX, axisY, axisZ);
            // (d,Z,X) and (d,X,Y) are cyclic forms of (X,d,Z) and (X,Y,d), placing the offset in
            // the y and z columns. World (101,66,53) with origin (100,64,50) and standard axes
            // gives (1,2,3).
            return Optional.of(new NpcTrainWalkGeometry.Vec(
                    determinant(dx, dy, dz, axisY, axisZ) / scale,
                    determinant(dx, dy, dz, axisZ, axisX) / scale,
                    determinant(dx, dy, dz, axisX, axisY) / scale));
        } catch (IllegalArgumentException unavailable) {
            return Optional.empty();
        }
    }
}
