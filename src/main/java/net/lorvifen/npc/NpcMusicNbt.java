/*
 * Music state lives in the entity's compound under KEY as JSON text: a single string up to 8,000
 * characters, otherwise the chunked form that NpcCookingNbt writes. Loading runs read, then parse:
 * a character scan for nesting depth, a reflective schema walk and Gson binding, followed by
 * validate and an owner check against the entity. Any runtime failure installs an empty state
 * marked with a fault and keeps a copy of the raw tag in INVALID. write(npc, root) emits that copy
 * instead of the live state until the next read for the same entity clears it.
 */
package net.lorvifen.npc;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.core.NpcMusicSession;
import net.lorvifen.npc.core.NpcMusicState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Stores an NPC's music state in NBT and keeps unreadable data unchanged on save. */
public final class NpcMusicNbt {
	public static final String KEY = "LorvifenNpcMusicSession";
	/**
	 * Weak keys let an unloaded entity be collected without removing its entry; the synchronized
	 * wrapper serializes each single map call.
	 */
	private static final Map<LorvifenNpcEntity, Tag> INVALID = Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
	private NpcMusicNbt() {}

	public static void write(CompoundTag root, String json) {
		// The 65,536-character cap matches parse, so anything written can be read back.
		if (json.length() > 65_536) throw new IllegalArgumentException("music_state_size");
		if (json.length() <= 8_000) root.putString(KEY, json);
		else NpcCookingNbt.write(root, KEY, json);
	}

	public static String read(CompoundTag root) {
		var raw = root.get(KEY);
		if (raw == null) return "";
		if (raw instanceof StringTag) return root.getStringOr(KEY, "");
		// Example of the chunked form: "chunks" = 3 requires exactly the keys "chunks", "0", "1"
		// and "2", which is 4 keys; at most 9 chunks are accepted.
		if (raw instanceof CompoundTag body && body.get("chunks") instanceof IntTag) {
			int count = body.getIntOr("chunks", -1);
			if (count < 1 || count > 9 || body.keySet().size() != count + 1) throw new IllegalArgumentException("music_state_chunks");
			for (int i = 0; i < count; i++) if (!(body.get(Integer.toString(i)) instanceof StringTag)) throw new IllegalArgumentException("music_state_chunk_type");
			return NpcCookingNbt.read(root, KEY);
		}
		// Any other tag type throws, which read(npc, root) turns into the preserved-invalid path.
		throw new IllegalArgumentException("music_state_tag");
	}

	/**
	 * Checks nesting depth, size and every field against the state classes
	 * before Gson binds the JSON.
	 */
	static NpcMusicState parse(String text) {
		if (text.length() > 65_536) throw new IllegalArgumentException("music_state_size");
		// An absent key reads as "", so a missing entry yields a default state rather than an
		// error.
		if (text.isEmpty()) return new NpcMusicState();
		// Nesting is checked on the raw text so deeply nested input fails before JsonParser builds
		// a tree.
		depth(text);
		JsonElement json = JsonParser.parseString(text);
		// The one-element array is a budget of 6,000 visited elements, shared by every recursive
		// call.
		strict(json, NpcMusicState.class, 0, new int[] {6_000});
		NpcMusicState value = NpcSettings.GSON.fromJson(json, NpcMusicState.class);
		value.validate();
		return value;
	}

	/**
	 * Brackets count only outside string literals, and a backslash skips the next character, so
	 * {"a":"}\""} stays balanced.
	 */
	private static void depth(String text) {
		int depth = 0;
		boolean quoted = false;
		boolean escaped = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (escaped) escaped = false;
				else if (c == '\\') escaped = true;
				else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '{' || c == '[') {
				if (++depth > 12) throw new IllegalArgumentException("music_state_depth");
			} else if ((c == '}' || c == ']') && --depth < 0) throw new IllegalArgumentException("music_state_depth");
		}
		// Leftover open brackets or an unterminated string also fail.
		if (depth != 0 || quoted) throw new IllegalArgumentException("music_state_depth");
	}

	private static void strict(JsonElement value, Type type, int depth, int[] remaining) {
		if (depth > 12 || --remaining[0] < 0) throw new IllegalArgumentException("music_state_shape");
		// A List must be a JSON array of at most 256 items, and each item is checked against the
		// element type.
		if (type instanceof ParameterizedType generic && generic.getRawType() == List.class) {
			if (!value.isJsonArray() || value.getAsJsonArray().size() > 256) throw new IllegalArgumentException("music_state_list");
			for (JsonElement row : value.getAsJsonArray()) strict(row, generic.getActualTypeArguments()[0], depth + 1, remaining);
			return;
		}
		// Generic types other than List, such as Map, are not a Class and fail here.
		if (!(type instanceof Class<?> c)) throw new IllegalArgumentException("music_state_type");
		// Run is the one type allowed to be JSON null; null anywhere else fails a later type
		// check.
		if (value.isJsonNull() && c == NpcMusicSession.Run.class) return;
		if (c == String.class || c == UUID.class || c.isEnum()) {
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("music_state_string");
			String text = value.getAsString();
			// The round trip accepts only the canonical lowercase, zero-padded UUID text, so
			// uppercase or shortened forms fail.
			if (c == UUID.class && !UUID.fromString(text).toString().equals(text)) throw new IllegalArgumentException("music_state_uuid");
			if (c.isEnum() && Arrays.stream(c.getEnumConstants()).noneMatch(v -> ((Enum<?>) v).name().equals(text))) throw new IllegalArgumentException("music_state_enum");
		} else if (c == boolean.class) {
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("music_state_boolean");
		} else if (c == int.class || c == Integer.class || c == long.class) {
			if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("music_state_number");
			// The exact conversions reject fractions and out-of-range values, for example 1.5 or
			// 3000000000 for an int.
			if (c == long.class) value.getAsBigDecimal().longValueExact();
			else value.getAsBigDecimal().intValueExact();
		} else if (c.getName().startsWith("net.lorvifen.npc.core.") && value.isJsonObject()) {
			JsonObject object = value.getAsJsonObject();
			if (c.isRecord()) {
				RecordComponent[] components = c.getRecordComponents();
				// A record needs exactly its component names, no more and no fewer.
				if (object.size() != components.length) throw new IllegalArgumentException("music_state_record");
				for (RecordComponent component : components) {
					if (!object.has(component.getName())) throw new IllegalArgumentException("music_state_record");
					strict(object.get(component.getName()), component.getGenericType(), depth + 1, remaining);
				}
			} else for (Map.Entry<String, JsonElement> row : object.entrySet()) {
				try {
					Field field = c.getField(row.getKey());
					if (Modifier.isStatic(field.getModifiers())) throw new IllegalArgumentException("music_state_schema");
					strict(row.getValue(), field.getGenericType(), depth + 1, remaining);
				} catch (NoSuchFieldException unknown) {
					throw new IllegalArgumentException("music_state_schema", unknown);
				}
			}
		} else throw new IllegalArgumentException("music_state_object");
	}

	static NpcMusicState state(CompoundTag root) {
		return parse(read(root));
	}

	static void read(LorvifenNpcEntity npc, CompoundTag root) {
		// Clearing first means a successful load ends any earlier pass-through of raw data.
		INVALID.remove(npc);
		try {
			NpcMusicState value = state(root);
			value.validateOwner(npc.getUUID(), npc.actorAuthorityEpoch());
			npc.musicStateData(value);
		} catch (RuntimeException invalid) {
			NpcMusicState value = new NpcMusicState();
			value.fault = "music_data_invalid";
			npc.musicStateData(value);
			var raw = root.get(KEY);
			// A copy is kept so later changes to root cannot alter the preserved tag.
			if (raw != null) INVALID.put(npc, raw.copy());
		}
	}

	static void write(LorvifenNpcEntity npc, CompoundTag root) {
		Tag raw = INVALID.get(npc);
		if (raw != null) {
			root.put(KEY, raw.copy());
			return;
		}
		NpcMusicState value = npc.musicStateData();
		value.validate();
		// Only a present state is written, so an absent state leaves no key behind.
		if (value.present()) write(root, NpcSettings.GSON.toJson(value));
	}
}
