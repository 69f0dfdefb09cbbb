/*
 * Keeps one level's saved factory batches in id order. A machine index maps depot and press
 * positions to a batch id, so two live batches never share a machine. Loading checks every entry
 * strictly, and one bad entry quarantines the whole store. A quarantined store writes the raw tag
 * back as it was, and its lookups return null while claims and reservations return false. Batches
 * are added with reserve, release their machines once both COMPLETE and quiet, and are dropped by
 * retireCompleted or, if never started, by abandonUnused. nextBackground walks the ids in order
 * for the background service.
 */
package net.lorvifen.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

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

public final class NpcFactoryBatches extends SavedData {
    private static final String ID = "lorvifen_npc_factory_batches";
    /**
     * The codec calls save with null registries, which save does not use.
     */
    private static final SavedDataType<NpcFactoryBatches> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace(ID), NpcFactoryBatches::new,
            CompoundTag.CODEC.xmap(NpcFactoryBatches::load,
                    value -> value.save(new CompoundTag(), null)), null);
    /**
     * LIMIT caps the number of batches and ENTRY_LIMIT caps each entry's JSON length in
     * characters.
     */
    private static final int LIMIT = 1024;
    private static final int ENTRY_LIMIT = 8192;
    private final NavigableMap<String, NpcCreateFactoryBatch> batches = new TreeMap<>();
    /**
     * Keys are BlockPos.asLong of the depot and press positions.
     */
    private final Map<Long, String> machines = new HashMap<>();
    private boolean quarantined;
    private Tag invalid;
    /**
     * Id last returned by nextBackground, or null to start from the beginning.
     */
    private String cursor;

    public static NpcFactoryBatches get(ServerLevel level) {
        return NpcSavedData.get(level, TYPE, NpcFactoryBatches::load);
    }

    public boolean quarantined() {
        return quarantined;
    }

    static NpcCreateFactoryBatch parse(String text) {
        if (text == null || text.length() > ENTRY_LIMIT) {
            throw new IllegalArgumentException("factory_batch_size");
        }
        JsonElement json = JsonParser.parseString(text);
        // The strict structure check runs before Gson so unexpected JSON shapes are rejected.
        NpcCreateJobsNbt.strict(json, NpcCreateFactoryBatch.class, 0, new int[]{256});
        JsonObject object = json.getAsJsonObject();
        for (Field field : NpcCreateFactoryBatch.class.getFields()) {
            // Every public non-static field must be present, so Gson defaults cannot silently fill
            // in a missing field.
            if (!Modifier.isStatic(field.getModifiers()) && !object.has(field.getName())) {
                throw new IllegalArgumentException("factory_batch_missing_field");
            }
        }
        NpcCreateFactoryBatch value = NpcSettings.GSON.fromJson(json, NpcCreateFactoryBatch.class);
        value.validate();
        return value;
    }

    public static NpcFactoryBatches load(CompoundTag root) {
        NpcFactoryBatches store = new NpcFactoryBatches();
        Tag raw = root.get("batches");
        // No batches key gives an empty store that is not quarantined.
        if (raw == null) return store;
        try {
            if (!(raw instanceof CompoundTag body) || body.keySet().size() > LIMIT) {
                throw new IllegalArgumentException("factory_batch_registry");
            }
            for (String id : body.keySet()) {
                if (!NpcCreateFactoryBatch.validIdentity(id)) {
                    throw new IllegalArgumentException("factory_batch_id");
                }
                NpcCreateFactoryBatch value = parse(NpcFactoryMetadata.read(
                        body, id, ENTRY_LIMIT));
                // The key must equal the stored id, and the batch's machines must not collide with
                // an earlier entry.
                if (!id.equals(value.id) || !store.index(value)) {
                    throw new IllegalArgumentException("factory_batch_conflict");
                }
                store.batches.put(id, value);
            }
        } catch (RuntimeException malformed) {
            // Keep the raw data for saving and block all further batch work
            store.batches.clear();
            store.machines.clear();
            store.invalid = raw.copy();
            store.quarantined = true;
            LorvifenNpc.LOGGER.warn(
                    "Invalid factory batch metadata; original evidence retained and new machine work paused",
                    malformed);
        }
        return store;
    }

    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        // A quarantined store saves the kept raw tag instead of its empty map.
        if (invalid != null) {
            root.put("batches", invalid.copy());
            return root;
        }
        CompoundTag body = new CompoundTag();
        for (Map.Entry<String, NpcCreateFactoryBatch> row : batches.entrySet()) {
            String text = NpcSettings.GSON.toJson(row.getValue());
            // Fails the save rather than write an entry that load would reject.
            if (text.length() > ENTRY_LIMIT) {
                throw new IllegalStateException("factory_batch_size");
            }
            NpcCookingNbt.write(body, row.getKey(), text);
        }
        root.put("batches", body);
        return root;
    }

    private static long point(NpcCreateJobSettings.Point p) {
        return new BlockPos(p.x, p.y, p.z).asLong();
    }

    // Completed, quiet batches no longer occupy their machines
    private boolean index(NpcCreateFactoryBatch b) {
        if (b.phase.equals("COMPLETE") && b.machineQuiet) return true;
        long depotKey = point(b.depot);
        long pressKey = point(b.press);
        // Both keys are checked before either is written, so a collision leaves the index
        // unchanged.
        if (machines.containsKey(depotKey) || machines.containsKey(pressKey)) return false;
        machines.put(depotKey, b.id);
        machines.put(pressKey, b.id);
        return true;
    }

    public NpcCreateFactoryBatch find(String id) {
        return quarantined ? null : batches.get(id);
    }

    public NpcCreateFactoryBatch at(BlockPos pos) {
        if (quarantined) return null;
        String id = machines.get(pos.asLong());
        return id == null ? null : batches.get(id);
    }

    boolean canClaim(BlockPos point, String owner) {
        NpcCreateFactoryBatch batch = at(point);
        // A quarantined store refuses every claim, even though at also returns null there.
        return !quarantined && (batch == null || batch.owner.equals(owner));
    }

    boolean reserve(NpcCreateFactoryBatch value) {
        if (quarantined) return false;
        value.validate();
        var previous = batches.get(value.id);
        // Reserving the same instance again returns true; a different instance with an existing id
        // returns false.
        if (previous != null) return previous == value;
        if (batches.size() >= LIMIT
                || NpcSettings.GSON.toJson(value).length() > ENTRY_LIMIT
                || !index(value)) return false;
        batches.put(value.id, value);
        setDirty();
        return true;
    }

    void complete(NpcCreateFactoryBatch value) {
        value.delivered();
        if (value.machineQuiet) {
            // Removing by key and value only drops entries still mapped to this batch, not a claim
            // another batch holds.
            machines.remove(point(value.depot), value.id);
            machines.remove(point(value.press), value.id);
        }
        setDirty();
    }

    void quiet(NpcCreateFactoryBatch value) {
        // Returns early if already quiet, so calling it twice does nothing.
        if (value.machineQuiet) return;
        value.machineQuiet = true;
        if (value.phase.equals("COMPLETE")) {
            machines.remove(point(value.depot), value.id);
            machines.remove(point(value.press), value.id);
        }
        setDirty();
    }

    boolean abandonUnused(NpcCreateFactoryBatch value) {
        // Only batches still in GATHER or INSERT with nothing inserted can be dropped.
        if (value == null || value.inserted != 0
                || !Set.of("GATHER", "INSERT").contains(value.phase)) {
            return false;
        }
        // Removes only if this exact instance is stored under the id.
        if (!batches.remove(value.id, value)) return false;
        machines.remove(point(value.depot), value.id);
        machines.remove(point(value.press), value.id);
        setDirty();
        return true;
    }

    void retireCompleted(ServerLevel level, UUID owner, long ordinal) {
        // At most 16 batches are removed per call, each COMPLETE, quiet, owned by this owner and
        // with a completed ordinal in 1..ordinal.
        if (quarantined || !NpcWorkExecution.coldSafe(level.getServer(), owner, ordinal)) return;
        int removed = 0;
        Iterator<NpcCreateFactoryBatch> it = batches.values().iterator();
        while (it.hasNext() && removed < 16) {
            NpcCreateFactoryBatch b = it.next();
            if (b.phase.equals("COMPLETE") && b.machineQuiet && b.owner.equals(owner.toString())
                    && b.completedOrdinal > 0L && b.completedOrdinal <= ordinal) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            setDirty();
        }
    }

    void fault(NpcCreateFactoryBatch value, String reason) {
        value.fail(reason);
        setDirty();
    }

    void changed() {
        setDirty();
    }

    NpcCreateFactoryBatch nextBackground() {
        if (quarantined) return null;
        // Continues after the last returned id even if that id was removed. At the end it returns
        // null once and starts again, so each full pass ends with one empty call.
        Map.Entry<String, NpcCreateFactoryBatch> row = cursor == null
                ? batches.firstEntry() : batches.higherEntry(cursor);
        if (row == null) {
            cursor = null;
            return null;
        }
        cursor = row.getKey();
        return row.getValue();
    }
}
