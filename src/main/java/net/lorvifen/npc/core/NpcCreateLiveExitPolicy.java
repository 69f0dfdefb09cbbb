/*
 * Decides whether an NPC leaving a Create passenger seat may go on, be recovered or be finished.
 * An Intent holds the operation id, the passenger receipt being left, the reason, the settings
 * revision and an optional alight claim, and its text form is what the authority keeps as its
 * execution string. matches compares that string and the authority token with the intent.
 * recoverable also checks the entity's own epoch and receipt. completionCandidate checks the
 * settled state once the execution string is empty. The target generation is always the receipt
 * epoch plus one.
 */
package net.lorvifen.npc.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

public final class NpcCreateLiveExitPolicy {
    public enum Reason { NATURAL, FORCED, DEATH }

    public record Intent(UUID operation,
            NpcCreatePassengerPolicy.Receipt source,
            Reason reason,
            long revision,
            NpcTrainAlightClaim natural) {
        public Intent(UUID operation,
                NpcCreatePassengerPolicy.Receipt source,
                Reason reason,
                long revision) {
            this(operation, source, reason, revision, null);
        }
        public Intent {
            Objects.requireNonNull(operation);
            Objects.requireNonNull(source);
            Objects.requireNonNull(reason);
            // Rejecting an epoch of Long.MAX_VALUE keeps targetEpoch from overflowing, and the
            // exit revision may never be older than the receipt's.
            if (source.epoch() == Long.MAX_VALUE || revision < source.revision()) {
                throw new IllegalArgumentException("live_exit_epoch");
            }
            // A claim is only valid for a NATURAL exit and only when it is near the receipt's
            // seat.
            if (natural != null && (reason != Reason.NATURAL || !natural.near(source.seat()))) {
                throw new IllegalArgumentException("live_exit_natural_claim");
            }
        }

        public long targetEpoch() { return source.epoch() + 1L; }

        public String encode() {
            // The receipt goes last because its own CR1 text contains '|' separators; the claim is
            // URL-safe Base64, whose alphabet has no '|'. Without a claim the LW1 form is written.
            String value = natural == null
                    ? "LW1|" + operation + "|" + reason + "|" + revision + "|" + source.encode()
                    : "LW2|" + operation + "|" + reason + "|" + revision + "|"
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(
                            natural.encode().getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    + "|" + source.encode();
            // This is the same 2048-character limit that decode enforces, so any marker that
            // encodes can be read back.
            if (value.length() > 2048) throw new IllegalArgumentException("live_exit_marker");
            return value;
        }

        public static Intent decode(String value) {
            if (value == null || value.length() > 2048) throw new IllegalArgumentException("live_exit_marker");
            try {
                boolean modern = value.startsWith("LW2|");
                // The split limit keeps the receipt's pipes inside the last part. For example, an
                // LW1 marker splits into 5 parts, and the fifth holds all 14 CR1 fields.
                String[] parts = value.split("\\|", modern ? 6 : 5);
                if (parts.length != (modern ? 6 : 5)
                        || !parts[0].equals(modern ? "LW2" : "LW1")) throw new IllegalArgumentException();
                NpcTrainAlightClaim claim = modern
                        ? NpcTrainAlightClaim.decode(new String(Base64.getUrlDecoder().decode(parts[4]),
                                java.nio.charset.StandardCharsets.UTF_8))
                        : null;
                Intent decoded = new Intent(UUID.fromString(parts[1]),
                        NpcCreatePassengerPolicy.Receipt.decode(parts[modern ? 5 : 4]),
                        Reason.valueOf(parts[2]), Long.parseLong(parts[3]), claim);
                // Re-encoding rejects text that parses but is not canonical. For example, a
                // revision written "+5" parses to 5 and re-encodes as "5", so it fails.
                if (!decoded.encode().equals(value)) throw new IllegalArgumentException();
                return decoded;
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException("live_exit_marker", invalid);
            }
        }
    }

    private NpcCreateLiveExitPolicy() { }

    /**
     * Both values must be non-negative and the current one no larger than the saved one. With
     * saved 20, current 5 is true, while 21 or -1 is false.
     */
    public static boolean countdownContinues(int saved, int current) {
        return saved >= 0 && current >= 0 && current <= saved;
    }

    /**
     * Native-source markers are checked by their own decoder; otherwise the authority must
     * hold the world-entity target generation, either stable or prepared over the stable
     * passenger source.
     */
    public static boolean matches(Intent intent, NpcActorAuthorityPolicy.State authority) {
        // A native-source execution string hands the whole decision to NpcTrainNativeSource. This
        // branch reads no phase itself, and a string that fails to decode gives false.
        if (intent != null && authority != null && authority.execution().startsWith("NS1|")) {
            try {
                NpcTrainNativeSource source = NpcTrainNativeSource.decode(authority.execution());
                return source.sameIntent(intent) && source.matches(authority);
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }
        if (intent == null || authority == null
                || authority.phase() == NpcActorAuthorityPolicy.Phase.DELETED) return false;
        // The expected owner is the world entity at the intent's target epoch for the receipt's
        // actor.
        NpcActorAuthorityPolicy.Token target = new NpcActorAuthorityPolicy.Token(
                intent.source().actor(), intent.targetEpoch(),
                NpcActorAuthorityPolicy.Owner.WORLD_ENTITY);
        if (!authority.token().equals(target)
                || !intent.operation().equals(authority.operation())
                || !intent.encode().equals(authority.execution())
                || authority.settingsRevision() != intent.revision()) return false;
        // && binds tighter than ||, so STABLE alone is enough. PREPARED also needs a stable source
        // token that is the passenger receipt's own actor and epoch.
        return authority.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                || authority.phase() == NpcActorAuthorityPolicy.Phase.PREPARED
                && authority.sourcePhase() == NpcActorAuthorityPolicy.Phase.STABLE
                && authority.source().equals(new NpcActorAuthorityPolicy.Token(
                        intent.source().actor(), intent.source().epoch(),
                        NpcActorAuthorityPolicy.Owner.CREATE_PASSENGER));
    }

    public static boolean recoverable(Intent intent, NpcActorAuthorityPolicy.State authority,
            UUID actual, long epoch, String receipt) {
        if (!matches(intent, authority) || !intent.source().actor().equals(actual)) return false;
        // The entity may still be at the source epoch carrying the same receipt text, or at the
        // target epoch with an empty receipt string. Any other pairing is refused.
        return epoch == intent.source().epoch() && intent.source().encode().equals(receipt)
                || epoch == intent.targetEpoch() && "".equals(receipt);
    }

    public static boolean completionCandidate(Intent intent,
            NpcActorAuthorityPolicy.State authority, UUID actual, long epoch, String receipt) {
        // This check does not call matches, because it expects the execution string to be empty.
        // It needs a stable world-entity token at the target epoch, the same revision and a
        // non-empty body digest.
        return intent != null && authority != null && intent.source().actor().equals(actual)
                && authority.phase() == NpcActorAuthorityPolicy.Phase.STABLE
                && authority.token().owner() == NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                && authority.token().actor().equals(actual)
                && authority.token().epoch() == intent.targetEpoch()
                && epoch == intent.targetEpoch() && "".equals(receipt)
                && authority.execution().isEmpty()
                && authority.settingsRevision() == intent.revision()
                && !authority.bodyDigest().isEmpty();
    }
}
