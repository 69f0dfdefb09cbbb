/*
 * Lets an NPC take over another owner's cooking batch once that owner has relinquished cooking.
 * advance works across calls: it checks that the claim matches the actor's cooking entry, starts
 * an asynchronous read of the owner's stored data, and after the read completes confirms that the
 * data names the same owner and holds no work or cooking cargo. Only then does it prepare a work
 * effect, move the claim's owner and job to the actor, and finish the effect. transfer wraps each
 * call and cancels a prepared effect when a later call returns before reaching the permit step.
 */
package net.lorvifen.npc;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCookingCargo;
import net.lorvifen.npc.core.NpcCookingHandoverPolicy;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/** Takes over a cooking claim once its previous owner has relinquished authority and carries no cargo. */
final class NpcCookingHandover {
	/**
	 * Authority state the current read belongs to; a different state starts a new read.
	 */
	private NpcActorAuthorityPolicy.State original;
	private CompletableFuture<byte[]> reading;
	/**
	 * verified means the read data passed its checks; preparing means an effect was prepared and
	 * not finished; attemptedPermit is reset on every transfer call.
	 */
	private boolean verified, preparing, attemptedPermit;
	private long retryAt, ordinal;

	/**
	 * Clears only the read state; preparing and ordinal are kept.
	 */
	void reset() { original = null; reading = null; verified = false; retryAt = 0L; }

	private static boolean candidate(NpcCookingClaims.Claim claim) {
		return NpcCookingHandoverPolicy.batch(claim.phase, claim.detached, claim.batches,
				claim.loaded, claim.total, claim.remaining, claim.produced, claim.collected);
	}

	/**
	 * Unset points never match, not even two unset ones.
	 */
	private static boolean same(NpcCookingSettings.Point left, NpcCookingSettings.Point right) {
		return left.set && right.set && left.dimension.equals(right.dimension)
				&& left.x == right.x && left.y == right.y && left.z == right.z;
	}

	/**
	 * Accepts only string or compound tags under the key, as the claims loader does.
	 */
	private static String raw(CompoundTag tag, String key) {
		Tag loaded = tag.get(key);
		if (loaded != null && !(loaded instanceof StringTag) && !(loaded instanceof CompoundTag))
			throw new IllegalArgumentException("cooking_owner_cargo_tag");
		return NpcCookingNbt.read(tag, key);
	}

	boolean transfer(LorvifenNpcEntity actor, NpcDayCycle.Entry entry, NpcCookingStation station,
			NpcCookingClaims.Claim claim) throws ReflectiveOperationException {
		attemptedPermit = false;
		try {
			return advance(actor, entry, station, claim);
		} finally {
			// A prepared handover that was not attempted this tick is cancelled.
			if (!attemptedPermit && preparing) {
				NpcWorkExecution.cancelAdapter(actor, "cooking_handover",
						"cooking_handover_preconditions_changed");
				preparing = false;
			}
		}
	}

	private boolean advance(LorvifenNpcEntity actor, NpcDayCycle.Entry entry, NpcCookingStation station,
			NpcCookingClaims.Claim claim) throws ReflectiveOperationException {
		MinecraftServer server = station.level.getServer();
		long now = station.level.getGameTime();
		// Returns early for a claim with no batch id, a claim the actor already owns, or one for
		// another recipe, definition, source or output.
		if (!candidate(claim) || claim.batch.isEmpty() || claim.owner.equals(actor.getUUID().toString())
				|| !claim.recipe.equals(entry.cooking.recipe)
				|| !claim.definition.equals(entry.cooking.definition)
				|| !same(claim.source, entry.cooking.source) || !same(claim.output, entry.cooking.output))
			return false;
		UUID owner;
		try { owner = UUID.fromString(claim.owner); } catch (IllegalArgumentException invalid) { return false; }
		var authorities = NpcActorAuthorityService.store(server);
		var state = authorities.state(owner);
		if (state == null || !NpcBackgroundExecutionService.relinquishedCooking(server, state)) return false;
		var recipe = NpcCookingRecipes.find(station.level, claim.recipe);
		if (recipe == null || !claim.definition.equals(recipe.definition())
				|| !NpcCookingSafety.inspect(station, claim, recipe).isEmpty()
				|| !candidate(claim)) return false;

		// A new or changed authority state starts a fresh read whose result is checked on later
		// calls; retryAt limits new reads to one per 40 ticks.
		if (!state.equals(original)) {
			if (now < retryAt) return false;
			reading = NpcBackgroundExecutionService.readRelinquishedCooking(server, state);
			if (reading == null) return false;
			original = state;
			verified = false;
			retryAt = now + 40L;
			return false;
		}
		if (!reading.isDone()) return false;
		if (!verified) {
			try {
				CompoundTag owned = NpcActorAuthorityService.decode(reading.join());
				// ordinal defaults to 0 when the stored data has none.
				ordinal = owned.getLongOr("LorvifenNpcWorkOrdinal", 0L);
				if (!NpcNbt.hasUuid(owned, "UUID") || !NpcNbt.uuid(owned, "UUID").equals(owner)
						|| !NpcWorkExecution.coldSafe(server, owner, ordinal)) return false;
				String work = raw(owned, "LorvifenNpcWorkCargo");
				String cooking = raw(owned, "LorvifenNpcCookingCargo");
				NpcWorkCargo actorWork = work.isEmpty() ? new NpcWorkCargo()
						: NpcSettings.GSON.fromJson(work, NpcWorkCargo.class);
				actorWork.validate();
				NpcCookingCargo actorMeal = cooking.isEmpty() ? new NpcCookingCargo()
						: NpcSettings.GSON.fromJson(cooking, NpcCookingCargo.class);
				actorMeal.validate();
				// Any cargo still held by the old owner blocks the takeover.
				if (actorWork.present() || actorMeal.present()) return false;
				verified = true;
			} catch (IOException | RuntimeException invalid) {
				original = null;
				reading = null;
				retryAt = now + 200L;
				return false;
			}
		}
		// The read may be stale, so the state is checked again: unchanged, durable, cold-safe and
		// still relinquished.
		if (!verified || !state.equals(authorities.state(owner)) || !authorities.durable(owner)
				|| !NpcWorkExecution.coldSafe(server, owner, ordinal)
				|| !NpcBackgroundExecutionService.relinquishedCooking(server, state)) return false;

		// The fingerprint ties the effect to both the station's state and the authority state.
		String fingerprint = NpcWorkExecution.hash(NpcCookingWork.station(actor, station, claim, true)
				+ "|" + NpcSettings.GSON.toJson(state));
		NpcWorkPolicy.Address address = NpcWorkExecution.address(actor, station.position, -1);
		// Set before prepare so the finally block in transfer does not cancel this attempt.
		attemptedPermit = true;
		preparing = true;
		try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(actor, entry, "cooking_handover", address,
				address, NpcWorkExecution.hash(claim.batch), 1, fingerprint)) {
			// When not ready, preparing stays true; the next call either tries again or, if it
			// exits earlier, transfer cancels the effect.
			if (!effect.ready()) return false;
			// The old owner's background work yields before the owner fields change.
			NpcCookingBackgroundService.yield(server, owner);
			claim.owner = actor.getUUID().toString();
			claim.job = entry.workSite.id;
			claim.backgroundDomain = "";
			NpcCookingBackgroundService.bind(actor, entry, claim);
			NpcCookingClaims.get(station.level).changed();
			// finish gets a fingerprint recomputed after the ownership change.
			effect.finish(NpcWorkExecution.hash(NpcCookingWork.station(actor, station, claim, true)
					+ "|" + NpcSettings.GSON.toJson(state)), 1);
			preparing = false;
			reset();
			return true;
		}
	}
}
