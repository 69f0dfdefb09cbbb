/*
 * Checks whether an authority root's canonical body bytes and an entity's current body agree on a
 * completed train exit. It returns a Plan with the newest history entry and the canonical history
 * text, or null. The root must be stable, owned by the world entity and free of any pending
 * execution. Its body digest must equal the SHA-256 hex of the bytes. Only the newest history
 * entry is compared. The current body must either already match the canonical one or still hold
 * that entry's receipt with a history that projects onto the canonical one.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainAlightApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.minecraft.nbt.CompoundTag;

final class NpcTrainExitFinalizationData {
    record Plan(NpcTrainExitEffectHistory.Entry entry, String history) {
    }

    private NpcTrainExitFinalizationData() {
    }

    /**
     * Hex SHA-256, the same form as the root's body digest.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static Plan verify(
        NpcActorAuthorityPolicy.State root,
        byte[] canonicalBytes,
        CompoundTag actual) {
        if (root == null
            || canonicalBytes == null
            || actual == null
            || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
            || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
            || !root.execution().isEmpty()
            || !root.bodyDigest().equals(digest(canonicalBytes))) {
            return null;
        }
        try {
            CompoundTag canonical = NpcActorAuthorityService.decode(canonicalBytes);
            // A canonical body that still carries an exit marker or an alight receipt, even an
            // empty one, is not finalized.
            if (canonical.get("LorvifenNpcCreateLiveExit") != null
                || canonical.get("LorvifenNpcTrainAlightApplied") != null) {
                return null;
            }
            String history = NpcTrainExitHistoryNbt.text(canonical);
            List<NpcTrainExitEffectHistory.Entry> entries =
                NpcTrainExitEffectHistory.history(history);
            // An empty history has no entry to finalize.
            if (entries.isEmpty()) {
                return null;
            }
            NpcTrainExitEffectHistory.Entry entry = entries.get(entries.size() - 1);
            NpcTrainExitOperation.Source source = entry.source();
            NpcCreateLiveExitPolicy.Intent intent = source.intent();
            // The root's actor, epoch and settings revision must match the newest entry. Both
            // bodies must also pass the post-exit identity and authority check for its source.
            if (!root.token().actor().equals(entry.actor())
                || root.token().epoch() != intent.targetEpoch()
                || root.settingsRevision() != intent.revision()
                || !NpcTrainExitBodies.afterIdentity(canonical, source)
                || !NpcTrainExitBodies.afterIdentity(actual, source)) {
                return null;
            }
            NpcTrainExitBodies.Proof reference =
                NpcTrainExitBodies.semantic(canonical, source);
            NpcTrainExitBodies.Proof current =
                NpcTrainExitBodies.semantic(actual, source);
            // "NE1|" entries decode as alight receipts and the rest as effect receipts. Either
            // way, only the after-timer is used.
            int timer = entry.receipt().startsWith("NE1|")
                ? NpcTrainAlightApplied.decode(entry.receipt()).afterTimer()
                : NpcTrainExitEffectApplied.decode(entry.receipt()).afterTimer();
            // The canonical fingerprint must equal both the entry's normalized after-fingerprint
            // and the current body's fingerprint. Both countdowns must continue from the entry's
            // timer.
            if (!entry.normalizedAfterFingerprint().equals(reference.fingerprint())
                || !reference.fingerprint().equals(current.fingerprint())
                || !NpcCreateLiveExitPolicy.countdownContinues(
                    timer, reference.countdown())
                || !NpcCreateLiveExitPolicy.countdownContinues(timer, current.countdown())) {
                return null;
            }
            String pending = NpcTrainExitBodies.text(actual, "LorvifenNpcTrainAlightApplied");
            if (pending.isEmpty()) {
                // With no pending receipt, the current body must lack both tags entirely, so a
                // present empty string is rejected. Its history tag must equal the canonical one
                // exactly.
                return actual.get("LorvifenNpcCreateLiveExit") == null
                    && actual.get("LorvifenNpcTrainAlightApplied") == null
                    && Objects.equals(
                        actual.get("LorvifenNpcTrainExitHistory"),
                        canonical.get("LorvifenNpcTrainExitHistory"))
                    ? new Plan(entry, history)
                    : null;
            }
            // A pending receipt must be the newest entry's receipt, character for character.
            if (!pending.equals(entry.receipt())) {
                return null;
            }
            // A legacy "NE1|" receipt is checked against the natural-body proof. Other receipts
            // only need to be bound to the source.
            if (pending.startsWith("NE1|")) {
                NpcTrainAlightApplied receipt = NpcTrainAlightApplied.decode(pending);
                NpcTrainExitBodies.Proof legacy =
                    NpcTrainExitBodies.legacyNatural(actual, source);
                if (!receipt.afterDigest().equals(legacy.fingerprint())
                    || !NpcCreateLiveExitPolicy.countdownContinues(
                        receipt.afterTimer(), legacy.countdown())) {
                    return null;
                }
            } else if (!NpcTrainExitEffectApplied.decode(pending).sourceBound(source)) {
                return null;
            }
            // finalizationProjection decides whether the current history text leads to the
            // canonical history for this entry.
            return NpcTrainExitEffectHistory.finalizationProjection(
                    NpcTrainExitHistoryNbt.text(actual), history, entry)
                ? new Plan(entry, history)
                : null;
        } catch (IOException | RuntimeException invalid) {
            return null;
        }
    }

}
