/*
 * Keeps each NPC's train-exit history tag alongside the entity and turns a frozen after-exit body
 * into a finalized one. read and write move a copy of the history tag between saved NBT and a
 * weak-keyed map. prepare handles the current operation and preparePrevious one whose receipt
 * digest was already recorded; both validate the pending applied receipt against the body. plan
 * then builds a clean body with the receipt and live-exit tags removed and one history entry
 * appended. finalizationProjection later checks that a candidate body is either that clean body or
 * the same state with the receipt still pending.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainAlightApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Store for typed train-exit history. */
final class NpcTrainExitHistoryNbt {
    static final String KEY = "LorvifenNpcTrainExitHistory";
    /**
     * Weak keys let a discarded NPC fall out of the map without an explicit remove; the
     * synchronized wrapper guards each individual get, put and remove.
     */
    private static final Map<LorvifenNpcEntity, Tag> DATA = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());

    private NpcTrainExitHistoryNbt() {}

    /**
     * A missing tag clears any earlier entry instead of leaving stale history; a present one is
     * copied so later edits to body don't reach the map.
     */
    static void read(LorvifenNpcEntity npc, CompoundTag body) {
        Tag raw = body.get(KEY);
        if (raw == null) DATA.remove(npc); else DATA.put(npc, raw.copy());
    }

    /**
     * Mirrors read: with no stored entry the key is removed from body, so an old history tag is
     * not saved back.
     */
    static void write(LorvifenNpcEntity npc, CompoundTag body) {
        Tag raw = DATA.get(npc);
        if (raw == null) body.remove(KEY); else body.put(KEY, raw.copy());
    }

    /**
     * Any RuntimeException from parsing, such as malformed history text, is treated as no history,
     * so callers get an empty list rather than an error.
     */
    static List<NpcTrainExitEffectHistory.Entry> verifiedEntries(CompoundTag body) {
        try { return NpcTrainExitEffectHistory.history(text(body)); }
        catch (RuntimeException invalid) { return List.of(); }
    }

    static String text(CompoundTag body) {
        return NpcTrainExitBodies.text(body, KEY);
    }

    /**
     * Result of prepare: the body to store, the history entry that was appended and the semantic
     * proof of the frozen body it came from. clean is copied on the way in and on the way out, so
     * no holder can change the planned body.
     */
    static final class Plan {
        private final CompoundTag clean;
        final NpcTrainExitEffectHistory.Entry entry;
        final NpcTrainExitBodies.Proof proof;

        Plan(CompoundTag clean, NpcTrainExitEffectHistory.Entry entry, NpcTrainExitBodies.Proof proof) {
            this.clean = clean.copy();
            this.entry = entry;
            this.proof = proof;
        }

        CompoundTag clean() { return clean.copy(); }
    }

    /**
     * Decides whether the receipt still describes this body. An NE1| receipt takes the legacy
     * natural path: it is accepted only for a NATURAL request on a raw native source, bound to the
     * intent's actor and target epoch, whose after digest equals the legacy fingerprint and whose
     * timer the body's countdown continues. Any other receipt is decoded as an effect receipt and
     * checked against the semantic fingerprint and countdown.
     */
    private static boolean currentReceipt(
            CompoundTag body, NpcTrainExitOperation operation, String receipt) {
        var source = operation.source();
        NpcTrainExitBodies.Proof semantic = NpcTrainExitBodies.semantic(body, source);
        if (receipt.startsWith("NE1|")) {
            NpcTrainAlightApplied natural = NpcTrainAlightApplied.decode(receipt);
            if (operation.active() == null || operation.active().request().reason()
                            != NpcCreateLiveExitPolicy.Reason.NATURAL || !source.rawNative()
                    || !natural.bound(source.intent(), source.intent().source().actor(),
                            source.intent().targetEpoch(), "")) {
                return false;
            }
            NpcTrainExitBodies.Proof old = NpcTrainExitBodies.legacyNatural(body, source);
            return natural.afterDigest().equals(old.fingerprint())
                    && NpcCreateLiveExitPolicy.countdownContinues(
                            natural.afterTimer(), old.countdown());
        }
        return NpcTrainExitEffectApplied.decode(receipt).continues(operation,
                source.intent().source().actor(), source.intent().targetEpoch(), "",
                semantic.fingerprint(), semantic.countdown());
    }

    static Plan prepare(CompoundTag frozen, NpcTrainExitOperation operation) {
        var source = operation.source();
        // The pending applied receipt; an empty string means none is stored, which fails the check
        // below.
        String receipt = NpcTrainExitBodies.text(frozen, "LorvifenNpcTrainAlightApplied");
        if (!NpcTrainExitBodies.afterIdentity(frozen, source) || receipt.isEmpty()
                || !currentReceipt(frozen, operation, receipt)) {
            throw new IllegalArgumentException("exit_history_after_body");
        }
        return plan(frozen, operation, receipt);
    }

    /**
     * Like prepare, but for an operation whose receipt was accepted earlier: instead of checking
     * the receipt against the live operation, it requires the receipt digest to equal
     * operation.appliedReceiptDigest() and the receipt reason to match the mode.
     */
    static Plan preparePrevious(CompoundTag frozen, NpcTrainExitOperation operation) {
        var source = operation.source();
        String receipt = NpcTrainExitBodies.text(frozen, "LorvifenNpcTrainAlightApplied");
        // && binds tighter than ||, so the stage clause fails only when the stage is neither
        // WAITING nor STARTED.
        if (operation.mode() == NpcTrainExitOperation.Mode.SOURCE
                || operation.stage() != NpcTrainExitOperation.Stage.WAITING
                        && operation.stage() != NpcTrainExitOperation.Stage.STARTED
                || !NpcTrainExitBodies.afterIdentity(frozen, source) || receipt.isEmpty()
                || !NpcTrainExitEffectApplied.digest(receipt).equals(operation.appliedReceiptDigest())) {
            throw new IllegalArgumentException("exit_history_previous");
        }
        // Maps the after-mode to the exit reason the receipt must carry; SOURCE was already
        // rejected above.
        NpcCreateLiveExitPolicy.Reason expected = switch (operation.mode()) {
            case AFTER_NATURAL -> NpcCreateLiveExitPolicy.Reason.NATURAL;
            case AFTER_FORCED -> NpcCreateLiveExitPolicy.Reason.FORCED;
            case AFTER_DEATH -> NpcCreateLiveExitPolicy.Reason.DEATH;
            default -> throw new IllegalArgumentException();
        };
        // A legacy NE1| receipt is valid only for AFTER_NATURAL; for example, an AFTER_FORCED
        // operation holding an NE1| receipt throws exit_history_previous_natural.
        if (receipt.startsWith("NE1|")) {
            NpcTrainAlightApplied value = NpcTrainAlightApplied.decode(receipt);
            NpcTrainExitBodies.Proof proof = NpcTrainExitBodies.legacyNatural(frozen, source);
            if (expected != NpcCreateLiveExitPolicy.Reason.NATURAL || !source.rawNative()
                    || !value.bound(source.intent(), source.intent().source().actor(),
                            source.intent().targetEpoch(), "")
                    || !value.afterDigest().equals(proof.fingerprint())
                    || !NpcCreateLiveExitPolicy.countdownContinues(
                            value.afterTimer(), proof.countdown())) {
                throw new IllegalArgumentException("exit_history_previous_natural");
            }
        } else {
            NpcTrainExitEffectApplied value = NpcTrainExitEffectApplied.decode(receipt);
            NpcTrainExitBodies.Proof proof = NpcTrainExitBodies.semantic(frozen, source);
            if (value.reason() != expected || !value.sourceBound(source)
                    || !value.afterSemanticDigest().equals(proof.fingerprint())
                    || !NpcCreateLiveExitPolicy.countdownContinues(
                            value.afterTimer(), proof.countdown())) {
                throw new IllegalArgumentException("exit_history_previous_effect");
            }
        }
        return plan(frozen, operation, receipt);
    }

    /**
     * Builds the finalized body without touching frozen. The entry is described from the existing
     * history text and appended to it, and the copy loses the live-exit and applied-receipt tags,
     * so the exit is recorded only in history.
     */
    private static Plan plan(CompoundTag frozen, NpcTrainExitOperation operation, String receipt) {
        var source = operation.source();
        NpcTrainExitBodies.Proof proof = NpcTrainExitBodies.semantic(frozen, source);
        var entry = NpcTrainExitEffectHistory.describe(
                source, receipt, proof.fingerprint(), text(frozen));
        String history = NpcTrainExitEffectHistory.append(text(frozen), entry);
        CompoundTag clean = frozen.copy();
        clean.remove("LorvifenNpcCreateLiveExit");
        clean.remove("LorvifenNpcTrainAlightApplied");
        clean.putString(KEY, history);
        return new Plan(clean, entry, proof);
    }

    /**
     * Returns true only when candidate is an acceptable outcome of finalizing with clean. It is
     * either exactly finalized, or it still holds the same pending receipt and
     * NpcTrainExitEffectHistory accepts its history projection. Every failed check and any
     * RuntimeException, decode errors included, yields false instead of throwing.
     */
    static boolean finalizationProjection(
            CompoundTag candidate, CompoundTag clean, NpcTrainExitOperation operation) {
        try {
            if (operation.mode() == NpcTrainExitOperation.Mode.SOURCE
                    || !NpcTrainExitBodies.afterIdentity(candidate, operation.source())
                    || !NpcTrainExitBodies.afterIdentity(clean, operation.source())
                    || clean.get("LorvifenNpcCreateLiveExit") != null
                    || clean.get("LorvifenNpcTrainAlightApplied") != null) {
                return false;
            }
            // The newest history entry must be the one this operation appended, matched by source
            // and receipt digest.
            var entries = NpcTrainExitEffectHistory.history(text(clean));
            if (entries.isEmpty()) return false;
            var current = entries.get(entries.size() - 1);
            if (!current.source().equals(operation.source())
                    || !current.receiptDigest().equals(operation.appliedReceiptDigest())) {
                return false;
            }
            NpcCreateLiveExitPolicy.Reason expected = switch (operation.mode()) {
                case AFTER_NATURAL -> NpcCreateLiveExitPolicy.Reason.NATURAL;
                case AFTER_FORCED -> NpcCreateLiveExitPolicy.Reason.FORCED;
                case AFTER_DEATH -> NpcCreateLiveExitPolicy.Reason.DEATH;
                default -> throw new IllegalArgumentException();
            };
            if (current.reason() != expected) return false;
            NpcTrainExitBodies.Proof reference =
                    NpcTrainExitBodies.semantic(clean, operation.source());
            NpcTrainExitBodies.Proof actual =
                    NpcTrainExitBodies.semantic(candidate, operation.source());
            // Three fingerprints must agree: the one recorded in the entry, the clean body's and
            // the candidate's.
            if (!current.normalizedAfterFingerprint().equals(reference.fingerprint())
                    || !reference.fingerprint().equals(actual.fingerprint())) {
                return false;
            }
            String pending = NpcTrainExitBodies.text(candidate, "LorvifenNpcTrainAlightApplied");
            // The timer comes from whichever receipt format the entry stored, and the candidate's
            // countdown must continue from it.
            int afterTimer = current.receipt().startsWith("NE1|")
                    ? NpcTrainAlightApplied.decode(current.receipt()).afterTimer()
                    : NpcTrainExitEffectApplied.decode(current.receipt()).afterTimer();
            if (!NpcCreateLiveExitPolicy.countdownContinues(afterTimer, actual.countdown())) {
                return false;
            }
            // No pending receipt means the candidate claims to be fully finalized, so both
            // transient tags must be absent and its history tag must equal the clean one.
            if (pending.isEmpty()) {
                return candidate.get("LorvifenNpcCreateLiveExit") == null
                        && candidate.get("LorvifenNpcTrainAlightApplied") == null
                        && Objects.equals(candidate.get(KEY), clean.get(KEY));
            }
            // Otherwise the candidate is the pre-finalization state and must carry exactly the
            // receipt recorded in the newest entry.
            if (!pending.equals(current.receipt())) return false;
            if (pending.startsWith("NE1|")) {
                var receipt = NpcTrainAlightApplied.decode(pending);
                var legacy = NpcTrainExitBodies.legacyNatural(candidate, operation.source());
                if (!receipt.afterDigest().equals(legacy.fingerprint())) return false;
            } else if (!NpcTrainExitEffectApplied.decode(pending).sourceBound(operation.source())) {
                return false;
            }
            return NpcTrainExitEffectHistory.finalizationProjection(
                    text(candidate), text(clean), current);
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
