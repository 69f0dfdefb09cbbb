/*
 * Keeps a static map from addon id to the editor category the addon is placed after. It rejects
 * unparseable ids, unknown categories and conflicting re-registration. Ids that were never
 * registered fall back to "identity".
 */
package net.lorvifen.npc.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class NpcEditorAddonPlacement {
	private static final Set<String> CATEGORIES = Set.of(
			"identity", "appearance", "hitbox", "animation", "inventory", "drops",
			"day_cycle", "drm", "movement", "residence", "combat", "ranged",
			"tactics", "respawn", "relations");
	private static final Map<String, String> AFTER = new HashMap<>();

	public static void register(String addonId, String afterCategory) {
		if (Identifier.tryParse(addonId) == null
				|| !CATEGORIES.contains(afterCategory))
			throw new IllegalArgumentException("npc_addon_placement");
		// putIfAbsent keeps the first category, so registering the same pair again does nothing,
		// while a different category throws and leaves the first in place.
		var previous = AFTER.putIfAbsent(addonId, afterCategory);
		if (previous != null && !previous.equals(afterCategory))
			throw new IllegalStateException("npc_addon_placement_duplicate");
	}

	public static String after(String addonId) {
		return AFTER.getOrDefault(addonId, "identity");
	}

	private NpcEditorAddonPlacement() {}
}
