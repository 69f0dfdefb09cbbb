/*
 * Carries where an NPC means to step off a train (journey, station, door block and exact standing
 * point) and converts it to and from a canonical 9-field NA1 text form. near() tests whether the
 * standing point lies close enough to a given seat.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/** Serialised NA1 alight claim: journey, station, door and standing point. */
public record NpcTrainAlightClaim(
        UUID journey,
        UUID station,
        NpcCreatePassengerPolicy.Point door,
        NpcTrainWalkGeometry.Vec standing
) {
    public NpcTrainAlightClaim {
        Objects.requireNonNull(journey, "train_alight_journey");
        Objects.requireNonNull(station, "train_alight_station");
        Objects.requireNonNull(door, "train_alight_door");
        Objects.requireNonNull(standing, "train_alight_standing");
    }

    /**
     * Horizontal distance within 1.25 of the seat block centre and vertical offset within ±0.5 of
     * the seat.
     */
    public boolean near(NpcCreatePassengerPolicy.Seat current) {
        // With no seat to compare against, the claim is never near.
        if (current == null) {
            return false;
        }
        // The offsets are taken from the seat block's centre, so x and z are shifted by half a
        // block.
        double dx = standing.x() - current.x() - 0.5D;
        double dz = standing.z() - current.z() - 0.5D;
        double upward = standing.y() - current.y();
        // 1.5625 is 1.25 squared. A seat at (10,64,20) with standing (11.5,64.3,20.5) gives dx 1,
        // dz 0, sum 1 and upward 0.3, so it counts as near.
        return dx * dx + dz * dz <= 1.5625D && upward >= -0.5D && upward <= 0.5D;
    }

    public String encode() {
        // Door coordinates are plain decimal integers; the standing coordinates use hex doubles so
        // they round-trip exactly.
        return "NA1|" + journey + '|' + station + '|' + door.x() + '|' + door.y() + '|'
                + door.z() + '|' + Double.toHexString(standing.x()) + '|'
                + Double.toHexString(standing.y()) + '|' + Double.toHexString(standing.z());
    }

    public static NpcTrainAlightClaim decode(String value) {
        // The input is limited to 1024 characters before any split or parse.
        if (value == null || value.length() > 1024) {
            throw new IllegalArgumentException("train_alight_claim");
        }
        try {
            String[] fields = value.split("\\|", -1);
            if (fields.length != 9 || !fields[0].equals("NA1")) {
                throw new IllegalArgumentException();
            }
            NpcTrainAlightClaim result = new NpcTrainAlightClaim(UUID.fromString(fields[1]),
                    UUID.fromString(fields[2]),
                    new NpcCreatePassengerPolicy.Point(Integer.parseInt(fields[3]),
                            Integer.parseInt(fields[4]), Integer.parseInt(fields[5])),
                    new NpcTrainWalkGeometry.Vec(Double.parseDouble(fields[6]),
                            Double.parseDouble(fields[7]), Double.parseDouble(fields[8])));
            // Any text that parses but is not what encode() would write, such as "+3" for a door
            // coordinate or an uppercase UUID, is rejected.
            if (!result.encode().equals(value)) {
                throw new IllegalArgumentException();
            }
            return result;
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("train_alight_claim", invalid);
        }
    }
}
