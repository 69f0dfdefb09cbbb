/*
 * Keeps a per-server directory of a world's relation scores by player, known NPC actors with their
 * last block positions, deferred train requests, train portal bindings and background route
 * counters. The first get for a server loads a JSON snapshot from a path derived from the world
 * folder, then replays a score journal whose entries are newer than the snapshot's revision. Most
 * mutators only mark the instance dirty; tick flushes it every 200 ticks, while train request
 * changes and oversized journals force an immediate checkpoint. Admin packets first wait for a
 * one-off world scan, then dispatch an operation and reply with a header, batched actor rows and
 * an end message.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcRelationDelta;
import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.lorvifen.npc.core.NpcTrainDeferredRequest;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;

public final class NpcWorldData {
	/**
	 * Per-player entry holding the last seen name and a score for each relation group, keyed by
	 * group id.
	 */
	public static final class PlayerRecord {
		public String name = "";
		public Map<String, Integer> scores = new LinkedHashMap<>();
	}

	/**
	 * Directory row for one NPC: its dimension id and floored block coordinates as last recorded
	 * by track, backgroundOriginal or the world scan.
	 */
	public static final class Actor {
		public UUID id;
		public String name;
		public String dimension;
		public int x;
		public int y;
		public int z;
	}

	/**
	 * One instance per server object; weak keys let an unreferenced server drop out of the cache.
	 */
	private static final Map<MinecraftServer, NpcWorldData> CACHE = new WeakHashMap<>();
	/**
	 * Counter per route key, raised by backgroundChanged; backgroundRouteEpoch grows each time
	 * this map is reset for being full.
	 */
	private Map<String, Long> backgroundRoutes = new LinkedHashMap<>();
	private long backgroundRouteEpoch;
	/**
	 * Returns null both when the actor has no request and when the map itself is null.
	 */
	static NpcTrainDeferredRequest trainRequest(MinecraftServer server, UUID id) {
		Map<UUID, NpcTrainDeferredRequest> values = get(server).trainRequests;
		return values == null ? null : values.get(id);
	}
	/**
	 * Returns an immutable copy, so callers never see later edits to the map.
	 */
	static List<NpcTrainDeferredRequest> trainRequests(MinecraftServer server) {
		Map<UUID, NpcTrainDeferredRequest> values = get(server).trainRequests;
		return values == null ? List.of() : List.copyOf(values.values());
	}
	/**
	 * Caps both the active and the completed request maps.
	 */
	private static final int MAX_TRAIN_REQUESTS = 128;
	private Map<UUID, NpcTrainDeferredRequest> trainRequests = new LinkedHashMap<>();
	/** Completed requests that were replaced, kept apart from the active ones. */
	private Map<UUID, NpcTrainDeferredRequest> completedTrainRequests = new LinkedHashMap<>();
	/**
	 * Sets or, with a null request, removes the actor's request, then checkpoints at once. At
	 * capacity a new actor displaces the first COMPLETE request in insertion order; with none
	 * complete, the call is rejected. A replaced COMPLETE request with a different request id is
	 * moved into completedTrainRequests.
	 */
	static void trainRequest(MinecraftServer server, UUID id, NpcTrainDeferredRequest request) throws IOException {
		NpcWorldData data = get(server);
		if (data.trainRequests == null) data.trainRequests = new LinkedHashMap<>();
		if (data.completedTrainRequests == null) data.completedTrainRequests = new LinkedHashMap<>();
		// A non-null request must name the same actor as the key it is stored under.
		if (request != null && !id.equals(request.actor())) {
			throw new IllegalArgumentException("train_request_capacity");
		}
		// Copies taken before any change, so a failed checkpoint can restore both maps as they
		// were.
		LinkedHashMap<UUID, NpcTrainDeferredRequest> previous = new LinkedHashMap<>(data.trainRequests);
		LinkedHashMap<UUID, NpcTrainDeferredRequest> previousCompleted = new LinkedHashMap<>(data.completedTrainRequests);
		if (request != null) {
			NpcTrainDeferredRequest replaced = data.trainRequests.get(id);
			// Example: 128 active requests and a new actor id, so the oldest COMPLETE request is
			// removed and treated as the replaced one below.
			if (replaced == null && data.trainRequests.size() >= MAX_TRAIN_REQUESTS) {
				NpcTrainDeferredRequest completed = data.trainRequests.values().stream()
					.filter(value -> value.status() == NpcTrainDeferredRequest.Status.COMPLETE)
					.findFirst().orElse(null);
				if (completed == null) throw new IllegalArgumentException("train_request_capacity");
				replaced = data.trainRequests.remove(completed.actor());
			}
			if (replaced != null && replaced.status() == NpcTrainDeferredRequest.Status.COMPLETE
				&& !replaced.id().equals(request.id())) {
				// Keep the replaced completed request, dropping the oldest one past the limit.
				data.completedTrainRequests.put(replaced.id(), replaced);
				// Keys are in insertion order, so the first key is the oldest archived request;
				// example: a 129th entry drops the first one added.
				if (data.completedTrainRequests.size() > MAX_TRAIN_REQUESTS) {
					data.completedTrainRequests.remove(data.completedTrainRequests.keySet().iterator().next());
				}
			}
			data.trainRequests.put(id, request);
		} else {
			data.trainRequests.remove(id);
		}
		// Unlike the other mutators, this one is persisted before returning so the request
		// survives a crash.
		data.dirty = true;
		try {
			data.checkpoint();
		} catch (IOException | RuntimeException failed) {
			// Rollback; dirty stays set so the next flush writes the restored state over whatever
			// the failed checkpoint left.
			data.trainRequests = previous;
			data.completedTrainRequests = previousCompleted;
			data.dirty = true;
			throw failed;
		}
	}
	/**
	 * Portal bindings by string key; the loader does not replace a null map here, so each accessor
	 * checks for one.
	 */
	private Map<String, NpcTrainPortalRegistry.Binding> trainPortals = new LinkedHashMap<>();
	/** Checks for portals without loading the world data. */
	static boolean hasTrainPortals(MinecraftServer server) {
		// Reads the cache directly, so it answers false for a server whose data has not been
		// loaded yet.
		NpcWorldData data = CACHE.get(server);
		return data != null && data.trainPortals != null && !data.trainPortals.isEmpty();
	}
	static NpcTrainPortalRegistry.Binding trainPortal(MinecraftServer server, String key) {
		NpcWorldData data = get(server);
		if (data.trainPortals == null) data.trainPortals = new LinkedHashMap<>();
		return data.trainPortals.get(key);
	}
	static void trainPortal(MinecraftServer server, String key, NpcTrainPortalRegistry.Binding value) {
		NpcWorldData data = get(server);
		if (data.trainPortals == null) data.trainPortals = new LinkedHashMap<>();
		// Bounds the number of stored portal bindings.
		if (data.trainPortals.size() >= 2_048 && !data.trainPortals.containsKey(key)) {
			throw new IllegalArgumentException("passenger_portal_capacity");
		}
		data.trainPortals.put(key, value);
		data.dirty = true;
	}
	/**
	 * Adds a placeholder actor named "NPC" only when the directory has no row for it yet; an
	 * existing row is left as it is.
	 */
	static void transitOriginal(MinecraftServer server, NpcActorAuthorityPolicy.State state) {
		NpcWorldData data = get(server);
		if (!data.actors.containsKey(state.token().actor())) {
			backgroundOriginal(server, state, "NPC");
		}
	}
	/**
	 * The key "*" returns the epoch; any other key returns its counter, or 0 when never changed or
	 * cleared by a reset.
	 */
	public static long backgroundStamp(MinecraftServer server, String key) {
		NpcWorldData data = get(server);
		return key.equals("*") ? data.backgroundRouteEpoch
			: data.backgroundRoutes.getOrDefault(key, 0L);
	}
	/**
	 * Raises the key's counter by one. When 16,384 keys exist and this key is new, every counter
	 * is dropped and the epoch rises instead. Example: epoch 3, full map, new key k, so the map is
	 * cleared, epoch becomes 4 and k becomes 1. addExact throws rather than wrapping.
	 */
	static void backgroundChanged(MinecraftServer server, String key) {
		NpcWorldData data = get(server);
		if (data.backgroundRoutes.size() >= 16_384 && !data.backgroundRoutes.containsKey(key)) {
			// Too many routes: reset them all and advance the epoch instead.
			data.backgroundRoutes.clear();
			data.backgroundRouteEpoch = Math.addExact(data.backgroundRouteEpoch, 1L);
		}
		data.backgroundRoutes.put(
			key, Math.addExact(data.backgroundRoutes.getOrDefault(key, 0L), 1L));
		data.dirty = true;
	}
	/**
	 * Serialized state; revision counts committed score deltas and is compared with packet
	 * revisions to detect stale edits.
	 */
	public Map<UUID, PlayerRecord> players = new LinkedHashMap<>();
	public Map<UUID, Actor> actors = new LinkedHashMap<>();
	public long revision;
	/**
	 * Transient fields are skipped by Gson and rebuilt or reset on each load.
	 */
	private transient NpcScoreJournal scoreJournal;
	private transient String file;
	private transient boolean dirty;
	private transient boolean scanned;
	/**
	 * Pending world scan, shared by admin requests until it completes; removedDuringScan holds ids
	 * destroyed meanwhile so the merge does not bring them back.
	 */
	private transient CompletableFuture<List<Actor>> scanning;
	private transient Set<UUID> removedDuringScan = new HashSet<>();

	static NpcWorldData get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			try {
				String world = s.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
				// Name-based UUID of the normalized absolute world path, so the same world folder
				// always maps to the same directory file.
				String id = java.util.UUID.nameUUIDFromBytes(world.getBytes(StandardCharsets.UTF_8)).toString();
				String file = "worlds/" + id + "/directory.json";
				Path path = NpcFiles.resolve(file);
				NpcWorldData value = Files.exists(path)
					? NpcMotion.JSON.fromJson(NpcFiles.read(path, 8 * 1024 * 1024), NpcWorldData.class)
					: new NpcWorldData();
				// A snapshot without players or actors is rejected, and the exception means
				// nothing is cached for this server.
				if (value == null || value.players == null || value.actors == null) throw new IllegalArgumentException("directory");
				if (value.backgroundRoutes == null) value.backgroundRoutes = new LinkedHashMap<>();
				if (value.backgroundRouteEpoch < 0) throw new IllegalArgumentException("directory");
				value.file = file;
				value.scoreJournal = new NpcScoreJournal(NpcFiles.resolve(file + ".scores"));
				// Only deltas newer than the snapshot are applied. Example: snapshot revision 10
				// and journal revisions 9 to 12, so 11 and 12 are applied and revision ends at 12;
				// dirty makes the next flush fold them into the snapshot.
				value.scoreJournal.replay(json -> {
					NpcRelationDelta delta = NpcMotion.JSON.fromJson(json, NpcRelationDelta.class);
					delta.validate();
					if (delta.revision > value.revision) {
						PlayerRecord record = value.players.computeIfAbsent(delta.player,
							k -> new PlayerRecord());
						record.name = delta.name;
						record.scores.putAll(delta.scores);
						value.revision = delta.revision;
						value.dirty = true;
					}
				});
				return value;
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		});
	}

	/**
	 * Records the NPC's name, dimension and block position, replacing the row only when one of
	 * them differs, so an unchanged NPC does not mark the data dirty.
	 */
	public static void track(LorvifenNpcEntity npc) {
		if (!NpcActorAuthorityService.canAffect(npc)) return;
		if (npc.level().isClientSide() || npc.level().getServer() == null) return;
		NpcWorldData data = get(npc.level().getServer());
		NpcWorldData.Actor old = data.actors.get(npc.getUUID());
		String name = npc.getName().getString();
		String dimension = npc.level().dimension().identifier().toString();
		BlockPos pos = npc.blockPosition();
		if (old == null || !old.name.equals(name) || !old.dimension.equals(dimension)
			|| old.x != pos.getX() || old.y != pos.getY() || old.z != pos.getZ()) {
			NpcWorldData.Actor a = new NpcWorldData.Actor();
			a.id = npc.getUUID();
			a.name = name;
			a.dimension = dimension;
			a.x = pos.getX();
			a.y = pos.getY();
			a.z = pos.getZ();
			data.actors.put(a.id, a);
			// The NPC is live again, so a running scan may list it once more.
			data.removedDuringScan.remove(a.id);
			data.dirty = true;
		}
	}
	static void backgroundOriginal(MinecraftServer server,
		NpcActorAuthorityPolicy.State state, String name) {
		NpcWorldData data = get(server);
		NpcActorAuthorityPolicy.Location at = state.location();
		UUID id = state.token().actor();
		NpcWorldData.Actor old = data.actors.get(id);
		// Floor rather than a cast truncating toward zero: x = -0.5 gives -1, the block the NPC
		// stands in.
		int x = (int) Math.floor(at.x());
		int y = (int) Math.floor(at.y());
		int z = (int) Math.floor(at.z());
		if (old != null && Objects.equals(old.name, name)
			&& Objects.equals(old.dimension, at.dimension())
			&& old.x == x && old.y == y && old.z == z) return;
		NpcWorldData.Actor actor = new NpcWorldData.Actor();
		actor.id = id; actor.name = name; actor.dimension = at.dimension();
		actor.x = x; actor.y = y; actor.z = z;
		data.actors.put(id, actor); data.removedDuringScan.remove(id); data.dirty = true;
	}
	public static void removed(LorvifenNpcEntity npc, Entity.RemovalReason reason) {
		if (!NpcActorAuthorityService.canAffect(npc)) return;
		if (npc.level().isClientSide() || npc.level().getServer() == null) return;
		// Only a destroying removal drops the row; an unload keeps it and records the last
		// position through track.
		if (reason.shouldDestroy()) {
			NpcWorldData data = get(npc.level().getServer());
			data.actors.remove(npc.getUUID());
			data.removedDuringScan.add(npc.getUUID());
			data.dirty = true;
		} else {
			track(npc);
		}
	}

	public static void tick(MinecraftServer server) {
		NpcTrainAdminRequests.tick(server);
		// Saves at most once every 200 server ticks, and only when something changed.
		if (server.getTickCount() % 200 == 0) flush(server);
	}

	/**
	 * Does nothing for a server whose data was never loaded. A failed save is logged and dirty
	 * stays true, so the next flush tries again.
	 */
	public static void flush(MinecraftServer server) {
		NpcWorldData data = CACHE.get(server);
		if (data != null && data.dirty) {
			try {
				data.checkpoint();
			} catch (IOException ex) {
				LorvifenNpc.LOGGER.error("Cannot save NPC world directory", ex);
			}
		}
	}

	public static void clear() {
		// Flushes every cached server, iterating a copy of the keys, before the cache is emptied.
		for (MinecraftServer server : List.copyOf(CACHE.keySet())) flush(server);
		CACHE.clear();
	}

	/**
	 * Writes the JSON snapshot, forces it to disk, then checkpoints the journal. Dirty is cleared
	 * only after all three succeed, so any failure leaves the data to be saved again.
	 */
	private void checkpoint() throws IOException {
		NpcFiles.write(file, NpcMotion.JSON.toJson(this));
		try (FileChannel snapshot = FileChannel.open(NpcFiles.resolve(file),
			StandardOpenOption.WRITE)) {
			// Persist the snapshot before the score journal is checkpointed.
			snapshot.force(true);
		}
		scoreJournal.checkpoint();
		dirty = false;
	}

	/**
	 * Builds a delta with the next revision and the player's current name, validates it, and
	 * appends it to the journal before changing memory, so a failed append leaves scores and
	 * revision untouched. Example: revision 41 gives a delta with revision 42.
	 */
	private void commitScores(UUID player, Map<String, Integer> changes) throws IOException {
		NpcRelationDelta delta = new NpcRelationDelta();
		delta.revision = Math.addExact(revision, 1L);
		delta.player = player;
		PlayerRecord old = players.get(player);
		delta.name = old == null ? "" : old.name;
		delta.scores.putAll(changes);
		delta.validate();
		byte[] encoded = NpcScoreJournal.encode(NpcMotion.JSON.toJson(delta));
		// Checkpoint before the journal would grow past 32 MiB.
		if (scoreJournal.size() + encoded.length + 8L > NpcScoreJournal.MAX_BYTES) checkpoint();
		scoreJournal.append(encoded);
		PlayerRecord record = players.computeIfAbsent(player, k -> new PlayerRecord());
		record.scores.putAll(changes); revision = delta.revision; dirty = true;
	}

	/**
	 * Null means no stored score; callers then fall back to the group's initial value.
	 */
	public static Integer score(MinecraftServer server, UUID player, String group) {
		PlayerRecord record = get(server).players.get(player);
		return record == null ? null : record.scores.get(group);
	}

	public static List<String> relationGroups(MinecraftServer server) {
		// Groups are only read on the server thread; elsewhere the list is empty.
		if (server == null || !server.isSameThread()) return List.of();
		return NpcGlobalStore.get(server).factions.keySet().stream()
			.sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}

	/** Applies a relation score change on the server thread. */
	public static boolean applyRelationScore(MinecraftServer server, UUID player,
		String group, String operation, long amount) throws IOException {
		// Returns false without changes for a missing argument, a blank group or one longer than
		// 40 characters, a call off the server thread, or a group that is not a known faction.
		if (server == null || player == null || group == null || group.isBlank()
			|| group.length() > 40 || !server.isSameThread()) return false;
		NpcGlobalSettings global = NpcGlobalStore.get(server);
		if (!global.factions.containsKey(group)) return false;
		NpcWorldData data = get(server);
		Integer stored = score(server, player, group);
		// Without a stored score the change starts from the group's initial value, or the default
		// NpcRelationScore's.
		int current = stored == null
			? global.playerRelations.getOrDefault(group,
				new NpcRelationScore()).initial : stored;
		int target = NpcRelationScorePolicy.target(current, amount, operation);
		data.commitScores(player, Map.of(group, target));
		return true;
	}

	/**
	 * Maps the player's score to an attitude. Hostile is tested first, so it wins if the two
	 * thresholds overlap; example: hostile -50 and friendly 50 give HOSTILE at -50, NEUTRAL at 0
	 * and FRIENDLY at 50.
	 */
	public static NpcRelations.Attitude attitude(LivingEntity npc, UUID player, String group) {
		if (group.isBlank() || npc.level().getServer() == null) return null;
		NpcGlobalSettings global = NpcGlobalStore.get(npc.level().getServer());
		if (!global.factions.containsKey(group)) return null;
		NpcRelationScore policy = global.playerRelations.getOrDefault(group, new NpcRelationScore());
		Integer stored = score(npc.level().getServer(), player, group);
		int value = stored == null ? policy.initial : stored;
		return value <= policy.hostile ? NpcRelations.Attitude.HOSTILE
			: value >= policy.friendly ? NpcRelations.Attitude.FRIENDLY : NpcRelations.Attitude.NEUTRAL;
	}

	/**
	 * Serves admin directory requests. Failures become a g_admin_error whose code is one of the
	 * listed messages or else "invalid".
	 */
	public static void handle(ServerPlayer player, NpcNetwork.Request packet) {
		try {
			if (!DrmCapabilities.admin(player)) throw new IllegalArgumentException("permission");
			NpcWorldData data = get(player.level().getServer());
			// The first request starts a world scan and returns; the callback merges the rows and
			// runs the same request again on the server thread.
			if (!data.scanned) {
				if (data.scanning == null) data.scanning = NpcWorldScan.start(player.level().getServer());
				// Kept apart because the cache may hold a newer instance by the time the scan
				// completes.
				NpcWorldData initial = data;
				CompletableFuture<List<Actor>> scan = data.scanning;
				scan.whenComplete((rows, failure) -> player.level().getServer().execute(() -> {
					if (failure != null) {
						// A failed scan is dropped so the next admin request starts a new one.
						if (initial.scanning == scan) initial.scanning = null;
						LorvifenNpc.LOGGER.error("NPC world scan did not finish", failure);
						if (!player.hasDisconnected()) NpcNetwork.sendGlobal(player, "g_admin_error", 0L, "", "invalid");
						return;
					}
					NpcWorldData current = get(player.level().getServer());
					if (!current.scanned) {
						for (NpcWorldData.Actor actor : rows) {
							if (!initial.removedDuringScan.contains(actor.id)) {
								// putIfAbsent keeps rows already updated by track, and ids
								// destroyed during the scan are skipped.
								current.actors.putIfAbsent(actor.id, actor);
							}
						}
						current.scanned = true; current.dirty = true;
					}
					if (!player.hasDisconnected()) handle(player, packet);
				}));
				return;
			}
			JsonObject body = packet.data().isBlank() ? new JsonObject()
				: JsonParser.parseString(packet.data()).getAsJsonObject();
			// The target player defaults to the requester and must pass the adminTarget check.
			UUID target = body.has("player") ? UUID.fromString(body.get("player").getAsString()) : player.getUUID();
			if (!DrmCapabilities.adminTarget(player, target)) throw new IllegalArgumentException("permission");
			// Creates records for online players and refreshes their names, so they appear in the
			// reply.
			for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) {
				NpcWorldData.PlayerRecord row = data.players.computeIfAbsent(online.getUUID(), k -> new NpcWorldData.PlayerRecord());
				if (!row.name.equals(online.getName().getString())) { row.name = online.getName().getString(); data.dirty = true; }
			}
			// The operation is the action text after the "global_admin_" prefix.
			String operation = packet.action().substring("global_admin_".length());
			if (operation.equals("unloaded")) {
				// The client must have seen the current revision, otherwise the change is refused
				// as a conflict.
				if (packet.revision() != data.revision) throw new IllegalArgumentException("conflict");
				UUID id = UUID.fromString(body.get("npc").getAsString());
				if (!data.actors.containsKey(id)) throw new IllegalArgumentException("target");
				// Needs a boolean "enabled" and a backgroundRevision; the reply is sent once the
				// asynchronous toggle completes.
				if (body.has("backgroundRevision") && body.has("enabled")
					&& body.get("enabled").isJsonPrimitive()
					&& body.getAsJsonPrimitive("enabled").isBoolean()) {
					long expected = body.get("backgroundRevision").getAsLong();
					boolean enabled = body.get("enabled").getAsBoolean();
					boolean worldView = body.has("world") && body.get("world").getAsBoolean();
					UUID responseTarget = target;
					MinecraftServer server = player.level().getServer();
					NpcBackgroundExecutionService.setEnabled(server, id, expected, enabled)
						.whenComplete((ignored, failure) -> server.execute(() -> {
							if (player.hasDisconnected()) return;
							if (failure != null) {
								Throwable reason = failure;
								while (reason.getCause() != null) reason = reason.getCause();
								// Report known codes from the root cause, anything else as invalid.
								String code = Set.of("permission", "conflict", "target")
									.contains(String.valueOf(reason.getMessage()))
									? reason.getMessage() : "invalid";
								NpcNetwork.sendGlobal(player, "g_admin_error", 0L, "", code);
							} else {
								NpcWorldData current = get(server);
								respond(player, current, responseTarget, worldView, "unloaded");
							}
						}));
					return;
				}
				throw new IllegalArgumentException("invalid");
			}
			if (operation.equals("preview")) {
				UUID id = UUID.fromString(body.get("npc").getAsString());
				NpcWorldData.Actor actor = data.actors.get(id);
				if (actor == null) throw new IllegalArgumentException("target");
				NpcWorldPreview.request(player, actor); return;
			} else if (operation.equals("scores")) {
				// Bulk edit of up to 32 known factions, all written in a single delta.
				if (packet.revision() != data.revision) throw new IllegalArgumentException("conflict");
				JsonObject values = body.getAsJsonObject("scores");
				if (values == null || values.size() > 32) throw new IllegalArgumentException("invalid");
				LinkedHashMap<String, Integer> changes = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> e : values.entrySet()) {
					if (!NpcGlobalStore.get(player.level().getServer()).factions.containsKey(e.getKey())) throw new IllegalArgumentException("invalid");
					// Parsed from the string form, so numbers and numeric strings both work.
					int value = Integer.parseInt(e.getValue().getAsString());
					// The long cast keeps Math.abs correct for Integer.MIN_VALUE, which stays
					// negative as an int.
					if (Math.abs((long) value) > NpcRelationScorePolicy.LIMIT) throw new IllegalArgumentException("invalid");
					changes.put(e.getKey(), value);
				}
				data.commitScores(target, changes);
			} else if (operation.equals("score")) {
				if (packet.revision() != data.revision) throw new IllegalArgumentException("conflict");
				String group = body.get("group").getAsString();
				int value = body.get("value").getAsInt();
				if (!NpcGlobalStore.get(player.level().getServer()).factions.containsKey(group)
					|| Math.abs((long) value) > NpcRelationScorePolicy.LIMIT) throw new IllegalArgumentException("invalid");
				data.commitScores(target, Map.of(group, value));
			} else {
				// Cancels a queued train request and replies with the refreshed directory.
				if (operation.equals("unqueue")) {
					NpcTrainAdminRequests.cancel(player, UUID.fromString(
						body.get("npc").getAsString()),
						UUID.fromString(body.get("requestId").getAsString()));
					respond(player, data, target,
						body.has("world") && body.get("world").getAsBoolean(),
						"train_request_cancelled"); return;
				}
				if (operation.equals("teleport") || operation.equals("edit") || operation.equals("delete")) {
					UUID id = UUID.fromString(body.get("npc").getAsString()); NpcWorldData.Actor actor = data.actors.get(id);
					if (actor == null) throw new IllegalArgumentException("target");
					// NPCs on a train get the operation queued instead.
					if (NpcTrainAdminRequests.travelling(player.level().getServer(), id)) {
						// Queuing needs the client's backgroundRevision, so a request without it
						// is reported as a conflict.
						if (!body.has("backgroundRevision")) throw new IllegalArgumentException("conflict");
						NpcTrainAdminRequests.enqueue(player, id,
							body.get("backgroundRevision").getAsLong(), operation, target);
						respond(player, data, target,
							body.has("world") && body.get("world").getAsBoolean(),
							"train_request_queued"); return;
					}
					// Edit and delete act on a loaded entity, found by searching every level.
					if (!operation.equals("teleport")) {
						LorvifenNpcEntity npc = null;
						for (ServerLevel level : player.level().getServer().getAllLevels()) {
							if (level.getEntity(id) instanceof LorvifenNpcEntity found) { npc = found; break; }
						}
						if (npc == null) throw new IllegalArgumentException("target");
						if (operation.equals("edit")) {
							// Editing requires the player to be in range of the NPC.
							if (player.level() != npc.level()
								|| !NpcEditRange.allows(player, npc)) {
								throw new IllegalArgumentException("distance");
							}
							NpcNetwork.openAdmin(player, npc, target); return;
						}
						UUID responseTarget = target;
						boolean worldView = body.has("world") && body.get("world").getAsBoolean();
						MinecraftServer authorityServer = player.level().getServer();
						// After the asynchronous delete, the directory is flushed and then sent
						// back to the requester.
						NpcDeletedNpcs.deleteAsync(player, npc).whenComplete((ignored, failure) ->
							authorityServer.execute(() -> {
								if (player.hasDisconnected()) return;
								if (failure != null) {
									LorvifenNpc.LOGGER.error("NPC admin deletion did not finish", failure);
									NpcNetwork.sendGlobal(player, "g_admin_error", 0L, "", "invalid");
									return;
								}
								flush(authorityServer);
								respond(player, get(authorityServer), responseTarget, worldView, "delete");
							}));
						return;
					}
					// Teleport uses the stored dimension and block position, so it also works for
					// NPCs that are not loaded.
					NpcClipboard.requestOriginal(player, id, actor.dimension, new BlockPos(actor.x, actor.y, actor.z));
				}
			}
			respond(player, data, target, body.has("world") && body.get("world").getAsBoolean(), operation);
		} catch (IOException | RuntimeException error) {
			NpcNetwork.sendGlobal(player, "g_admin_error", 0L, "", error.getMessage() != null && Set.of("permission", "conflict", "target", "distance", "train_busy", "train_request_capacity").contains(error.getMessage()) ? error.getMessage() : "invalid");
		}
	}

	/**
	 * Sends a begin message with the visible players and the target's faction scores, then actor
	 * rows in batches, then an end message, each stamped with the current revision.
	 */
	private static void respond(ServerPlayer player, NpcWorldData data, UUID target, boolean worldView, String operation) {
		JsonObject result = new JsonObject();
		result.addProperty("player", target.toString());
		result.addProperty("revision", data.revision);
		result.addProperty("world", worldView);
		JsonArray players = new JsonArray();
		for (Map.Entry<UUID, NpcWorldData.PlayerRecord> e : data.players.entrySet()) {
			// Only players this admin may target are listed.
			if (DrmCapabilities.adminTarget(player, e.getKey())) {
				JsonObject row = new JsonObject();
				row.addProperty("id", e.getKey().toString());
				row.addProperty("name", e.getValue().name);
				players.add(row);
			}
		}
		result.add("players", players);
		JsonArray scores = new JsonArray();
		for (Map.Entry<String, Map<String, NpcRelations.Attitude>> e : NpcGlobalStore.get(player.level().getServer()).factions.entrySet()) {
			JsonObject row = new JsonObject();
			row.addProperty("id", e.getKey());
			Integer value = score(player.level().getServer(), target, e.getKey());
			row.addProperty("value", value == null
				? NpcGlobalStore.get(player.level().getServer()).playerRelations.getOrDefault(e.getKey(), new NpcRelationScore()).initial
				: value);
			scores.add(row);
		}
		result.add("scores", scores);
		NpcNetwork.sendGlobal(player, "g_admin_begin", data.revision, result.toString(), "");
		JsonArray batch = new JsonArray();
		for (NpcWorldData.Actor actor : data.actors.values()) {
			JsonObject row = NpcMotion.JSON.toJsonTree(actor).getAsJsonObject();
			// An actor counts as loaded when any level holds an NPC entity with its id.
			boolean loaded = false;
			for (ServerLevel level : player.level().getServer().getAllLevels()) {
				if (level.getEntity(actor.id) instanceof LorvifenNpcEntity) { loaded = true; break; }
			}
			NpcActorAuthorityPolicy.State authority = NpcActorAuthorityService
				.store(player.level().getServer()).state(actor.id);
			if (authority != null) {
				// Phase and current owner of the authority record.
				row.addProperty("authority", authority.phase().name() + ":"
					+ authority.token().owner().name());
				row.addProperty("authorityEpoch", authority.token().epoch());
				row.addProperty("authorityDurable", NpcActorAuthorityService
					.store(player.level().getServer()).durable(actor.id));
			}
			JsonObject background = NpcBackgroundExecutionService
				.status(player.level().getServer(), actor.id);
			row.add("background", background);
			row.add("trainRequest", NpcTrainAdminRequests.status(player.level().getServer(), actor.id));
			if (background.has("dimension")) {
				// The background executor's position replaces the stored one.
				for (String field : List.of("dimension", "x", "y", "z")) {
					row.add(field, background.get(field));
				}
			}
			JsonObject transit = NpcTrainTransitIndex.status(
				player.level().getServer(), actor.id);
			row.add("transit", transit);
			// A transit position, when present, takes precedence over both.
			if (transit.has("dimension")) {
				for (String field : List.of("dimension", "x", "y", "z")) {
					row.add(field, transit.get(field));
				}
			}
			row.addProperty("loaded", loaded);
			batch.add(row);
			// Rows are sent 64 at a time; example: 130 actors go out as 64, 64 and 2.
			if (batch.size() == 64) { NpcNetwork.sendGlobal(player, "g_admin_rows", data.revision, batch.toString(), ""); batch = new JsonArray(); }
		}
		if (!batch.isEmpty()) NpcNetwork.sendGlobal(player, "g_admin_rows", data.revision, batch.toString(), "");
		// Score and unloaded operations end with "saved", queue and cancel operations with their
		// own name, and all others with an empty status.
		NpcNetwork.sendGlobal(player, "g_admin_end", data.revision, "", operation.equals("score") || operation.equals("scores") || operation.equals("unloaded") ? "saved" : Set.of("train_request_queued", "train_request_cancelled").contains(operation) ? operation : "");
	}

}
