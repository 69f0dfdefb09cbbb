/*
 * Pairs a natural exit intent with the SHA-256 digest of the seated body, and the constructor
 * rejects anything else, so every instance holds a NATURAL intent with its natural claim and a
 * 64-digit lowercase hex digest. encode writes the digest before the intent's own encoding, and
 * decode splits into at most three fields, rebuilds the value and accepts only text that encodes
 * back exactly. matches hands the root check to NpcTrainExitUpgrade.Canonical, and nativeIdentity
 * compares a live body's actor, epoch, receipt and marker with the intent's source.
 */
package net.lorvifen.npc.core;

import java.util.Objects;
import java.util.UUID;

/**
 * The source of a natural exit kept in the root's execution as "NS1|digest|intent": the intent and
 * the SHA-256 digest of the seated body stored unchanged.
 */
public record NpcTrainNativeSource(NpcCreateLiveExitPolicy.Intent intent, String payloadDigest) {
    /** Only a natural exit with its alight claim, and a digest of 64 lowercase hex digits. */
    public NpcTrainNativeSource {
        // A null intent throws NullPointerException before its reason is read.
        Objects.requireNonNull(intent);
        // A null digest is tested before matches is called, so it ends as IllegalArgumentException
        // and not NullPointerException; uppercase hex fails the pattern.
        if (intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL || intent.natural() == null
                || payloadDigest == null || !payloadDigest.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("train_native_source");
    }

    /**
     * Compares the whole intent by equals, not only its source.
     */
    public boolean sameIntent(NpcCreateLiveExitPolicy.Intent other) { return intent.equals(other); }

    /** The root holds exactly this source for the intent's target world entity (see NpcTrainExitUpgrade.Canonical). */
    public boolean matches(NpcActorAuthorityPolicy.State root) {
        return new NpcTrainExitUpgrade.Canonical(this).matches(root);
    }

    /**
     * True for the seated body itself: the source actor at the source epoch, with the passenger
     * receipt and the exit marker of the intent, and no alight applied yet.
     */
    public boolean nativeIdentity(UUID actor, long epoch, String receipt, String marker, boolean applied) {
        // applied is tested first, so a body whose alight has been applied is refused without the
        // other comparisons; receipt and marker must equal the canonical encodings exactly, string
        // for string.
        return !applied && intent.source().actor().equals(actor) && intent.source().epoch() == epoch
                && intent.source().encode().equals(receipt) && intent.encode().equals(marker);
    }

    /**
     * The intent goes last because its encoding may contain '|', and decode's limit of 3 relies on
     * that.
     */
    public String encode() { return "NS1|" + payloadDigest + "|" + intent.encode(); }

    public static NpcTrainNativeSource decode(String text) {
        // A null text or any failure in Intent.decode or the constructor is wrapped as
        // IllegalArgumentException "train_native_source_text".
        try {
            // A limit of 3 keeps the '|' characters of the intent in the last field.
            String[] fields = text.split("\\|", 3);
            if (fields.length != 3 || !fields[0].equals("NS1")) throw new IllegalArgumentException();
            // The text holds the digest before the intent, but the constructor takes the intent
            // first.
            NpcTrainNativeSource value = new NpcTrainNativeSource(NpcCreateLiveExitPolicy.Intent.decode(fields[2]), fields[1]);
            // Text that decodes but would not be written this way, in the prefix or in the intent
            // part, is refused.
            if (!value.encode().equals(text)) throw new IllegalArgumentException();
            return value;
        } catch (RuntimeException invalid) { throw new IllegalArgumentException("train_native_source_text", invalid); }
    }
}
