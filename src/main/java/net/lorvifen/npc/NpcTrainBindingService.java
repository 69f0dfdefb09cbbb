/*
 * Serves one player's train-binding dialog for one NPC. handle parses a JSON request, checks it
 * against the NPC revision, and branches on "kind": it can list trains, carriages, seats, stations
 * or doors, resolve a clicked train block, capture a waiting spot or a standing point, issue a
 * guide, or confirm a finished binding. Each reply, success or error, goes back through
 * NpcNetwork.send. Two per-player receipt maps link the steps: a "guide" reply must be matched by
 * a later "confirm", and validateSave accepts a new or changed binding only with an unexpired
 * confirm receipt from the same NPC revision.
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateTrainCatalogAccess;
import net.lorvifen.npc.compat.NpcCreateTrainSelectionAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainBindingGeometry;
import net.lorvifen.npc.core.NpcTrainTripRoute;
import net.lorvifen.npc.core.NpcTrainTripSettings;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class NpcTrainBindingService {
	private NpcTrainBindingService() {
	}

	/**
	 * Caps the distinct NPC/action keys per player in each receipt map. A new key past the cap
	 * fails with "rate", but a key already present can still be refreshed.
	 */
	private static final int MAX_RECEIPTS = 256;

	/**
	 * Identifies a receipt by NPC UUID and the client's action string. validateSave looks receipts
	 * up by workSite id, so a confirm only counts there if its action equals that id.
	 */
	private record Key(UUID npc, String action) {
	}

	/**
	 * Expiry is in game ticks. definition holds the authored key built by definition(), so a later
	 * save must match the confirmed binding exactly.
	 */
	private record Proof(long revision, long expires, String definition) {
	}

	/**
	 * Records what a guide reply returned, so confirm can require the same kind, digest and data,
	 * and for "train" guides the same train.
	 */
	private record GuideProof(long revision, long expires, UUID train,
			String kind, String digest, String data) {
	}

	/**
	 * Weak keys let a player's receipts be dropped once the player object is no longer strongly
	 * reachable. WeakHashMap is not synchronized.
	 */
	private static final Map<ServerPlayer, Map<Key, Proof>> CONFIRMED = new WeakHashMap<>();
	private static final Map<ServerPlayer, Map<Key, List<GuideProof>>> GUIDES = new WeakHashMap<>();

	public static void handle(ServerPlayer player, LorvifenNpcEntity npc,
			NpcNetwork.Request request) {
		// Filled in step by step and sent once at the end, on both the success path and the error
		// path.
		JsonObject response = new JsonObject();
		try {
			// A request built against an older NPC revision is refused; "conflict" reaches the
			// client unchanged.
			if (request.revision() != npc.revision())
				throw new IllegalArgumentException("conflict");
			// The limit counts chars, 24 * 1024 = 24576, and is checked before any parsing.
			if (request.data().length() > 24 * 1024)
				throw new IllegalArgumentException("train_binding_size");
			// Input that is not a JSON object throws inside the try and is reported as
			// train_binding_invalid.
			JsonObject root = JsonParser.parseString(request.data())
					.getAsJsonObject();
			// The token must be a string of at most 36 chars that parses as a UUID. It is echoed
			// so the client can pair the reply with its request.
			String token = text(root, "request", 36);
			UUID.fromString(token);
			response.addProperty("request", token);
			// A missing or non-numeric generation throws a runtime exception, which is reported as
			// train_binding_invalid; a negative one is rejected as train_binding_request.
			long generation = root.get("generation").getAsLong();
			if (generation < 0)
				throw new IllegalArgumentException("train_binding_request");
			response.addProperty("generation", generation);
			String action = text(root, "action", 36);
			// Parsed only to check its format; the original string becomes the receipt key.
			UUID.fromString(action);
			String kind = text(root, "kind", 24);
			response.addProperty("kind", kind);
			Key receipt = new Key(npc.getUUID(), action);
			// Current game tick; receipts made below expire 6000 ticks after it.
			long now = npc.level().getGameTime();
			// Only the list kinds fill rows; the paging block after the branches turns them into a
			// reply page.
			List<JsonObject> rows = new ArrayList<>();

			if (kind.equals("native_hit")) {
				// Resolves a click from an entity id, that entity's UUID and a packed BlockPos.
				// The clicked carrier must be in the NPC's level.
				NpcCreateTrainSelectionAccess.Hit hit = NpcCreateTrainSelectionAccess
						.hit(player, number(root, "entity", 0,
								Integer.MAX_VALUE),
								UUID.fromString(text(root, "entityUuid",
										36)),
										BlockPos.of(root.get("hit")
												.getAsLong()));
				if (hit == null
						|| hit.carrier().level() != npc.level())
					throw new IllegalArgumentException(
							"train_binding_hit");
				// The train is looked up again by the clicked model's id, limited to the NPC's
				// dimension.
				NpcCreateTrainCatalogAccess.Train train = NpcCreateTrainCatalogAccess
						.train(player.level().getServer(),
								hit.model().id(), world(npc));
				if (train == null)
					throw new IllegalArgumentException(
							"train_binding_reselect");
				JsonObject row = row(train.id().toString(), train.name());
				row.addProperty("dimension", world(npc));
				row.addProperty("carriage", hit.model().index());
				// Seats are read at the current tick.
				List<NpcCreatePassengerPolicy.Seat> seats = NpcCreateTrainAccess
						.seats(hit.model(), world(npc), now);
				if (seats == null)
					throw new IllegalArgumentException(
							"train_binding_reselect");
				// If the clicked local block is a seat block, its coordinates, catalog and index
				// are added. Otherwise the row names only the train and carriage.
				for (NpcCreatePassengerPolicy.Seat seat : seats)
					if (hit.local().equals(new BlockPos(seat.x(),
							seat.y(), seat.z()))) {
						point(row, seat);
						break;
					}
				// A single value rather than rows, so no paging applies.
				response.add("value", row);
			} else if (kind.equals("trains")) {
				List<NpcCreateTrainCatalogAccess.Train> trains = NpcCreateTrainCatalogAccess
						.trains(player.level().getServer(), world(npc));
				if (trains == null)
					throw new IllegalArgumentException(
							"train_binding_unavailable");
				// One row per train, carrying its carriage count and the NPC's dimension.
				for (NpcCreateTrainCatalogAccess.Train train : trains) {
					JsonObject row = row(train.id().toString(), train.name());
					row.addProperty("carriages", train.carriages());
					row.addProperty("dimension", world(npc));
					rows.add(row);
				}
			} else if (kind.equals("waiting")) {
				// The waiting spot is where the player stands now. The player must be in the NPC's
				// level, on the ground, neither riding nor carrying anything, and within 64 blocks
				// of the boarding station's center (squared distance 4096).
				NpcCreateTrainAccess.Model model = model(player, npc, root);
				NpcCreateTrainCatalogAccess.Station board = NpcCreateTrainCatalogAccess
						.station(player.level().getServer(), model,
								world(npc),
								UUID.fromString(text(root, "station", 36)));
				if (board == null || player.level() != npc.level()
						|| !player.onGround()
						|| !player.getPassengers().isEmpty()
						|| player.isPassenger()
						|| player.distanceToSqr(
								Vec3.atCenterOf(board.position())) > 64 * 64)
					throw new IllegalArgumentException(
							"train_binding_platform");
				BlockPos waiting = player.blockPosition();
				// The block must also be loaded along with the one below, inside the world border
				// and build height, free of fluid, and resting on a block with a collision shape.
				if (!npc.level().hasChunkAt(waiting)
						|| !npc.level().hasChunkAt(waiting.below())
						|| !npc.level().getWorldBorder().isWithinBounds(waiting)
						|| npc.level().isOutsideBuildHeight(waiting)
						|| !npc.level().getFluidState(waiting).isEmpty()
						|| npc.level().getBlockState(waiting.below())
						.getCollisionShape(npc.level(), waiting.below()).isEmpty())
					throw new IllegalArgumentException(
							"train_binding_platform");
				JsonObject row = row("waiting", "");
				point(row, waiting);
				response.add("value", row);
			} else {
				// Every remaining kind needs a resolved model. model() runs before the switch, so
				// an unknown kind with bad train fields reports model()'s error rather than
				// train_binding_request.
				NpcCreateTrainAccess.Model model = model(player, npc, root);
				switch (kind) {
				case "carriages" -> {
					NpcCreateTrainCatalogAccess.Train train = NpcCreateTrainCatalogAccess
							.train(player.level().getServer(), model.id(),
									world(npc));
					if (train == null)
						throw new IllegalArgumentException(
								"train_binding_unavailable");
					// Ids are zero-based and names one-based, so carriage index 2 is listed as
					// "3". Carriages not native to the NPC's dimension are skipped, but a carriage
					// that cannot be found aborts the whole list.
					for (int i = 0; i < train.carriages(); i++) {
						NpcCreateTrainAccess.Model target = NpcCreateTrainAccess
								.find(player.level().getServer(), model.id(),
										i);
						if (target == null)
							throw new IllegalArgumentException(
									"train_binding_reselect");
						if (NpcCreateTrainAccess.nativeDimension(target,
								world(npc)) == null)
							continue;
						JsonObject row = row(Integer.toString(i),
								Integer.toString(i + 1));
						row.addProperty("carriage", i);
						rows.add(row);
					}
				}
				case "seats" -> {
					List<NpcCreatePassengerPolicy.Seat> seats = NpcCreateTrainAccess
							.seats(model, world(npc), now);
					if (seats == null)
						throw new IllegalArgumentException(
								"train_binding_reselect");
					// The same zero-based id / one-based name scheme as carriages; point adds seat
					// coordinates, catalog and index.
					for (NpcCreatePassengerPolicy.Seat seat : seats) {
						JsonObject row = row(Integer.toString(seat.index()),
								Integer.toString(seat.index() + 1));
						point(row, seat);
						rows.add(row);
					}
				}
				case "stations" -> {
					List<NpcCreateTrainCatalogAccess.Station> stations = NpcCreateTrainCatalogAccess
							.stations(player.level().getServer(), model,
									world(npc));
					if (stations == null)
						throw new IllegalArgumentException(
								"train_binding_unavailable");
					for (NpcCreateTrainCatalogAccess.Station station : stations) {
						JsonObject row = row(station.id().toString(),
								station.name());
						point(row, station.position());
						// Each row carries the station's own dimension value.
						row.addProperty("dimension", station.dimension());
						rows.add(row);
					}
				}
				case "doors" -> {
					// Doors can only be listed while the train is stopped at a station; frame()
					// enforces that.
					NpcCreateWalkAccess.Frame frame = frame(player, npc, root,
							model);
					List<BlockPos> doors = NpcCreateWalkAccess.doors(frame);
					if (doors == null)
						throw new IllegalArgumentException(
								"train_binding_reselect");
					for (BlockPos door : doors) {
						// The id joins coordinates with ":" and the name with ", ", so the text
						// filter can match either form. Each row carries the selected seat's
						// catalog.
						JsonObject row = row(door.getX() + ":" + door.getY()
								+ ":" + door.getZ(), door.getX() + ", "
										+ door.getY() + ", " + door.getZ());
						point(row, door);
						row.addProperty("catalog", frame.seat().catalog());
						rows.add(row);
					}
				}
				case "point" -> {
					// The player must be standing on or beside the stopped train in its level, not
					// riding, and within 128 blocks of the carrier (squared distance 16384).
					NpcCreateWalkAccess.Frame frame = frame(player, npc, root,
							model);
					if (player.level() != frame.carrier().level()
							|| player.isPassenger()
							|| !standing(player, frame)
							|| player.distanceToSqr(frame.carrier()) > 128 * 128)
						throw new IllegalArgumentException(
								"train_binding_point");
					// The client's station must be the one the train is stopped at right now.
					UUID station = UUID.fromString(
							text(root, "station", 36));
					if (!station.equals(frame.station()))
						throw new IllegalArgumentException(
								"train_binding_wait_stop");
					// Turns the player's world position into train-local coordinates. stillStopped
					// is checked again afterward, so a train that started moving fails the
					// request.
					Vec3 selected = NpcCreateWalkAccess.toLocal(frame,
							player.position());
					if (selected == null
							|| !NpcCreateWalkAccess.stillStopped(frame))
						throw new IllegalArgumentException(
								"train_binding_point");
					NpcTrainWalkGeometry.Box body = NpcCreateWalkAccess
							.localBody(frame, player.getBoundingBox());
					// The snap happens only when collisions are known and not hazardous; otherwise
					// the raw local position is kept.
					if (body != null) {
						NpcCreateWalkAccess.CollisionView view = NpcCreateWalkAccess
								.collisions(frame, body);
						if (!view.unknown() && !view.hazardous()) {
							OptionalDouble floor = NpcTrainWalkGeometry
									.contactFloor(body, view.boxes());
							// Snap the point onto the floor it is resting on.
							if (floor.isPresent() && Math.abs(
									selected.y - floor.getAsDouble())
									<= 0.00010030000000000001)
								selected = new Vec3(selected.x, floor.getAsDouble(),
										selected.z);
						}
					}
					// Unlike the block-based rows, these coordinates are doubles in train-local
					// space.
					NpcTrainWalkGeometry.Vec selectedPoint =
							new NpcTrainWalkGeometry.Vec(selected.x,
									selected.y, selected.z);
					JsonObject row = row("point", "");
					row.addProperty("x", selectedPoint.x());
					row.addProperty("y", selectedPoint.y());
					row.addProperty("z", selectedPoint.z());
					response.add("value", row);
				}
				case "guide" -> {
					// The source text may be at most 16 chars; a null guide means none could be
					// produced.
					NpcCreateTrainCatalogAccess.Guide guide = NpcCreateTrainCatalogAccess
							.guide(player, model, text(root, "source", 16));
					if (guide == null)
						throw new IllegalArgumentException(
								"train_binding_guide");
					Map<Key, List<GuideProof>> receipts = GUIDES
							.computeIfAbsent(player, ignored -> new HashMap<>());
					// Drops keys whose proofs have all expired. allMatch on an empty list is true,
					// so empty lists are removed as well.
					receipts.entrySet().removeIf(entry -> entry.getValue()
							.stream().allMatch(proof -> proof.expires < now));
					if (receipts.size() >= MAX_RECEIPTS
							&& !receipts.containsKey(receipt))
						throw new IllegalArgumentException("rate");
					List<GuideProof> proofs = receipts
							.computeIfAbsent(receipt, ignored -> new ArrayList<>());
					// Proofs that expired or belong to an older NPC revision are dropped before
					// the new one is added.
					proofs.removeIf(proof -> proof.expires < now
							|| proof.revision != npc.revision());
					// Keeps at most 8 proofs per key: with 8 already present, the oldest goes
					// first.
					if (proofs.size() >= 8)
						proofs.remove(0);
					proofs.add(new GuideProof(npc.revision(), now + 6000L,
							model.id(), guide.kind(), guide.digest(),
							guide.data()));
					JsonObject value = new JsonObject();
					value.addProperty("source", guide.kind());
					value.addProperty("data", guide.data());
					value.addProperty("digest", guide.digest());
					response.add("value", value);
				}
				case "confirm" -> {
					// The submitted binding goes through validateNative with probe true, which
					// runs the live door and path checks and fills in display names.
					NpcTrainTripSettings binding = NpcSettings.GSON
							.fromJson(root.get("binding"),
									NpcTrainTripSettings.class);
					validateNative(npc, binding, true);
					// Guide data is accepted without a fresh guide proof when the NPC's saved
					// settings already hold a binding with the same guide kind, digest and data,
					// and for "train" guides the same route train.
					if (!binding.guideData.isEmpty()) {
						boolean previous = bindings(npc.settings()).values()
								.stream().anyMatch(old -> old.guideKind
										.equals(binding.guideKind)
										&& old.guideDigest
										.equals(binding.guideDigest)
										&& old.guideData.equals(binding.guideData)
										&& (!binding.guideKind.equals("train")
										|| (old.route != null && old.route
										.train().equals(binding.route.train()))));
						// getOrDefault reads without creating maps for this player or key.
						List<GuideProof> proofs = GUIDES
								.getOrDefault(player, Map.of())
								.getOrDefault(receipt, List.of());
						// Otherwise at least one matching guide proof is required: same revision,
						// not expired, and with identical kind, digest, data and, for "train",
						// train.
						if (!previous && proofs.stream()
								.noneMatch(proof -> proof.revision == npc.revision()
										&& proof.expires >= now
										&& proof.kind.equals(binding.guideKind)
										&& (!proof.kind.equals("train")
										|| proof.train.equals(binding.route.train()))
										&& proof.digest.equals(binding.guideDigest)
										&& proof.data.equals(binding.guideData)))
							throw new IllegalArgumentException("train_binding_guide");
					}
					// The same pruning and cap as for guides, applied to confirm receipts.
					Map<Key, Proof> receipts = CONFIRMED
							.computeIfAbsent(player, ignored -> new HashMap<>());
					receipts.entrySet().removeIf(
							entry -> entry.getValue().expires < now);
					if (receipts.size() >= MAX_RECEIPTS
							&& !receipts.containsKey(receipt))
						throw new IllegalArgumentException("rate");
					// A later confirm for the same key replaces this receipt.
					receipts.put(receipt, new Proof(npc.revision(),
							now + 6000L, definition(binding)));
					// Echoes the binding with the names that validateNative just wrote into it.
					response.add("value",
							NpcSettings.GSON.toJsonTree(binding));
				}
				default -> throw new IllegalArgumentException(
						"train_binding_request");
				}
			}

			// Paging for the list kinds only; the single-value kinds skip it.
			if (Set.of("trains", "carriages", "seats", "stations", "doors")
					.contains(kind)) {
				// The filter is lowercased and matched as a substring of "name id", also
				// lowercased; with no filter the empty string matches every row.
				String filter = root.has("filter")
						? text(root, "filter", 128).toLowerCase(Locale.ROOT)
								: "";
				int cursor = root.has("cursor")
						? number(root, "cursor", 0, 4096) : 0;
						List<JsonObject> filtered = rows.stream()
								.filter(row -> (row.get("name")
										.getAsString() + " "
										+ row.get("id").getAsString())
										.toLowerCase(Locale.ROOT)
										.contains(filter))
								.toList();
						JsonArray page = new JsonArray();
						// A cursor past the end gives an empty page with next = -1.
						int index = Math.min(cursor, filtered.size());
						// A page holds up to 20 rows and roughly 24000 UTF-8 bytes, and the first
						// row is always taken. For example, 45 small rows from cursor 0 give rows
						// 0–19 with next = 20; from cursor 40 they give 5 rows with next = -1.
						while (index < filtered.size() && page.size() < 20) {
							JsonObject row = filtered.get(index);
							if (page.size() > 0 && page.toString().getBytes(
									StandardCharsets.UTF_8).length
									+ row.toString().getBytes(
									StandardCharsets.UTF_8).length > 24000)
								break;
							page.add(row);
							index++;
						}
						response.add("rows", page);
						response.addProperty("next",
								index < filtered.size() ? index : -1);
						// total counts the filtered rows, not the unfiltered list.
						response.addProperty("total", filtered.size());
			}
			response.addProperty("ok", true);
		} catch (RuntimeException e) {
			String error = e.getMessage();
			response.addProperty("ok", false);
			// Only messages in this set reach the client. Any other message, including a null one
			// or train_binding_action from put, becomes train_binding_invalid.
			response.addProperty("error", Set.of("conflict", "rate",
					"train_binding_unavailable",
					"train_binding_reselect", "train_binding_dimension",
					"train_binding_wait_stop", "train_binding_platform",
					"train_binding_point", "train_binding_guide",
					"train_binding_incomplete", "train_binding_route",
					"train_binding_hit").contains(
							error == null ? "" : error) ? error
									: "train_binding_invalid");
		}
		NpcNetwork.send(player, npc, "train_binding", response.toString(), "");
	}

	/**
	 * Accepts only a JSON string of at most maximum chars, which may be empty; any failure is
	 * train_binding_request.
	 */
	private static String text(JsonObject root, String key, int maximum) {
		if (!root.has(key) || !root.get(key).isJsonPrimitive()
				|| !root.getAsJsonPrimitive(key).isString())
			throw new IllegalArgumentException("train_binding_request");
		String value = root.get(key).getAsString();
		if (value.length() > maximum)
			throw new IllegalArgumentException("train_binding_request");
		return value;
	}

	/**
	 * Reads through BigDecimal, so 2.0 yields 2, but 2.5 or a value beyond int makes intValueExact
	 * throw ArithmeticException. That exception surfaces as train_binding_invalid rather than
	 * train_binding_request.
	 */
	private static int number(JsonObject root, String key, int minimum,
			int maximum) {
		JsonElement element = root.get(key);
		if (element == null || !element.isJsonPrimitive()
				|| !element.getAsJsonPrimitive().isNumber())
			throw new IllegalArgumentException("train_binding_request");
		BigDecimal exact = element.getAsBigDecimal();
		int value = exact.intValueExact();
		if (value < minimum || value > maximum)
			throw new IllegalArgumentException("train_binding_request");
		return value;
	}

	/**
	 * The player's own ground flag is enough. Otherwise the train-local body must have known,
	 * non-hazardous collisions, touch a floor, not overlap anything (a zero-length clear segment),
	 * and the train must still be stopped.
	 */
	private static boolean standing(ServerPlayer player,
			NpcCreateWalkAccess.Frame frame) {
		if (player.onGround())
			return true;
		NpcTrainWalkGeometry.Box body = NpcCreateWalkAccess.localBody(
				frame, player.getBoundingBox());
		if (body == null)
			return false;
		NpcCreateWalkAccess.CollisionView view = NpcCreateWalkAccess
				.collisions(frame, body);
		return !view.unknown() && !view.hazardous()
				&& NpcTrainWalkGeometry.groundedContact(body, view.boxes())
				&& NpcTrainWalkGeometry.clearSegment(body,
						new NpcTrainWalkGeometry.Vec(0, 0, 0),
						view.boxes())
				&& NpcCreateWalkAccess.stillStopped(frame);
	}

	/**
	 * Dimension identifier string, compared with client and route dimensions and passed to the
	 * catalog lookups.
	 */
	private static String world(LorvifenNpcEntity npc) {
		return npc.level().dimension().identifier().toString();
	}

	/**
	 * Every row has id and name, which the paging filter reads.
	 */
	private static JsonObject row(String id, String name) {
		JsonObject row = new JsonObject();
		row.addProperty("id", id);
		row.addProperty("name", name);
		return row;
	}

	private static void point(JsonObject row, BlockPos position) {
		row.addProperty("x", position.getX());
		row.addProperty("y", position.getY());
		row.addProperty("z", position.getZ());
	}

	/**
	 * Beyond the coordinates, seat rows carry catalog and index, which later requests send back.
	 */
	private static void point(JsonObject row,
			NpcCreatePassengerPolicy.Seat seat) {
		row.addProperty("x", seat.x());
		row.addProperty("y", seat.y());
		row.addProperty("z", seat.z());
		row.addProperty("catalog", seat.catalog());
		row.addProperty("seat", seat.index());
	}

	private static NpcCreateTrainAccess.Model model(ServerPlayer player,
			LorvifenNpcEntity npc, JsonObject root) {
		// The client's dimension must equal the NPC's. The carriage index is limited to 0–1023,
		// and the model must exist and be native to that dimension.
		if (!text(root, "dimension", 128).equals(world(npc)))
			throw new IllegalArgumentException(
					"train_binding_dimension");
		NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(
				player.level().getServer(),
				UUID.fromString(text(root, "train", 36)),
				number(root, "carriage", 0, 1023));
		if (model == null
				|| NpcCreateTrainAccess.nativeDimension(model, world(npc))
				== null)
			throw new IllegalArgumentException(
					"train_binding_unavailable");
		return model;
	}

	private static NpcCreatePassengerPolicy.Seat seat(
			ServerPlayer player, LorvifenNpcEntity npc, JsonObject root,
			NpcCreateTrainAccess.Model model) {
		// The seat index is limited to 0–4095. The client's catalog string (up to 64 chars) must
		// equal the seat's current catalog, or the client must reselect.
		NpcCreatePassengerPolicy.Seat seat = NpcCreateTrainAccess.seat(model,
				number(root, "seat", 0, 4095), world(npc),
				npc.level().getGameTime(), true);
		if (seat == null || !seat.catalog().equals(text(root, "catalog",
				64)))
			throw new IllegalArgumentException(
					"train_binding_reselect");
		return seat;
	}

	private static NpcCreateWalkAccess.Frame frame(ServerPlayer player,
			LorvifenNpcEntity npc, JsonObject root,
			NpcCreateTrainAccess.Model model) {
		NpcCreatePassengerPolicy.Seat seat = seat(player, npc, root,
				model);
		// Goes from seat to an observation at the current tick, then to a stopped frame at the
		// observed station. Each step fails with train_binding_wait_stop, as does a carrier
		// outside the NPC's level.
		NpcCreatePassengerPolicy.Observation observed = NpcCreateTrainAccess
				.observe(model, seat, npc.level().getGameTime(), true);
		if (observed == null || observed.presentStation() == null)
			throw new IllegalArgumentException(
					"train_binding_wait_stop");
		NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(
				player.level().getServer(), seat,
				observed.presentStation());
		if (frame == null || frame.carrier().level() != npc.level())
			throw new IllegalArgumentException(
					"train_binding_wait_stop");
		return frame;
	}

	private static String definition(NpcTrainTripSettings binding) {
		// Works on a copy so the caller's binding is unchanged. Forcing enabled and selected to
		// true means toggling either flag does not change the key.
		NpcTrainTripSettings copy = binding.copy();
		copy.enabled = true;
		copy.selected = true;
		return copy.authoredKey();
	}

	private static Map<String, NpcTrainTripSettings> bindings(
			NpcSettings settings) {
		// Collects train bindings from every day-cycle entry and its nested actions, keyed by
		// workSite id.
		Map<String, NpcTrainTripSettings> result = new HashMap<>();
		for (NpcDayCycle.Entry entry : settings.dayCycle.entries) {
			put(result, entry);
			for (NpcDayCycle.Entry action : entry.actions)
				put(result, action);
		}
		return result;
	}

	private static void put(Map<String, NpcTrainTripSettings> result,
			NpcDayCycle.Entry entry) {
		// Entries without a ride or train are skipped. A second train binding on the same workSite
		// id throws train_binding_action.
		if (entry.ride != null && entry.ride.train != null
				&& result.put(entry.workSite.id, entry.ride.train) != null)
			throw new IllegalArgumentException("train_binding_action");
	}

	public static void validateSave(ServerPlayer player,
			LorvifenNpcEntity npc, NpcSettings settings) {
		// The NPC's current settings, used to tell new or changed bindings from unchanged ones.
		Map<String, NpcTrainTripSettings> old = bindings(npc.settings());
		long now = npc.level().getGameTime();
		for (Map.Entry<String, NpcTrainTripSettings> entry : bindings(
				settings).entrySet()) {
			NpcTrainTripSettings binding = entry.getValue();
			binding.validate();
			NpcTrainTripSettings previous = old.get(entry.getKey());
			// A proof is needed only when the binding is new or its definition changed, and it has
			// a route or is enabled. An unchanged binding, or a disabled one with no route, skips
			// the check.
			if ((previous == null
					|| !definition(previous).equals(definition(binding)))
					&& (binding.route != null || binding.enabled)) {
				// The receipt must come from this player for this NPC and workSite id, match the
				// current revision, be unexpired, and hold the same definition.
				Proof proof = CONFIRMED.getOrDefault(player, Map.of())
						.get(new Key(npc.getUUID(), entry.getKey()));
				if (proof == null || proof.revision != npc.revision()
						|| proof.expires < now
						|| !proof.definition.equals(definition(binding)))
					throw new IllegalArgumentException(
							"train_binding_confirm");
				// Without probe, only catalog, seat and station checks run; no door or path
				// geometry is walked.
				validateNative(npc, binding, false);
			}
		}
	}

	public static NpcCreatePassengerPolicy.Seat validateNative(
			LorvifenNpcEntity npc, NpcTrainTripSettings binding,
			boolean probe) {
		// Checks run in order and throw the first failing error code. On success the seat is
		// returned and the binding's display names are overwritten.
		if (binding == null)
			throw new IllegalArgumentException("train_binding_incomplete");
		binding.validate();
		if (!binding.bound())
			throw new IllegalArgumentException("train_binding_incomplete");
		NpcTrainBindingGeometry.validate(binding);
		NpcTrainTripRoute route = binding.route;
		if (!route.dimension().equals(world(npc)))
			throw new IllegalArgumentException(
					"train_binding_dimension");
		NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(
				npc.level().getServer(), route.train(), route.carriage());
		if (model == null)
			throw new IllegalArgumentException(
					"train_binding_unavailable");
		NpcCreatePassengerPolicy.Seat seat = NpcCreateTrainAccess.seat(
				model, route.seat(), route.dimension(),
				npc.level().getGameTime(), true);
		// The live seat must still match the route, the stored catalog and the exact stored seat
		// coordinates.
		if (seat == null || !route.matches(seat)
				|| !binding.catalog.equals(seat.catalog()) || binding.seatX != seat.x()
				|| binding.seatY != seat.y() || binding.seatZ != seat.z())
			throw new IllegalArgumentException(
					"train_binding_reselect");
		NpcCreateTrainCatalogAccess.Station board = NpcCreateTrainCatalogAccess
				.station(npc.level().getServer(), model,
						route.dimension(), route.boarding().station());
		NpcCreateTrainCatalogAccess.Station exit = NpcCreateTrainCatalogAccess
				.station(npc.level().getServer(), model,
						route.dimension(), route.alighting().station());
		if (board == null || exit == null)
			throw new IllegalArgumentException(
					"train_binding_reselect");
		BlockPos wait = new BlockPos(binding.waitingX, binding.waitingY,
				binding.waitingZ);
		// The stored waiting spot must lie within 64 blocks of the boarding station (squared
		// 4096), within build height and inside the border. The chunk, fluid and floor checks from
		// the "waiting" request are not repeated here.
		if (wait.distSqr(board.position()) > 64 * 64
				|| npc.level().isOutsideBuildHeight(wait)
				|| !npc.level().getWorldBorder().isWithinBounds(wait))
			throw new IllegalArgumentException(
					"train_binding_platform");
		// Only confirm passes probe true, so these checks need the train stopped at a station
		// right now.
		if (probe) {
			NpcCreatePassengerPolicy.Observation observed = NpcCreateTrainAccess
					.observe(model, seat, npc.level().getGameTime(), true);
			NpcCreateWalkAccess.Frame frame = observed == null
					|| observed.presentStation() == null ? null
							: NpcCreateWalkAccess.stopped(
									npc.level().getServer(), seat,
									observed.presentStation());
					if (frame == null)
						throw new IllegalArgumentException(
								"train_binding_wait_stop");
					for (NpcTrainTripRoute.Stop stop : List.of(
							route.boarding(), route.alighting())) {
						// Each stored door point must resolve to a valid door whose lower block is
						// that same point.
						NpcCreatePassengerPolicy.Point value = stop.door();
						NpcCreateWalkAccess.Door door = NpcCreateWalkAccess
								.door(frame, new BlockPos(value.x(),
										value.y(), value.z()));
						if (!door.valid() || !door.lower().equals(
								new BlockPos(value.x(), value.y(), value.z())))
							throw new IllegalArgumentException(
									"train_binding_route");
					}
					for (List<NpcTrainWalkGeometry.Vec> path : List.of(route.boardPath(),
							route.exitPath())) {
						// Identity comparison picks the boarding door for the board path and the
						// alighting door otherwise.
						NpcCreatePassengerPolicy.Point entrance = path == route
								.boardPath()
								? route.boarding().door()
										: route.alighting().door();
								BlockPos door = new BlockPos(entrance.x(), entrance.y(),
										entrance.z());
								// Checked segment by segment; a path with fewer than two points
								// has no segments to check.
								for (int i = 1; i < path.size(); i++) {
									NpcTrainWalkGeometry.Vec start = path.get(i - 1);
									NpcTrainWalkGeometry.Vec end = path.get(i);
									Vec3 globalStart = NpcCreateWalkAccess.toGlobal(frame,
											new Vec3(start.x(), start.y(), start.z()));
									if (globalStart == null)
										throw new IllegalArgumentException(
												"train_binding_route");
									// Moves the NPC's own bounding box to the segment start in
									// world space, then maps it back to train-local space.
									NpcTrainWalkGeometry.Box body = NpcCreateWalkAccess
											.localBody(frame, npc.getBoundingBox()
													.move(globalStart.subtract(npc.position())));
									if (body == null)
										throw new IllegalArgumentException(
												"train_binding_route");
									NpcTrainWalkGeometry.Vec delta = new NpcTrainWalkGeometry.Vec(
											end.x() - start.x(), end.y() - start.y(),
											end.z() - start.z());
									NpcCreateWalkAccess.CollisionView view = NpcCreateWalkAccess
											.authoredCollisions(frame, body.swept(delta),
													door);
									if (view.unknown() || view.hazardous()
											|| !NpcTrainWalkGeometry.clearSegment(body, delta,
													view.boxes()))
										throw new IllegalArgumentException(
												"train_binding_route");
								}
					}
					// Checked last so a train that moved during the walk checks fails the confirm.
					if (!NpcCreateWalkAccess.stillStopped(frame))
						throw new IllegalArgumentException(
								"train_binding_wait_stop");
		}
		NpcCreateTrainCatalogAccess.Train train = NpcCreateTrainCatalogAccess
				.train(npc.level().getServer(), route.train(),
						route.dimension());
		if (train == null)
			throw new IllegalArgumentException(
					"train_binding_reselect");
		// Writes current names into the caller's binding, so confirm's echo and later saves show
		// live train and station names.
		binding.trainName = train.name();
		binding.boardingName = board.name();
		binding.alightingName = exit.name();
		return seat;
	}
}
