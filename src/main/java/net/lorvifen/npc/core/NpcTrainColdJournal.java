/*
 * Builds and checks the persisted authority state for cold train execution, where an execution
 * string starting with "CT1|" holds a transition record and one starting with "CW1|" holds a
 * runtime record. Each mutating method decodes the record it needs, checks its preconditions
 * through require, and builds the next State. It then accepts the write only if the current root
 * still equals the expected base or already equals the result, so repeating a write that already
 * landed succeeds. validRoot checks a single recovered state, and validTransition checks an
 * old-to-next pair. Both return false rather than throwing on malformed records, while the
 * mutators fail with IllegalStateException "actor_cold_conflict".
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/** Pure state-machine bridge between the concrete Cold Train machine and its persistence root. */
public final class NpcTrainColdJournal {
    private NpcTrainColdJournal() {}

    /**
     * Null, empty and any other prefix count as not cold, so validTransition leaves such states
     * alone.
     */
    public static boolean execution(String value) {
        return value != null && (value.startsWith("CT1|") || value.startsWith("CW1|"));
    }

    /**
     * Every precondition in this class fails through this one exception, so a caller cannot tell
     * which check rejected the write.
     */
    private static void require(boolean condition) {
        if (!condition) throw new IllegalStateException("actor_cold_conflict");
    }

    private static NpcActorAuthorityPolicy.State compare(
            NpcActorAuthorityPolicy.State current, NpcActorAuthorityPolicy.State expected,
            NpcActorAuthorityPolicy.State next) {
        // Compare-and-set rule: accept when current still equals the expected base, or when
        // current already equals next (a replay). Objects.equals tolerates a null current or
        // expected, but next must not be null because next.equals is called.
        require(Objects.equals(current, expected) || next.equals(current));
        return next;
    }

    private static NpcActorAuthorityPolicy.State stable(NpcActorAuthorityPolicy.State previous,
            UUID operation, String digest, long revision, NpcActorAuthorityPolicy.Location location,
            String execution) {
        // Every stable write needs a fresh operation id, so reusing the previous id fails. The
        // result keeps the previous token, sets phase STABLE and clears the two source fields to
        // null.
        require(operation != null && !operation.equals(previous.operation()));
        return new NpcActorAuthorityPolicy.State(previous.token(), NpcActorAuthorityPolicy.Phase.STABLE,
                null, null, operation, digest, revision, location, execution);
    }

    private static NpcTrainColdTransition transition(NpcActorAuthorityPolicy.State state) {
        // Only CT1 roots decode here, so passing a CW1 root or null to any caller of this helper
        // is a conflict.
        require(state != null && state.execution().startsWith("CT1|"));
        return NpcTrainColdTransition.decode(state.execution());
    }

    /** Epoch-independent syntactic/semantic admission for immutable state recovered from a root. */
    public static boolean validRoot(NpcActorAuthorityPolicy.State state) {
        if (state == null) return false;
        try {
            // A CW1 root is admitted when its runtime refers back to the state and an operation is
            // set. A CT1 root is compared against pending data or result data, depending on the
            // decoded record.
            if (state.execution().startsWith("CW1|")) {
                NpcTrainColdRuntime runtime = NpcTrainColdRuntime.decode(state.execution());
                return runtime.refersTo(state) && state.operation() != null;
            }
            if (!state.execution().startsWith("CT1|")) return false;
            NpcTrainColdTransition decoded = transition(state);
            // Decoding failures become false here instead of propagating, so recovery can reject a
            // bad root without an exception.
            return decoded.pending() ? decoded.matchesPendingData(state) : decoded.matchesResultData(state);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
        }
        return false;
    }

    public static NpcActorAuthorityPolicy.State prepare(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State expected, NpcTrainColdTransition transition,
            String pendingDigest, NpcActorAuthorityPolicy.Location location) {
        // Only a pending transition can be prepared, and the caller's digest must equal the
        // transition's pending body digest.
        require(transition.pending() && pendingDigest.equals(transition.pendingBodyDigest()));
        NpcActorAuthorityPolicy.State next = transition.preparationData(expected, location);
        // The prepared state must pass the same admission as a recovered root before it may
        // replace expected.
        require(validRoot(next));
        return compare(current, expected, next);
    }

    public static NpcActorAuthorityPolicy.State commit(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State prepared) {
        NpcTrainColdTransition transition = transition(prepared);
        NpcActorAuthorityPolicy.State next = transition.commitData(prepared);
        // Same rule as compare, written inline: current is either the prepared root or already the
        // commit result.
        require(prepared.equals(current) || next.equals(current));
        return next;
    }

    public static NpcActorAuthorityPolicy.State abort(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State prepared, NpcTrainColdTransition transition,
            String resultDigest, NpcActorAuthorityPolicy.Location location) {
        // An abort needs a settled, non-pending transition whose result digest matches the one
        // supplied.
        require(!transition.pending() && resultDigest.equals(transition.resultBodyDigest()));
        NpcActorAuthorityPolicy.State next = transition.abortData(prepared, location);
        // Because && binds tighter than ||, the extra case applies only to RESTORE_ABORT_REBASE.
        // That abort is also accepted when current already holds the prepared root's commit data,
        // so it can rebase over a commit that has landed.
        require(prepared.equals(current) || next.equals(current)
                || transition.kind() == NpcTrainColdTransition.Kind.RESTORE_ABORT_REBASE
                && transition(prepared).matchesCommitData(prepared, current));
        return next;
    }

    /** Completes a pending capture by writing its cold checkpoint as the stable root. */
    public static NpcActorAuthorityPolicy.State finishCapture(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State prepared, UUID operation) {
        // The stable CAPTURE_PENDING root keeps its digest, revision and location, and only its
        // execution becomes the encoded cold runtime.
        require(prepared.phase() == NpcActorAuthorityPolicy.Phase.STABLE);
        NpcTrainColdTransition transition = transition(prepared);
        require(transition.kind() == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                && transition.matchesPendingData(prepared));
        return compare(current, prepared, stable(prepared, operation, prepared.bodyDigest(),
                prepared.settingsRevision(), prepared.location(), transition.cold().encode()));
    }

    /** Seeds the CW1 root from the virtual abort intent of a CT1 root. */
    public static NpcActorAuthorityPolicy.State finishVirtualAbort(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State prepared, NpcActorAuthorityPolicy.State expectedCurrent,
            UUID operation) {
        // No kind check is made here. The seed comes from the transition's virtual-abort intent,
        // evaluated against expectedCurrent and prepared.
        NpcTrainColdTransition transition = transition(prepared);
        NpcTrainColdRuntime seed = transition.virtualAbortIntentData(expectedCurrent, prepared);
        return compare(current, prepared, stable(prepared, operation, prepared.bodyDigest(),
                prepared.settingsRevision(), prepared.location(), seed.encode()));
    }

    public static NpcActorAuthorityPolicy.State finishWorld(NpcActorAuthorityPolicy.State current,
            NpcActorAuthorityPolicy.State prepared, NpcActorAuthorityPolicy.State committed,
            String materializedDigest, long materializedRevision,
            NpcActorAuthorityPolicy.Location location, UUID operation) {
        // The materialized revision may not go backwards. For example, a prepared revision of 5
        // accepts 5 or 7 and rejects 4.
        require(prepared.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && prepared.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                && materializedRevision >= prepared.settingsRevision());
        NpcTrainColdTransition transition = transition(prepared);
        // The epoch derived from committed and prepared must equal the epoch in the world token.
        require(transition.worldEpochData(committed, prepared) == prepared.token().epoch());
        // An empty execution takes the root out of the cold journal. validTransition accepts this
        // only for a world-owned root with a non-empty digest.
        return compare(current, prepared, stable(prepared, operation, materializedDigest,
                materializedRevision, location, ""));
    }

    /** Journals a quiet runtime change on a CW1 root. */
    public static NpcActorAuthorityPolicy.State checkpointIntent(
            NpcActorAuthorityPolicy.State current, NpcActorAuthorityPolicy.State base,
            NpcTrainColdRuntime intent, UUID operation) {
        // The base must be an admitted CW1 root, and its runtime is what the intent is measured
        // against.
        require(validRoot(base) && base.execution().startsWith("CW1|"));
        NpcTrainColdRuntime old = NpcTrainColdRuntime.decode(base.execution());
        require(quietChange(old, intent));
        // The intent's runtime revision becomes the root's settings revision, while the body
        // digest and location stay the same.
        return compare(current, base, stable(base, operation, base.bodyDigest(),
                intent.revision(), base.location(), intent.encode()));
    }

    /** CT1 rebases the cold root directly to the definite virtual-abort intent. */
    public static NpcActorAuthorityPolicy.State finishVirtualAbortRoot(
            NpcActorAuthorityPolicy.State current, NpcActorAuthorityPolicy.State prepared,
            UUID operation) {
        NpcTrainColdTransition transition = transition(prepared);
        // Only a RESTORE_ABORT_REBASE whose result data matches may rebase straight to the
        // virtual-abort runtime.
        require(transition.kind() == NpcTrainColdTransition.Kind.RESTORE_ABORT_REBASE
                && transition.matchesResultData(prepared));
        NpcTrainColdRuntime intent = transition.virtualAbortData();
        return compare(current, prepared, stable(prepared, operation, prepared.bodyDigest(),
                prepared.settingsRevision(), prepared.location(), intent.encode()));
    }

    /** Journal one verified cold progress step; it never starts or performs the next segment. */
    public static NpcActorAuthorityPolicy.State checkpointProgress(
            NpcActorAuthorityPolicy.State current, NpcActorAuthorityPolicy.State base,
            NpcTrainColdProgress.Step step, UUID operation) {
        // The base runtime must equal step.before() exactly, so a step computed from stale runtime
        // state is rejected.
        require(validRoot(base) && base.execution().startsWith("CW1|")
                && NpcTrainColdRuntime.decode(base.execution()).equals(step.before())
                && NpcTrainColdProgress.change(step.before(), step.next()));
        return compare(current, base, stable(base, operation, base.bodyDigest(),
                step.next().revision(), base.location(), step.next().encode()));
    }

    /** Journals a permission change on a CW1 root. */
    public static NpcActorAuthorityPolicy.State checkpointPermission(
            NpcActorAuthorityPolicy.State current, NpcActorAuthorityPolicy.State base,
            NpcTrainColdRuntime next, UUID operation) {
        // The next runtime must be exactly the permission change that permissionChange recomputes
        // from the base runtime.
        require(validRoot(base) && base.execution().startsWith("CW1|")
                && permissionChange(NpcTrainColdRuntime.decode(base.execution()), next));
        return compare(current, base, stable(base, operation, base.bodyDigest(),
                next.revision(), base.location(), next.encode()));
    }

    private static boolean permissionChange(NpcTrainColdRuntime old, NpcTrainColdRuntime next) {
        // Rejected cases: an old revision already at Long.MAX_VALUE, an old runtime that already
        // changed permission when next keeps the same enabled flag, and simulation moving
        // backwards.
        if (old.revision() == Long.MAX_VALUE || old.permissionChanged()
                && old.enabled() == next.enabled() || next.simulation() < old.simulation()) return false;
        // Next must equal what old.permission derives from next's enabled flag and simulation, and
        // argument or arithmetic failures count as no match.
        try { return old.permission(next.enabled(), next.simulation()).equals(next); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return false; }
    }

    /**
     * A quiet change keeps capture, custody epoch, cursor, local, revision and the permission
     * flag, and lets simulation and clockRevision only grow. A cancel request is sticky, and clock
     * revision and occurrence may change only when next requests cancel. For example, simulation
     * moving from 10 to 12 with all else equal passes, while a clockRevision bump without cancel
     * fails. The status must not be WALKING_INTENT or RESTORING.
     */
    private static boolean quietChange(NpcTrainColdRuntime old, NpcTrainColdRuntime next) {
        return old.capture().equals(next.capture()) && old.custodyEpoch() == next.custodyEpoch()
                && (!old.permissionChanged() || old.enabled() == next.enabled())
                && next.permissionChanged() == old.permissionChanged()
                && next.revision() == old.revision() && next.simulation() >= old.simulation()
                && next.clockRevision() >= old.clockRevision()
                && next.cursor() == old.cursor() && next.local().equals(old.local())
                && (!old.cancelRequested() || next.cancelRequested())
                && (old.revision() == next.revision() && old.clockRevision() == next.clockRevision()
                && old.occurrence() == next.occurrence() || next.cancelRequested())
                && next.status() != NpcTrainColdRuntime.Status.WALKING_INTENT
                && next.status() != NpcTrainColdRuntime.Status.RESTORING;
    }

    /** Checks whether a root may move from old to next. */
    public static boolean validTransition(NpcActorAuthorityPolicy.State old,
            NpcActorAuthorityPolicy.State next) {
        boolean oldCold = old != null && execution(old.execution());
        boolean nextCold = next != null && execution(next.execution());
        // Moves between two non-cold states are outside this journal and pass unchecked.
        if (!oldCold && !nextCold) return true;
        // A cold next must itself be admissible, and a cold old cannot move to a null next.
        if (next == null || nextCold && !validRoot(next)) return false;
        // At this point old is null only when next is cold and valid, so a fresh cold root is
        // admitted.
        if (old == null) return nextCold;
        // An identical state is a replay and passes.
        if (old.equals(next)) return true;
        // Malformed/partial input is an admission failure, never coordinate or cause data.
        try {
            if (!oldCold) {
                // Entering the cold journal from a non-cold root is allowed only as a
                // CAPTURE_PENDING preparation of that root.
                if (!next.execution().startsWith("CT1|")) return false;
                NpcTrainColdTransition value = transition(next);
                return value.kind() == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                        && value.matchesPreparationData(old, next);
            }
            if (!validRoot(old)) return false;
            // From a CW1 root there are two moves: begin a restore as a RESTORE_PENDING CT1
            // preparation, or write another CW1 root. The CW1 root needs the same token, digest
            // and location, a fresh operation, and a quiet, permission or progress change.
            if (old.execution().startsWith("CW1|")) {
                if (next.execution().startsWith("CT1|")) {
                    NpcTrainColdTransition value = transition(next);
                    return value.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                            && value.matchesPreparationData(old, next);
                }
                return next.execution().startsWith("CW1|")
                        && old.token().equals(next.token())
                        && old.bodyDigest().equals(next.bodyDigest())
                        && old.location().equals(next.location())
                        && next.operation() != null
                        && !next.operation().equals(old.operation())
                        && (quietChange(NpcTrainColdRuntime.decode(old.execution()),
                        NpcTrainColdRuntime.decode(next.execution()))
                        || permissionChange(NpcTrainColdRuntime.decode(old.execution()),
                        NpcTrainColdRuntime.decode(next.execution()))
                        || NpcTrainColdProgress.change(NpcTrainColdRuntime.decode(old.execution()),
                        NpcTrainColdRuntime.decode(next.execution())));
            }
            NpcTrainColdTransition value = transition(old);
            // A PREPARED root may only move to its commit or abort data.
            if (old.phase() == NpcActorAuthorityPolicy.Phase.PREPARED) {
                // The commit data is tried first, and otherwise next must be a CT1 root carrying
                // this root's abort data.
                if (value.matchesCommitData(old, next)) return true;
                return next.execution().startsWith("CT1|")
                        && transition(next).matchesAbortData(old, next);
            }
            if (value.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                    && next.execution().startsWith("CT1|")) {
                // A stable RESTORE_PENDING root may jump to a RESTORE_ABORT_REBASE.
                // matchesAbortData expects a prepared root, so the PREPARED form of old is rebuilt
                // here with the transition's source token and a STABLE source phase.
                NpcActorAuthorityPolicy.State prepared = new NpcActorAuthorityPolicy.State(
                        old.token(), NpcActorAuthorityPolicy.Phase.PREPARED,
                        value.sourceToken(), NpcActorAuthorityPolicy.Phase.STABLE,
                        old.operation(), old.bodyDigest(), old.settingsRevision(),
                        old.location(), old.execution());
                NpcTrainColdTransition abort = transition(next);
                return abort.kind() == NpcTrainColdTransition.Kind.RESTORE_ABORT_REBASE
                        && abort.matchesAbortData(prepared, next);
            }
            // The remaining moves finish a stable CT1 root with a new operation on the same token.
            if (next.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                    || !old.token().equals(next.token())
                    || next.operation() == null || next.operation().equals(old.operation())
                    || next.settingsRevision() < old.settingsRevision()) return false;
            if (value.kind() == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                    || value.kind() == NpcTrainColdTransition.Kind.RESTORE_ABORT_REBASE) {
                // A finished capture must write the captured cold runtime, and a rebased restore
                // abort must write the virtual-abort runtime. In both cases digest, location and
                // revision stay unchanged.
                NpcTrainColdRuntime expectedCold = value.kind()
                        == NpcTrainColdTransition.Kind.CAPTURE_PENDING
                        ? value.cold() : value.virtualAbortData();
                return old.bodyDigest().equals(next.bodyDigest())
                        && old.location().equals(next.location())
                        && old.settingsRevision() == next.settingsRevision()
                        && expectedCold.encode().equals(next.execution());
            }
            // A stable RESTORE_PENDING or CAPTURE_ABORT_REBASE root may leave the journal only to
            // a world-owned root with an empty execution and a non-empty body digest, which is the
            // shape finishWorld writes.
            return (value.kind() == NpcTrainColdTransition.Kind.RESTORE_PENDING
                    || value.kind() == NpcTrainColdTransition.Kind.CAPTURE_ABORT_REBASE)
                    && next.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                    && next.execution().isEmpty() && !next.bodyDigest().isEmpty();
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException ignored) {
            // Arithmetic failures are also treated as inadmissible input rather than errors.
            return false;
        }
    }
}
