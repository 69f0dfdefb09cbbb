/*
 * Records, serializes and collects certificates that each retire one natural-exit trip: the exit
 * intent, a 64-character lowercase hex fingerprint of the source body before retirement, and the
 * countdown timer at that moment. A record encodes to one "NR1|" line, and decode accepts it only
 * when re-encoding gives back the exact input. A history packs records as Base64url parts behind
 * "NH1|", joined by dots. append decodes the existing history, rejects a different record for an
 * operation already present, and drops the oldest records until the count and length limits hold.
 * rootCandidate and source test an authority state and a source snapshot against the stored
 * intent.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

/** Source receipt/body pair retiring exactly one trip. */
public record NpcTrainSourceRetirement(
        NpcCreateLiveExitPolicy.Intent intent,
        String beforeFingerprint,
        int beforeTimer
) {
    /**
     * Upper bound on one encoded record, checked before any parsing in decode.
     */
    public static final int MAX_RECORD = 4096;
    public static final int MAX_CERTIFICATES = 16;
    /**
     * Upper bound on a whole history string; append evicts old records to stay under it.
     */
    public static final int MAX_HISTORY = 32768;

    public NpcTrainSourceRetirement {
        Objects.requireNonNull(intent);
        Objects.requireNonNull(beforeFingerprint);
        // Only NATURAL exits that carry a natural payload can be retired, and the timer must be
        // zero or more, so decode can never yield a record that breaks these rules.
        if (intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL || intent.natural() == null
                || !beforeFingerprint.matches("[0-9a-f]{64}") || beforeTimer < 0) {
            throw new IllegalArgumentException("train_retirement_record");
        }
    }

    public boolean rootCandidate(NpcActorAuthorityPolicy.State current) {
        // A state qualifies only if it is STABLE for the intent's source actor, its epoch is at or
        // past the target epoch (target 7 accepts 7 or 8 and rejects 6), its body digest is
        // non-empty and its execution has no pending transport.
        return current != null && current.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && current.token().actor().equals(this.intent.source().actor())
                && current.token().epoch() >= this.intent.targetEpoch()
                && !current.bodyDigest().isEmpty()
                && !NpcActorAuthorityPolicy.pendingTransport(current.execution());
    }

    public boolean source(UUID actor, long epoch, String runtime, String receipt, boolean counted,
            String body, int timer) {
        // The snapshot must be uncounted and must match the source actor and epoch, carry the
        // encoded source as runtime and the encoded intent as receipt, and hold the pre-retirement
        // body fingerprint, with its timer continuing from beforeTimer.
        return !counted && this.intent.source().actor().equals(actor) && this.intent.source().epoch() == epoch
                && this.intent.source().encode().equals(runtime) && this.intent.encode().equals(receipt)
                && this.beforeFingerprint.equals(body)
                && NpcCreateLiveExitPolicy.countdownContinues(this.beforeTimer, timer);
    }

    public String encode() {
        // The intent comes last because decode splits with a limit of 4, so any '|' inside the
        // intent's own encoding stays in the fourth part.
        return "NR1|" + this.beforeFingerprint + '|' + this.beforeTimer + '|' + this.intent.encode();
    }

    public static NpcTrainSourceRetirement decode(String value) {
        if (value == null || value.length() > MAX_RECORD) throw new IllegalArgumentException("train_retirement_text");
        try {
            String[] parts = value.split("\\|", 4);
            if (parts.length != 4 || !parts[0].equals("NR1")) throw new IllegalArgumentException();
            NpcTrainSourceRetirement decoded = new NpcTrainSourceRetirement(
                    NpcCreateLiveExitPolicy.Intent.decode(parts[3]), parts[1], Integer.parseInt(parts[2]));
            // Rejects non-canonical text: a timer written "007" parses to 7 but re-encodes as "7",
            // so the comparison fails.
            if (!decoded.encode().equals(value)) throw new IllegalArgumentException();
            return decoded;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("train_retirement_text", exception);
        }
    }

    private static String history(List<NpcTrainSourceRetirement> values) {
        // An empty list encodes as "", not "NH1|", which matches history(String) returning an
        // empty list for "".
        if (values.isEmpty()) return "";
        StringJoiner encoded = new StringJoiner(".", "NH1|", "");
        for (NpcTrainSourceRetirement value : values) {
            encoded.add(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(value.encode().getBytes(StandardCharsets.US_ASCII)));
        }
        return encoded.toString();
    }

    public static List<NpcTrainSourceRetirement> history(String value) {
        if (value == null || value.length() > MAX_HISTORY) throw new IllegalArgumentException("train_retirement_history");
        if (value.isEmpty()) return List.of();
        try {
            if (!value.startsWith("NH1|")) throw new IllegalArgumentException();
            // The limit of -1 keeps trailing empty parts, so "NH1|x." yields an empty part that
            // fails to decode instead of being dropped silently.
            String[] parts = value.substring(4).split("\\.", -1);
            if (parts.length > MAX_CERTIFICATES) throw new IllegalArgumentException();
            ArrayList<NpcTrainSourceRetirement> result = new ArrayList<>();
            HashSet<UUID> operations = new HashSet<>();
            for (String part : parts) {
                NpcTrainSourceRetirement decoded = decode(new String(Base64.getUrlDecoder().decode(part),
                        StandardCharsets.US_ASCII));
                // Each operation may appear once; a duplicate rejects the whole history.
                if (!operations.add(decoded.intent.operation())) throw new IllegalArgumentException();
                result.add(decoded);
            }
            // Re-encoding rejects parts that decode but are not canonical, such as padded Base64,
            // because the encoder writes without padding.
            if (!history(result).equals(value)) throw new IllegalArgumentException();
            return List.copyOf(result);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("train_retirement_history", exception);
        }
    }

    public static String append(String existing, NpcTrainSourceRetirement value) {
        // The existing history is validated first, so null or malformed text throws even before
        // value is checked.
        ArrayList<NpcTrainSourceRetirement> result = new ArrayList<>(history(existing));
        Objects.requireNonNull(value);
        for (NpcTrainSourceRetirement certificate : result) {
            if (certificate.intent.operation().equals(value.intent.operation())) {
                // An identical record for the same operation returns the input unchanged, so
                // repeating an append has no effect; a different record for that operation throws.
                if (certificate.equals(value)) return existing;
                throw new IllegalArgumentException("train_retirement_history_conflict");
            }
        }
        result.add(value);
        // Evicts from index 0, the oldest entry: with 16 records stored, appending one more
        // removes the first.
        while (result.size() > MAX_CERTIFICATES || history(result).length() > MAX_HISTORY) {
            result.remove(0);
        }
        return history(result);
    }
}
