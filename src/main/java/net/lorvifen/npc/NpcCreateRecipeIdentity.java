/*
 * Maps a recipe object to its string id for a server level, caching the result per level and per
 * recipe type. id first tries the cached id and confirms with live that the manager still resolves
 * it to this same object. On a miss it rebuilds that type's index from the manager's recipe list,
 * at most once every 20 units of the level's time counter.
 */
package net.lorvifen.npc;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.class_1860;
import net.minecraft.class_1863;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3956;
import net.minecraft.class_8786;

final class NpcCreateRecipeIdentity {

	/** Recipe value to id lookup for one recipe type, rebuilt at most once per throttle window. */
	private static final class Index {
		/**
		 * Identity keys match the exact recipe instance, not an equal copy.
		 */
		final IdentityHashMap<Object, String> ids = new IdentityHashMap<>();
		/**
		 * Starting at MIN_VALUE lets the first miss rebuild immediately.
		 */
		long rebuildAt = Long.MIN_VALUE;
	}

	/** Per-level indexes, invalidated when the recipe manager instance changes. */
	private static final class Cache {
		final Object manager;
		final Map<Object, Index> types = new IdentityHashMap<>();

		Cache(Object manager) {
			this.manager = manager;
		}
	}

	private static final Map<class_3218, Cache> CACHE = new WeakHashMap<>();

	/** True if the id still resolves to this exact recipe value. */
	private static boolean live(class_1863 manager, String id, Object value) {
		Optional<class_8786<?>> entry = manager.method_8130(class_2960.method_12829(id));
		return entry.isPresent() && entry.get().comp_1933() == value;
	}

	/** Id of a live recipe value, or empty. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static String id(class_3218 level, Object object) {
		if (!(object instanceof class_1860<?> recipe)) return "";
		class_1863 manager = level.method_8503().method_3772();
		Cache cache = CACHE.get(level);
		// Compared by reference, so a new manager instance discards every index for the level.
		if (cache == null || cache.manager != manager) {
			cache = new Cache(manager);
			CACHE.put(level, cache);
		}
		Object type = recipe.method_17716();
		Index index = cache.types.get(type);
		if (index == null) {
			// Caps the cache at 16 types; unseen types beyond that get an empty id and are not
			// cached.
			if (cache.types.size() >= 16) return "";
			index = new Index();
			cache.types.put(type, index);
		}
		String known = index.ids.get(object);
		if (known != null && live(manager, known, object)) return known;
		long now = level.method_8510();
		// Inside the window even a new recipe returns empty.
		if (now < index.rebuildAt) return "";
		index.rebuildAt = now + 20L;
		// Cleared before the 4096 size check, so an oversized list leaves the index empty until
		// the next window.
		index.ids.clear();
		List entries = manager.method_30027((class_3956) type);
		if (entries.size() > 4096) return "";
		for (Object candidate : entries) {
			class_8786<?> h = (class_8786) candidate;
			index.ids.put(h.comp_1933(), h.comp_1932().toString());
		}
		known = index.ids.get(object);
		return known != null && live(manager, known, object) ? known : "";
	}

	private NpcCreateRecipeIdentity() {}
}
