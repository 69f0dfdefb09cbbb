/*
 * Holds an entry's work-site settings as public mutable fields with defaults, and validate rejects
 * any bad field by throwing IllegalArgumentException with the single message work_site.
 */
package net.lorvifen.npc;

import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * Where a schedule entry's work is anchored. The id names the entry's action in journals, claims
 * and trips, so it stays the same across saves; {@link NpcDayCycle#validate()} renews duplicates.
 */
public final class NpcWorkSiteSettings {
	/**
	 * START anchors NPC-relative work at the NPC's position when each occurrence begins,
	 * FIRST_START at its position when the action first began (kept across days), CUSTOM at the
	 * point below.
	 */
	public enum Origin { START, FIRST_START, CUSTOM }

	/**
	 * Each new instance starts with its own random UUID string.
	 */
	public String id = UUID.randomUUID().toString();
	public Origin origin = Origin.START;
	public NpcDayCycle.Point point = new NpcDayCycle.Point();
	public String dimension = "minecraft:overworld";
	/** When the work runs out, walk back to the anchor instead of roaming the work area. */
	public boolean returnToStart = false;

	/**
	 * The casts to long matter: Math.abs of Integer.MIN_VALUE as an int stays negative and would
	 * pass the bound. The y range is -2048 to 2048 inclusive, and the dimension must parse as an
	 * Identifier.
	 */
	public void validate() {
		// The id is up to 64 characters; the point has the same bounds as patrol points.
		if (id == null || id.isBlank() || id.length() > 64 || origin == null || point == null || dimension == null
				|| Identifier.tryParse(dimension) == null || Math.abs((long) point.x) > 30_000_000L
				|| Math.abs((long) point.z) > 30_000_000L || point.y < -2048 || point.y > 2048)
			throw new IllegalArgumentException("work_site");
	}
}
