package net.lorvifen.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;

/** Preserves namespaced save data whose owning mod is not loaded this run. */
final class NpcDormantNamespaces {
	private final Map<String, class_2487> data = new LinkedHashMap<>();

	void read(class_2487 root) {
		data.clear();
		// Keys starting with a colon are skipped, which keeps the namespace in write non-empty.
		for (String key : root.method_10541()) {
			// 10 is the compound tag type
			if (key.indexOf(':') > 0 && root.method_10573(key, 10))
				data.put(key, root.method_10562(key).method_10553());
		}
	}

	void write(class_2487 root) {
		for (var e : data.entrySet()) {
			String key = e.getKey();
			String namespace = key.substring(0, key.indexOf(':'));
			// Keys already present in root take precedence, and the copy keeps held data unshared.
			if (!FabricLoader.getInstance().isModLoaded(namespace) && !root.method_10545(key))
				root.method_10566(key, e.getValue().method_10553());
		}
	}
}
