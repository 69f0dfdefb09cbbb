/*
 * Reserves factory stations for NPCs in a per-level saved map, keyed by a packed block position
 * written as a decimal long and valued by the owner's UUID string. acquire resolves each
 * configured point to its storage members and checks batch claims, existing leases and the
 * 4096-entry cap before writing anything, so a refused call leaves the map unchanged. load parses
 * JSON read from the "leases" tag. On any malformed content it empties the map, marks it
 * quarantined and keeps a copy of the raw tag, which save writes back instead of the map. While
 * quarantined, owned and acquire return false, and release and deleted drop every lease held by
 * one NPC.
 */
package net.lorvifen.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.core.NpcCreateFactoryBatch;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class NpcCreateFactoryLeases extends SavedData {
    private static final String ID = "lorvifen_npc_factory";
    /**
     * The codec maps a CompoundTag through load and save; save never reads its registries
     * argument, so null is passed there.
     */
    private static final SavedDataType<NpcCreateFactoryLeases> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace(ID), NpcCreateFactoryLeases::new,
            CompoundTag.CODEC.xmap(NpcCreateFactoryLeases::load, value -> value.save(new CompoundTag(), null)), null);
    private final Map<String, String> leases = new LinkedHashMap<>();
    /**
     * Set only by a failed load; it blocks owned and acquire for the life of this instance.
     */
    private boolean quarantined;
    /**
     * Raw copy of the rejected "leases" tag, or null when loading succeeded.
     */
    private Tag invalid;

    public static NpcCreateFactoryLeases get(ServerLevel level) {
        return NpcSavedData.get(level, TYPE, NpcCreateFactoryLeases::load);
    }

    public static NpcCreateFactoryLeases load(CompoundTag tag) {
        NpcCreateFactoryLeases data = new NpcCreateFactoryLeases();
        try {
            String json = NpcFactoryMetadata.read(tag, "leases", 524288);
            // A null result means nothing was stored and gives an empty, unquarantined map.
            if (json == null) return data;
            JsonObject entries = JsonParser.parseString(json).getAsJsonObject();
            if (entries.size() > 4096) throw new IllegalArgumentException("factory_leases_capacity");
            for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                // The key must survive a parseLong/toString round trip, so "007" or "+5" are
                // rejected and non-numeric keys throw; the value must be a JSON string.
                if (!Long.toString(Long.parseLong(entry.getKey())).equals(entry.getKey()) || !entry.getValue().isJsonPrimitive()
                        || !entry.getValue().getAsJsonPrimitive().isString()) throw new IllegalArgumentException("factory_lease_shape");
                String owner = entry.getValue().getAsString();
                if (!NpcCreateFactoryBatch.validIdentity(owner)) throw new IllegalArgumentException("factory_lease_owner");
                data.leases.put(entry.getKey(), owner);
            }
        } catch (RuntimeException malformed) {
            // Any RuntimeException lands here, including JSON parse errors, and clearing discards
            // entries added before the bad one.
            data.leases.clear();
            data.quarantined = true;
            Tag raw = tag.get("leases");
            data.invalid = raw == null ? null : raw.copy();
            LorvifenNpc.LOGGER.warn("Invalid factory station reservations; original evidence retained and new claims paused", malformed);
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Retained evidence is written back unchanged, so the rejected data persists instead of
        // being replaced by an empty map.
        if (invalid != null) tag.put("leases", invalid.copy());
        else NpcCookingNbt.write(tag, "leases", NpcSettings.GSON.toJson(leases));
        return tag;
    }

    public boolean quarantined() { return quarantined; }

    boolean owned(BlockPos pos, String owner) {
        // The lookup key uses the same decimal form of pos.asLong() that acquire writes.
        return !quarantined && owner.equals(leases.get(Long.toString(pos.asLong())));
    }

    /**
     * All-or-nothing: returns true only when every point resolves and every member is claimable
     * and unleased by another owner.
     */
    static boolean acquire(LorvifenNpcEntity npc, List<NpcCreateJobSettings.Point> points) {
        if (npc == null || !(npc.level() instanceof ServerLevel level) || points == null || points.isEmpty()) return false;
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        NpcFactoryBatches batches = NpcFactoryBatches.get(level);
        String owner = npc.getUUID().toString();
        for (NpcCreateJobSettings.Point point : points) {
            // One unset point or one point in another dimension rejects the whole set.
            if (point == null || !point.set || !level.dimension().identifier().toString().equals(point.dimension)) return false;
            Set<BlockPos> members = NpcCreateStorageIdentity.members(level, new BlockPos(point.x, point.y, point.z));
            if (members == null) return false;
            for (BlockPos member : members) {
                if (!batches.canClaim(member, owner)) return false;
                // The LinkedHashSet merges members shared by several points, so each counts once
                // against the cap.
                keys.add(Long.toString(member.asLong()));
            }
        }
        NpcCreateFactoryLeases data = get(level);
        if (data.quarantined) return false;
        for (String key : keys) {
            String lease = data.leases.get(key);
            if (lease != null && !lease.equals(owner)) return false;
        }
        // Only keys not yet present count; with 4090 leases and 7 new keys the total is 4097 and
        // the call is refused.
        int added = 0;
        for (String key : keys) if (!data.leases.containsKey(key)) ++added;
        if (data.leases.size() + added > 4096) return false;
        boolean changed = false;
        // put returns the previous owner, so the map is marked dirty only when a key was new or
        // held by someone else.
        for (String key : keys) if (!owner.equals(data.leases.put(key, owner))) changed = true;
        if (changed) data.setDirty();
        return true;
    }

    public static void release(LorvifenNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        NpcCreateFactoryLeases data = get(level);
        // Removes every lease held by this NPC's UUID, but only in the level it is in now.
        if (data.leases.entrySet().removeIf(e -> e.getValue().equals(npc.getUUID().toString()))) data.setDirty();
    }

    public static void deleted(LorvifenNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // Every server level is scanned, so leases left in a level the NPC has since left are
        // removed too.
        for (ServerLevel world : level.getServer().getAllLevels()) {
            NpcCreateFactoryLeases data = get(world);
            if (data.leases.entrySet().removeIf(e -> e.getValue().equals(npc.getUUID().toString()))) data.setDirty();
        }
    }
}
