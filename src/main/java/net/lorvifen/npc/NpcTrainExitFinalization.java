/*
 * Completes a train exit in two steps. read validates a body on the server thread and stores a
 * Hint in a weak-keyed map; the Hint holds the intent, the expected root, a semantic proof and a
 * metadata digest. take removes that hint and returns it only if the intent and root still match.
 * finish then reads the entity's native source again and requires it to be unchanged since read.
 * It verifies the canonical bytes through NpcTrainExitFinalizationData, installs the projected
 * history, and clears the exit marker and the alight receipt. stopped discards the hints of a
 * stopping server.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainAlightApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectApplied;
import net.lorvifen.npc.core.NpcTrainExitEffectHistory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

final class NpcTrainExitFinalization {
    /**
     * Holds the values seen by read that finish compares against later.
     */
    record Hint(
        NpcCreateLiveExitPolicy.Intent intent,
        NpcActorAuthorityPolicy.State expected,
        NpcTrainExitBodies.Proof proof,
        String metadata) {
    }

    // Read proofs awaiting finalization, keyed weakly by entity.
    private static final Map<LorvifenNpcEntity, Hint> HINTS =
        new MapMaker().weakKeys().makeMap();

    private NpcTrainExitFinalization() {
    }

    /**
     * Each of the three keys becomes "absent" or the tag id, a colon and the tag text, prefixed by
     * its length. For example, an absent key gives "6:absent". The length prefix keeps key
     * boundaries unambiguous before the SHA-256 hex digest is taken.
     */
    private static String metadata(CompoundTag body) {
        StringBuilder value = new StringBuilder();
        for (String key : List.of(
            "LorvifenNpcCreateLiveExit",
            "LorvifenNpcTrainAlightApplied",
            "LorvifenNpcTrainExitHistory")) {
            Tag raw = body.get(key);
            String text = raw == null ? "absent" : raw.getId() + ":" + raw;
            value.append(text.length()).append(':').append(text);
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch cannot run.
            throw new AssertionError(impossible);
        }
    }

    static boolean read(
        LorvifenNpcEntity npc,
        CompoundTag actual,
        NpcCreateLiveExitPolicy.Intent intent,
        NpcActorAuthorityPolicy.State expected) {
        MinecraftServer server = npc.level().getServer();
        if (server == null
            || !server.isSameThread()
            || HINTS.size() >= 64
            || !NpcCreateLiveExitPolicy.completionCandidate(
                intent,
                expected,
                npc.getUUID(),
                npc.actorAuthorityEpoch(),
                npc.createPassengerReceipt())) {
            return false;
        }
        try {
            // The body's revision and epoch must be long tags equal to the intent's revision and
            // target epoch. The passenger marker must be empty and the exit marker exactly the
            // encoded intent.
            if (!NpcNbt.hasUuid(actual, "UUID")
                || !NpcNbt.uuid(actual, "UUID").equals(npc.getUUID())
                || !(actual.get("LorvifenNpcRevision") instanceof LongTag)
                || actual.getLongOr("LorvifenNpcRevision", 0L) != intent.revision()
                || !(actual.get("LorvifenNpcAuthorityEpoch") instanceof LongTag)
                || actual.getLongOr("LorvifenNpcAuthorityEpoch", 0L) != intent.targetEpoch()
                || !NpcTrainExitBodies.text(actual, "LorvifenNpcCreatePassenger").isEmpty()
                || !NpcTrainExitBodies.text(actual, "LorvifenNpcCreateLiveExit")
                    .equals(intent.encode())) {
                return false;
            }
            String receipt = NpcTrainExitBodies.text(actual, "LorvifenNpcTrainAlightApplied");
            // An "NE1|" receipt must be bound to this intent, actor and target epoch. Any other
            // receipt is decoded as an effect receipt and must name this actor and epoch. A decode
            // failure throws and is caught.
            if (receipt.startsWith("NE1|")) {
                if (!NpcTrainAlightApplied.decode(receipt)
                    .bound(intent, npc.getUUID(), intent.targetEpoch(), "")) {
                    return false;
                }
            } else {
                NpcTrainExitEffectApplied effect =
                    NpcTrainExitEffectApplied.decode(receipt);
                if (!effect.actor().equals(npc.getUUID())
                    || effect.epoch() != intent.targetEpoch()) {
                    return false;
                }
            }
            // The parsed history is discarded. The call only makes a malformed history throw, so
            // read returns false.
            NpcTrainExitEffectHistory.history(NpcTrainExitHistoryNbt.text(actual));
            // put replaces any earlier hint for the same entity.
            HINTS.put(npc, new Hint(
                intent,
                expected,
                NpcCreateLiveExit.operationBodyProof(actual, intent),
                metadata(actual)));
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    static Hint take(
        LorvifenNpcEntity npc,
        NpcCreateLiveExitPolicy.Intent intent,
        NpcActorAuthorityPolicy.State root) {
        // The hint is removed even on a mismatch, so a stale hint cannot be taken again.
        Hint value = HINTS.remove(npc);
        return value != null
            && value.intent().equals(intent)
            && value.expected().equals(root)
            ? value
            : null;
    }

    static boolean finish(
        LorvifenNpcEntity npc,
        NpcActorAuthorityPolicy.State expected,
        byte[] canonical,
        Hint read) throws IOException {
        MinecraftServer server = npc.level().getServer();
        // Unlike read, finish signals thread and ownership problems by throwing. It returns false
        // in only one case.
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("train_exit_clean_completion_thread");
        }
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(server);
        // The entity must be the registered original instance. The store's root must equal both
        // expected and the root recorded at read time.
        if (npc.isRemoved()
            || NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) != npc
            || !store.available()
            || !store.durable(npc.getUUID())
            || !expected.equals(store.state(npc.getUUID()))
            || !expected.equals(read.expected())) {
            throw new IllegalStateException("train_exit_clean_completion_owner");
        }
        CompoundTag actual = NpcCreateLiveExit.currentNativeSource(npc);
        NpcTrainExitBodies.Proof proof =
            NpcCreateLiveExit.operationBodyProof(actual, read.intent());
        // The native body must match what read saw: the same fingerprint, a countdown that
        // continues, and the same metadata digest over the three exit keys.
        if (!read.proof().fingerprint().equals(proof.fingerprint())
            || !NpcCreateLiveExitPolicy.countdownContinues(
                read.proof().countdown(), proof.countdown())
            || !read.metadata().equals(metadata(actual))) {
            throw new IllegalStateException("train_exit_clean_actual_read_changed");
        }
        NpcTrainExitFinalizationData.Plan plan =
            NpcTrainExitFinalizationData.verify(expected, canonical, actual);
        // With no plan, an "NE1|" receipt and no history in the canonical body, finish reports not
        // finished instead of throwing.
        if (plan == null
            && NpcTrainExitBodies.text(actual, "LorvifenNpcTrainAlightApplied")
                .startsWith("NE1|")
            && NpcActorAuthorityService.decode(canonical)
                .get("LorvifenNpcTrainExitHistory") == null) {
            return false;
        }
        // In every other case, a missing plan or an intent that differs from the hinted one is an
        // error.
        if (plan == null
            || !plan.entry().source().intent().equals(read.intent())) {
            throw new IllegalStateException("train_exit_clean_history_projection");
        }
        // The history goes in through the normal NBT reader on a fresh tag. The live-exit marker
        // and the alight receipt are cleared only after that.
        CompoundTag owned = new CompoundTag();
        owned.putString("LorvifenNpcTrainExitHistory", plan.history());
        NpcTrainExitHistoryNbt.read(npc, owned);
        npc.acceptCreateLiveExitMarker("");
        npc.acceptCreateAlightApplied("");
        return true;
    }

    static void stopped(MinecraftServer server) {
        // Hints are matched by server identity, so entities of another running server keep theirs.
        HINTS.keySet().removeIf(npc -> npc.level().getServer() == server);
    }
}
