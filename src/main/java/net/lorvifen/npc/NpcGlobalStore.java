/*
 * Keeps one NpcGlobalSettings per running server in a static cache, loading it lazily through
 * NpcPoseFiles and pushing it to clients in chunked packets. handle routes some actions to other
 * services; for the rest it edits a copy of the cached settings and passes it to commit. commit
 * checks the expected revision, validates, saves to disk and caches a fresh copy, and the caller
 * then resyncs every player. reload picks up edits made to the files directly and raises the
 * revision only when the disk content differs.
 */
package net.lorvifen.npc;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcGlobalStore {
	/**
	 * Keyed by server instance. Entries stay until clear empties the map.
	 */
	private static final Map<MinecraftServer, NpcGlobalSettings> CACHE = new HashMap<>();

	/**
	 * A load failure is wrapped in IllegalStateException. computeIfAbsent records no mapping when
	 * its function throws, so the next call tries the load again.
	 */
	public static NpcGlobalSettings get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			try { return NpcPoseFiles.load(s); }
			catch (IOException | RuntimeException e) { throw new IllegalStateException("Cannot read NPC global settings", e); }
		});
	}

	public static void clear() { NpcCookingRecipes.clear(); NpcChangingService.clear(); NpcWorldData.clear(); CACHE.clear(); }

	/**
	 * Runtime failures are logged here instead of propagating to the caller.
	 */
	public static void join(ServerPlayer player) { try { sync(player); } catch (RuntimeException e) { LorvifenNpc.LOGGER.error("NPC global settings could not load", e); } }

	/**
	 * Silently ignored unless the player may edit and holds the core item. Reloading before the
	 * sync means the editor opens on the current disk content, and g_open carries the revision
	 * that later edit requests must match.
	 */
	public static void open(ServerPlayer player) {
		if (!NpcNetwork.canEdit(player) || !LorvifenNpc.isCore(player.getMainHandItem())) return;
		try {
			reload(player.level().getServer());
			sync(player);
			NpcNetwork.sendGlobal(player, "g_open", get(player.level().getServer()).revision, "", "");
		} catch (RuntimeException e) { NpcNetwork.sendGlobal(player, "g_error", 0, "", "global_load"); }
	}

	/**
	 * The cached revision is copied onto the disk copy before comparing, so the revision field
	 * alone never counts as a difference. Example: cached revision 4 and a hand-edited file give a
	 * save, a cache replacement and a broadcast at revision 5.
	 */
	public static void reload(MinecraftServer server) {
		try {
			var current = get(server);
			var disk = NpcPoseFiles.load(server);
			disk.revision = current.revision;
			if (!disk.toJson().equals(current.toJson())) {
				disk.revision++;
				NpcPoseFiles.save(disk);
				CACHE.put(server, disk);
				syncAll(server);
			}
		} catch (IOException e) { throw new IllegalStateException("Cannot reload NPC JSON library", e); }
	}

	public static void sync(ServerPlayer player) { var settings = get(player.level().getServer()); sync(player, settings, settings.toJson()); }

	private static void syncAll(MinecraftServer server) {
		var settings = get(server); var data = settings.toJson();
		for (var player : server.getPlayerList().getPlayers()) sync(player, settings, data);
	}

	/**
	 * Sends g_begin with the total length as text, then g_chunk pieces of at most 24,000 chars,
	 * then g_end, all tagged with the same revision.
	 */
	private static void sync(ServerPlayer player, NpcGlobalSettings settings, String data) {
		NpcNetwork.sendGlobal(player, "g_begin", settings.revision, Integer.toString(data.length()), "");
		for (int i = 0; i < data.length();) {
			int end = Math.min(data.length(), i + 24_000);
			// Never split a surrogate pair across two chunks.
			if (end < data.length() && Character.isHighSurrogate(data.charAt(end - 1))) end--;
			NpcNetwork.sendGlobal(player, "g_chunk", settings.revision, data.substring(i, end), "");
			i = end;
		}
		NpcNetwork.sendGlobal(player, "g_end", settings.revision, "", "");
	}

	/**
	 * A stale expected revision throws "conflict". On success, next gets current + 1, and motion
	 * ids present now but missing from next are passed to save as removed. Saving comes before
	 * caching, so a failed save leaves the cache unchanged. The cache holds a copy, so later
	 * changes to next do not reach it.
	 */
	public static void commit(MinecraftServer server, NpcGlobalSettings next, long expected) throws IOException {
		var current = get(server);
		if (current.revision != expected) throw new IllegalArgumentException("conflict");
		next.validate();
		next.revision = current.revision + 1;
		var removed = new HashSet<>(current.motions.keySet());
		removed.removeAll(next.motions.keySet());
		NpcPoseFiles.save(next, removed);
		CACHE.put(server, next.copy());
	}

	public static void handle(ServerPlayer player, NpcNetwork.Request packet) {
		// These routed actions return before the core-item check below.
		if (packet.action().startsWith("global_names_")) { NpcNames.handle(player, packet); return; }
		if (packet.action().equals("global_changing")) { NpcChangingService.handle(player, packet); return; }
		if (packet.action().startsWith("global_admin_")) { NpcWorldData.handle(player, packet); return; }
		// Changes only editDistance and skips the core-item check. A non-numeric value makes
		// parseInt throw, and an out-of-range value fails validate in commit; both are reported as
		// invalid.
		if (packet.action().equals("global_editor_config")) {
			try {
				if (!NpcNetwork.canEdit(player) || !player.isAlive()) throw new IllegalArgumentException("permission");
				var next = get(player.level().getServer()).copy();
				next.editDistance = Integer.parseInt(packet.data());
				commit(player.level().getServer(), next, packet.revision());
				// commit does not broadcast, so every player is resynced here before the sender
				// gets its acknowledgement.
				syncAll(player.level().getServer());
				NpcNetwork.sendGlobal(player, "g_editor_saved", next.revision, "", "saved");
			} catch (IOException | RuntimeException error) {
				NpcNetwork.sendGlobal(player, "g_editor_error", 0, "", error instanceof IOException ? "global_save"
						: "conflict".equals(error.getMessage()) ? "conflict" : "permission".equals(error.getMessage()) ? "permission" : "invalid");
			}
			return;
		}
		if (!LorvifenNpc.isCore(player.getMainHandItem())) { NpcNetwork.sendGlobal(player, "g_error", 0, "", "core"); return; }
		try {
			if (packet.action().equals("global_open")) { open(player); return; }
			if (!NpcNetwork.canEdit(player)) throw new IllegalArgumentException("permission");
			var next = get(player.level().getServer()).copy();
			// A stale request is answered with the current revision alongside the conflict code.
			if (packet.revision() != next.revision) { NpcNetwork.sendGlobal(player, "g_error", next.revision, "", "conflict"); return; }
			switch (packet.action()) {
				case "global_motion" -> {
					NpcMotion motion = NpcMotion.fromJson(packet.data());
					next.motions.put(motion.id, motion);
				}
				case "global_remove" -> {
					NpcMotion.id(packet.data());
					next.motions.remove(packet.data());
					// Bindings that point at the removed motion are dropped so commit's validate
					// does not fail with motion_missing.
					next.bindings.values().removeIf(id -> id.equals(packet.data()));
				}
				case "global_config" -> {
					// Partial update: nameSpawn, interaction and editDistance change only when
					// their key is present, while the other listed fields are always replaced by
					// whatever the deserializer produced. The parsed values are checked only
					// later, when commit runs validate.
					var json = JsonParser.parseString(packet.data()).getAsJsonObject();
					var values = NpcMotion.JSON.fromJson(json, NpcGlobalSettings.class);
					if (json.has("nameSpawn")) next.nameSpawn = values.nameSpawn;
					if (json.has("interaction")) next.interaction = values.interaction;
					next.bindings = values.bindings; next.factions = values.factions;
					next.playerRelations = values.playerRelations;
					next.actionDistance = values.actionDistance;
					if (json.has("editDistance")) next.editDistance = values.editDistance;
					next.nameDistance = values.nameDistance; next.nameBackground = values.nameBackground;
					next.forceNameplate = values.forceNameplate;
				}
				case "global_library" -> {
					// Whole-library import, already validated by fromJson. The current revision,
					// poseCatalog, schema and backgroundWork are kept, and nameSpawn is replaced
					// only when its key is present.
					NpcGlobalSettings library = NpcGlobalSettings.fromJson(packet.data());
					if (JsonParser.parseString(packet.data()).getAsJsonObject().has("nameSpawn")) next.nameSpawn = library.nameSpawn;
					next.interaction = library.interaction;
					next.motions = library.motions; next.bindings = library.bindings; next.factions = library.factions;
					next.playerRelations = library.playerRelations;
					next.actionDistance = library.actionDistance; next.editDistance = library.editDistance;
					next.nameDistance = library.nameDistance; next.nameBackground = library.nameBackground;
					next.forceNameplate = library.forceNameplate;
				}
				// Unknown actions end here with no reply and no commit.
				default -> { return; }
			}
			commit(player.level().getServer(), next, packet.revision());
			syncAll(player.level().getServer());
			NpcNetwork.sendGlobal(player, "g_saved", next.revision, "", "saved");
		} catch (IOException | RuntimeException e) {
			LorvifenNpc.LOGGER.warn("Global NPC request {} failed: {}", packet.action(), e.getMessage());
			// Unlike the editor-config branch, every failure other than IOException, including
			// permission and a commit conflict, is reported as invalid.
			NpcNetwork.sendGlobal(player, "g_error", 0, "", e instanceof IOException ? "global_save" : "invalid");
		}
	}

	public static NpcRelations.Attitude relation(LivingEntity source, String group, String target) {
		// Returns null on the client, without a server, for an unknown group or target, or when
		// the settings cannot be loaded.
		if (source.level().isClientSide() || source.level().getServer() == null) return null;
		try { var rules = get(source.level().getServer()).factions.get(group);
			return rules == null ? null : rules.get(target); }
		catch (RuntimeException e) { return null; }
	}
}
