/*
 * Holds the server-wide NPC configuration and round-trips it through the shared JSON serializer:
 * motion library, behaviour-to-motion bindings, faction attitudes, player relation scores,
 * interaction and naming defaults, and distance limits. fromJson checks the text length,
 * deserializes and then runs validate, so every instance it returns has passed the checks; copy
 * reuses that path to give a detached, revalidated clone. defaults builds a fresh instance from
 * bundled pose resources. installDefaults compares a stored instance's poseCatalog with the
 * current catalog number and upgrades it in stages, merging in bundled poses and replacing stored
 * poses that exactly match legacy resources.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.npc.core.NpcBackgroundWorkSettings;
import net.lorvifen.npc.core.NpcHumanoidPresets;
import net.lorvifen.npc.core.NpcRandomNames;

public final class NpcGlobalSettings {
	/**
	 * Current pose catalog number. installDefaults treats any stored poseCatalog below it as
	 * needing an upgrade, and both installDefaults and defaults stamp this value.
	 */
	private static final int POSE_CATALOG = 10;
	/**
	 * Room for 64 motions plus one slot per humanoid preset id. The bundled merge in
	 * installDefaults stops at 64 entries, leaving these extra slots for the presets it adds
	 * afterwards.
	 */
	public static final int MAX_MOTIONS = 64 + NpcHumanoidPresets.IDS.size();
	/**
	 * Limit on serialized length, checked on incoming text in fromJson and on the re-serialized
	 * result at the end of validate.
	 */
	public static final int MAX_JSON_LENGTH = 1_064_960;
	/**
	 * A poseCatalog of 0 is below every stage threshold in installDefaults, so all upgrade stages
	 * run on it. validate accepts only schema 1.
	 */
	public int poseCatalog = 0, schema = 1;
	/**
	 * Must be non-negative. NpcGlobalStore raises it by one on each commit or changed reload, and
	 * edit requests carry it back for the conflict check.
	 */
	public long revision;
	/**
	 * Keyed by motion id. validate requires each key to equal the motion's own id and all keys to
	 * be distinct when compared ignoring case.
	 */
	public Map<String, NpcMotion> motions = new LinkedHashMap<>();
	/**
	 * Maps a behaviour key to a motion id or to the literal "none". Every value other than "none"
	 * must be a key in motions.
	 */
	public Map<String, String> bindings = new LinkedHashMap<>();
	/**
	 * Faction name to its attitudes toward other factions. Each target must itself be a faction
	 * key; there are at most 32 factions, each with at most 32 entries.
	 */
	public Map<String, Map<String, NpcRelations.Attitude>> factions = new LinkedHashMap<>();
	/**
	 * Keyed by faction name, so every key must also exist in factions.
	 */
	public Map<String, NpcRelationScore> playerRelations = new LinkedHashMap<>();
	public NpcInteractionDefaults interaction = new NpcInteractionDefaults();
	public NpcRandomNames.SpawnPolicy nameSpawn = new NpcRandomNames.SpawnPolicy();
	public NpcBackgroundWorkSettings backgroundWork = new NpcBackgroundWorkSettings();
	/**
	 * Accepted ranges: actionDistance 8–256, editDistance 1–256, nameDistance 0–256.
	 */
	public int actionDistance = 64, editDistance = 16, nameDistance = 64;
	public boolean nameBackground = true, forceNameplate = false;

	/**
	 * Each failed check throws IllegalArgumentException whose message is a short code naming that
	 * check. A null backgroundWork is replaced with defaults, so validate can change the instance,
	 * while a null nameSpawn or interaction is rejected.
	 */
	public void validate() {
		if (nameSpawn == null) throw new IllegalArgumentException("random_name_policy");
		nameSpawn.validate();
		if (backgroundWork == null) backgroundWork = new NpcBackgroundWorkSettings();
		backgroundWork.validate();
		if (interaction == null) throw new IllegalArgumentException("global_interaction");
		interaction.validate();
		if (editDistance < 1 || editDistance > 256) throw new IllegalArgumentException("edit_distance");
		if (actionDistance < 8 || actionDistance > 256) throw new IllegalArgumentException("action_distance");
		if (nameDistance < 0 || nameDistance > 256) throw new IllegalArgumentException("name_distance");
		if (schema != 1 || revision < 0 || motions == null || motions.size() > MAX_MOTIONS
				|| factions == null || factions.size() > 32) throw new IllegalArgumentException("global_schema");
		if (playerRelations == null || playerRelations.size() > 32) throw new IllegalArgumentException("player_relations");
		// Relation scores may exist only for declared factions. This lookup relies on the null
		// check of factions just above it.
		playerRelations.forEach((name, p) -> {
			if (!factions.containsKey(name) || p == null) throw new IllegalArgumentException("player_relation_group");
			p.validate();
		});
		NpcMotion.bindings(bindings);
		// Example: keys "Wave" and "wave" both lower-case to "wave", giving one distinct value
		// against a size of 2, so the library is rejected.
		if (motions.keySet().stream().map(id -> id.toLowerCase(Locale.ROOT)).distinct().count() != motions.size())
			throw new IllegalArgumentException("motion_case_collision");
		// Tying each key to the id stored inside its motion keeps the map key and the serialized
		// id from drifting apart.
		motions.forEach((id, m) -> { if (m == null || !id.equals(m.id)) throw new IllegalArgumentException("motion_id"); m.validate(); });
		bindings.values().forEach(id -> { if (!id.equals("none") && !motions.containsKey(id)) throw new IllegalArgumentException("motion_missing"); });
		factions.forEach((name, relations) -> {
			// indexOf(0) looks for the NUL character, which is not allowed in a faction name.
			if (name == null || name.isBlank() || name.length() > 40 || name.indexOf(0) >= 0
					|| relations == null || relations.size() > 32) throw new IllegalArgumentException("faction");
			relations.forEach((target, attitude) -> {
				if (!factions.containsKey(target) || attitude == null) throw new IllegalArgumentException("faction_target");
			});
		});
		// Serializing last measures the final state, including any backgroundWork filled in above,
		// so a validated instance fits within the limit fromJson enforces.
		if (toJson().length() > MAX_JSON_LENGTH) throw new IllegalArgumentException("global_size");
	}

	public String toJson() { return NpcMotion.JSON.toJson(this); }

	/**
	 * Deep copy by JSON round trip. Because it goes through fromJson, it also re-runs validate, so
	 * copying an instance that fails validation throws.
	 */
	public NpcGlobalSettings copy() { return fromJson(toJson()); }

	public static NpcGlobalSettings fromJson(String json) {
		// The length is checked before parsing, so oversized text is rejected without being
		// deserialized.
		if (json == null || json.length() > MAX_JSON_LENGTH) throw new IllegalArgumentException("global_size");
		NpcGlobalSettings g = NpcMotion.JSON.fromJson(json, NpcGlobalSettings.class);
		if (g == null) throw new IllegalArgumentException("global");
		g.validate();
		return g;
	}

	// Upgrades older pose catalogs: adds missing bundled poses and replaces unmodified legacy ones.
	public static boolean installDefaults(NpcGlobalSettings state) {
		// Already at the current catalog: nothing is changed, and false tells the caller that no
		// upgrade happened.
		if (state.poseCatalog >= POSE_CATALOG) return false;
		NpcGlobalSettings bundled = defaults();
		// Adds bundled poses whose ids are missing, stopping once the library holds 64 motions.
		// Existing motions are never overwritten by this loop.
		if (state.poseCatalog < 8) {
			for (var entry : bundled.motions.entrySet()) {
				if (!state.motions.containsKey(entry.getKey())) {
					if (state.motions.size() >= 64) break;
					state.motions.put(entry.getKey(), entry.getValue());
				}
			}
		}
		// Legacy replacement: a stored pose is swapped for the bundled one only when it equals an
		// older bundled version exactly, so any user edit keeps the stored pose.
		if (state.poseCatalog < 8) {
			NpcMotion recoil = state.motions.get("recoil");
			// The old recoil pose is recognised by its exact shape (name, length, three body-only
			// frames with these values) rather than by a legacy resource file.
			if (recoil != null && recoil.name.equals("Hurt") && recoil.length == 10
					&& recoil.frames.size() == 3 && recoil.frames.get(1).tick == 5
					&& recoil.frames.stream().allMatch(f -> f.parts.size() == 1 && f.parts.containsKey("body"))
					&& Arrays.equals(recoil.frames.get(1).parts.get("body"), new float[]{-14f, 0f, 0f, 0f, 0f, 0f})
					&& Arrays.equals(recoil.frames.get(0).parts.get("body"), new float[6])
					&& Arrays.equals(recoil.frames.get(2).parts.get("body"), new float[6]))
				state.motions.put("recoil", bundled.motions.get("recoil"));
			try (var in = NpcGlobalSettings.class.getResourceAsStream("/assets/lorvifen_npc/poses_legacy/mine_catalog5.json")) {
				NpcMotion oldMine = NpcMotion.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (NpcMotion.JSON.toJson(oldMine).equals(NpcMotion.JSON.toJson(state.motions.get("mine")))) state.motions.put("mine", bundled.motions.get("mine"));
			} catch (IOException e) { throw new IllegalStateException(e); }
			for (String id : List.of("mine", "lumber")) {
				try (var in = NpcGlobalSettings.class.getResourceAsStream("/assets/lorvifen_npc/poses_legacy/" + id + "_catalog6.json")) {
					NpcMotion old = NpcMotion.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					if (NpcMotion.JSON.toJson(old).equals(NpcMotion.JSON.toJson(state.motions.get(id)))) state.motions.put(id, bundled.motions.get(id));
				} catch (IOException error) { throw new IllegalStateException(error); }
			}
			try (var in = NpcGlobalSettings.class.getResourceAsStream("/assets/lorvifen_npc/poses_legacy/lumber_catalog7.json")) {
				NpcMotion old = NpcMotion.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (NpcMotion.JSON.toJson(old).equals(NpcMotion.JSON.toJson(state.motions.get("lumber")))) state.motions.put("lumber", bundled.motions.get("lumber"));
			} catch (IOException error) { throw new IllegalStateException(error); }
			// When lumber is the unmodified bundled pose and still bound to itself, and mine
			// exists, the lumber binding is pointed at mine, as in defaults.
			if (state.motions.containsKey("mine") && "lumber".equals(state.bindings.get("lumber"))
					&& NpcMotion.JSON.toJson(state.motions.get("lumber")).equals(NpcMotion.JSON.toJson(bundled.motions.get("lumber")))) state.bindings.put("lumber", "mine");
			// Likewise, an unmodified interact pose still bound to itself is rebound to wave, as
			// in defaults, provided wave exists.
			if ("interact".equals(state.bindings.get("interact")) && state.motions.containsKey("wave")
					&& NpcMotion.JSON.toJson(state.motions.get("interact")).equals(NpcMotion.JSON.toJson(bundled.motions.get("interact")))) state.bindings.put("interact", "wave");
			String oldWork = state.bindings.get("work");
			// A custom work binding is copied to each job key that is not yet bound, so those jobs
			// keep the pose the old work binding gave them. This runs before the bundled bindings
			// are merged, so it takes precedence.
			if (oldWork != null && !oldWork.equals("work")) for (String job : List.of("lumber", "farm", "haul", "gather")) state.bindings.putIfAbsent(job, oldWork);
		}
		// Catalog-8 stage: each of these six legacy resources must exist, or the upgrade throws.
		if (state.poseCatalog < 9) for (String id : List.of("work", "mine", "lumber", "farm", "haul", "gather")) {
			try (var in = NpcGlobalSettings.class.getResourceAsStream("/assets/lorvifen_npc/poses_legacy/" + id + "_catalog8.json")) {
				if (in == null) throw new IllegalStateException("Missing legacy work pose " + id);
				NpcMotion old = NpcMotion.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (NpcMotion.JSON.toJson(old).equals(NpcMotion.JSON.toJson(state.motions.get(id)))) state.motions.put(id, bundled.motions.get(id));
			} catch (IOException error) { throw new IllegalStateException(error); }
		}
		// putIfAbsent fills only keys that are still unbound, and only when the target motion
		// exists, so every binding added here passes validate's motion_missing check.
		if (state.poseCatalog < 8) bundled.bindings.forEach((key, motionId) -> {
			if (state.motions.containsKey(motionId)) state.bindings.putIfAbsent(key, motionId);
		});
		// Presets are matched ignoring case, because adding "Foo" next to an existing "foo" would
		// fail validate's motion_case_collision check.
		for (String id : NpcHumanoidPresets.IDS) if (state.motions.keySet().stream().noneMatch(id::equalsIgnoreCase)) state.motions.put(id, bundled.motions.get(id));
		state.poseCatalog = POSE_CATALOG;
		return true;
	}

	/**
	 * Loads each listed pose and every humanoid preset from bundled resources, keyed by the id
	 * inside each file. A missing or unreadable resource throws IllegalStateException.
	 */
	public static NpcGlobalSettings defaults() {
		NpcGlobalSettings settings = new NpcGlobalSettings();
		var ids = new ArrayList<String>(List.of("wave", "idle", "walk", "sprint", "wander", "follow", "patrol",
				"recoil", "attack", "sleep", "swim", "crouch", "ride", "work", "mine", "lumber",
				"farm", "haul", "gather", "rest", "death", "wait", "drm", "interact", "ranged", "aim", "guard", "take_items", "carry"));
		ids.addAll(NpcHumanoidPresets.IDS);
		for (String id : ids) {
			try (var input = NpcGlobalSettings.class.getResourceAsStream("/assets/lorvifen_npc/poses/" + id + ".json")) {
				if (input == null) throw new IllegalStateException("Missing bundled pose " + id);
				NpcMotion pose = NpcMotion.fromJson(new String(input.readAllBytes(), StandardCharsets.UTF_8));
				settings.motions.put(pose.id, pose);
			} catch (IOException e) { throw new IllegalStateException("Cannot read bundled pose " + id, e); }
		}
		settings.poseCatalog = POSE_CATALOG;
		// Some behaviour keys point at motions with other names: hurt plays recoil, lumber plays
		// mine, and interact plays wave.
		settings.bindings.put("idle", "idle"); settings.bindings.put("walk", "walk");
		settings.bindings.put("sprint", "sprint"); settings.bindings.put("attack", "attack");
		settings.bindings.put("hurt", "recoil"); settings.bindings.put("sleep", "sleep");
		settings.bindings.put("swim", "swim"); settings.bindings.put("crouch", "crouch");
		settings.bindings.put("ride", "ride"); settings.bindings.put("work", "work");
		settings.bindings.put("rest", "rest"); settings.bindings.put("death", "death");
		settings.bindings.put("wait", "wait"); settings.bindings.put("wander", "wander");
		settings.bindings.put("follow", "follow"); settings.bindings.put("mine", "mine"); settings.bindings.put("lumber", "mine");
		for (String job : List.of("farm", "haul", "gather")) settings.bindings.put(job, job);
		settings.bindings.put("patrol", "patrol");
		settings.bindings.put("drm", "drm"); settings.bindings.put("interact", "wave");
		settings.bindings.put("ranged", "ranged"); settings.bindings.put("guard", "guard"); settings.bindings.put("aim", "aim");
		settings.bindings.put("take_items", "take_items"); settings.bindings.put("carry", "carry");
		return settings;
	}
}
