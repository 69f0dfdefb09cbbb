/*
 * Stores an NPC's Create job state as JSON under one NBT key, as a plain string or, past 8000
 * characters, in the chunked form written by NpcCookingNbt. read checks the chunked layout's shape
 * before reassembling it. parse caps the size, walks the JSON against the target class's public
 * fields through strict within a depth and node budget, and only then lets Gson build
 * NpcCreateJobState and validate it. When loading fails, the entity's jobs are quarantined and the
 * raw tag is kept in a weak-keyed map, so write puts that tag back instead of saving the
 * quarantined state.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateJobState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class NpcCreateJobsNbt {
    private static final String KEY = "LorvifenNpcCreateJobs";
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced, and Guava compares
     * weak keys by identity.
     */
    private static final Map<LorvifenNpcEntity, Tag> INVALID = new MapMaker().weakKeys().makeMap();

    public static void write(CompoundTag root, String json) {
        if (json.length() <= 8000) root.putString(KEY, json);
        else NpcCookingNbt.write(root, KEY, json);
    }

    public static String read(CompoundTag root) {
        Tag raw = root.get(KEY);
        if (raw == null) return "";
        // The short form is a plain string tag.
        if (raw instanceof StringTag) return root.getStringOr(KEY, "");
        if (!(raw instanceof CompoundTag body) || !(body.get("chunks") instanceof IntTag)) {
            throw new IllegalArgumentException("create_jobs_tag");
        }
        int count = body.getIntOr("chunks", -1);
        // The compound must hold "chunks" plus exactly count other keys, with count from 1 to 66.
        // For count 3 that is "chunks", "0", "1" and "2", four keys in all; the loop below then
        // confirms each index key is a string.
        if (count < 1 || count > 66 || body.keySet().size() != count + 1) {
            throw new IllegalArgumentException("create_jobs_chunks");
        }
        for (int i = 0; i < count; i++) {
            if (!(body.get(Integer.toString(i)) instanceof StringTag)) {
                throw new IllegalArgumentException("create_jobs_chunk_type");
            }
        }
        return NpcCookingNbt.read(root, KEY);
    }

    static NpcCreateJobState parse(String text) {
        // 512 * 1024 = 524288 characters is the ceiling; empty text yields a fresh default state.
        if (text.length() > 512 * 1024) throw new IllegalArgumentException("create_jobs_size");
        if (text.isEmpty()) return new NpcCreateJobState();
        JsonElement json = JsonParser.parseString(text);
        // The single-element array is one node budget of 20000, shared by every recursive call.
        strict(json, NpcCreateJobState.class, 0, new int[] {20_000});
        NpcCreateJobState state = NpcSettings.GSON.fromJson(json, NpcCreateJobState.class);
        state.validate();
        return state;
    }

    static void strict(JsonElement value, Type type, int depth, int[] remaining) {
        // Each call spends one unit, so at most 20000 values are visited, and nesting deeper than
        // 10 is rejected.
        if (depth > 10 || --remaining[0] < 0) throw new IllegalArgumentException("create_jobs_shape");
        // For a List<T> field, each element is checked against T.
        if (type instanceof ParameterizedType generic && generic.getRawType() == List.class) {
            if (!value.isJsonArray()) throw new IllegalArgumentException("create_jobs_list");
            for (JsonElement row : value.getAsJsonArray()) {
                strict(row, generic.getActualTypeArguments()[0], depth + 1, remaining);
            }
            return;
        }
        if (type instanceof Class<?> c) {
            if (c == String.class) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("create_jobs_string");
                }
                return;
            }
            if (c == boolean.class) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException("create_jobs_boolean");
                }
                return;
            }
            if (c.isPrimitive()) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("create_jobs_number");
                }
                BigDecimal decimal = value.getAsBigDecimal();
                // The exact conversions throw ArithmeticException for fractions or out-of-range
                // values, such as 1.5 or 3000000000 for an int.
                if (c == int.class) decimal.intValueExact();
                else if (c == long.class) decimal.longValueExact();
                else if (c == float.class && !Float.isFinite(decimal.floatValue())
                        || c == double.class && !Double.isFinite(decimal.doubleValue())) {
                    throw new IllegalArgumentException("create_jobs_number");
                }
                return;
            }
            // Null is allowed only where an NpcCreateJobSettings is expected; any other null fails
            // the object check below.
            if (value.isJsonNull() && c == NpcCreateJobSettings.class) return;
            // Object types are limited to the core package, and every JSON key must name a public,
            // non-static field, so unknown keys fail here instead of being skipped by Gson.
            if (!c.getName().startsWith("net.lorvifen.npc.core.") || !value.isJsonObject()) {
                throw new IllegalArgumentException("create_jobs_object");
            }
            for (Map.Entry<String, JsonElement> row : value.getAsJsonObject().entrySet()) {
                try {
                    Field field = c.getField(row.getKey());
                    if (Modifier.isStatic(field.getModifiers())) {
                        throw new IllegalArgumentException("create_jobs_schema");
                    }
                    strict(row.getValue(), field.getGenericType(), depth + 1, remaining);
                } catch (NoSuchFieldException unknown) {
                    throw new IllegalArgumentException("create_jobs_schema", unknown);
                }
            }
            return;
        }
        // Any other Type, such as a Map or a non-List generic, is rejected.
        throw new IllegalArgumentException("create_jobs_type");
    }

    static NpcCreateJobState state(CompoundTag root) {
        return parse(read(root));
    }

    static void read(LorvifenNpcEntity npc, CompoundTag root) {
        // Drops evidence kept from an earlier load, so a now-valid tag is saved normally again.
        INVALID.remove(npc);
        try {
            // Full validation runs first, so load only ever sees text that parsed and validated;
            // any failure quarantines the jobs instead.
            state(root);
            npc.createJobs().load(read(root));
        } catch (RuntimeException invalid) {
            npc.createJobs().quarantine();
            Tag raw = root.get(KEY);
            // With no key present, nothing is kept and write saves the quarantined jobs' own
            // output.
            if (raw != null) INVALID.put(npc, raw.copy());
        }
    }

    static void write(LorvifenNpcEntity npc, CompoundTag root) {
        // Kept evidence takes precedence over the entity's current job state.
        Tag raw = INVALID.get(npc);
        if (raw != null) {
            root.put(KEY, raw.copy());
            return;
        }
        write(root, npc.createJobs().save());
    }

    private NpcCreateJobsNbt() {}
}
