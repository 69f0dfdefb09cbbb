/*
 * Immutable record of one cold capture: actor, capture and journey ids, source epoch and revision,
 * two SHA-256 hex digests, the carriage frame, a local position and the walk role. The
 * constructors validate every field, encode writes a 17-field pipe-separated CH1 text capped at
 * MAX_TEXT, and decode accepts text only if re-encoding gives back the same string. refersTo ties
 * a capture to a live trip runtime by identity, generation, seat, phase and a digest of the trip's
 * encoding.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

public record NpcTrainColdCapture(UUID actor, UUID capture, UUID journey,
        long sourceEpoch, long revision, String tripDigest,
        String sourceFingerprint, Frame frame,
        NpcTrainWalkGeometry.Vec local, Role role) { public enum Role { BOARD_WALK, RETURN_WALK, EXIT_WALK }
    public static final String BODY_KEY = "LorvifenNpcTrainColdCapture";
    /**
     * Upper bound on the encoded text, checked both when encoding and before decoding.
     */
    public static final int MAX_TEXT = 1_280;
    public NpcTrainColdCapture { Objects.requireNonNull(actor); Objects.requireNonNull(capture);
        Objects.requireNonNull(journey); Objects.requireNonNull(frame); Objects.requireNonNull(local);
        Objects.requireNonNull(role); hash(tripDigest); hash(sourceFingerprint);
        // Long.MAX_VALUE is excluded so that expectedVirtualEpoch's sourceEpoch + 1 cannot
        // overflow.
        if (sourceEpoch < 0 || sourceEpoch == Long.MAX_VALUE || revision < 0) {
            throw new IllegalArgumentException("cold_capture_generation");
        }
    }
    private static void hash(String value) {
        // Accepts exactly 64 lowercase hex characters, the form HexFormat.of() produces for a
        // SHA-256 digest.
        if (value == null || !value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("cold_capture_digest");
    }
    public record Frame(UUID train, int carriage, String dimension, String catalog, String geometry) {
        public Frame { Objects.requireNonNull(train);
            // The Location object is discarded; it is built only so that any exception its
            // constructor throws for this dimension rejects the frame.
            new NpcActorAuthorityPolicy.Location(dimension, 0, 0, 0);
            hash(catalog); hash(geometry);
            // Carriage index must lie in 0 to 1,023.
            if (carriage < 0 || carriage > 1_023) throw new IllegalArgumentException("cold_capture_carriage");
        }
        public boolean refersTo(NpcCreatePassengerPolicy.Seat seat) {
            // The geometry digest takes no part in matching a seat.
            return seat != null && train.equals(seat.train()) && carriage == seat.carriage()
                && dimension.equals(seat.dimension()) && catalog.equals(seat.catalog());
        }
    }

    /** SHA-256 hex digest of the trip runtime's encoded form. */
    public static String digestTrip(NpcTrainTripRuntime value) {
        Objects.requireNonNull(value);
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.encode().getBytes(StandardCharsets.US_ASCII))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
    public boolean refersTo(NpcTrainTripRuntime source) {
        if (source == null) return false;
        var trip = source.trip();
        // Every field must match the trip, and the role must share its enum name with the trip
        // phase, for example RETURN_WALK.
        return actor.equals(trip.actor()) && journey.equals(trip.journey())
            && sourceEpoch == trip.epoch() && revision == trip.revision() && frame.refersTo(trip.seat())
            && role.name().equals(trip.phase().name()) && tripDigest.equals(digestTrip(source));
    }
    public long expectedVirtualEpoch() { return sourceEpoch + 1L; }

    public String encode() {
        // Double.toHexString is exact, so decoding restores the very same double bits for the
        // local position.
        String text = "CH1|" + actor + '|' + capture + '|' + journey + '|' + sourceEpoch + '|'
            + revision + '|' + tripDigest + '|' + sourceFingerprint + '|' + frame.train + '|' + frame.carriage + '|'
            + frame.dimension + '|' + frame.catalog + '|' + frame.geometry + '|'
            + Double.toHexString(local.x()) + '|' + Double.toHexString(local.y()) + '|'
            + Double.toHexString(local.z()) + '|' + role;
        if (text.length() > MAX_TEXT) throw new IllegalArgumentException("cold_capture_length");
        return text;
    }

    public static NpcTrainColdCapture decode(String text) {
        if (text == null || text.length() > MAX_TEXT) throw new IllegalArgumentException("cold_capture_text");
        // The -1 limit keeps trailing empty fields, so a trailing '|' changes the field count
        // instead of being dropped.
        try { var parts = text.split("\\|", -1);
            if (parts.length != 17 || !parts[0].equals("CH1")) throw new IllegalArgumentException();
            var value = new NpcTrainColdCapture(UUID.fromString(parts[1]), UUID.fromString(parts[2]),
                UUID.fromString(parts[3]), Long.parseLong(parts[4]), Long.parseLong(parts[5]), parts[6], parts[7],
                new Frame(UUID.fromString(parts[8]), Integer.parseInt(parts[9]), parts[10], parts[11], parts[12]),
                new NpcTrainWalkGeometry.Vec(Double.parseDouble(parts[13]), Double.parseDouble(parts[14]),
                    Double.parseDouble(parts[15])), Role.valueOf(parts[16]));
            // Rejects non-canonical text that still parses: for example "+5" as the epoch or an
            // upper-case UUID parses, but re-encodes as "5" or lower case.
            if (!value.encode().equals(text)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) { throw new IllegalArgumentException("cold_capture_text", invalid); }
    }
}
