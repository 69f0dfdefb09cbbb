/*
 * Keeps a per-player, in-memory clipboard of NPC snapshots on the server and carries out the
 * clipboard actions sent over the network: copy, paste, template spawn, select, remove, clear,
 * delete, restore and teleport to a copied NPC. Each entry holds a captured blueprint plus an
 * Origin record, shared through ORIGINALS, that tracks where the source NPC last was; the entity
 * hooks restored, track and removed keep that record current, and prune drops origins no clipboard
 * still references. Teleporting first looks for the NPC among loaded entities; if it is absent, a
 * chunk ticket is placed on its last known chunk and tick retries until the NPC appears or 100
 * game ticks pass. Replies go back as a JSON snapshot of entries, deleted rows and selection,
 * paired with a result key.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NpcClipboard {
	/**
	 * Maximum entries per player clipboard; copy rejects with "full" once the list holds this
	 * many.
	 */
	public static final int LIMIT = 32;

	/**
	 * id is a fresh random UUID naming the clipboard row, not the NPC's own UUID; follow and
	 * health are reapplied on paste, and original is the shared Origin for the source NPC.
	 */
	private record Entry(UUID id, String name, NpcTemplates.Blueprint blueprint, UUID follow, float health, Origin original) {}

	/**
	 * Entries are newest-first because copy inserts at index 0; selected is the row id paste and
	 * blank teleports use, or null when nothing is selected.
	 */
	private static final class Clipboard {
		final List<Entry> entries = new ArrayList<>();
		UUID selected;
	}

	/**
	 * Last known dimension identifier and block position of a copied NPC; deleted is set on
	 * destroying removals and cleared again by restored.
	 */
	private static final class Origin {
		final UUID uuid;
		String dimension;
		BlockPos position;
		boolean deleted;

		Origin(final LorvifenNpcEntity npc) {
			uuid = npc.getUUID();
			update(npc);
		}

		/**
		 * Builds an origin from caller-supplied coordinates; such origins are not stored in
		 * ORIGINALS, so hooks never update them and deleted stays false.
		 */
		Origin(final UUID uuid, final String dimension, final BlockPos position) {
			this.uuid = uuid;
			this.dimension = dimension;
			this.position = position;
		}

		void update(final LorvifenNpcEntity npc) {
			dimension = npc.level().dimension().identifier().toString();
			// An immutable copy is stored so the recorded position cannot change along with the
			// entity if the returned position is mutable.
			position = npc.blockPosition().immutable();
		}
	}

	/**
	 * A teleport waiting for its target chunk: chunk is where the ticket was added so cancel can
	 * remove the same one, deadline is the game time in level at which tick gives up, and admin
	 * selects the reply channel and skips the core check.
	 */
	private record Pending(
		ServerLevel level, ChunkPos chunk, BlockPos anchor, Origin origin, boolean admin, long deadline) {}

	/**
	 * Keyed by NPC UUID, so copying the same NPC several times, by one player or many, shares a
	 * single Origin.
	 */
	private static final Map<UUID, Origin> ORIGINALS = new HashMap<>();

	/**
	 * Keyed by player UUID; a player has at most one pending teleport because requestOrigin
	 * cancels any earlier one first.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();

	private static final Map<UUID, Clipboard> CLIPBOARDS = new HashMap<>();

	/**
	 * Clears the deleted flag and refreshes the location; NPCs that were never copied have no
	 * origin and are ignored.
	 */
	public static void restored(final LorvifenNpcEntity npc) {
		final var origin = ORIGINALS.get(npc.getUUID());
		if (origin != null) {
			origin.deleted = false;
			origin.update(npc);
		}
	}

	/// Updates an already-known origin only.
	public static void track(final LorvifenNpcEntity npc) {
		if (!NpcActorAuthorityService.canAffect(npc) || npc.level().isClientSide()) return;
		final var origin = ORIGINALS.get(npc.getUUID());
		if (origin != null) origin.update(npc);
	}

	/// Updates the known origin's coordinates; destroying removals mark it deleted.
	public static void removed(final LorvifenNpcEntity npc, final Entity.RemovalReason reason) {
		if (!NpcActorAuthorityService.canAffect(npc) || npc.level().isClientSide()) return;
		final var origin = ORIGINALS.get(npc.getUUID());
		if (origin == null) return;
		origin.update(npc);
		// Non-destroying removals such as chunk unloads keep deleted false, so a later teleport
		// can still load the chunk and wait for the NPC.
		if (reason.shouldDestroy()) origin.deleted = true;
	}

	private static void cancel(final UUID player) {
		final var pending = PENDING.remove(player);
		if (pending == null) return;
		// Radius 2 matches the one used in requestOrigin; the removal must mirror the addition for
		// the ticket to be released.
		pending.level.getChunkSource().removeTicketWithRadius(ORIGINAL_TICKET, pending.chunk, 2);
	}

	/// Clipboard entries own strong references to their original anchors. Keep
	/// the origin map at exactly the currently reachable clipboard set.
	private static void prune() {
		final var active = new HashSet<UUID>();
		for (final var clipboard : CLIPBOARDS.values()) {
			for (final var entry : clipboard.entries) active.add(entry.original.uuid);
		}
		// Drops every origin whose NPC is no longer referenced by any player's entries.
		ORIGINALS.keySet().retainAll(active);
	}

	/**
	 * Drops this player's pending teleport with its chunk ticket, clipboard, deleted rows and
	 * previews, then prunes origins only that clipboard referenced.
	 */
	public static void clear(final UUID player) {
		cancel(player);
		CLIPBOARDS.remove(player);
		NpcDeletedNpcs.clear(player);
		NpcWorldPreview.clear(player);
		prune();
	}

	public static void clear() {
		// Iterates a copy of the keys because cancel removes from PENDING during the loop.
		for (final var player : List.copyOf(PENDING.keySet())) cancel(player);
		CLIPBOARDS.clear();
		ORIGINALS.clear();
		NpcDeletedNpcs.clear();
		NpcWorldPreview.clear();
		// Only touch the schedule when that capability is available.
		if (DrmCapabilities.schedule()) NpcDrmSchedule.clear();
	}

	public static boolean holdingCore(final ServerPlayer player) {
		return LorvifenNpc.isCore(player.getMainHandItem());
	}

	/**
	 * Casts a 12-block ray from the eye and returns the nearest living NPC whose box, inflated by
	 * 0.1, the ray enters no farther than the first collider block, or null; for example, a wall 5
	 * blocks away gives blockDistance 25, so an NPC hit at 6 blocks (36) is filtered out.
	 */
	public static LorvifenNpcEntity target(final ServerPlayer player) {
		final var eye = player.getEyePosition();
		final var view = player.getLookAngle();
		final var end = eye.add(view.scale(12.0));
		final var block = player
			.level()
			.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Squared distances are compared throughout, so no square roots are needed; when the ray
		// hits nothing the location is the ray end and the bound is 144.
		final var blockDistance = eye.distanceToSqr(block.getLocation());
		return player
			.level()
			.getEntitiesOfClass(
				LorvifenNpcEntity.class,
				player.getBoundingBox().expandTowards(view.scale(12.0)).inflate(1.0),
				candidate -> candidate.isAlive())
			.stream()
			.filter(npc -> npc
				.getBoundingBox()
				.inflate(0.1)
				.clip(eye, end)
				.map(hit -> eye.distanceToSqr(hit) <= blockDistance)
				.orElse(false))
			.min(Comparator.comparingDouble(npc -> npc
				.getBoundingBox()
				.inflate(0.1)
				.clip(eye, end)
				.map(eye::distanceToSqr)
				.orElse(Double.MAX_VALUE)))
			.orElse(null);
	}

	/**
	 * Throws "original_unloaded" when the NPC cannot be owned, "full" at LIMIT entries, or "large"
	 * when the blueprint JSON exceeds 262144 UTF-8 bytes; the new entry becomes the selection.
	 */
	public static UUID copy(final ServerPlayer player, final LorvifenNpcEntity npc) {
		if (!NpcActorAuthorityService.canOwn(npc)) throw new IllegalArgumentException("original_unloaded");
		final var clipboard = CLIPBOARDS.computeIfAbsent(player.getUUID(), ignored -> new Clipboard());
		if (clipboard.entries.size() >= LIMIT) throw new IllegalArgumentException("full");
		final var blueprint = NpcTemplates.capture(npc, npc.settings());
		if (blueprint.json().getBytes(StandardCharsets.UTF_8).length > 262144)
			throw new IllegalArgumentException("large");
		// An existing Origin for this NPC is reused, so every entry copying it sees the same
		// location updates.
		final var entry = new Entry(
			UUID.randomUUID(),
			npc.getName().getString(),
			blueprint,
			npc.followPlayer(),
			npc.getHealth(),
			ORIGINALS.computeIfAbsent(npc.getUUID(), ignored -> new Origin(npc)));
		clipboard.entries.add(0, entry);
		clipboard.selected = entry.id;
		return entry.id;
	}

	/**
	 * Looks up the selected entry and spawns it without removing it, so one entry can be pasted
	 * repeatedly; a missing clipboard or a selection not found in the list both give "empty".
	 */
	public static LorvifenNpcEntity paste(final ServerPlayer player) {
		final var clipboard = CLIPBOARDS.get(player.getUUID());
		final Entry entry = clipboard == null
			? null
			: clipboard.entries.stream()
				.filter(candidate -> candidate.id.equals(clipboard.selected))
				.findFirst()
				.orElse(null);
		if (entry == null) throw new IllegalArgumentException("empty");
		return spawn(player, entry.blueprint, entry.follow, entry.health);
	}

	/**
	 * Requires edit permission and a held core; follow and health are passed as null, so spawn
	 * skips the health override.
	 */
	public static LorvifenNpcEntity spawnTemplate(final ServerPlayer player, final String name) throws IOException {
		if (!NpcNetwork.canEdit(player) || !holdingCore(player)) throw new IllegalArgumentException("core");
		return spawn(player, NpcTemplates.loadBlueprint(player.level().getServer(), name), null, null);
	}

	/**
	 * Places the NPC on the block face the player looks at within 12 blocks: looking at the top of
	 * a block at (10,64,10) gives anchor (10,65,10), feet at (10.5,65,10.5) and yaw turned 180
	 * degrees from the player's.
	 */
	private static LorvifenNpcEntity spawn(
		final ServerPlayer player, final NpcTemplates.Blueprint blueprint, final UUID follow, final Float health) {
		final var hit = player
			.level()
			.clip(new ClipContext(
				player.getEyePosition(),
				player.getEyePosition().add(player.getLookAngle().scale(12.0)),
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				player));
		if (hit.getType() != HitResult.Type.BLOCK) throw new IllegalArgumentException("ground");
		final var anchor = hit.getBlockPos().relative(hit.getDirection());
		final var level = player.level();
		// Rejects the anchor before creating an entity if its chunk is unloaded, it is outside the
		// world border, or it lies outside build height.
		if (!level.hasChunkAt(anchor)
			|| !level.getWorldBorder().isWithinBounds(anchor)
			|| level.isOutsideBuildHeight(anchor)) throw new IllegalArgumentException("space");
		final var npc = LorvifenNpc.NPC.create(level, EntitySpawnReason.COMMAND);
		if (npc == null) throw new IllegalArgumentException("space");
		npc.snapTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, player.getYRot() + 180.0f, 0.0f);
		npc.applySettings(blueprint.settings());
		blueprint.applyExtras(npc);
		NpcNames.created(npc);
		npc.follow(follow);
		// Clamped against the max health as it stands after settings and extras are applied.
		if (health != null) npc.setHealth(Math.min(health, npc.getMaxHealth()));
		npc.setHome();
		// Collision, border and top-height checks run on the fully configured box; if any fails,
		// or the level refuses the entity, it is never added and "space" is reported.
		if (!level.noCollision(npc)
			|| !level.getWorldBorder().isWithinBounds(npc.getBoundingBox())
			|| npc.getBoundingBox().maxY > level.getMaxY()
			|| !level.addFreshEntity(npc)) throw new IllegalArgumentException("space");
		return npc;
	}

	/**
	 * A blank request means the selected entry, otherwise the text is parsed as an entry id; this
	 * path only teleports to an NPC that is already loaded.
	 */
	public static void teleport(final ServerPlayer player, final String requested) {
		final var clipboard = CLIPBOARDS.get(player.getUUID());
		final var id = requested.isBlank() ? clipboard == null ? null : clipboard.selected : UUID.fromString(requested);
		final Entry entry = clipboard == null
			? null
			: clipboard.entries.stream()
				.filter(candidate -> candidate.id.equals(id))
				.findFirst()
				.orElse(null);
		if (entry == null) throw new IllegalArgumentException("empty");
		teleportOrigin(player, entry.original);
	}

	/**
	 * Finds the live NPC in any level and scans heights 0 to 2, then a 5x5 square around it,
	 * skipping its own column, for the first cell with a loaded chunk, a sturdy floor and room for
	 * the player; "space" means found but no room, "original_unloaded" means not found anywhere,
	 * which callers treat as retryable.
	 */
	private static void teleportOrigin(final ServerPlayer player, final Origin origin) {
		NpcActorAuthorityService.requireWorld(player.level().getServer(), origin.uuid);
		if (origin.deleted) throw new IllegalArgumentException("original_missing");
		for (final var level : player.level().getServer().getAllLevels()) {
			final var entity = level.getEntity(origin.uuid);
			if (!(entity instanceof final LorvifenNpcEntity npc) || !npc.isAlive()) continue;
			for (int height = 0; height <= 2; height++) {
				for (int x = -2; x <= 2; x++) {
					for (int z = -2; z <= 2; z++) {
						if (x == 0 && z == 0) continue;
						final var position = npc.blockPosition().offset(x, height, z);
						final var destination = Vec3.atBottomCenterOf(position);
						// The player's box is shifted so its feet rest at the bottom centre of the
						// candidate cell before the border and collision tests.
						final var moved = player.getBoundingBox().move(destination.subtract(player.position()));
						if (!level.hasChunkAt(position)
							|| level.isOutsideBuildHeight(position)
							|| !level.getWorldBorder().isWithinBounds(moved)
							|| !level.noCollision(player, moved)
							|| !level.getBlockState(position.below())
								.isFaceSturdy(level, position.below(), Direction.UP)) continue;
						player.teleportTo(
							level,
							destination.x,
							destination.y,
							destination.z,
							Set.of(),
							player.getYRot(),
							player.getXRot(),
							false);
						return;
					}
				}
			}
			throw new IllegalArgumentException("space");
		}
		throw new IllegalArgumentException("original_unloaded");
	}

	/**
	 * Resolves the entry like teleport but goes through requestOrigin, so an unloaded NPC triggers
	 * chunk loading; unknown ids give "empty".
	 */
	private static String requestTeleport(final ServerPlayer player, final String requested) {
		final var clipboard = CLIPBOARDS.get(player.getUUID());
		if (clipboard == null) throw new IllegalArgumentException("empty");
		final var id = requested.isBlank() ? clipboard.selected : UUID.fromString(requested);
		final var entry = clipboard.entries.stream()
			.filter(candidate -> candidate.id.equals(id))
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException("empty"));
		return requestOrigin(player, entry.original, false);
	}

	/**
	 * Admin path with caller-supplied coordinates; replies go to chat and no held core is needed
	 * while pending.
	 */
	public static String requestOriginal(
		final ServerPlayer player, final UUID uuid, final String dimension, final BlockPos position) {
		return requestOrigin(player, new Origin(uuid, dimension, position), true);
	}

	private static final TicketType ORIGINAL_TICKET = NpcTickets.CLIPBOARD;

	/**
	 * Tries an immediate teleport and passes on every error except "original_unloaded"; otherwise
	 * it tickets the origin chunk and registers a pending retry, for example game time 5000 gives
	 * deadline 5100.
	 */
	private static String requestOrigin(final ServerPlayer player, final Origin origin, final boolean admin) {
		NpcActorAuthorityService.requireWorld(player.level().getServer(), origin.uuid);
		cancel(player.getUUID());
		try {
			teleportOrigin(player, origin);
			return "teleported";
		} catch (IllegalArgumentException error) {
			if (!error.getMessage().equals("original_unloaded")) throw error;
		}
		final var level = player
			.level()
			.getServer()
			.getLevel(ResourceKey.create(
				Registries.DIMENSION, Identifier.tryParse(origin.dimension)));
		if (level == null) throw new IllegalArgumentException("original_missing");
		final var chunk = ChunkPos.containing(origin.position);
		level.getChunkSource().addTicketWithRadius(ORIGINAL_TICKET, chunk, 2);
		PENDING.put(player.getUUID(), new Pending(level, chunk, origin.position, origin, admin, level.getGameTime() + 100L));
		// Requests the chunk at FULL status, loading it if needed; a null result undoes both the
		// ticket and the pending entry.
		if (level.getChunkSource().getChunk(chunk.x(), chunk.z(), ChunkStatus.FULL, true) == null) {
			cancel(player.getUUID());
			throw new IllegalArgumentException("original_missing");
		}
		return "teleporting";
	}

	/**
	 * Also drives world data and, when available, the schedule each tick; pending entries are
	 * walked over a key copy since cancel removes them.
	 */
	public static void tick(final MinecraftServer server) {
		NpcWorldData.tick(server);
		if (DrmCapabilities.schedule()) NpcDrmSchedule.tick(server);
		for (final var id : List.copyOf(PENDING.keySet())) {
			final var pending = PENDING.get(id);
			final var player = server.getPlayerList().getPlayer(id);
			// Requests are dropped silently when the player is gone, dead or lost edit rights, or,
			// for non-admin requests, stopped holding a core.
			if (player == null
				|| !player.isAlive()
				|| !NpcNetwork.canEdit(player)
				|| !pending.admin && !holdingCore(player)) {
				cancel(id);
				continue;
			}
			String result;
			try {
				teleportOrigin(player, pending.origin);
				result = "teleported";
			} catch (IllegalArgumentException error) {
				// An unloaded NPC keeps the request waiting until the deadline, after which it is
				// reported as "original_missing"; any other outcome ends the request.
				if (error.getMessage().equals("original_unloaded")
					&& pending.level.getGameTime() < pending.deadline) continue;
				result = error.getMessage().equals("original_unloaded") ? "original_missing" : error
					.getMessage();
			}
			cancel(id);
			if (pending.admin) player.sendSystemMessage(Component.translatable("lorvifen_npc.clip." + result), false);
			else NpcNetwork.sendClipboard(player, json(player), result);
		}
	}

	/**
	 * Entries are listed in stored order, newest first, with only id and name; selected is an
	 * empty string when nothing is selected.
	 */
	public static String json(final ServerPlayer player) {
		final var snapshot = new JsonObject();
		final var entries = new JsonArray();
		final var clipboard = CLIPBOARDS.get(player.getUUID());
		if (clipboard != null)
			for (final var entry : clipboard.entries) {
				final var row = new JsonObject();
				row.addProperty("id", entry.id.toString());
				row.addProperty("name", entry.name);
				entries.add(row);
			}
		snapshot.add("entries", entries);
		snapshot.add("deleted", NpcDeletedNpcs.rows(player));
		snapshot.addProperty(
			"selected", clipboard == null || clipboard.selected == null ? "" : clipboard.selected.toString());
		return snapshot.toString();
	}

	/**
	 * Every action first requires a held core; thrown messages become the result key sent with a
	 * fresh snapshot, while delete and restore reply later through authorityReply and unknown
	 * actions get no reply.
	 */
	public static void handle(final ServerPlayer player, final NpcNetwork.Request request) {
		var result = "";
		try {
			if (!holdingCore(player)) throw new IllegalArgumentException("core");
			switch (request.action()) {
				case "clip_copy", "clip_delete" -> {
					final var npc = target(player);
					// The NPC under the crosshair must match both the entity id and UUID the
					// client sent, so a different NPC in view is rejected as "target".
					if (npc == null
						|| npc.getId() != request.entityId()
						|| !npc.getUUID().equals(request.uuid()))
						throw new IllegalArgumentException("target");
					if (request.action().equals("clip_copy")) {
						copy(player, npc);
						result = "copied";
					} else {
						NpcDeletedNpcs.deleteAsync(player, npc)
							.whenComplete((ignored, error) -> authorityReply(player, "deleted", error));
						return;
					}
				}
				case "clip_teleport" -> result = requestTeleport(player, request.data());
				case "clip_paste" -> {
					paste(player);
					result = "pasted";
				}
				case "clip_spawn_template" -> {
					spawnTemplate(player, request.data());
					result = "template_spawned";
				}
				case "clip_templates" -> {
					final var response = JsonParser.parseString(json(player)).getAsJsonObject();
					final var templates = new JsonArray();
					for (final var name : NpcTemplates.list(player.level().getServer())) templates.add(name);
					response.add("templates", templates);
					NpcNetwork.sendClipboard(player, response.toString(), "");
					return;
				}
				case "clip_select", "clip_remove" -> {
					final var clipboard = CLIPBOARDS.get(player.getUUID());
					final var id = UUID.fromString(request.data());
					if (clipboard == null
						|| clipboard.entries.stream().noneMatch(entry -> entry.id.equals(id)))
						throw new IllegalArgumentException("empty");
					if (request.action().equals("clip_select")) clipboard.selected = id;
					else {
						// Any pending teleport of the player is cancelled, whichever entry it
						// targets, and a removed selection falls back to the newest remaining
						// entry or null.
						clipboard.entries.removeIf(entry -> entry.id.equals(id));
						cancel(player.getUUID());
						prune();
						if (id.equals(clipboard.selected))
							clipboard.selected = clipboard.entries.isEmpty() ? null : clipboard.entries.get(0).id;
					}
				}
				case "clip_clear" -> {
					cancel(player.getUUID());
					CLIPBOARDS.remove(player.getUUID());
					prune();
				}
				case "clip_restore" -> {
					NpcDeletedNpcs.restoreAsync(player, request.data())
						.whenComplete((restored, error) -> authorityReply(player, "restored", error));
					return;
				}
				case "clip_list" -> {}
				default -> {
					return;
				}
			}
		} catch (final IOException | JsonParseException error) {
			result = "template_failed";
		} catch (final IllegalArgumentException error) {
			result = error.getMessage();
			// Template spawns pass through only "core", "ground" and "space"; a null message is
			// mapped to an empty string because Set.of collections reject contains(null).
			if (request.action().equals("clip_spawn_template")
				&& !Set.of("core", "ground", "space").contains(result == null ? "" : result))
				result = "template_failed";
		}
		NpcNetwork.sendClipboard(player, json(player), result);
	}

	/**
	 * Completion may arrive off the server thread, so the reply is posted back to it; disconnected
	 * players are skipped and any error is logged and reported as "original_unloaded".
	 */
	private static void authorityReply(final ServerPlayer player, final String success, final Throwable error) {
		player.level().getServer().execute(() -> {
			if (player.hasDisconnected()) return;
			if (error != null) LorvifenNpc.LOGGER.error("NPC clipboard authority operation did not finish", error);
			NpcNetwork.sendClipboard(player, json(player), error == null ? success : "original_unloaded");
		});
	}
}
