/*
 * Checks saved or live NPC NBT bodies against the source of a train exit operation. The readers
 * text and number throw IllegalArgumentException on a wrong tag type. Every non-private check
 * catches RuntimeException and returns false, so a malformed body reads as a mismatch. sameActor
 * and authority are combined in three ways: afterIdentity for a body after the exit, sameBefore
 * for a saved body against the current one before it, and consumedSourceBody for a body against a
 * history entry. Semantic proofs from NpcCreateLiveExit then compare fingerprint and countdown.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.Objects;

import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainExitEffectApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.lorvifen.npc.core.NpcTrainExitOperation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

final class NpcTrainExitBodies {
    /**
     * A semantic fingerprint of a body, paired with the countdown read from it.
     */
    record Proof(String fingerprint, int countdown) {
    }

    private NpcTrainExitBodies() {
    }

    static Proof semantic(CompoundTag body, NpcTrainExitOperation.Source source) {
        return NpcCreateLiveExit.operationBodyProof(body, source.intent());
    }

    static Proof legacyNatural(CompoundTag body, NpcTrainExitOperation.Source source) {
        return NpcCreateLiveExit.naturalBodyProof(body, source.intent());
    }

    /**
     * An absent key reads as "", but a non-string tag throws, so callers can treat "" as "no
     * marker".
     */
    static String text(CompoundTag body, String key) {
        Tag tag = body.get(key);
        if (tag == null) {
            return "";
        }
        if (!(tag instanceof StringTag)) {
            throw new IllegalArgumentException("exit_body_string_type");
        }
        return body.getStringOr(key, "");
    }

    /**
     * Unlike text, an absent key throws here as well as a wrong type, so a body without the long
     * is never matched.
     */
    private static long number(CompoundTag body, String key) {
        if (!(body.get(key) instanceof LongTag)) {
            throw new IllegalArgumentException("exit_body_long_type");
        }
        return body.getLongOr(key, 0L);
    }

    /**
     * The id must be exactly "lorvifen_npc:npc", and the revision must equal the intent's revision,
     * not just be close to it.
     */
    private static boolean sameActor(CompoundTag body, NpcTrainExitOperation.Source source) {
        // The id must be present as a string tag before its value is compared.
        return NpcNbt.hasUuid(body, "UUID")
            && NpcNbt.uuid(body, "UUID").equals(source.intent().source().actor())
            && body.get("id") instanceof StringTag
            && text(body, "id").equals("lorvifen_npc:npc")
            && number(body, "LorvifenNpcRevision") == source.intent().revision();
    }

    /**
     * With world true, the epoch must be the intent's target epoch and the passenger marker must
     * be empty. With world false, it must be the source epoch, and the passenger marker must equal
     * the encoded source intent.
     */
    private static boolean authority(CompoundTag body, NpcTrainExitOperation.Source source, boolean world) {
        return number(body, "LorvifenNpcAuthorityEpoch")
            == (world ? source.intent().targetEpoch() : source.intent().source().epoch())
            && text(body, "LorvifenNpcCreatePassenger").equals(world ? "" : source.intent().source().encode());
    }

    static boolean afterIdentity(CompoundTag body, NpcTrainExitOperation.Source source) {
        try {
            // The marker is read inside the try, so a wrong tag type also yields false. It may be
            // empty or exactly the encoded intent.
            String marker = text(body, "LorvifenNpcCreateLiveExit");
            return sameActor(body, source)
                && authority(body, source, true)
                && (marker.isEmpty() || marker.equals(source.intent().encode()));
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    static boolean sameBefore(
        CompoundTag saved,
        CompoundTag current,
        NpcTrainExitOperation operation,
        boolean ownedTargetProjection) {
        try {
            NpcTrainExitOperation.Source source = operation.source();
            // SOURCE mode is the origin case. For example, SOURCE with a raw native source checks
            // the saved body against source authority (world false). Every other combination
            // checks it against world authority.
            boolean origin = operation.mode() == NpcTrainExitOperation.Mode.SOURCE;
            if (!sameActor(saved, source)
                || !sameActor(current, source)
                || !authority(saved, source, !origin || !source.rawNative())) {
                return false;
            }
            String savedMarker = text(saved, "LorvifenNpcCreateLiveExit");
            if (!savedMarker.isEmpty() && !savedMarker.equals(source.intent().encode())) {
                return false;
            }
            if (saved.get("LorvifenNpcTrainAlightApplied") != null
                && !(saved.get("LorvifenNpcTrainAlightApplied") instanceof StringTag)) {
                return false;
            }
            if (origin) {
                // In origin mode, the current body may hold source authority. It may hold world
                // authority only when ownedTargetProjection is set.
                if (!authority(current, source, false)
                    && (!ownedTargetProjection || !authority(current, source, true))) {
                    return false;
                }
            } else if (!authority(current, source, true)) {
                return false;
            }
            // Tag equality across all three keys means any change to the marker, receipt or
            // history between the two bodies fails the check.
            for (String key : List.of(
                "LorvifenNpcCreateLiveExit",
                "LorvifenNpcTrainAlightApplied",
                "LorvifenNpcTrainExitHistory")) {
                if (!Objects.equals(saved.get(key), current.get(key))) {
                    return false;
                }
            }
            if (origin && !text(saved, "LorvifenNpcCreateLiveExit").equals(source.intent().encode())) {
                return false;
            }
            Proof expected = semantic(saved, source);
            Proof actual = semantic(current, source);
            // Both bodies must share one fingerprint, and the current countdown must continue the
            // saved one by the policy's rule.
            return expected.fingerprint.equals(actual.fingerprint)
                && NpcCreateLiveExitPolicy.countdownContinues(expected.countdown, actual.countdown);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    static boolean consumedSourceBody(
        NpcTrainExitEffectHistory.Entry entry,
        CompoundTag body) {
        try {
            NpcTrainExitOperation.Source source = entry.source();
            // Only "NE2|" receipts qualify. The body must carry source authority and have no
            // alight-applied tag at all.
            if (!entry.receipt().startsWith("NE2|")
                || !sameActor(body, source)
                || !authority(body, source, false)
                || body.get("LorvifenNpcTrainAlightApplied") != null) {
                return false;
            }
            String marker = text(body, "LorvifenNpcCreateLiveExit");
            // A raw native source needs the marker to be exactly the encoded intent. Any other
            // source also accepts an empty marker.
            if (source.rawNative()
                ? !marker.equals(source.intent().encode())
                : !marker.isEmpty() && !marker.equals(source.intent().encode())) {
                return false;
            }
            NpcTrainExitEffectApplied receipt =
                NpcTrainExitEffectApplied.decode(entry.receipt());
            // The receipt must match the source's payload digest and be bound to the source. The
            // entry's previous-history digest must equal the digest of the body's current history
            // text.
            if (!receipt.beforePayloadDigest().equals(source.payloadDigest())
                || !receipt.sourceBound(source)
                || !entry.previousHistoryDigest().equals(
                    NpcTrainExitEffectApplied.digest(NpcTrainExitHistoryNbt.text(body)))) {
                return false;
            }
            Proof actual = semantic(body, source);
            // The receipt's before-digest and before-timer stand for the body as it was, so the
            // body's proof must match them.
            return receipt.beforeSemanticDigest().equals(actual.fingerprint())
                && NpcCreateLiveExitPolicy.countdownContinues(
                    receipt.beforeTimer(), actual.countdown());
        } catch (RuntimeException invalid) {
            return false;
        }
    }

}
