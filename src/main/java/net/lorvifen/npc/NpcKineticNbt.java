/*
 * Moves an NPC's kinetic work state between the entity's NBT and JSON text, checking it strictly
 * on the way in. text pulls the stored string from either a single string tag or a numbered chunk
 * compound. parse checks the JSON shape field by field before handing it to Gson and the state's
 * own validate, and read runs both before loading the entity. Any failure during read quarantines
 * the NPC's kinetics and keeps a copy of the raw tag in INVALID, which write then emits in place
 * of a fresh save, so rejected data comes back out unchanged.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.core.NpcKineticWorkState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

final class NpcKineticNbt {

    private static final String KEY = "LorvifenNpcKineticWork";
    // Raw tags that failed validation, written back unchanged on save.
    private static final Map<LorvifenNpcEntity, Tag> INVALID = new MapMaker().weakKeys().makeMap();

    /**
     * Returns an empty string when the key is absent and the plain string for a StringTag. A
     * compound is passed to NpcCookingNbt.read only after its chunk layout is confirmed, and any
     * other shape throws.
     */
    static String text(CompoundTag tag) {
        Tag raw = tag.get(KEY);
        if (raw == null) {
            return "";
        }
        if (raw instanceof StringTag) {
            return tag.getStringOr(KEY, "");
        }
        if (!(raw instanceof CompoundTag chunks) || !(chunks.get("chunks") instanceof IntTag)) {
            throw new IllegalArgumentException("kinetic_state_tag");
        }
        int count = chunks.getIntOr("chunks", -1);
        // The key-count check allows exactly the count entry plus count numbered chunks. With
        // chunks = 3 the compound must hold four keys, and the loop below then requires "0", "1"
        // and "2" to be string tags, so no stray key can remain.
        if (count < 1 || count > 66 || chunks.keySet().size() != count + 1) {
            throw new IllegalArgumentException("kinetic_state_chunks");
        }
        for (int index = 0; index < count; index++) {
            if (!(chunks.get(Integer.toString(index)) instanceof StringTag)) {
                throw new IllegalArgumentException("kinetic_state_chunk");
            }
        }
        return NpcCookingNbt.read(tag, KEY);
    }

    static NpcKineticWorkState parse(String text) {
        // The size cap is checked before parsing, so oversized text is rejected without building a
        // JSON tree.
        if (text.length() > 524288) {
            throw new IllegalArgumentException("kinetic_state_size");
        }
        if (text.isEmpty()) {
            return new NpcKineticWorkState();
        }
        // getAsJsonObject throws if the text is valid JSON but not an object, and read treats that
        // like any other failure.
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        for (String key : json.keySet()) {
            if (!key.equals("active") && !key.equals("runs")) {
                throw new IllegalArgumentException("kinetic_state_schema");
            }
        }
        if (json.has("active")) {
            string(json.get("active"));
        }
        Set<String> strings = Set.of("signature", "dimension", "block", "nativeAction");
        Set<String> flags = Set.of(
            "pending",
            "completed",
            "originSet",
            "returned",
            "retreatSet",
            "uncertain"
        );
        Set<String> integers = Set.of(
            "x",
            "y",
            "z",
            "elapsed",
            "finished",
            "interval",
            "originX",
            "originY",
            "originZ",
            "retreatX",
            "retreatY",
            "retreatZ"
        );
        Set<String> longs = Set.of("occurrence", "readyAt");
        if (json.has("runs")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("runs").entrySet()) {
                for (Map.Entry<String, JsonElement> field : entry.getValue().getAsJsonObject().entrySet()) {
                    JsonElement value = field.getValue();
                    String key = field.getKey();
                    if (strings.contains(key)) {
                        string(value);
                    } else if (flags.contains(key)) {
                        if (
                            !value.isJsonPrimitive()
                                || !value.getAsJsonPrimitive().isBoolean()
                        ) {
                            throw new IllegalArgumentException("kinetic_state_boolean");
                        }
                    } else if (integers.contains(key) || longs.contains(key)) {
                        if (
                            !value.isJsonPrimitive()
                                || !value.getAsJsonPrimitive().isNumber()
                        ) {
                            throw new IllegalArgumentException("kinetic_state_number");
                        }
                        // intValueExact and longValueExact throw ArithmeticException for fractions
                        // or out-of-range values. For example, 2.5 or 3000000000 in an integer
                        // field such as x is rejected here, before Gson sees it.
                        BigDecimal number = value.getAsBigDecimal();
                        if (integers.contains(key)) {
                            number.intValueExact();
                        } else {
                            number.longValueExact();
                        }
                    } else {
                        throw new IllegalArgumentException("kinetic_run_schema");
                    }
                }
            }
        }
        // Deserialization runs only after the structural checks above, and validate then applies
        // the state class's own rules.
        NpcKineticWorkState parsed = NpcSettings.GSON.fromJson(
            json,
            NpcKineticWorkState.class
        );
        if (parsed == null) {
            throw new IllegalArgumentException("kinetic_state_null");
        }
        parsed.validate();
        return parsed;
    }

    private static void string(JsonElement value) {
        if (
            !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()
        ) {
            throw new IllegalArgumentException("kinetic_state_string");
        }
    }

    static NpcKineticWorkState state(CompoundTag tag) {
        return parse(text(tag));
    }

    static void read(LorvifenNpcEntity npc, CompoundTag tag) {
        // The old entry is cleared first, so a tag that is now valid is no longer shadowed by an
        // earlier rejected one.
        INVALID.remove(npc);
        try {
            // state is called only to validate, and its result is discarded; load receives the
            // text again.
            state(tag);
            npc.kinetics().load(text(tag));
        } catch (RuntimeException exception) {
            npc.kinetics().quarantine();
            Tag raw = tag.get(KEY);
            if (raw != null) {
                // A copy is stored, so later changes to the source tag cannot alter what write
                // re-emits.
                INVALID.put(npc, raw.copy());
            }
        }
    }

    static void write(LorvifenNpcEntity npc, CompoundTag tag) {
        Tag invalid = INVALID.get(npc);
        // A quarantined tag takes priority over the live state and is copied again, so edits to
        // the output tag leave the stored original untouched.
        if (invalid != null) {
            tag.put(KEY, invalid.copy());
            return;
        }
        NpcCookingNbt.write(tag, KEY, npc.kinetics().save());
    }

    private NpcKineticNbt() {
    }
}
