/*
 * Keeps one level's cooking-station claims in a sorted map keyed by the decimal string of each
 * station's packed block position, and saves them as one JSON string under "claims". Loading
 * checks every entry; any failure drops all claims, keeps a copy of the stored tag so saving
 * writes it back unchanged, and sets a quarantine flag. While quarantined, lookups return null and
 * reservations fail. Reservations keep a 2048-entry cap and a 2097152-character JSON limit, and
 * sweep expired claims in pages. Static transitions let the NPC's own block changes pass
 * stationChanged without faulting the claim.
 */
package net.lorvifen.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCookingClaimPolicy;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Per-level ownership of active cooking stations stored by block position. */
public final class NpcCookingClaims extends SavedData {
	private static final String ID = "lorvifen_npc_cooking";
	/**
	 * The codec's save passes null registries, which save never reads.
	 */
	private static final SavedDataType<NpcCookingClaims> TYPE =
			new SavedDataType<>(Identifier.withDefaultNamespace(ID), NpcCookingClaims::new,
					CompoundTag.CODEC.xmap(NpcCookingClaims::load, data ->
							data.save(new CompoundTag(), null)), null);

	/**
	 * Mutable, public-field record that Gson serializes as-is; load rejects values outside the
	 * bounds it checks, e.g. batches must be 1 to 64 and owner a canonical UUID.
	 */
	public static final class Claim {
		public String owner = "", job = "", recipe = "", result = "", container = "", kind = "",
				definition = "", raw = "", fault = "", batch = "", observed = "",
				backgroundDomain = "", phase = "FILL";
		public boolean detached;
		public long activeTicks, progressActive, progress;
		public int remaining, batches, loaded, total, produced, collected;
		/** Advanced workflows (NpcAdvancedCooking): the step reached, the block expected at the station, and units done. */
		public int stage, unitDone;
		public boolean unitReady;
		public String expectedBlock = "";
		public long expires;
		/**
		 * Exactly six input slots; load rejects any other count.
		 */
		public List<String> inputs = new ArrayList<>(Collections.nCopies(6, ""));
		public NpcCookingSettings.Point source = new NpcCookingSettings.Point(), output = new NpcCookingSettings.Point();
	}

	/**
	 * Keys compare as strings, not numbers, so order is lexicographic: "-1" sorts before "10",
	 * which sorts before "9".
	 */
	private final NavigableMap<String, Claim> claims = new TreeMap<>();
	/**
	 * Cursors holding the last key visited by the expiry sweep and by nextBackground; null means
	 * start again from the first key.
	 */
	private String gcAfter, backgroundAfter;
	private boolean quarantined;
	/**
	 * Copy of the rejected "claims" tag, which save writes back verbatim in place of the empty
	 * map.
	 */
	private Tag invalidClaims;

	/** Returns the next claim in key order for background work, or null once after a full pass. */
	Map.Entry<BlockPos, Claim> nextBackground() {
		// Returns null while quarantined without moving the cursor.
		if (quarantined) return null;
		Map.Entry<String, Claim> entry = backgroundAfter == null
				? claims.firstEntry() : claims.higherEntry(backgroundAfter);
		// At the end, the cursor is cleared so the next call restarts from the first key; this
		// null marks one full pass.
		if (entry == null) {
			backgroundAfter = null;
			return null;
		}
		backgroundAfter = entry.getKey();
		return Map.entry(BlockPos.of(Long.parseLong(entry.getKey())), entry.getValue());
	}

	public boolean quarantined() {
		return quarantined;
	}

	/** Garbage collection rotates through the claims in pages of at most 32 entries. */
	private void collectExpired(long now) {
		// Visits at most 32 entries per call and resumes after gcAfter next time, so a large map
		// is swept over several reserve calls; removing the current entry is fine because the
		// cursor is a key, not an iterator.
		for (int checked = 0; checked < 32; checked++) {
			java.util.Map.Entry<String, Claim> entry = gcAfter == null
					? claims.firstEntry() : claims.higherEntry(gcAfter);
			if (entry == null) {
				gcAfter = null;
				return;
			}
			gcAfter = entry.getKey();
			Claim claim = entry.getValue();
			if (NpcCookingClaimPolicy.expired(busy(claim), claim.expires, now)) {
				claims.remove(entry.getKey());
				setDirty();
			}
		}
	}

	public static NpcCookingClaims get(ServerLevel level) { return NpcSavedData.get(level, TYPE, NpcCookingClaims::load); }

	/**
	 * Checks run in order: tag type, total size, then each entry. Any RuntimeException, including
	 * a NumberFormatException from a non-numeric key or a Gson parse error, goes to the quarantine
	 * path.
	 */
	public static NpcCookingClaims load(CompoundTag tag) {
		NpcCookingClaims data = new NpcCookingClaims();
		try {
			Tag rawTag = tag.get("claims");
			if (rawTag != null && !(rawTag instanceof StringTag) && !(rawTag instanceof CompoundTag))
				throw new IllegalArgumentException("cooking_claim_tag_type");
			String json = NpcCookingNbt.read(tag, "claims");
			// Same 2097152-character limit that reserve applies before storing a claim.
			if (json.length() > 2097152) throw new IllegalArgumentException("cooking_claim_data_size");
			JsonObject object = JsonParser.parseString(json).getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				// The key must be canonical decimal: "007" parses to 7 but prints as "7", so it is
				// rejected.
				if (!Long.toString(Long.parseLong(entry.getKey())).equals(entry.getKey()))
					throw new IllegalArgumentException("cooking_claim_key");
				Claim claim = NpcSettings.GSON.fromJson(entry.getValue(), Claim.class);
				// The 2048 cap is tested before put, so a 2049th entry quarantines the whole set
				// instead of being dropped alone.
				if (data.claims.size() >= 2048 || !entry.getKey().matches("-?[0-9]+")
						|| claim == null || claim.owner == null || !claim.owner.matches("[a-f0-9-]{36}")
						|| claim.job == null || claim.job.isBlank() || claim.job.length() > 64
						|| claim.recipe == null || claim.recipe.length() > 256
						|| claim.result == null || claim.result.isEmpty() || claim.result.length() > 16384
						|| claim.container == null || claim.container.length() > 16384
						|| !Set.of("cooking_pot", "stove", "skillet").contains(claim.kind == null
								? "" : claim.kind)
						|| !Set.of("FILL", "WAIT", "FAULT").contains(claim.phase == null
								? "" : claim.phase) || claim.batches < 1 || claim.batches > 64 || claim.remaining < 0
						|| claim.remaining > 4096)
					throw new IllegalArgumentException("cooking_claim_identity");
				if (claim.inputs == null || claim.inputs.size() != 6
						|| claim.inputs.stream().anyMatch(value -> value == null || value.length() > 16384)
						|| claim.observed == null || claim.observed.length() > 512 || claim.definition == null
						|| claim.definition.length() > 64 || claim.raw == null || claim.raw.length() > 16384
						|| claim.fault == null || claim.fault.length() > 64 || claim.batch == null
						|| claim.batch.length() > 64 || claim.total < 0 || claim.total > 4096
						|| claim.produced < 0 || claim.produced > 4096
						|| claim.collected < 0 || claim.collected > 4096
						|| claim.source == null || claim.output == null)
					throw new IllegalArgumentException("cooking_claim_fields");
				// The owner must round-trip through UUID.fromString unchanged, and progressActive
				// may not exceed activeTicks.
				if (!UUID.fromString(claim.owner).toString().equals(claim.owner)
						|| claim.activeTicks < 0L || claim.progressActive < 0L
						|| claim.progressActive > claim.activeTicks || claim.loaded < 0 || claim.loaded > 4096)
					throw new IllegalArgumentException("cooking_claim_clock");
				// batch is either empty or a canonical UUID.
				if (!claim.batch.isEmpty() && !UUID.fromString(claim.batch).toString().equals(claim.batch))
					throw new IllegalArgumentException("cooking_claim_batch");
				if (claim.backgroundDomain == null || claim.backgroundDomain.length() > 4096)
					throw new IllegalArgumentException("cooking_claim_domain");
				claim.source.validate();
				claim.output.validate();
				// A batch without a recipe definition cannot resume; keep it visible as a fault.
				if (claim.definition.isEmpty()) {
					claim.phase = "FAULT";
					claim.fault = "legacy_batch";
				}
				data.claims.put(entry.getKey(), claim);
			}
		} catch (RuntimeException invalid) {
			// All or nothing: entries that passed before the failure are discarded too.
			data.claims.clear();
			data.quarantined = true;
			Tag raw = tag.get("claims");
			data.invalidClaims = raw == null ? null : raw.copy();
			// Marked dirty so the retained tag is saved back.
			data.setDirty();
			LorvifenNpc.LOGGER.warn("Invalid cooking ownership metadata; original evidence retained and new station work paused", invalid);
		}
		return data;
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		// With evidence retained, the stored tag is written back exactly as loaded instead of the
		// in-memory map.
		if (invalidClaims != null) tag.put("claims", invalidClaims.copy());
		else NpcCookingNbt.write(tag, "claims", NpcSettings.GSON.toJson(claims));
		return tag;
	}

	public Claim at(BlockPos position, long now) {
		if (quarantined) return null;
		// Expired claims not yet swept stay in the map but are hidden here by the visibility
		// policy.
		Claim claim = claims.get(Long.toString(position.asLong()));
		return claim != null && NpcCookingClaimPolicy.visible(busy(claim), claim.expires, now)
				? claim : null;
	}

	/**
	 * Stores claim at position and returns true. A busy visible claim blocks the call unless it is
	 * the same object; an idle or hidden one is replaced.
	 */
	public boolean reserve(BlockPos position, Claim claim, long now) {
		if (quarantined) return false;
		Claim previous = at(position, now);
		if (previous != null && busy(previous)) return previous == claim;
		collectExpired(now);
		// Replacing an existing key does not grow the map, so that is allowed even at the cap.
		if (claims.size() >= 2048
				&& !claims.containsKey(Long.toString(position.asLong()))) return false;
		// Serializes a copy with the new entry first, so the stored JSON stays within the size
		// that load accepts.
		LinkedHashMap<String, Claim> candidate = new LinkedHashMap<>(claims);
		candidate.put(Long.toString(position.asLong()), claim);
		if (NpcSettings.GSON.toJson(candidate).length() > 2097152) return false;
		claims.put(Long.toString(position.asLong()), claim);
		setDirty();
		return true;
	}

	/** Missing claims and protected batches count as busy and are never expired. */
	public static boolean busy(Claim claim) {
		// A null claim counts as busy, so callers treat a missing claim as not expirable.
		return claim == null || NpcCookingClaimPolicy.protectedBatch(claim.phase,
				claim.remaining, claim.collected, claim.total, false);
	}

	public void fault(Claim claim, String reason, boolean station) {
		claim.phase = "FAULT";
		claim.fault = reason;
		// detached only ever turns on; a later fault with station false leaves it set.
		claim.detached |= station;
		setDirty();
	}

	public void remove(BlockPos position) {
		// Marks dirty only when an entry was actually removed.
		if (claims.remove(Long.toString(position.asLong())) != null) setDirty();
	}

	/**
	 * Linear scan over every claim; results come back in key order.
	 */
	public List<java.util.Map.Entry<BlockPos, Claim>> owned(String owner, String job) {
		ArrayList<java.util.Map.Entry<BlockPos, Claim>> result = new ArrayList<>();
		for (var entry : claims.entrySet()) if (entry.getValue().owner.equals(owner) && entry.getValue().job.equals(job))
			result.add(Map.entry(BlockPos.of(Long.parseLong(entry.getKey())), entry.getValue()));
		return result;
	}

	/** A block change that the NPC's own cooking makes at a claimed station (NpcCookingDevices). */
	public interface Transition extends AutoCloseable { @Override void close(); }
	/**
	 * Record equality compares level and coordinates, so stationChanged can look up with a fresh
	 * position object.
	 */
	private record Moving(ServerLevel level, BlockPos position) {}
	/** Open transitions on the server thread, counted so nested ones at one position stay open. */
	private static final Map<Moving, Integer> MOVING = new java.util.HashMap<>();

	/** Until closed, stationChanged leaves the claim at this position alone. */
	public static Transition transition(ServerLevel level, BlockPos position) {
		// immutable() keeps a mutable position passed in from changing the key after insertion.
		Moving key = new Moving(level, position.immutable());
		MOVING.merge(key, 1, Integer::sum);
		// Close decrements the count and removes the entry at one. With two nested opens, the
		// count goes 2 to 1, then the entry is removed and containsKey becomes false.
		return () -> MOVING.computeIfPresent(key, (k, open) -> open > 1 ? open - 1 : null);
	}

	/** Replacing a cooking station block faults the claim at that position. */
	public static void stationChanged(ServerLevel level, BlockPos position, BlockState before, BlockState after) {
		// Checked first, so an open transition skips everything else.
		if (MOVING.containsKey(new Moving(level, position))) return;
		// A state change within the same block, such as a property update, does not fault the
		// claim.
		if (before.getBlock() == after.getBlock()) return;
		String id = BuiltInRegistries.BLOCK.getKey(before.getBlock()).toString();
		// Only these three block ids count, judged by the block that was there before.
		if (!Set.of("farmersdelight:cooking_pot", "farmersdelight:stove",
				"farmersdelight:skillet").contains(id)) return;
		NpcCookingClaims data = NpcCookingClaims.get(level);
		Claim claim = data.at(position, level.getGameTime());
		if (claim != null) data.fault(claim, "station_changed", true);
	}

	public void changed() { setDirty(); }
}
