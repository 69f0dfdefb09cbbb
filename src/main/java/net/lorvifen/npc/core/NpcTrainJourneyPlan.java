/*
 * Holds one walk as an immutable value whose stage changes only through walking, arrived,
 * waitAgain, completed and cancel. Each of these returns a new plan built by the private with, so
 * the compact constructor checks the cursor and stage rules again on every step. A caller
 * alternates walking() and arrived(cursor) once per point and passes the cursor it last read, so a
 * late or repeated arrival throws instead of skipping a point. The last arrival leaves the plan
 * ARRIVED, and completed() finishes it from there. bound lets a holder check that the plan still
 * belongs to the same actor, epoch and revision, and encode and decode turn the plan into a
 * sixteen-field "JP1" line and back.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

/**
 * One walk of a train trip: the points walked to or from a seat's door, bound to the actor,
 * journey, seat, stop, revision and epoch. The cursor is the index of the next point. A walk
 * waits (WAIT_STOP), walks to the cursor point (WALKING) and, at the last point, is ARRIVED;
 * SEATED, COMPLETE and CANCELLED end it.
 */
public record NpcTrainJourneyPlan(UUID actor, UUID journey, UUID train, int carriage, UUID station, int seat,
        NpcCreatePassengerPolicy.Point door, long revision, long epoch, Direction direction,
        List<NpcTrainWalkGeometry.Vec> points, int cursor, Stage stage) {
    /**
     * Direction is written and read back by constant name (valueOf in decode), so renaming a
     * constant makes earlier encoded plans fail to decode.
     */
    public enum Direction { BOARD, ALIGHT }
    /**
     * Stage is also stored by name; only the names matter, and the order of the constants is never
     * used.
     */
    public enum Stage { WAIT_STOP, WALKING, ARRIVED, SEATED, COMPLETE, CANCELLED }

    /**
     * WAIT_STOP and WALKING need a point left to walk to; ARRIVED, SEATED and COMPLETE sit past the
     * last point. A cancelled walk may stop anywhere.
     */
    public NpcTrainJourneyPlan {
        Objects.requireNonNull(actor); Objects.requireNonNull(journey); Objects.requireNonNull(train);
        Objects.requireNonNull(station); Objects.requireNonNull(door); Objects.requireNonNull(direction);
        Objects.requireNonNull(stage);
        // List.copyOf gives an unmodifiable list and throws NullPointerException for a null list
        // or a null point, so later changes to the caller's list cannot reach the plan.
        points = List.copyOf(points);
        // && binds tighter than ||, so each stage test is paired with its own cursor test; with 3
        // points, WAIT_STOP and WALKING need cursor 0 to 2, ARRIVED, SEATED and COMPLETE need
        // exactly 3, and CANCELLED takes 0 to 3.
        if (revision < 0 || epoch < 0 || points.isEmpty() || points.size() > NpcTrainTripRoute.MAX_POINTS
                || cursor < 0 || cursor > points.size()
                || (stage == Stage.WAIT_STOP || stage == Stage.WALKING) && cursor == points.size()
                || (stage == Stage.ARRIVED || stage == Stage.SEATED || stage == Stage.COMPLETE) && cursor != points.size())
            throw new IllegalArgumentException("train_journey_plan");
    }

    /**
     * Only actor, epoch and revision are compared; journey, train, seat and station are not part
     * of this check.
     */
    public boolean bound(UUID actor, long epoch, long revision) {
        return this.actor.equals(actor) && this.epoch == epoch && this.revision == revision;
    }

    /**
     * Going through the canonical constructor means an illegal cursor and stage pair produced by a
     * transition throws IllegalArgumentException rather than yielding a bad plan.
     */
    private NpcTrainJourneyPlan with(int cursor, Stage stage) {
        return new NpcTrainJourneyPlan(actor, journey, train, carriage, station, seat, door, revision, epoch, direction,
                points, cursor, stage);
    }

    /**
     * The cursor is unchanged, so a plan waiting at cursor 1 is now walking toward point 1.
     */
    public NpcTrainJourneyPlan walking() {
        if (stage != Stage.WAIT_STOP) throw new IllegalStateException("train_journey_not_waiting");
        return with(cursor, Stage.WALKING);
    }

    /** Counts the arrival only for the point being walked to; the last point leaves the walk ARRIVED. */
    public NpcTrainJourneyPlan arrived(int expectedCursor) {
        // With 3 points and WALKING at cursor 2, arrived(2) gives cursor 3 and ARRIVED, while
        // arrived(1) or any call during WAIT_STOP throws IllegalStateException.
        if (stage != Stage.WALKING || cursor != expectedCursor) throw new IllegalStateException("train_journey_arrival");
        return with(cursor + 1, cursor + 1 == points.size() ? Stage.ARRIVED : Stage.WAIT_STOP);
    }

    /** A walking plan waits again at the same point; any other stage is kept. */
    public NpcTrainJourneyPlan waitAgain() { return stage == Stage.WALKING ? with(cursor, Stage.WAIT_STOP) : this; }

    /**
     * The cursor stays at points.size(), which the constructor requires for COMPLETE.
     */
    public NpcTrainJourneyPlan completed() {
        if (stage != Stage.ARRIVED) throw new IllegalStateException("train_journey_not_arrived");
        return with(cursor, Stage.COMPLETE);
    }

    /**
     * Allowed from every other stage, including CANCELLED itself, and the cursor is kept so the
     * plan records where the walk stopped.
     */
    public NpcTrainJourneyPlan cancel() {
        if (stage == Stage.COMPLETE) throw new IllegalStateException("train_journey_complete");
        return with(cursor, Stage.CANCELLED);
    }

    /** Coordinates use Double.toHexString, so every point decodes to the same doubles. */
    public String encode() {
        // Double.toHexString never writes ';', ',' or '|', so the separators used here stay
        // unambiguous when decode splits on them.
        StringJoiner path = new StringJoiner(";");
        for (NpcTrainWalkGeometry.Vec point : points)
            path.add(Double.toHexString(point.x()) + "," + Double.toHexString(point.y()) + "," + Double.toHexString(point.z()));
        // The door coordinates are ints in decimal, and this field order fixes the indexes decode
        // reads: 1 actor up to 14 stage and 15 the path.
        return "JP1|" + actor + "|" + journey + "|" + train + "|" + carriage + "|" + station + "|" + seat + "|" + door.x()
                + "|" + door.y() + "|" + door.z() + "|" + revision + "|" + epoch + "|" + direction + "|" + cursor + "|"
                + stage + "|" + path;
    }

    public static NpcTrainJourneyPlan decode(String text) {
        // Any runtime failure, such as a null text, a bad UUID or number, an unknown enum name or
        // a rejection by the constructor, is rethrown as IllegalArgumentException
        // "train_journey_plan_text" with the cause kept.
        try {
            // The limit of -1 keeps trailing empty fields, so an empty path still counts and the
            // length check sees all sixteen fields.
            String[] f = text.split("\\|", -1);
            if (f.length != 16 || !f[0].equals("JP1")) throw new IllegalArgumentException();
            ArrayList<NpcTrainWalkGeometry.Vec> points = new ArrayList<>();
            // An empty path splits into one empty entry, which has only one component and fails
            // the check below.
            for (String point : f[15].split(";", -1)) {
                String[] c = point.split(",", -1);
                if (c.length != 3) throw new IllegalArgumentException();
                // Double.parseDouble reads the hexadecimal form written by Double.toHexString, so
                // each coordinate comes back as the same double.
                points.add(new NpcTrainWalkGeometry.Vec(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])));
            }
            // Decoded values go through the same constructor, so a cursor that does not fit the
            // stage or point count is rejected here.
            NpcTrainJourneyPlan value = new NpcTrainJourneyPlan(UUID.fromString(f[1]), UUID.fromString(f[2]),
                    UUID.fromString(f[3]), Integer.parseInt(f[4]), UUID.fromString(f[5]), Integer.parseInt(f[6]),
                    new NpcCreatePassengerPolicy.Point(Integer.parseInt(f[7]), Integer.parseInt(f[8]), Integer.parseInt(f[9])),
                    Long.parseLong(f[10]), Long.parseLong(f[11]), Direction.valueOf(f[12]), points, Integer.parseInt(f[13]),
                    Stage.valueOf(f[14]));
            // Only canonical text is accepted: "1.0" for a coordinate or "01" for the cursor parse but re-encode differently.
            if (!value.encode().equals(text)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) { throw new IllegalArgumentException("train_journey_plan_text", invalid); }
    }
}
