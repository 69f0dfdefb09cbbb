/*
 * Keeps one NPC's anchors for NPC-relative work, so a work area stays fixed while the NPC moves.
 * center resolves an entry's centre, recording or renewing an anchor at the NPC's block position
 * when needed, and start picks the point to walk back to. retain prunes anchors whose ids no
 * longer appear in the cycle. save and load round-trip the map as Gson JSON, and load always ends
 * with retain, so stale ids are dropped on every load.
 */
package net.lorvifen.npc;

import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * An NPC's recorded work anchors, keyed by work-site id and saved with the entity. An
 * NPC-relative entry is centred on its anchor: the custom point, or where the NPC stood when the
 * action began (each occurrence for START, once for FIRST_START), so the area does not follow the
 * NPC while it works.
 */
final class NpcWorkSites {
	/**
	 * Plain fields for Gson; occurrence is the schedule occurrence the anchor was recorded in and
	 * is compared only for START.
	 */
	static final class Anchor { String dimension = ""; int x, y, z; long occurrence; }

	/**
	 * Not final because load swaps in a new map; the LinkedHashMap keeps insertion order in the
	 * saved JSON.
	 */
	private Map<String, Anchor> anchors = new LinkedHashMap<>();

	BlockPos center(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		// Entries that are not NPC-relative use their own position and never record an anchor.
		if (!entry.relativeToNpc) return entry.position();
		NpcWorkSiteSettings site = entry.workSite;
		if (site.origin == NpcWorkSiteSettings.Origin.CUSTOM) return site.point.position();
		String dimension = npc.level().dimension().identifier().toString();
		long occurrence = npc.scheduleOccurrence(entry);
		// Example: a START anchor recorded in occurrence 3 is rebuilt at the NPC's current block
		// when occurrence 4 asks, while a FIRST_START anchor from occurrence 3 stays until the NPC
		// is in another dimension or the id is pruned.
		Anchor anchor = anchors.get(site.id);
		// A START anchor is renewed each occurrence; any anchor is renewed in another dimension.
		if (anchor == null || !anchor.dimension.equals(dimension)
				|| site.origin == NpcWorkSiteSettings.Origin.START && anchor.occurrence != occurrence) {
			anchor = new Anchor();
			BlockPos at = npc.blockPosition();
			anchor.dimension = dimension; anchor.x = at.getX(); anchor.y = at.getY(); anchor.z = at.getZ();
			anchor.occurrence = occurrence;
			anchors.put(site.id, anchor);
		}
		// A new BlockPos is built each call from the stored ints, so callers never hold the anchor
		// itself.
		return new BlockPos(anchor.x, anchor.y, anchor.z);
	}

	/** Where the NPC walks back to: the custom point, else the work centre. */
	BlockPos start(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
		// For CUSTOM this returns the point even when the entry is not NPC-relative, where center
		// would return the entry's own position instead.
		return entry.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM ? entry.workSite.point.position() : center(npc, entry);
	}

	/** Drops anchors of work sites that the cycle no longer holds. */
	void retain(NpcDayCycle cycle) {
		Set<String> live = new HashSet<>();
		// Both the top-level entries and their nested actions carry work-site ids, so both are
		// kept.
		for (NpcDayCycle.Entry e : cycle.entries) { live.add(e.workSite.id); for (NpcDayCycle.Entry a : e.actions) live.add(a.workSite.id); }
		anchors.keySet().retainAll(live);
	}

	String save() { return NpcSettings.GSON.toJson(anchors); }

	void load(String json, NpcDayCycle cycle) {
		anchors = new LinkedHashMap<>();
		try {
			Map<String, Anchor> read = NpcSettings.GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Anchor>>() {}.getType());
			// Null ids, null anchors and anchors without a dimension are skipped, because center
			// calls anchor.dimension.equals.
			if (read != null) read.forEach((id, anchor) -> { if (id != null && anchor != null && anchor.dimension != null) anchors.put(id, anchor); });
		} catch (RuntimeException malformed) {
			// Unreadable anchors are dropped; they are recorded again when the work next begins.
			anchors.clear();
		}
		retain(cycle);
	}
}
