/*
 * Keeps each NPC's train source retirement history as an NBT tag in a weak-keyed, synchronized
 * map, and moves it between that map and the entity's saved body through read and write. completed
 * appends one retirement entry, but only on the server thread and only after checking that the NPC
 * is inside the verified exit scope for the intent. history parses the same key from any body,
 * returning an empty list when it cannot. stopped drops the entries of NPCs whose level belongs to
 * the given server.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcTrainSourceRetirement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * Per-entity data slot carrying the train source retirement history of an NPC.
 *
 * <p>Entries are kept weakly per entity and copied in and out of the entity's saved body.</p>
 */
public final class NpcTrainRetirementNbt {
    public static final String KEY = "LorvifenNpcTrainRetiredSources";

    /**
     * Guava weak keys compare entities by identity and let an unloaded entity's entry be
     * collected; the synchronized wrapper is why stopped takes the map's lock.
     */
    private static final Map<LorvifenNpcEntity, Tag> DATA = Collections.synchronizedMap(
        new MapMaker().weakKeys().makeMap());

    private NpcTrainRetirementNbt() {}

    /**
     * A body without the key clears any earlier entry, so a reloaded entity never keeps stale
     * history; the stored tag is a copy, so later edits to the body do not reach the map.
     */
    public static void read(LorvifenNpcEntity npc, CompoundTag body) {
        Tag raw = body.get(KEY);
        if (raw == null) {
            DATA.remove(npc);
            return;
        }
        DATA.put(npc, raw.copy());
    }

    /**
     * Mirror of read: with no entry the key is removed, so a save never carries older history
     * forward.
     */
    public static void write(LorvifenNpcEntity npc, CompoundTag body) {
        Tag raw = DATA.get(npc);
        if (raw == null) {
            body.remove(KEY);
            return;
        }
        body.put(KEY, raw.copy());
    }

    /**
     * Appends one retirement entry for the intent once the actor's removal scope is verified.
     * Returns false if the stored history is malformed; throws outside the verified scope.
     */
    static boolean completed(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent,
                             String beforeFingerprint, int beforeTimer) {
        net.minecraft.server.MinecraftServer server = npc.level().getServer();
        boolean nativeScope = NpcTrainExitNativeScope.naturalApplied(npc);
        // Every check must pass or the call throws: server thread, native or scoped removal, not
        // riding, the NPC is the intent's source actor at its target epoch, no passenger receipt
        // or alight marker, and the live-exit marker equals the encoded intent; without native
        // scope the authority store state must also match.
        if (server == null || !server.isSameThread()
            || (!nativeScope && !NpcActorAuthorityService.scopedRemoval(npc))
            || npc.isPassenger() || !npc.getUUID().equals(intent.source().actor())
            || npc.actorAuthorityEpoch() != intent.targetEpoch()
            || !npc.createPassengerReceipt().isEmpty()
            || !npc.createAlightApplied().isEmpty()
            || !intent.encode().equals(npc.createLiveExitMarker())
            || (!nativeScope && !NpcCreateLiveExitPolicy.matches(
            intent, NpcActorAuthorityService.store(server).state(npc.getUUID())))) {
            throw new IllegalStateException("train_retirement_completion_scope");
        }
        Tag raw = DATA.get(npc);
        // Only a string tag or no tag is accepted; any other tag type counts as malformed and
        // leaves the data unchanged.
        if (raw != null && !(raw instanceof StringTag)) {
            return false;
        }
        try {
            // A scratch body lets getStringOr read the tag, and an absent entry starts from the
            // empty default.
            CompoundTag body = new CompoundTag();
            if (raw != null) {
                body.put(KEY, raw);
            }
            String old = body.getStringOr(KEY, "");
            // append throwing IllegalArgumentException on a malformed old history is caught below,
            // so the stored entry stays as it was.
            String history = NpcTrainSourceRetirement.append(old, new NpcTrainSourceRetirement(
                intent, beforeFingerprint, beforeTimer));
            DATA.put(npc, StringTag.valueOf(history));
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    static List<NpcTrainSourceRetirement> history(CompoundTag body) {
        Tag raw = body.get(KEY);
        // Missing, non-string or unparsable values all yield an empty list rather than an error.
        if (!(raw instanceof StringTag)) {
            return List.of();
        }
        try {
            return NpcTrainSourceRetirement.history(body.getStringOr(KEY, ""));
        } catch (IllegalArgumentException malformed) {
            return List.of();
        }
    }

    public static void stopped(net.minecraft.server.MinecraftServer server) {
        // Iterating a view of a synchronized map needs the map's own lock.
        synchronized (DATA) {
            DATA.keySet().removeIf(npc -> npc.level().getServer() == server);
        }
    }
}
