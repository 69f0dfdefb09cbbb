/*
 * Describes one move of an NPC's authority between a live world entity and the cold virtual
 * runtime, and derives the authority state for each step of a prepare, commit or abort chain. A
 * capture or restore starts as a pending intent: preparationData turns it into a PREPARED state
 * and commitData turns that into a STABLE one, while an abort intent made from a pending one
 * returns authority to the source owner two epochs on. Each derived state embeds this transition's
 * canonical text as its execution, so later steps can decode it and recover the intent. The
 * matches* methods rebuild the expected state and compare it with the stored one.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

public record NpcTrainColdTransition(Kind kind, NpcTrainColdRuntime cold, UUID operation,
                                     String preparedBodyDigest, String resultBodyDigest,
                                     long resultRevision) {
    /**
     * Upper bound on the encoded text; encode and decode both reject longer strings, which also
     * caps the length of the embedded cold runtime encoding.
     */
    public static final int MAX_TEXT = 2048;

    /**
     * Pending kinds are the prepare and commit intents; the abort-rebase kinds undo a pending one
     * and carry the actual abort body digest and revision.
     */
    public enum Kind { CAPTURE_PENDING, CAPTURE_ABORT_REBASE, RESTORE_PENDING, RESTORE_ABORT_REBASE }

    public NpcTrainColdTransition {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(cold);
        Objects.requireNonNull(operation);
        // Both digests must be exactly 64 lowercase hex characters, checked before any binding
        // rule.
        hash(preparedBodyDigest);
        hash(resultBodyDigest);
        // An abort may record a newer revision than the cold runtime it was built from, never an
        // older one.
        if (resultRevision < cold.revision()) throw new IllegalArgumentException("cold_transition_revision");
        boolean capture = kind == Kind.CAPTURE_PENDING || kind == Kind.CAPTURE_ABORT_REBASE;
        boolean pending = kind == Kind.CAPTURE_PENDING || kind == Kind.RESTORE_PENDING;
        // A capture must match its cold capture record; a restore must use a different operation id.
        if (capture && (cold.custodyEpoch() != cold.capture().expectedVirtualEpoch()
                || cold.revision() != cold.capture().revision()
                || !cold.local().equals(cold.capture().local())
                || !operation.equals(cold.capture().capture())) || !capture && operation.equals(cold.capture().capture())
                || pending && (resultRevision != cold.revision() || (kind == Kind.CAPTURE_PENDING
                && !preparedBodyDigest.equals(resultBodyDigest)))) {
            throw new IllegalArgumentException("cold_transition_binding");
        }
        // Reject source epochs that would overflow across the whole token chain.
        long source = capture ? cold.capture().sourceEpoch() : cold.custodyEpoch();
        // Capture keeps three epochs of headroom beyond the source and restore keeps two, so the
        // source+1 and source+2 sums in preparedToken and resultToken cannot overflow; e.g. a
        // restore with custody epoch Long.MAX_VALUE - 1 is rejected.
        try { Math.addExact(source, capture ? 3L : 2L); } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("cold_transition_generation", overflow);
        }
    }

    private static void hash(String value) { if (value == null || !value.matches("[0-9a-f]{64}")) {
        throw new IllegalArgumentException("cold_transition_digest"); } }
    private boolean capture() { return kind == Kind.CAPTURE_PENDING || kind == Kind.CAPTURE_ABORT_REBASE; }
    public boolean pending() { return kind == Kind.CAPTURE_PENDING || kind == Kind.RESTORE_PENDING; }
    /**
     * For a capture the source owner is the world entity at the capture record's source epoch; for
     * a restore it is the virtual runtime at the custody epoch.
     */
    public NpcActorAuthorityPolicy.Token sourceToken() {
        return new NpcActorAuthorityPolicy.Token(cold.capture().actor(), capture() ? cold.capture().sourceEpoch()
                : cold.custodyEpoch(), capture() ? NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                : NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL);
    }
    /**
     * Hands authority to the other owner one epoch later; e.g. a capture from world epoch 5
     * prepares a virtual token at epoch 6.
     */
    public NpcActorAuthorityPolicy.Token preparedToken() {
        NpcActorAuthorityPolicy.Token source = sourceToken();
        return new NpcActorAuthorityPolicy.Token(source.actor(), source.epoch() + 1L,
                capture() ? NpcActorAuthorityPolicy.Owner.DNPC_VIRTUAL
                        : NpcActorAuthorityPolicy.Owner.WORLD_ENTITY);
    }
    /**
     * A pending transition's result is its prepared token; an abort lands back at the source owner
     * two epochs on, e.g. world 5, then prepared virtual 6, then aborted world 7, so the aborted
     * token never equals the source or prepared one.
     */
    public NpcActorAuthorityPolicy.Token resultToken() {
        return pending() ? preparedToken() : new NpcActorAuthorityPolicy.Token(sourceToken().actor(),
                sourceToken().epoch() + 2L, sourceToken().owner());
    }
    /**
     * Accepted only when the capture record names this trip and the cold cursor still equals the
     * trip walk's cursor; the operation is the capture record's own id, as the constructor
     * requires for captures.
     */
    public static NpcTrainColdTransition captureIntent(NpcTrainColdRuntime cold, NpcTrainTripRuntime source,
                                                       String fullBodyDigest) {
        if (!cold.capture().refersTo(source) || cold.cursor() != source.trip().walk().cursor()) {
            throw new IllegalArgumentException("cold_transition_capture_cursor");
        }
        return new NpcTrainColdTransition(Kind.CAPTURE_PENDING, cold, cold.capture().capture(),
                fullBodyDigest, fullBodyDigest, cold.revision());
    }
    /**
     * The caller supplies the operation id, and the constructor rejects the capture record's id
     * for a restore.
     */
    public static NpcTrainColdTransition restoreIntent(NpcTrainColdRuntime cold, UUID operation,
                                                       String fullBodyDigest) {
        return new NpcTrainColdTransition(Kind.RESTORE_PENDING, cold, operation,
                fullBodyDigest, fullBodyDigest, cold.revision());
    }
    /**
     * Unlike restoreIntent, the body may change during the restore: the prepared digest must match
     * the virtual source state, while the result digest is what the prepared state records.
     */
    public static NpcTrainColdTransition restoreMaterializationIntent(NpcTrainColdRuntime cold, UUID operation,
                                                                       String sourceDigest, String resultDigest) {
        return new NpcTrainColdTransition(Kind.RESTORE_PENDING, cold, operation, sourceDigest, resultDigest,
                cold.revision());
    }
    /**
     * RESTORE_PENDING yields the materialized result digest; the other kinds yield the prepared
     * digest.
     */
    public String pendingBodyDigest() {
        return kind == Kind.RESTORE_PENDING ? resultBodyDigest : preparedBodyDigest;
    }
    /**
     * Keeps the cold runtime, operation and prepared digest so pendingIntent can link the abort to
     * its pending record; the constructor rejects a currentRevision below the cold revision.
     */
    public NpcTrainColdTransition abortIntent(String actualAbortBodyDigest, long currentRevision) {
        if (!pending()) throw new IllegalStateException("cold_transition_already_abort");
        return new NpcTrainColdTransition(capture() ? Kind.CAPTURE_ABORT_REBASE : Kind.RESTORE_ABORT_REBASE,
                cold, operation, preparedBodyDigest, actualAbortBodyDigest, currentRevision);
    }
    // Recovers the pending transition that an abort rebases, from the prepared state's execution text.
    private NpcTrainColdTransition pendingIntent(NpcActorAuthorityPolicy.State prepared) {
        if (pending()) return this;
        if (prepared == null || !prepared.execution().startsWith("CT1|")) {
            throw new IllegalStateException("cold_transition_prepare");
        }
        NpcTrainColdTransition before = decode(prepared.execution());
        // The abort must name a pending record of the same direction with the same cold runtime,
        // operation and prepared digest; the result digest and revision are free to differ.
        if (!before.pending() || before.capture() != capture() || !before.cold.equals(cold)
                || !before.operation.equals(operation)
                || !before.preparedBodyDigest.equals(preparedBodyDigest)) {
            throw new IllegalStateException("cold_transition_prepare");
        }
        return before;
    }
    public NpcActorAuthorityPolicy.State preparationData(NpcActorAuthorityPolicy.State source,
                                                         NpcActorAuthorityPolicy.Location at) {
        if (!pending()) throw new IllegalStateException("cold_transition_not_pending");
        // A missing source state is allowed only for a capture whose source world epoch is 0.
        if (source == null) {
            if (!capture() || sourceToken().epoch() != 0L) {
                throw new IllegalStateException("cold_transition_source");
            }
        } else if (source.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || !source.token().equals(sourceToken()) || source.settingsRevision() > cold.revision()
                || capture() && NpcActorAuthorityPolicy.pendingTransport(source.execution())) {
            throw new IllegalStateException("cold_transition_source");
        }
        // A restore also needs a source state that the cold runtime refers to and that carries the
        // prepared digest.
        if (!capture() && (!cold.refersTo(source) || !preparedBodyDigest.equals(source.bodyDigest()))) {
            throw new IllegalStateException("cold_transition_source");
        }
        // The PREPARED state keeps a link to the STABLE source token for later matching, and
        // embeds encode() so later steps can recover this intent.
        return new NpcActorAuthorityPolicy.State(preparedToken(), NpcActorAuthorityPolicy.Phase.PREPARED,
                sourceToken(), NpcActorAuthorityPolicy.Phase.STABLE, operation, pendingBodyDigest(),
                cold.revision(), at, encode());
    }
    public NpcActorAuthorityPolicy.State commitData(NpcActorAuthorityPolicy.State prepared) {
        if (!pending() || prepared == null || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                || !matchesPendingData(prepared)) {
            throw new IllegalStateException("cold_transition_prepare");
        }
        // Commit keeps every field of the prepared state, including location and execution text,
        // and only clears the source link and marks it STABLE.
        return new NpcActorAuthorityPolicy.State(prepared.token(), NpcActorAuthorityPolicy.Phase.STABLE,
                null, null, prepared.operation(), prepared.bodyDigest(),
                prepared.settingsRevision(), prepared.location(), prepared.execution());
    }
    public NpcActorAuthorityPolicy.State abortData(NpcActorAuthorityPolicy.State prepared,
                                                   NpcActorAuthorityPolicy.Location at) {
        // The prepared state is checked against the pending record decoded from its own execution
        // text, not against this abort.
        if (pending() || prepared == null || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                || !pendingIntent(prepared).matchesPendingData(prepared)) {
            throw new IllegalStateException("cold_transition_abort");
        }
        // The aborted state embeds the abort's own encoding, which is what matchesResultData and
        // matchesAbortData compare against.
        return new NpcActorAuthorityPolicy.State(resultToken(), NpcActorAuthorityPolicy.Phase.STABLE,
                null, null, operation, resultBodyDigest, resultRevision, at, encode());
    }

    public boolean matchesResultData(NpcActorAuthorityPolicy.State root) {
        // Compares every field abortData sets except location, so a stored aborted state can be
        // checked without knowing where the abort happened.
        return !pending() && root != null && root.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && root.token().equals(resultToken()) && operation.equals(root.operation())
                && resultBodyDigest.equals(root.bodyDigest()) && resultRevision == root.settingsRevision()
                && encode().equals(root.execution());
    }
    public boolean matchesPendingData(NpcActorAuthorityPolicy.State root) {
        // Prepared and committed states both pass these checks, since both carry the prepared
        // token, pending digest, cold revision and this exact encoding.
        if (!pending() || root == null || !root.token().equals(preparedToken())
            || !operation.equals(root.operation()) || !root.bodyDigest().equals(pendingBodyDigest())
            || root.settingsRevision() != cold.revision() || !root.execution().equals(encode())) {
            return false;
        }
        // A STABLE (committed) state passes here; a PREPARED one must also link back to the STABLE
        // source token.
        return root.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                || root.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                && root.source().equals(sourceToken())
                && root.sourcePhase() == NpcActorAuthorityPolicy.Phase.STABLE;
    }
    public boolean matchesPreparationData(NpcActorAuthorityPolicy.State source,
                                          NpcActorAuthorityPolicy.State prepared) {
        if (!pending() || prepared == null || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                || !matchesPendingData(prepared)) {
            return false;
        }
        // Same source rules as preparationData, answered as a boolean instead of an exception.
        if (source == null) {
            if (!capture() || sourceToken().epoch() != 0L) {
                return false;
            }
        } else if (source.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || !source.token().equals(sourceToken()) || source.settingsRevision() > cold.revision()) {
            return false;
        }
        if (!capture() && (!cold.refersTo(source) || !preparedBodyDigest.equals(source.bodyDigest()))) {
            return false;
        }
        try {
            // Rebuilds the prepared state at its recorded location and demands exact equality; an
            // exception, such as a pending transport on a capture source, counts as a mismatch.
            return preparationData(source, prepared.location()).equals(prepared);
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException conflict) {
            return false;
        }
    }
    public boolean matchesCommitData(NpcActorAuthorityPolicy.State prepared,
                                     NpcActorAuthorityPolicy.State committed) {
        if (!pending() || prepared == null || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                || !matchesPendingData(prepared) || !matchesPendingData(committed)) {
            return false;
        }
        try {
            // Passes only when committed equals the prepared state with its source link cleared
            // and its phase set to STABLE.
            return commitData(prepared).equals(committed);
        } catch (IllegalArgumentException | IllegalStateException conflict) {
            return false;
        }
    }
    public boolean matchesAbortData(NpcActorAuthorityPolicy.State prepared,
                                    NpcActorAuthorityPolicy.State aborted) {
        if (pending() || prepared == null || prepared.phase() != NpcActorAuthorityPolicy.Phase.PREPARED
                || !pendingIntent(prepared).matchesPendingData(prepared) || aborted == null
                || !aborted.token().equals(resultToken())
                || aborted.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                || !operation.equals(aborted.operation())
                || !aborted.bodyDigest().equals(resultBodyDigest)
                || aborted.settingsRevision() != resultRevision
                || !aborted.execution().equals(encode())) {
            return false;
        }
        try {
            // After the field checks above, the rebuild also compares the cleared source fields
            // and uses the aborted state's own location.
            return abortData(prepared, aborted.location()).equals(aborted);
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException conflict) {
            return false;
        }
    }

    public long worldEpochData(NpcActorAuthorityPolicy.State prepared,
                               NpcActorAuthorityPolicy.State result) {
        // The chain ends under world authority in these two cases: an aborted capture returns to
        // the world at source+2, and a committed restore hands it to the world at custody+1; any
        // other kind or mismatch throws.
        if (kind == Kind.CAPTURE_ABORT_REBASE && matchesAbortData(prepared, result)
                || kind == Kind.RESTORE_PENDING && matchesCommitData(prepared, result)) {
            return result.token().epoch();
        }
        throw new IllegalStateException("cold_transition_world_chain");
    }
    public NpcTrainColdRuntime virtualAbortIntentData(NpcActorAuthorityPolicy.State prepared,
                                                      NpcActorAuthorityPolicy.State aborted) {
        if (kind != Kind.RESTORE_ABORT_REBASE || !matchesAbortData(prepared, aborted)) {
            throw new IllegalStateException("cold_transition_virtual_chain");
        }
        return virtualAbortData();
    }
    NpcTrainColdRuntime virtualAbortData() {
        if (kind != Kind.RESTORE_ABORT_REBASE) {
            throw new IllegalStateException("cold_transition_virtual_chain");
        }
        // A revision that moved between intent and abort forces a cancel, as does an earlier
        // cancel request.
        boolean cancel = cold.cancelRequested() || resultRevision != cold.revision();
        // Custody moves to the aborted token's epoch (custody+2) and the revision to the abort
        // revision; status becomes CANCEL_PENDING on cancel, else WAIT_GEOMETRY when enabled, else
        // PAUSED.
        return new NpcTrainColdRuntime(cold.capture(), resultToken().epoch(), resultRevision,
                cold.enabled(), cancel, cold.clockRevision(), cold.occurrence(), cold.simulation(),
                cold.cursor(), cold.local(), cancel ? NpcTrainColdRuntime.Status.CANCEL_PENDING
                : cold.enabled() ? NpcTrainColdRuntime.Status.WAIT_GEOMETRY
                : NpcTrainColdRuntime.Status.PAUSED, cold.permissionChanged());
    }
    /**
     * The cold runtime goes last, so any '|' in its own text stays in the final field.
     */
    public String encode() {
        String text = "CT1|" + kind + "|" + operation + "|" + preparedBodyDigest + "|"
                + resultBodyDigest + "|" + resultRevision + "|" + cold.encode();
        if (text.length() > MAX_TEXT) throw new IllegalArgumentException("cold_transition_length");
        return text;
    }
    public static NpcTrainColdTransition decode(String text) {
        if (text == null || text.length() > MAX_TEXT) throw new IllegalArgumentException("cold_transition_text");
        try {
            // The limit of 7 keeps any '|' in the cold runtime text inside the last field.
            String[] fields = text.split("\\|", 7);
            if (fields.length != 7 || !fields[0].equals("CT1")) throw new IllegalArgumentException();
            // Building the record reruns every constructor check, so decoded text must obey the
            // same binding rules as a new transition.
            NpcTrainColdTransition value = new NpcTrainColdTransition(Kind.valueOf(fields[1]),
                    NpcTrainColdRuntime.decode(fields[6]), UUID.fromString(fields[2]), fields[3],
                    fields[4], Long.parseLong(fields[5]));
            // Only canonical encodings are accepted.
            if (!value.encode().equals(text)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) {
            // Parse, enum, UUID, binding and canonical-form failures are all rewrapped under one
            // message; e.g. a revision written as 05 parses to 5, re-encodes as 5, and is
            // rejected.
            throw new IllegalArgumentException("cold_transition_text", invalid);
        }
    }
}
