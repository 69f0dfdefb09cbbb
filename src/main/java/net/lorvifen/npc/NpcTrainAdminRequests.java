/*
 * Keeps at most one deferred admin request per NPC in NpcWorldData and moves it through statuses
 * once a second. enqueue stores it as WAIT_TRAIN, and tick calls advance for every request that is
 * not finished or parked. advance checks, in order, that the NPC is off the train, then loaded and
 * affectable, then that the requester is online and still authorized, and that the revision is
 * unchanged, before it runs the operation. store writes every status change and does nothing when
 * the stored request has since been replaced or withdrawn.
 */
package net.lorvifen.npc;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.core.NpcTrainDeferredRequest;
import net.lorvifen.npc.core.NpcTrainDeferredRequest.Status;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin edit, teleport and delete requests for NPCs that a train holds (NpcWorldData's admin
 * view). A request waits in NpcWorldData until the NPC is off the train and loaded, its requester
 * is online and, for an edit, in range; it is then applied as the admin view applies it at once.
 */
public final class NpcTrainAdminRequests {
	private NpcTrainAdminRequests() {
	}

	/** Whether a train passenger seat or a cold train trip holds the actor. */
	public static boolean travelling(MinecraftServer server, UUID actor) {
		// A non-empty cold execution status counts as travelling even when no seat is managed.
		return server != null && (NpcTrainTransitIndex.managed(server, actor)
				|| !NpcTrainColdExecutionService.status(server, actor).entrySet().isEmpty());
	}

	/** Queues the operation, replacing an earlier request for the same NPC. */
	public static void enqueue(ServerPlayer player, UUID actor, long revision, String operation, UUID target) throws IOException {
		// The operation must name an enum constant in any letter case, or valueOf throws
		// IllegalArgumentException. The fresh random id lets cancel and store tell this request
		// apart from a later one for the same NPC.
		NpcWorldData.trainRequest(player.level().getServer(), actor, new NpcTrainDeferredRequest(UUID.randomUUID(), actor,
				player.getUUID(), revision, target, NpcTrainDeferredRequest.Operation.valueOf(operation.toUpperCase(Locale.ROOT)),
				Status.WAIT_TRAIN));
	}

	/** Withdraws the NPC's request, unless it is being applied right now. */
	public static void cancel(ServerPlayer player, UUID actor, UUID request) throws IOException {
		MinecraftServer server = player.level().getServer();
		NpcTrainDeferredRequest current = NpcWorldData.trainRequest(server, actor);
		// The id check keeps a client with an outdated view from withdrawing a newer request.
		if (current == null || !current.id().equals(request)) throw new IllegalArgumentException("target");
		// A delete in APPLYING is already running asynchronously and cannot be withdrawn.
		if (current.status() == Status.APPLYING) throw new IllegalArgumentException("conflict");
		NpcWorldData.trainRequest(server, actor, null);
	}

	/** The NPC's open request as id, operation and status; empty when there is none. */
	public static JsonObject status(MinecraftServer server, UUID actor) {
		JsonObject json = new JsonObject();
		NpcTrainDeferredRequest request = NpcWorldData.trainRequest(server, actor);
		// A COMPLETE request stays stored but is reported as no request.
		if (request == null || request.status() == Status.COMPLETE) return json;
		json.addProperty("id", request.id().toString());
		json.addProperty("operation", request.operation().name());
		json.addProperty("status", request.status().name());
		return json;
	}

	/** Once a second, moves each open request on as far as it can go. */
	public static void tick(MinecraftServer server) {
		// Runs only on every twentieth server tick.
		if (server.getTickCount() % 20 != 0) return;
		for (NpcTrainDeferredRequest request : NpcWorldData.trainRequests(server)) {
			// CONFLICT and REVIEW wait for an admin to withdraw them.
			if (request.status() == Status.COMPLETE || request.status() == Status.APPLYING
					|| request.status() == Status.CONFLICT || request.status() == Status.REVIEW) continue;
			try {
				// A runtime failure parks the request in REVIEW instead of retrying it every
				// second.
				advance(server, request);
			} catch (RuntimeException failed) {
				LorvifenNpc.LOGGER.warn("NPC train request {} needs review", request.id(), failed);
				store(server, request, Status.REVIEW);
			}
		}
	}

	private static void advance(MinecraftServer server, NpcTrainDeferredRequest request) {
		// Each wait returns early with its reason. store skips the save when the status is
		// unchanged, so a request waiting in the same state is not written every second.
		if (travelling(server, request.actor())) { store(server, request, Status.WAIT_TRAIN); return; }
		LorvifenNpcEntity npc = NpcActorAuthorityService.registeredOriginal(server, request.actor());
		if (npc == null || !NpcActorAuthorityService.canAffect(npc)) { store(server, request, Status.WAIT_ORIGINAL); return; }
		ServerPlayer player = server.getPlayerList().getPlayer(request.requester());
		if (player == null || !player.isAlive()) { store(server, request, Status.WAIT_PLAYER); return; }
		// The requester's rights are checked again, and the NPC must still be at the revision the
		// admin saw.
		if (!DrmCapabilities.admin(player) || !DrmCapabilities.adminTarget(player, request.permissionTarget())) {
			store(server, request, Status.REVIEW);
			return;
		}
		// A changed revision means the NPC was edited after the admin saw it, so the request stops
		// in CONFLICT.
		if (npc.revision() != request.revision()) { store(server, request, Status.CONFLICT); return; }
		switch (request.operation()) {
			case TELEPORT -> {
				// The teleport is handed to NpcClipboard with the NPC's current dimension and
				// position; COMPLETE only means it was requested.
				NpcClipboard.requestOriginal(player, npc.getUUID(), npc.level().dimension().identifier().toString(), npc.blockPosition());
				store(server, request, Status.COMPLETE);
			}
			case EDIT -> {
				// A requester in another level or out of range waits in WAIT_RANGE and is checked
				// again a second later.
				if (player.level() != npc.level() || !NpcEditRange.allows(player, npc)) { store(server, request, Status.WAIT_RANGE); return; }
				NpcNetwork.openAdmin(player, npc, request.permissionTarget());
				store(server, request, Status.COMPLETE);
			}
			case DELETE -> {
				// APPLYING is saved before the delete starts. A failed save returns without
				// deleting, and while APPLYING holds, tick skips the request.
				if (!store(server, request, Status.APPLYING)) return;
				NpcTrainDeferredRequest applying = request.status(Status.APPLYING);
				// The callback hops back to the server thread. A successful delete flushes world
				// data before it is marked COMPLETE; a failure leaves the request in REVIEW.
				NpcDeletedNpcs.deleteAsync(player, npc).whenComplete((ignored, failure) -> server.execute(() -> {
					if (failure != null) LorvifenNpc.LOGGER.error("Queued NPC deletion did not finish", failure);
					else NpcWorldData.flush(server);
					store(server, applying, failure == null ? Status.COMPLETE : Status.REVIEW);
				}));
			}
		}
	}

	/** Saves a changed status; false when the save failed and the old status stays. */
	private static boolean store(MinecraftServer server, NpcTrainDeferredRequest request, Status status) {
		// An unchanged status counts as saved and does not touch storage.
		if (request.status() == status) return true;
		// A request that was withdrawn or replaced meanwhile is left alone.
		NpcTrainDeferredRequest current = NpcWorldData.trainRequest(server, request.actor());
		if (current == null || !current.id().equals(request.id())) return false;
		try {
			NpcWorldData.trainRequest(server, request.actor(), request.status(status));
			return true;
		} catch (IOException | RuntimeException failed) {
			LorvifenNpc.LOGGER.warn("NPC train request {} could not be saved", request.id(), failed);
			return false;
		}
	}
}
