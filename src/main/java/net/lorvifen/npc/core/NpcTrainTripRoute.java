/*
 * Holds a passenger's seat binding on one train, the boarding and alighting stops, and the walk
 * paths to and from them, and serializes the whole to one "TR1|" line. encode writes 15
 * pipe-separated fields, each path being Base64url of semicolon-separated triples of hex floats.
 * decode splits these back, rebuilds the record through the validating constructor, and accepts
 * only text that re-encodes identically. matches compares a seat with the binding, and claim
 * builds an alight claim from the alighting stop and the first exit point.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

/** Seat binding plus the boarding and alighting stops with their walk paths. */
public record NpcTrainTripRoute(
        UUID train,
        int carriage,
        int seat,
        String dimension,
        Stop boarding,
        Stop alighting,
        List<NpcTrainWalkGeometry.Vec> boardPath,
        List<NpcTrainWalkGeometry.Vec> exitPath
) {
    /**
     * Bounds both paths, both in the constructor and when a path is decoded.
     */
    public static final int MAX_POINTS = 64;
    public static final int MAX_TEXT = 32768;

    public record Stop(UUID station, NpcCreatePassengerPolicy.Point door) {
        public Stop {
            Objects.requireNonNull(station);
            Objects.requireNonNull(door);
        }
    }

    public NpcTrainTripRoute {
        Objects.requireNonNull(train);
        Objects.requireNonNull(boarding);
        Objects.requireNonNull(alighting);
        // The Location is built and then thrown away so that its constructor checks dimension; any
        // exception it throws aborts this constructor.
        new NpcActorAuthorityPolicy.Location(dimension, 0, 0, 0);
        // Allowed ranges are carriage 0..1023 and seat 0..4095.
        if (carriage < 0 || carriage > 1023 || seat < 0 || seat > 4095) {
            throw new IllegalArgumentException("train_trip_binding");
        }
        boardPath = List.copyOf(boardPath);
        exitPath = List.copyOf(exitPath);
        // The boarding path needs at least one point, because its first point is the board anchor
        // target in NpcTrainTripRuntime. The exit path needs two or more, because claim uses the
        // first point and the exit anchor uses the last.
        if (boardPath.isEmpty() || boardPath.size() > MAX_POINTS
                || exitPath.size() < 2 || exitPath.size() > MAX_POINTS) {
            throw new IllegalArgumentException("train_trip_path");
        }
    }

    /** True only when the seat names the bound train, carriage, index and dimension. */
    public boolean matches(NpcCreatePassengerPolicy.Seat factor) {
        return factor != null && train.equals(factor.train()) && carriage == factor.carriage()
                && seat == factor.index() && dimension.equals(factor.dimension());
    }

    /** Alight claim at the alighting stop, starting from the first exit path point. */
    public NpcTrainAlightClaim claim(UUID alight) {
        // Index 0 always exists, because the constructor requires at least two exit points.
        return new NpcTrainAlightClaim(alight, alighting.station(), alighting.door(), exitPath.get(0));
    }

    private static String path(List<NpcTrainWalkGeometry.Vec> points) {
        StringJoiner joiner = new StringJoiner(";");
        for (NpcTrainWalkGeometry.Vec point : points) {
            // Hex floats give an exact round trip: 1.5 is written "0x1.8p0" and parses back to the
            // identical double, which lets decode's re-encode comparison succeed.
            joiner.add(Double.toHexString(point.x()) + ',' + Double.toHexString(point.y())
                    + ',' + Double.toHexString(point.z()));
        }
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(joiner.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static List<NpcTrainWalkGeometry.Vec> path(String value) {
        String text = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.US_ASCII);
        // The limit of -1 keeps empty segments; empty path text yields one empty part, which then
        // fails the three-coordinate check.
        String[] parts = text.split(";", -1);
        if (parts.length < 1 || parts.length > MAX_POINTS) throw new IllegalArgumentException("train_trip_path");
        ArrayList<NpcTrainWalkGeometry.Vec> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            String[] coordinates = part.split(",", -1);
            if (coordinates.length != 3) throw new IllegalArgumentException("train_trip_point");
            // parseDouble also accepts decimal forms such as "1.5", but decode's round-trip check
            // then rejects them, because encode writes hex.
            result.add(new NpcTrainWalkGeometry.Vec(Double.parseDouble(coordinates[0]),
                    Double.parseDouble(coordinates[1]), Double.parseDouble(coordinates[2])));
        }
        return result;
    }

    public String encode() {
        String text = "TR1|" + this.train + '|' + this.carriage + '|' + this.seat + '|' + this.dimension + '|'
                + this.boarding.station() + '|' + this.boarding.door().x() + '|' + this.boarding.door().y()
                + '|' + this.boarding.door().z() + '|' + this.alighting.station() + '|'
                + this.alighting.door().x() + '|' + this.alighting.door().y() + '|' + this.alighting.door().z()
                + '|' + path(this.boardPath) + '|' + path(this.exitPath);
        // This check also runs during decode's round trip, so over-long text fails there too.
        if (text.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_length");
        return text;
    }

    public static NpcTrainTripRoute decode(String value) {
        if (value == null || value.length() > MAX_TEXT) throw new IllegalArgumentException("train_trip_text");
        try {
            // The limit of -1 keeps trailing empty fields, so exactly 15 fields are required.
            String[] f = value.split("\\|", -1);
            if (f.length != 15 || !f[0].equals("TR1")) throw new IllegalArgumentException();
            NpcTrainTripRoute decoded = new NpcTrainTripRoute(UUID.fromString(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), f[4], new Stop(UUID.fromString(f[5]), new NpcCreatePassengerPolicy.Point(
                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]))),
                    new Stop(UUID.fromString(f[9]), new NpcCreatePassengerPolicy.Point(
                    Integer.parseInt(f[10]), Integer.parseInt(f[11]), Integer.parseInt(f[12]))),
                    path(f[13]), path(f[14]));
            // Rejects non-canonical numbers: a door coordinate written "+5" parses to 5 but
            // re-encodes as "5".
            if (!decoded.encode().equals(value)) throw new IllegalArgumentException();
            return decoded;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("train_trip_text", exception);
        }
    }
}
