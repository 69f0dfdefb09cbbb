/*
 * Captures a stored NPC compound tag as a flat JSON object: name, title, stats, respawn values,
 * texture source, model provider and profile fields, visual extra data and per-part scale triples.
 * Profile, provider and species extraction are delegated to NpcChangingModels and
 * NpcChangingPokemon.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class NpcChangingBefore {
	static JsonObject capture(CompoundTag tag) {
		JsonObject out = new JsonObject();
		out.addProperty("name", tag.getStringOr("Name", ""));
		out.addProperty("title", tag.getStringOr("Title", ""));
		out.addProperty("health", tag.getDoubleOr("MaxHealth", 0));
		out.addProperty("damage", tag.getDoubleOr("AttackStrenght", 0));
		out.addProperty("speed", tag.getDoubleOr("MoveSpeed", 0));
		out.addProperty("size", tag.getDoubleOr("Size", 0));
		out.addProperty("respawn", tag.getIntOr("RespawnTime", 0));
		out.addProperty("spawnCycle", tag.getIntOr("SpawnCycle", 0));
		// UsingSkinUrl selects the texture source: 2 uses SkinUrl, 1 builds player:<name> from the
		// SkinUsername compound, and any other value, including an absent key read as 0, falls
		// back to Texture.
		int skin = tag.getIntOr("UsingSkinUrl", 0);
		out.addProperty("texture", skin == 2 ? tag.getStringOr("SkinUrl", "") : skin == 1
				? "player:" + tag.getCompoundOrEmpty("SkinUsername").getStringOr("Name", "")
				: tag.getStringOr("Texture", ""));
		JsonObject profile = NpcChangingModels.profile(tag);
		CompoundTag model = NpcChangingModels.data(tag);
		out.addProperty("provider", NpcChangingModels.provider(tag));
		out.addProperty("geometry", profile.has("model") ? profile.get("model").getAsString() : "");
		out.addProperty("animation", profile.has("animation") ? profile.get("animation").getAsString() : "");
		// For entity-provider profiles the profile's model names the entity; otherwise EntityName
		// from the model data is used, or an empty string.
		out.addProperty("entity", profile.has("provider") && profile.get("provider").getAsString().equals("entity")
				&& profile.has("model") ? profile.get("model").getAsString() : model.getStringOr("EntityName", ""));
		out.addProperty("species", NpcChangingPokemon.species(model));
		CompoundTag extra = NpcChangingModels.visualTag(model.getCompoundOrEmpty("ExtraData").copy());
		// Empty visual extra data becomes an empty string; otherwise the text form of the tag
		// visualTag returns.
		out.addProperty("variants", extra.isEmpty() ? "" : extra.toString());
		if (profile.has("behaviors") && profile.get("behaviors").isJsonObject())
			out.add("behaviors", profile.get("behaviors").deepCopy());
		JsonObject parts = new JsonObject();
		// Pairs each output part name with the model-data compound holding its scales.
		String[][] map = {{"head", "HeadConfig"}, {"body", "BodyConfig"}, {"left_arm", "ArmsConfig"},
				{"right_arm", "Arms2Config"}, {"left_leg", "LegsConfig"}, {"right_leg", "Legs2Config"}};
		for (String[] part : map) {
			CompoundTag config = model.getCompoundOrEmpty(part[1]);
			JsonArray axes = new JsonArray();
			for (String axis : new String[] { "ScaleX", "ScaleY", "ScaleZ" })
				axes.add(NpcNbt.has(config, axis, Tag.TAG_ANY_NUMERIC) ? config.getDoubleOr(axis, 0) : 1);
			parts.add(part[0], axes);
		}
		out.add("parts", parts);
		return out;
	}
}
