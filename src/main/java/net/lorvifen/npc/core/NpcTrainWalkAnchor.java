/*
 * Immutable binding of one actor's platform walk target to the journey, epoch, revision, role,
 * seat, station and door it was made for, holding both a local vector and a world location.
 * refersTo checks it against live state, near checks the actor's world position, and encode and
 * decode turn it into pipe-separated text and back.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

public record NpcTrainWalkAnchor(UUID actor, UUID journey, long epoch, long revision, Role role,
        NpcCreatePassengerPolicy.Seat seat, UUID station,
        NpcCreatePassengerPolicy.Point door, NpcTrainWalkGeometry.Vec local,
        NpcActorAuthorityPolicy.Location world) {
    public enum Role { BOARD_PLATFORM, EXIT_PLATFORM }
    public static final int MAX_TEXT = 2048;
    /**
     * World and seat must share a dimension; decode depends on this, because the text stores the
     * dimension once and reuses it for the world location.
     */
    public NpcTrainWalkAnchor {
        Objects.requireNonNull(actor); Objects.requireNonNull(journey); Objects.requireNonNull(role);
        Objects.requireNonNull(seat); Objects.requireNonNull(station); Objects.requireNonNull(door);
        Objects.requireNonNull(local); Objects.requireNonNull(world);
        if (epoch < 0L || revision < 0L || !seat.dimension().equals(world.dimension()))
            throw new IllegalArgumentException("train_walk_anchor_binding");
    }
    public boolean refersTo(UUID owner, UUID currentJourney, long currentEpoch, long currentRevision,
            Role owned, NpcCreatePassengerPolicy.Seat owningSeat, UUID owningStation,
            NpcCreatePassengerPolicy.Point owningDoor, NpcTrainWalkGeometry.Vec localTarget) {
        // Epoch and revision may lag the current ones, so an anchor made at epoch 3 still matches
        // at epoch 4. Every other field must be equal.
        return actor.equals(owner) && journey.equals(currentJourney) && epoch <= currentEpoch
                && revision <= currentRevision && role == owned && seat.equals(owningSeat)
                && station.equals(owningStation) && door.equals(owningDoor) && local.equals(localTarget);
    }
    public boolean near(NpcActorAuthorityPolicy.Location actual, double radius) {
        // Radii outside (0, 0.125] are refused rather than clamped. Example: an offset of (0.05,
        // 0, 0.05) has a squared distance of 0.005, which is inside radius 0.125 (0.015625).
        if (actual == null || !Double.isFinite(radius) || radius <= 0.0 || radius > 0.125
                || !world.dimension().equals(actual.dimension())) return false;
        double dx = actual.x() - world.x(), dy = actual.y() - world.y(), dz = actual.z() - world.z();
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
    public String encode() {
        // Doubles are written with Double.toHexString, which Double.parseDouble reads back bit for
        // bit, so the re-encoding check in decode can succeed.
        String value = "WA1|" + actor + "|" + journey + "|" + epoch + "|" + revision + "|" + role + "|"
                + seat.train() + "|" + seat.carriage() + "|" + seat.index() + "|" + seat.dimension() + "|"
                + seat.x() + "|" + seat.y() + "|" + seat.z() + "|" + seat.catalog() + "|" + station + "|"
                + door.x() + "|" + door.y() + "|" + door.z() + "|" + Double.toHexString(local.x()) + "|"
                + Double.toHexString(local.y()) + "|" + Double.toHexString(local.z()) + "|"
                + Double.toHexString(world.x()) + "|" + Double.toHexString(world.y()) + "|"
                + Double.toHexString(world.z());
        if (value.length() > MAX_TEXT) throw new IllegalArgumentException("train_walk_anchor_length");
        return value;
    }
    public static NpcTrainWalkAnchor decode(String value) {
        if (value == null || value.length() > MAX_TEXT)
            throw new IllegalArgumentException("train_walk_anchor_text");
        // Every parse, enum or constructor failure is rethrown as the same train_walk_anchor_text
        // error.
        try {
            // The -1 limit keeps trailing empty fields, so an empty last field still counts toward
            // the exact 24 and then fails to parse.
            String[] f = value.split("\\|", -1);
            if (f.length != 24 || !f[0].equals("WA1")) throw new IllegalArgumentException();
            // Index 9 supplies both the seat dimension and the world dimension. A parseable but
            // non-canonical epoch such as "+5" yields 5 here and is rejected later, because encode
            // writes "5".
            NpcTrainWalkAnchor decoded = new NpcTrainWalkAnchor(UUID.fromString(f[1]), UUID.fromString(f[2]),
                    Long.parseLong(f[3]), Long.parseLong(f[4]), Role.valueOf(f[5]),
                    new NpcCreatePassengerPolicy.Seat(UUID.fromString(f[6]), Integer.parseInt(f[7]),
                            Integer.parseInt(f[8]), f[9], Integer.parseInt(f[10]), Integer.parseInt(f[11]),
                            Integer.parseInt(f[12]), f[13]), UUID.fromString(f[14]),
                    new NpcCreatePassengerPolicy.Point(Integer.parseInt(f[15]), Integer.parseInt(f[16]), Integer.parseInt(f[17])),
                    new NpcTrainWalkGeometry.Vec(Double.parseDouble(f[18]), Double.parseDouble(f[19]), Double.parseDouble(f[20])),
                    new NpcActorAuthorityPolicy.Location(f[9], Double.parseDouble(f[21]), Double.parseDouble(f[22]), Double.parseDouble(f[23])));
            // Only canonical text is accepted.
            if (!decoded.encode().equals(value)) throw new IllegalArgumentException();
            return decoded;
        } catch (RuntimeException error) { throw new IllegalArgumentException("train_walk_anchor_text", error); }
    }
}
