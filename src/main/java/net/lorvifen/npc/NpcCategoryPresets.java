/*
 * Saves, lists, loads and applies named presets, each holding one category's subset of NPC
 * settings fields as JSON under presets/<category>/<name>.json. export serialises the whole
 * settings object, keeps only the category's fields and wraps them with the schema and category.
 * apply merges such a document over existing settings JSON and rebuilds the settings from the
 * result. load and save both run apply against fresh default settings before returning or writing,
 * so a document that does not merge is rejected. load and list first call install, which copies
 * bundled day_cycle presets once per marker file under migrations.
 */
package net.lorvifen.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class NpcCategoryPresets {
	public static final String SCHEMA = "lorvifen_npc.category.v1";
	/**
	 * Maps each category key to the settings JSON field names a preset of that category may carry;
	 * categories overlap, e.g. health and damage belong to both combat and stats, and partScales
	 * appears in both appearance and part_scales.
	 */
	private static final Map<String, List<String>> FIELDS = Map.ofEntries(
			entry("identity", "name title nameStyles titleStyles titleAbove greeting greetings interactionSound inheritInteraction nameOffsetX nameOffsetY nameOffsetZ chatInteraction lookAtInteraction showName showNameWhileSleeping nameColor nameplateGlobal nameBackground nameDistance bossbar bossbarColor"),
			entry("appearance", "modelKind texture scale modelOffsetX modelOffsetY modelOffsetZ partScales slim entityType species geometry animation"),
			entry("part_scales", "partScales"),
			entry("hitbox", "customHitbox hitboxWidth hitboxHeight hitboxDepth hitboxEye"),
			entry("animation", "workSwingTicks useDefaultPoses motionBindings idleClip walkClip attackClip hurtClip deathClip sleepClip sprintClip workClip restClip interactClip"),
			entry("respawn", "respawn"), entry("inventory", "inventorySlots equipmentPools combatStyle ammunition consumeAmmunition rangedLoadTicks"), entry("drops", "deathDrops"),
			entry("movement", "mode speed homeRadius wanderInterval returnHome openDoors swim lookAtPlayers pushable fixedPosition fixedRotation bodyYaw headYaw headPitch"),
			entry("combat", "aggression health damage range attackInterval chaseSpeed invulnerable allowPlayerDamage retaliate"),
			entry("stats", "health damage traits"), entry("ranged", "equipmentPools combatStyle ammunition consumeAmmunition rangedLoadTicks"),
			entry("residence", "houses homeConfigured homeX homeY homeZ sleepEnabled sleepOpenDoors sleepEmptyHands sleepStart sleepEnd"),
			entry("day_cycle", "dayCycle"), entry("drm", "drmScheduled drmAlways"), entry("relations", "relations"),
			entry("tactics", "externalAi combatStyle chaseDistance leashDistance minCombatDistance maxCombatDistance attackReach lostSightTicks repathTicks requireSight returnAfterCombat"));

	/**
	 * Splits a space-separated field string into an immutable list, so each FIELDS entry reads as
	 * one line.
	 */
	private static Map.Entry<String, List<String>> entry(String c, String f) {
		return Map.entry(c, List.of(f.split(" ")));
	}
	public static Set<String> categories() {
		return FIELDS.keySet();
	}

	/**
	 * Doubles as the category check for path, list, export and apply: an unknown key throws
	 * preset_category.
	 */
	private static List<String> fields(String identifier) {
		List<String> out = FIELDS.get(identifier);
		if (out == null)
			throw new IllegalArgumentException("preset_category");
		return out;
	}

	/**
	 * The category is checked first, then the name is limited to 1 to 64 letters, digits,
	 * underscores or hyphens, which keeps slashes and dots out of the path; ("drops", "loot_1")
	 * gives presets/drops/loot_1.json.
	 */
	private static String path(String c, String n) {
		fields(c);
		if (n == null || !n.matches("[a-zA-Z0-9_-]{1,64}"))
			throw new IllegalArgumentException("preset_name");
		return "presets/" + c + "/" + n + ".json";
	}

	/**
	 * The full JSON round trip means field names here are those NpcSettings.toJson writes; each
	 * value is deep-copied so the preset shares no elements with the parsed object.
	 */
	public static JsonObject export(String c, NpcSettings s) {
		JsonObject all = JsonParser.parseString(s.toJson()).getAsJsonObject();
		JsonObject values = new JsonObject();
		for (String f : fields(c))
			values.add(f, all.get(f).deepCopy());
		JsonObject out = new JsonObject();
		out.addProperty("schema", SCHEMA);
		out.addProperty("category", c);
		out.add("settings", values);
		return out;
	}

	public static NpcSettings apply(String c, JsonObject document, NpcSettings current) {
		List<String> allowed = fields(c);
		// The document must carry this exact schema and the same category it is applied as, so a
		// preset saved under one category cannot be applied as another.
		if (!SCHEMA.equals(document.get("schema").getAsString())
				|| !c.equals(document.get("category").getAsString()))
			throw new IllegalArgumentException("preset_category");
		JsonObject values = document.getAsJsonObject("settings");
		if (values == null || values.size() == 0)
			throw new IllegalArgumentException("preset_empty");
		// Starting from the current settings' JSON means fields absent from the preset keep their
		// current values.
		JsonObject merged = JsonParser.parseString(current.toJson()).getAsJsonObject();
		// Unknown keys and JSON null values are both refused, so a preset can replace a field but
		// never clear it.
		for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
			// animation presets also accept workSwingSpeed besides their listed fields
			if (!allowed.contains(entry.getKey()) && !(c.equals("animation") && entry.getKey().equals("workSwingSpeed"))
					|| entry.getValue().isJsonNull())
				throw new IllegalArgumentException("preset_field");
			merged.add(entry.getKey(), entry.getValue().deepCopy());
		}
		// When only the single greeting is given, the current greetings list is removed so it is
		// not carried next to the new value; the same is done for workSwingTicks when only
		// workSwingSpeed is given.
		if (c.equals("identity") && values.has("greeting") && !values.has("greetings"))
			merged.remove("greetings");
		if (c.equals("animation") && values.has("workSwingSpeed") && !values.has("workSwingTicks"))
			merged.remove("workSwingTicks");
		return NpcSettings.fromJson(merged.toString());
	}

	/**
	 * Reads at most 262144 bytes, validates by applying to default settings and discarding the
	 * result, and returns the raw document so the caller can apply it to its own NPC.
	 */
	public static JsonObject load(String c, String n) throws IOException {
		install();
		JsonObject document = JsonParser.parseString(NpcFiles.read(NpcFiles.resolve(path(c, n)), 262144))
				.getAsJsonObject();
		apply(c, document, new NpcSettings());
		return document;
	}

	/**
	 * Returns names without the .json suffix, sorted and capped at 384; symbolic links,
	 * directories and names failing the path pattern are skipped, so b.json, a.json and notes.txt
	 * give [a, b].
	 */
	public static List<String> list(String c) throws IOException {
		install();
		fields(c);
		try (Stream<Path> files = Files.list(NpcFiles.directory("presets/" + c))) {
			return files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
					.map(path -> path.getFileName().toString()).filter(name -> name.matches("[a-zA-Z0-9_-]{1,64}\\.json"))
					.sorted().limit(384L).map(name -> name.substring(0, name.length() - 5)).toList();
		}
	}

	/**
	 * Rejects output over 262144 UTF-8 bytes, the same limit load reads; CREATE_NEW makes saving
	 * over an existing preset of that name fail instead of overwriting it.
	 */
	public static void save(String c, String n, NpcSettings settings) throws IOException {
		String relative = path(c, n);
		JsonObject document = export(c, settings);
		apply(c, document, new NpcSettings());
		String json = NpcSettings.GSON.toJson(document);
		if (json.getBytes(StandardCharsets.UTF_8).length > 262144)
			throw new IllegalArgumentException("preset_size");
		NpcFiles.directory("presets/" + c);
		Files.writeString(NpcFiles.resolve(relative), json, StandardOpenOption.CREATE_NEW);
	}


	/**
	 * Copies the bundled farmer, lumberjack and hauler presets, skipping any name already on disk
	 * so existing files survive, and validates each through apply before writing. The marker is
	 * written only after the loop completes, so a failure leaves it absent and the next call
	 * retries.
	 */
	private static void installJobs() throws IOException {
		String marker = "migrations/job-presets-v1.json";
		if (Files.exists(NpcFiles.resolve(marker))) return;
		for (String name : List.of("farmer", "lumberjack", "hauler")) {
			String relative = path("day_cycle", name);
			if (Files.exists(NpcFiles.resolve(relative))) continue;
			try (var in = NpcCategoryPresets.class.getResourceAsStream("/data/lorvifen_npc/presets/day_cycle/" + name + ".json")) {
				if (in == null) throw new IOException("preset_resource");
				String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				apply("day_cycle", JsonParser.parseString(json).getAsJsonObject(), new NpcSettings());
				NpcFiles.write(relative, json);
			}
		}
		NpcFiles.write(marker, "{\"installed\":true}");
	}
	/**
	 * The same one-time copy as installJobs for the single ground_gatherer preset, behind its own
	 * marker.
	 */
	private static void installGroundGatherer() throws IOException {
		String marker = "migrations/ground-gatherer-v1.json";
		if (Files.exists(NpcFiles.resolve(marker))) return;
		String relative = path("day_cycle", "ground_gatherer");
		if (!Files.exists(NpcFiles.resolve(relative))) {
			try (var in = NpcCategoryPresets.class.getResourceAsStream("/data/lorvifen_npc/presets/day_cycle/ground_gatherer.json")) {
				if (in == null) throw new IOException("preset_resource");
				String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				apply("day_cycle", JsonParser.parseString(json).getAsJsonObject(), new NpcSettings());
				NpcFiles.write(relative, json);
			}
		}
		NpcFiles.write(marker, "{\"installed\":true}");
	}
	/**
	 * The same one-time copy for the default day_cycle preset, behind its own marker.
	 */
	private static void installDefault() throws IOException {
		String marker = "migrations/default-day-cycle-v1.json";
		if (Files.exists(NpcFiles.resolve(marker))) return;
		String relative = path("day_cycle", "default");
		if (!Files.exists(NpcFiles.resolve(relative))) {
			try (var in = NpcCategoryPresets.class.getResourceAsStream("/data/lorvifen_npc/presets/day_cycle/default.json")) {
				if (in == null) throw new IOException("preset_resource");
				String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				apply("day_cycle", JsonParser.parseString(json).getAsJsonObject(), new NpcSettings());
				NpcFiles.write(relative, json);
			}
		}
		NpcFiles.write(marker, "{\"installed\":true}");
	}
	/**
	 * Each step checks its own marker, so a finished step is skipped while unfinished ones still
	 * run; the early return below only skips the resident, companion, nearby_gatherer and
	 * nearby_miner copy, never the three calls before it.
	 */
	public static void install() throws IOException {
		installDefault();
		installGroundGatherer();
		installJobs();
		String marker = "migrations/category-presets-v1.json";
		if (Files.exists(NpcFiles.resolve(marker))) return;
		for (String name : List.of("resident", "companion", "nearby_gatherer", "nearby_miner")) {
			String relative = path("day_cycle", name);
			if (Files.exists(NpcFiles.resolve(relative))) continue;
			try (var in = NpcCategoryPresets.class.getResourceAsStream("/data/lorvifen_npc/presets/day_cycle/" + name + ".json")) {
				if (in == null) throw new IOException("preset_resource");
				String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				apply("day_cycle", JsonParser.parseString(json).getAsJsonObject(), new NpcSettings());
				NpcFiles.write(relative, json);
			}
		}
		NpcFiles.write(marker, "{\"installed\":true}");
	}
}
