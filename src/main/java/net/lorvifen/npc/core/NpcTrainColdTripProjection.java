/*
 * Projects a verified cold transition chain back onto the live train trip it was captured from,
 * for the two outcomes that leave authority with the world: an aborted capture and a committed
 * restore. Each public method first checks the trip against the transition's capture record and
 * walk phase. It then has NpcTrainColdTransition verify the prepared and result authority states,
 * and rebases the trip onto the world epoch those states yield. rebased copies the trip and its
 * walk, changing only epoch, revision, cursor, stage and cancel flag, and keeps board and exit.
 */
package net.lorvifen.npc.core;

import java.util.Objects;

public final class NpcTrainColdTripProjection {
    private NpcTrainColdTripProjection() { }

    /**
     * Accepts only a trip that the capture record refers to, and only while it is in a board,
     * return or exit walk.
     */
    private static void source(NpcTrainTripRuntime source, NpcTrainColdTransition transition) {
        if (source == null || transition == null || !transition.cold().capture().refersTo(source)) {
            throw new IllegalArgumentException("cold_trip_source");
        }
        NpcTrainTripState.Phase phase = source.trip().phase();
        if (phase != NpcTrainTripState.Phase.BOARD_WALK && phase != NpcTrainTripState.Phase.RETURN_WALK
                && phase != NpcTrainTripState.Phase.EXIT_WALK) {
            throw new IllegalArgumentException("cold_trip_phase");
        }
    }
    // Moves the trip to a new epoch and revision, keeping its walk and advancing only the cursor.
    private static NpcTrainTripRuntime rebased(NpcTrainTripRuntime source, long epoch, long revision,
                                               int cursor, boolean cancel, boolean permissionOnly) {
        NpcTrainTripState before = source.trip();
        NpcTrainJourneyPlan walk = before.walk();
        // The cursor may stay put or move forward within the points, but may equal points().size()
        // only if it is already there; e.g. with 5 points and cursor 2, values 2 to 4 pass and 5
        // fails.
        if (cursor < walk.cursor() || cursor >= walk.points().size() && cursor != walk.cursor()) {
            throw new IllegalArgumentException("cold_trip_cursor");
        }
        // A cursor at the end keeps the walk's stage, which must already be WAIT_STOP or ARRIVED;
        // a cursor inside the walk resets the stage to WAIT_STOP.
        NpcTrainJourneyPlan.Stage stage = cursor == walk.points().size()
                ? walk.stage() : NpcTrainJourneyPlan.Stage.WAIT_STOP;
        if (stage != NpcTrainJourneyPlan.Stage.WAIT_STOP
                && stage != NpcTrainJourneyPlan.Stage.ARRIVED) {
            throw new IllegalArgumentException("cold_trip_stage");
        }
        NpcTrainJourneyPlan nextWalk = new NpcTrainJourneyPlan(walk.actor(), walk.journey(),
                walk.train(), walk.carriage(), walk.station(), walk.seat(), walk.door(), revision,
                epoch, walk.direction(), walk.points(), cursor, stage);
        // A revision change cancels the trip unless the caller marks it permission-only; a cancel
        // already set on the trip or requested by the caller is always kept.
        NpcTrainTripState next = new NpcTrainTripState(before.actor(), before.journey(),
                before.action(), before.occurrence(), revision, epoch, before.seat(),
                before.route(), before.phase(), nextWalk,
                before.cancelRequested() || cancel || (revision != before.revision() && !permissionOnly),
                before.departed(), before.passengerNonce());
        return new NpcTrainTripRuntime(next, source.board(), source.exit());
    }
    public static NpcTrainTripRuntime captureAbortData(NpcTrainTripRuntime source,
                                                       NpcTrainTripRuntime current,
                                                       NpcTrainColdTransition transition,
                                                       NpcActorAuthorityPolicy.State prepared,
                                                       NpcActorAuthorityPolicy.State aborted) {
        source(source, transition);
        if (transition.kind() != NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE
                || !transition.matchesAbortData(prepared, aborted) || current == null) {
            throw new IllegalArgumentException("cold_trip_abort_chain");
        }
        NpcTrainTripState sourceTrip = source.trip();
        NpcTrainTripState currentTrip = current.trip();
        // The live trip may be at a newer revision, up to the abort revision, and may have gained
        // but not lost a cancel request.
        if (currentTrip.revision() < sourceTrip.revision()
                || currentTrip.revision() > aborted.settingsRevision()
                || sourceTrip.cancelRequested() && !currentTrip.cancelRequested()
                || !Objects.equals(source.board(), current.board())
                || !Objects.equals(source.exit(), current.exit())) {
            throw new IllegalArgumentException("cold_trip_abort_original");
        }
        // The current trip may differ from the source only in revision and cancel flag.
        NpcTrainJourneyPlan expectedWalk = new NpcTrainJourneyPlan(sourceTrip.walk().actor(),
                sourceTrip.walk().journey(), sourceTrip.walk().train(), sourceTrip.walk().carriage(),
                sourceTrip.walk().station(), sourceTrip.walk().seat(), sourceTrip.walk().door(),
                currentTrip.revision(), sourceTrip.epoch(), sourceTrip.walk().direction(),
                sourceTrip.walk().points(), sourceTrip.walk().cursor(), sourceTrip.walk().stage());
        NpcTrainTripState expected = new NpcTrainTripState(sourceTrip.actor(), sourceTrip.journey(),
                sourceTrip.action(), sourceTrip.occurrence(), currentTrip.revision(),
                sourceTrip.epoch(), sourceTrip.seat(), sourceTrip.route(), sourceTrip.phase(),
                expectedWalk, currentTrip.cancelRequested(), sourceTrip.departed(),
                sourceTrip.passengerNonce());
        if (!expected.equals(currentTrip)) throw new IllegalArgumentException("cold_trip_abort_original");
        // Returns to world authority at the aborted epoch (source+2) and the abort revision, at
        // the source cursor.
        return rebased(source, transition.worldEpochData(prepared, aborted), aborted.settingsRevision(),
                sourceTrip.walk().cursor(), currentTrip.cancelRequested(), false);
    }
    public static NpcTrainTripRuntime restoreData(NpcTrainTripRuntime source,
                                                  NpcTrainColdTransition transition,
                                                  NpcActorAuthorityPolicy.State prepared,
                                                  NpcActorAuthorityPolicy.State committed) {
        source(source, transition);
        if (transition.kind() != NpcTrainColdTransition.Kind.RESTORE_PENDING
                || !transition.matchesCommitData(prepared, committed)) {
            throw new IllegalArgumentException("cold_trip_restore_chain");
        }
        NpcTrainColdRuntime cold = transition.cold();
        // The restored trip must be the same occurrence that the cold runtime records.
        if (cold.occurrence() != source.trip().occurrence()) throw new IllegalArgumentException("cold_trip_occurrence");
        // The cold runtime's cursor and cancel state win; a permission-only change moves the
        // revision without forcing a cancel.
        return rebased(source, transition.worldEpochData(prepared, committed), cold.revision(),
                cold.cursor(), cold.cancelRequested(), cold.permissionChanged());
    }
}
