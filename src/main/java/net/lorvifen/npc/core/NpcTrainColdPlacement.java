/*
 * Pairs a carrier pose with a world position. matches compares the pose's frame identity with a
 * capture and checks that the capture's local point, projected through the pose, lands on the
 * stored world point. encode writes twelve pipe-separated fields with doubles in hex-float form.
 * decode parses them and accepts the text only if it re-encodes to the same string.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Carrier pose and world position of a cold placement. */
public record NpcTrainColdPlacement(NpcTrainCarrierPose pose, NpcTrainWalkGeometry.Vec world) {
    /**
     * Upper bound on the encoded text, enforced on both encode and decode.
     */
    public static final int MAX_TEXT = 2048;

    public NpcTrainColdPlacement {
        Objects.requireNonNull(pose);
        Objects.requireNonNull(world);
    }

    public boolean matches(NpcTrainColdCapture capture) {
        if (capture == null) return false;
        NpcTrainColdCapture.Frame frame = capture.frame();
        if (!pose.train().equals(frame.train()) || pose.carriage() != frame.carriage()
                || !pose.dimension().equals(frame.dimension())
                || !pose.catalog().equals(frame.catalog())) return false;
        Optional<NpcTrainWalkGeometry.Vec> exact = pose.global(capture.local());
        // When the pose cannot project the local point, the placement does not match.
        if (exact.isEmpty()) return false;
        NpcTrainWalkGeometry.Vec actual = exact.get();
        double dx = world.x() - actual.x();
        double dy = world.y() - actual.y();
        double dz = world.z() - actual.z();
        // The squared distance is compared, so the limit of 1e-12 allows a distance up to 1e-6.
        // For example, dx = 1e-6 with dy = dz = 0 still matches.
        return dx * dx + dy * dy + dz * dz <= 1e-12;
    }

    private static String vector(NpcTrainWalkGeometry.Vec vector) {
        // Hex-float text round-trips each double exactly, which the canonical check in decode
        // relies on.
        return Double.toHexString(vector.x()) + "," + Double.toHexString(vector.y())
                + "," + Double.toHexString(vector.z());
    }

    private static NpcTrainWalkGeometry.Vec vector(String value) {
        // The -1 limit keeps empty trailing fields, so "1,2," gives three parts and fails on the
        // empty third.
        String[] parts = value.split(",", -1);
        if (parts.length != 3) throw new IllegalArgumentException("cold_placement_vector");
        return new NpcTrainWalkGeometry.Vec(Double.parseDouble(parts[0]),
                Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
    }

    public String encode() {
        String value = "PL1|" + pose.train() + "|" + pose.carriage() + "|"
                + pose.dimension() + "|" + pose.catalog() + "|"
                + pose.nativeTick() + "|" + pose.sequence() + "|" + vector(pose.origin())
                + "|" + vector(pose.axisX()) + "|" + vector(pose.axisY())
                + "|" + vector(pose.axisZ()) + "|" + vector(world);
        if (value.length() > MAX_TEXT) throw new IllegalArgumentException("cold_placement_length");
        return value;
    }

    public static NpcTrainColdPlacement decode(String encoded) {
        if (encoded == null || encoded.length() > MAX_TEXT) {
            throw new IllegalArgumentException("cold_placement_length");
        }
        try {
            String[] parts = encoded.split("\\|", -1);
            // Twelve fields: the "PL1" tag, six pose scalars, four pose vectors and the world
            // vector.
            if (parts.length != 12 || !parts[0].equals("PL1")) {
                throw new IllegalArgumentException();
            }
            NpcTrainCarrierPose pose = new NpcTrainCarrierPose(
                    UUID.fromString(parts[1]), Integer.parseInt(parts[2]),
                    parts[3], parts[4], Long.parseLong(parts[5]), Long.parseLong(parts[6]),
                    vector(parts[7]), vector(parts[8]), vector(parts[9]), vector(parts[10]));
            NpcTrainColdPlacement value = new NpcTrainColdPlacement(pose, vector(parts[11]));
            // Values that parse but are written differently fail here. For example, a decimal
            // "1.0" where hex "0x1.0p0" is expected does not re-encode to the same string.
            if (!value.encode().equals(encoded)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) {
            // Every parse or construction failure is reported as one IllegalArgumentException that
            // keeps the cause.
            throw new IllegalArgumentException("cold_placement_invalid", invalid);
        }
    }
}
