/*
 * Builds the schedule library offered for an NPC and loads a chosen entry from it. list merges
 * three sources into one JSON array of rows: native day-cycle presets, military samples shipped as
 * classpath resources, and presets from registered providers that have a preset store. Each row
 * records whether it is ready and whether it may be loaded. load rebuilds that list and finds the
 * row whose id equals the given key, so a key is honoured only while the current list still offers
 * it as loadable. It then returns the row's provider together with the parsed document.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.lorvifen.npc.api.schedule.NpcScheduleProviderRegistry;
import net.lorvifen.npc.core.NpcScheduleSamples;
import net.neoforged.fml.ModList;

public final class NpcScheduleLibrary {
	private NpcScheduleLibrary() {
	}

	/**
	 * True when a mod with this id is loaded; a row is ready only if every one of its requirements
	 * passes this check.
	 */
	private static boolean installed(String id) {
		return ModList.get().isLoaded(id);
	}

	private static JsonArray providers(LorvifenNpcEntity npc) {
		return NpcScheduleProviderRegistry.describe(npc);
	}

	/**
	 * ready drives the displayed state, while canLoad is what load() checks. known adds
	 * translation keys built from the name; native rows set it only for names
	 * NpcScheduleSamples.contains accepts, bundled samples always set it, and provider presets
	 * never do.
	 */
	private static JsonObject row(String source, String provider, String name, String kind,
			List<String> requirements, boolean ready, boolean canLoad, boolean known) {
		JsonObject row = new JsonObject();
		// load() matches keys against this exact "source|provider|name" string, so the format must
		// stay in step with the keys clients send back. Example: a native row is keyed
		// "native|lorvifen_npc:native|<name>".
		row.addProperty("id", source + "|" + provider + "|" + name);
		row.addProperty("source", source);
		row.addProperty("provider", provider);
		row.addProperty("name", name);
		row.addProperty("kind", kind);
		row.add("requirements", NpcSettings.GSON.toJsonTree(requirements));
		row.addProperty("ready", ready);
		row.addProperty("canLoad", canLoad);
		if (known) {
			row.addProperty("titleKey", "lorvifen_npc.schedule.sample." + name + ".name");
			row.addProperty("hintKey", "lorvifen_npc.schedule.sample." + name + ".hint");
		}
		return row;
	}

	public static JsonArray list(LorvifenNpcEntity npc) throws IOException {
		JsonArray result = new JsonArray();
		JsonArray providers = providers(npc);
		// Indexes provider descriptions by id so the military bundle rows can look up the warfare
		// provider's availability and action catalog.
		HashMap<String, JsonObject> byId = new HashMap<>();
		for (JsonElement value : providers) {
			JsonObject provider = value.getAsJsonObject();
			byId.put(provider.get("id").getAsString(), provider);
		}
		for (String name : NpcCategoryPresets.list("day_cycle")) {
			List<String> requirements = NpcScheduleSamples.requirements(name);
			// Native rows are always loadable; ready only reports whether each required mod is
			// present, and an empty requirement list counts as ready.
			boolean ready = requirements.stream().allMatch(NpcScheduleLibrary::installed);
			result.add(row("native", NpcScheduleProviderRegistry.NATIVE, name,
					NpcScheduleSamples.militaryNative(name) ? "military" : "general", requirements,
					ready, true, NpcScheduleSamples.contains(name)));
		}
		for (NpcScheduleSamples.Military sample : NpcScheduleSamples.military()) {
			JsonObject provider = byId.get("lorvifen_warfare:military");
			boolean ready = provider != null && provider.get("available").getAsBoolean()
					&& sample.requirements().stream().allMatch(NpcScheduleLibrary::installed);
			HashSet<String> actions = new HashSet<>();
			if (provider != null) {
				for (JsonElement a : provider.getAsJsonObject("catalog").getAsJsonArray("actions")) {
					actions.add(a.getAsJsonObject().get("id").getAsString());
				}
			}
			// A sample needs every action it lists to appear in the provider's catalog. Without
			// the provider the action set stays empty, so any sample that lists an action is not
			// ready. For bundle rows ready also decides canLoad.
			ready &= actions.containsAll(sample.actions());
			result.add(row("bundle", "lorvifen_warfare:military", sample.id(), "military",
					sample.requirements(), ready, ready, true));
		}
		for (JsonElement value : providers) {
			JsonObject provider = value.getAsJsonObject();
			// Providers without a registered preset store are skipped, since listPresets would
			// throw for them.
			if (!provider.get("presets").getAsBoolean()) continue;
			String id = provider.get("id").getAsString();
			for (JsonElement name : JsonParser.parseString(NpcScheduleProviderRegistry.listPresets(id)).getAsJsonArray()) {
				// Stops adding provider presets once the whole list holds 384 rows, with native
				// and bundle rows counted toward that total.
				if (result.size() >= 384) break;
				// The only requirement is the id's namespace, e.g. "lorvifen_warfare:military"
				// gives "lorvifen_warfare"; register only accepts ids with a colon, so indexOf
				// never returns -1 here.
				result.add(row("provider", id, name.getAsString(),
						id.equals("lorvifen_warfare:military") ? "military" : "general",
						List.of(id.substring(0, id.indexOf(':'))), provider.get("available").getAsBoolean(),
						provider.get("available").getAsBoolean(), false));
			}
		}
		return result;
	}

	public static String bundled(String name) throws IOException {
		// Only names of known military samples reach the resource lookup.
		if (NpcScheduleSamples.military().stream().noneMatch(s -> s.id().equals(name))) {
			throw new IllegalArgumentException("schedule_sample");
		}
		try (InputStream in = NpcScheduleLibrary.class.getResourceAsStream("/data/lorvifen_npc/presets/military/" + name + ".json")) {
			if (in == null) {
				throw new IOException("preset_resource");
			}
			byte[] bytes = in.readAllBytes();
			// Resources over 32768 bytes are rejected rather than truncated.
			if (bytes.length > 32768) {
				throw new IllegalArgumentException("schedule_size");
			}
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	public static JsonObject load(LorvifenNpcEntity npc, String key) throws IOException {
		JsonObject selected = null;
		// Rebuilding the list means readiness and availability are checked again at load time
		// rather than taken from an earlier listing.
		for (JsonElement value : list(npc)) {
			if (value.getAsJsonObject().get("id").getAsString().equals(key)) {
				selected = value.getAsJsonObject();
				break;
			}
		}
		if (selected == null || !selected.get("canLoad").getAsBoolean()) {
			throw new IllegalArgumentException("schedule_unavailable");
		}
		String source = selected.get("source").getAsString();
		String provider = selected.get("provider").getAsString();
		String name = selected.get("name").getAsString();
		JsonElement document;
		// Native presets come straight from NpcCategoryPresets and skip provider validation.
		// Bundle and provider documents first pass through the provider's prepare callback and are
		// parsed only afterwards.
		if (source.equals("native")) {
			document = NpcCategoryPresets.load("day_cycle", name);
		} else {
			String json = source.equals("bundle")
					? bundled(name)
					: NpcScheduleProviderRegistry.loadPreset(provider, name);
			NpcScheduleProviderRegistry.validateDocument(npc, provider, json);
			document = JsonParser.parseString(json);
		}
		JsonObject result = new JsonObject();
		result.addProperty("provider", provider);
		result.add("document", document);
		return result;
	}
}
