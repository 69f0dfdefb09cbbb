/*
 * Guards authority over each actor with an epoch-stamped token that moves through STABLE, PREPARED
 * and DELETED phases using a prepare-then-commit-or-abort protocol. prepare builds a PREPARED
 * state one epoch above the expected token and records that token and its phase as the source.
 * commit makes the prepared token STABLE at the same epoch. abort restores the source owner and
 * phase one epoch higher still. Transitions return the current state unchanged when it already
 * equals their result, so repeats are idempotent, and they throw actor_conflict when the caller's
 * view is stale. admission compares a snapshot epoch with the stored state to decide whether
 * world-entity work may go ahead.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

public final class NpcActorAuthorityPolicy {
    private NpcActorAuthorityPolicy() {}

    public enum Owner { WORLD_ENTITY, CREATE_PASSENGER, DNPC_VIRTUAL }
    public enum Phase { STABLE, PREPARED, DELETED }
    /**
     * Results of admission; allowed accepts only LEGACY and CURRENT.
     */
    public enum Admission { LEGACY, CURRENT, UNKNOWN_EPOCH, STALE_EPOCH, OTHER_OWNER, PENDING, DELETED }

    /**
     * The epoch is never negative. A PREPARED state needs an epoch exactly one above its source's
     * epoch.
     */
    public record Token(UUID actor, long epoch, Owner owner) {
        public Token {
            Objects.requireNonNull(actor, "actor");
            Objects.requireNonNull(owner, "owner");
            if (epoch < 0) throw new IllegalArgumentException("actor_epoch");
        }
    }

    /**
     * The dimension must be a lowercase namespace:path id of at most 256 chars, such as a:b/c.
     * Each coordinate must be finite and within ±30,000,000.
     */
    public record Location(String dimension, double x, double y, double z) {
        public Location {
            if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000.0 || Math.abs(y) > 30_000_000.0 || Math.abs(z) > 30_000_000.0) {
                throw new IllegalArgumentException("actor_location");
            }
        }
    }

    public record State(Token token, Phase phase, Token source, Phase sourcePhase,
        UUID operation, String bodyDigest, long settingsRevision, Location location,
        String execution) {
        /**
         * Convenience constructor that sets execution to the empty string.
         */
        public State(Token token, Phase phase, Token source, Phase sourcePhase,
            UUID operation, String bodyDigest, long settingsRevision, Location location
        ) {
            this(token, phase, source, sourcePhase, operation, bodyDigest, settingsRevision,
                location, "");
        }
        public State {
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(location, "location");
            if (execution == null || execution.length() > 2048) throw new IllegalArgumentException("actor_execution");
            // bodyDigest is either empty or exactly 64 lowercase hex digits, and settingsRevision
            // is non-negative.
            if (settingsRevision < 0 || bodyDigest == null || !(bodyDigest.isEmpty()
                || bodyDigest.matches("[0-9a-f]{64}"))) throw new IllegalArgumentException("actor_record");
            // A PREPARED state must name a non-PREPARED source for the same actor with epoch
            // exactly source+1, an operation and a body digest. A source epoch of Long.MAX_VALUE
            // is refused so that the +1 cannot overflow.
            if (phase == Phase.PREPARED) {
                if (source == null || sourcePhase == null || sourcePhase == Phase.PREPARED
                    || !source.actor().equals(token.actor()) || source.epoch() == Long.MAX_VALUE
                    || token.epoch() != source.epoch() + 1L || operation == null
                    || bodyDigest.isEmpty()) {
                    throw new IllegalArgumentException("actor_prepare");
                }
            } else if (source != null || sourcePhase != null) {
                throw new IllegalArgumentException("actor_source");
            }
            // A STABLE actor owned by anything other than WORLD_ENTITY must carry a body digest.
            if (phase == Phase.STABLE && token.owner() != Owner.WORLD_ENTITY && bodyDigest.isEmpty()) {
                throw new IllegalArgumentException("actor_body");
            }
        }
    }

    /**
     * Checks run in a fixed order: a negative snapshot is stale; with no state, epoch 0 is LEGACY
     * and anything else is unknown; an identity mismatch throws; DELETED and pending work come
     * before the owner test; finally the epochs are compared. For example, a stable world-entity
     * state at epoch 3 gives CURRENT for snapshot 3 and STALE_EPOCH for snapshot 2.
     */
    public static Admission admission(State state, UUID actor, long snapshotEpoch) {
        if (snapshotEpoch < 0) return Admission.STALE_EPOCH;
        if (state == null) return snapshotEpoch == 0L ? Admission.LEGACY : Admission.UNKNOWN_EPOCH;
        if (!state.token().actor().equals(actor)) throw new IllegalArgumentException("actor_identity");
        if (state.phase() == Phase.DELETED) return Admission.DELETED;
        if (state.phase() == Phase.PREPARED || pendingTransport(state.execution())) return Admission.PENDING;
        if (state.token().owner() != Owner.WORLD_ENTITY) return Admission.OTHER_OWNER;
        return snapshotEpoch == state.token().epoch()
            ? Admission.CURRENT : Admission.STALE_EPOCH;
    }

    public static boolean allowed(Admission result) {
        return result == Admission.LEGACY || result == Admission.CURRENT;
    }

    /**
     * Prefix test on the execution string. It covers the three exit-request prefixes of
     * pendingExitRequest plus LW1, LW2 and NS1, along with strings that
     * NpcTrainColdJournal.execution accepts.
     */
    public static boolean pendingTransport(String execution) {
        return NpcTrainColdJournal.execution(execution) || execution != null
            && (execution.startsWith("LW1|") || execution.startsWith("LW2|")
                || execution.startsWith("NS1|") || execution.startsWith("NX1|")
                || execution.startsWith("NF1|") || execution.startsWith("EX1|"));
    }

    /**
     * Overload that carries over the current execution string, or "" when there is no current
     * state.
     */
    public static State prepare(State current, Token expected, Owner target, UUID operation,
        String digest, long revision, Location location, boolean restoreDeleted
    ) {
        return prepare(current, expected, target, operation, digest, revision, location,
            restoreDeleted, current == null ? "" : current.execution());
    }

    public static State prepare(State current, Token expected, Owner target, UUID operation,
        String digest, long revision, Location location, boolean restoreDeleted,
        String execution
    ) {
        coldGuard(current, execution);
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(operation, "operation");
        // Replaying an identical prepare against the PREPARED state it produced returns that state
        // unchanged.
        if (current != null && current.phase() == Phase.PREPARED
            && current.source().equals(expected) && current.token().owner() == target
            && operation.equals(current.operation()) && digest.equals(current.bodyDigest())
            && revision == current.settingsRevision() && location.equals(current.location())
            && execution.equals(current.execution())) {
            return current;
        }
        // restoreDeleted requires the source to be DELETED, which undeletes it; otherwise the
        // source must be STABLE.
        requireExpected(current, expected, restoreDeleted ? Phase.DELETED : Phase.STABLE);
        // For example, an expected epoch of 4 yields a prepared epoch of 5. addExact throws
        // ArithmeticException at Long.MAX_VALUE.
        return new State(new Token(expected.actor(), Math.addExact(expected.epoch(), 1L), target),
            Phase.PREPARED, expected, restoreDeleted ? Phase.DELETED : Phase.STABLE, operation,
            digest, revision, location, execution);
    }

    /**
     * Commit keeps the prepared epoch: prepared epoch 5 becomes STABLE epoch 5 with the source
     * fields cleared.
     */
    public static State commit(State current, State prepared) {
        coldGuard(current, prepared.execution());
        requirePrepared(prepared);
        State result = new State(prepared.token(), Phase.STABLE, null, null,
            prepared.operation(), prepared.bodyDigest(), prepared.settingsRevision(),
            prepared.location(), prepared.execution());
        // If the commit has already been applied, current is returned. Otherwise current must
        // still be exactly the prepared state.
        if (result.equals(current)) return current;
        if (!prepared.equals(current)) throw new IllegalStateException("actor_conflict");
        return result;
    }

    public static State abort(State current, State prepared) {
        return abort(current, prepared, prepared.bodyDigest(), prepared.settingsRevision(),
            prepared.location());
    }

    public static State abort(State current, State prepared, String digest, long revision,
        Location location
    ) {
        return abort(current, prepared, digest, revision, location, prepared.execution());
    }

    /**
     * Rolls back to the source owner and phase but bumps the epoch again. For example, source
     * epoch 4 and prepared epoch 5 give epoch 6, so admission reports snapshots taken at 4 or 5 as
     * STALE_EPOCH.
     */
    public static State abort(State current, State prepared, String digest, long revision,
        Location location, String execution
    ) {
        requirePrepared(prepared);
        coldGuard(current, prepared.execution());
        // A prepared state whose execution is an exit request cannot be aborted.
        if (pendingExitRequest(prepared.execution())) {
            throw new IllegalStateException("actor_priority_pending");
        }
        State result = new State(new Token(prepared.token().actor(),
                Math.addExact(prepared.token().epoch(), 1L), prepared.source().owner()),
            prepared.sourcePhase(), null, null, prepared.operation(), digest, revision,
            location, execution);
        if (result.equals(current)) return current;
        if (!prepared.equals(current)) throw new IllegalStateException("actor_conflict");
        return result;
    }

    /**
     * Moves a STABLE token to DELETED at epoch+1 with the same owner, keeping the current
     * execution string.
     */
    public static State retire(State current, Token expected, UUID operation, String digest,
        long revision, Location location
    ) {
        Objects.requireNonNull(operation, "operation");
        State result = new State(new Token(expected.actor(), Math.addExact(expected.epoch(), 1L), expected.owner()),
            Phase.DELETED, null, null, operation, digest, revision, location,
            current == null ? "" : current.execution());
        // The idempotent check runs before requireExpected, so a repeated retire succeeds even
        // though current is then DELETED rather than STABLE.
        if (result.equals(current)) return current;
        requireExpected(current, expected, Phase.STABLE);
        return result;
    }

    public static boolean pendingExitRequest(String execution) {
        return execution != null && (execution.startsWith("NX1|")
            || execution.startsWith("NF1|") || execution.startsWith("EX1|"));
    }

    /**
     * Throws if either the new execution or the current one is accepted by
     * NpcTrainColdJournal.execution.
     */
    private static void coldGuard(State current, String execution) {
        if (NpcTrainColdJournal.execution(execution)
            || current != null && NpcTrainColdJournal.execution(current.execution())) {
            throw new IllegalStateException("actor_cold_requires_typed_transition");
        }
    }

    /**
     * With no current state, only a STABLE, epoch-0, WORLD_ENTITY token is accepted, which mirrors
     * LEGACY admission. An existing state must match the phase and token exactly and must have no
     * pending exit request.
     */
    private static void requireExpected(State current, Token expected, Phase phase) {
        coldGuard(current, "");
        if (current == null) {
            if (phase != Phase.STABLE || expected.epoch() != 0L
                || expected.owner() != Owner.WORLD_ENTITY) {
                throw new IllegalStateException("actor_unknown");
            }
        } else if (current.phase() != phase || !current.token().equals(expected)
            || pendingExitRequest(current.execution())) {
            throw new IllegalStateException("actor_conflict");
        }
    }

    /**
     * Rewrites the digest, revision, location, execution and operation of a STABLE state without
     * changing its token. expected must equal current field for field; a null current fails that
     * test before current is dereferenced.
     */
    public static State checkpoint(State current, State expected, String digest,
        long revision, Location location, String execution, UUID operation
    ) {
        coldGuard(current, execution);
        Objects.requireNonNull(expected, "expected");
        // settingsRevision may stay the same or rise but never go backward.
        if (!expected.equals(current) || current.phase() != Phase.STABLE
            || revision < current.settingsRevision() || pendingExitRequest(current.execution())) {
            throw new IllegalStateException("actor_conflict");
        }
        return new State(current.token(), Phase.STABLE, null, null, Objects.requireNonNull(operation),
            digest, revision, location, execution);
    }

    private static void requirePrepared(State state) {
        if (state == null || state.phase() != Phase.PREPARED) {
            throw new IllegalArgumentException("actor_prepare");
        }
    }
}
