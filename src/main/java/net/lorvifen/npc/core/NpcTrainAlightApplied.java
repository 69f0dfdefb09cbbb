/*
 * Holds the outcome of one applied natural alight and checks it against later state. describe()
 * builds it from a NATURAL exit intent, storing only the intent's SHA-256 digest, the actor, the
 * epoch and the operation. bound() re-derives that digest from an expected intent and compares
 * every identifying field. continues() adds the before/after snapshot digests and the timer
 * checks. encode() and decode() give a canonical 13-field text form tagged NE1.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/**
 * Record of one applied natural alight: the digest of its intent, the before/after snapshots with
 * their timers, and the point the actor actually stands on.
 */
public record NpcTrainAlightApplied(
        UUID actor,
        long epoch,
        UUID operation,
        String intentDigest,
        String beforeDigest,
        int beforeTimer,
        String afterDigest,
        int afterTimer,
        NpcActorAuthorityPolicy.Location point
) {
    /**
     * Null actor, operation or point fails with NullPointerException; a null or malformed digest
     * fails the hash check and gives IllegalArgumentException instead.
     */
    public NpcTrainAlightApplied {
        Objects.requireNonNull(actor);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(point);
        if (epoch < 1L || !hash(intentDigest) || !hash(beforeDigest) || !hash(afterDigest)
                || beforeTimer < 0 || afterTimer < 0) {
            throw new IllegalArgumentException("alight_applied");
        }
    }

    private static boolean hash(String value) {
        // Only lowercase hex passes, which is what HexFormat.of() emits, so digest() output always
        // matches; an uppercase digest from elsewhere is rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Hashes the UTF-8 bytes of intent.encode(); the 32-byte SHA-256 result becomes exactly 64 hex
     * characters.
     */
    private static String digest(NpcCreateLiveExitPolicy.Intent intent) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(intent.encode().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Builds the record for a natural exit intent; the standing point must lie in the seat's
     * dimension.
     */
    public static NpcTrainAlightApplied describe(
            NpcCreateLiveExitPolicy.Intent intent,
            NpcActorAuthorityPolicy.Location actualStanding,
            String beforeDigest,
            int beforeTimer,
            String afterDigest,
            int afterTimer) {
        // A null intent or standing point gives IllegalArgumentException rather than
        // NullPointerException; the record constructor then checks the digests and timers passed
        // by the caller.
        if (intent == null || intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL
                || intent.natural() == null
                || actualStanding == null
                || !intent.source().seat().dimension().equals(actualStanding.dimension())) {
            throw new IllegalArgumentException("alight_applied_intent");
        }
        return new NpcTrainAlightApplied(intent.source().actor(), intent.targetEpoch(),
                intent.operation(), digest(intent), beforeDigest, beforeTimer, afterDigest,
                afterTimer, actualStanding);
    }

    public boolean bound(
            NpcCreateLiveExitPolicy.Intent expectedIntent,
            UUID expectedActor,
            long expectedEpoch,
            String nativePassenger) {
        // The stored actor must equal both expectedActor and the intent's source actor, and a null
        // or non-empty nativePassenger fails.
        return expectedIntent != null
                && expectedIntent.reason() == NpcCreateLiveExitPolicy.Reason.NATURAL
                && expectedIntent.natural() != null
                && actor.equals(expectedActor)
                && actor.equals(expectedIntent.source().actor())
                && epoch == expectedEpoch
                && epoch == expectedIntent.targetEpoch()
                && operation.equals(expectedIntent.operation())
                && intentDigest.equals(digest(expectedIntent))
                && point.dimension().equals(expectedIntent.source().seat().dimension())
                && "".equals(nativePassenger);
    }

    public boolean continues(
            NpcCreateLiveExitPolicy.Intent expectedIntent,
            UUID expectedActor,
            long expectedEpoch,
            String nativePassenger,
            String rootBeforeDigest,
            int rootBeforeTimer,
            String actualAfterDigest,
            int actualAfterTimer) {
        // For the timers, the root's before timer is passed first and the recorded before timer
        // second; for the after pair, the recorded timer is first and the observed one second.
        return bound(expectedIntent, expectedActor, expectedEpoch, nativePassenger)
                && beforeDigest.equals(rootBeforeDigest)
                && afterDigest.equals(actualAfterDigest)
                && NpcCreateLiveExitPolicy.countdownContinues(rootBeforeTimer, beforeTimer)
                && NpcCreateLiveExitPolicy.countdownContinues(afterTimer, actualAfterTimer);
    }

    public String encode() {
        // Doubles are written with Double.toHexString so every coordinate bit survives decode;
        // UUIDs are written in their lowercase toString form.
        return "NE1|" + actor + '|' + epoch + '|' + operation + '|' + intentDigest + '|'
                + beforeDigest + '|' + beforeTimer + '|' + afterDigest + '|' + afterTimer
                + '|' + point.dimension() + '|' + Double.toHexString(point.x()) + '|'
                + Double.toHexString(point.y()) + '|' + Double.toHexString(point.z());
    }

    public static NpcTrainAlightApplied decode(String value) {
        // The length is capped before splitting, so oversized input is never parsed.
        if (value == null || value.length() > 2048) {
            throw new IllegalArgumentException("alight_applied_wire");
        }
        try {
            // The -1 limit keeps trailing empty fields, so a trailing pipe gives 14 fields and
            // fails the count.
            String[] fields = value.split("\\|", -1);
            if (fields.length != 13 || !fields[0].equals("NE1")) {
                throw new IllegalArgumentException();
            }
            NpcTrainAlightApplied result = new NpcTrainAlightApplied(
                    UUID.fromString(fields[1]),
                    Long.parseLong(fields[2]),
                    UUID.fromString(fields[3]),
                    fields[4],
                    fields[5],
                    Integer.parseInt(fields[6]),
                    fields[7],
                    Integer.parseInt(fields[8]),
                    new NpcActorAuthorityPolicy.Location(fields[9],
                            Double.parseDouble(fields[10]), Double.parseDouble(fields[11]),
                            Double.parseDouble(fields[12])));
            // Re-encoding forces the canonical form: an epoch of "+5" parses to 5 but re-encodes
            // as "5", and a coordinate written "1.0" re-encodes as "0x1.0p0", so both are
            // rejected.
            if (!result.encode().equals(value)) {
                throw new IllegalArgumentException();
            }
            return result;
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("alight_applied_wire", invalid);
        }
    }
}
