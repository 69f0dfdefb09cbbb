package net.lorvifen.npc;

public final class LorvifenKeyCategoryOrder {
	private LorvifenKeyCategoryOrder() {}

	// Returns null when the default ordering should decide.
	public static Integer compare(String left, String right) {
		// Non-lorvifen categories sort before lorvifen ones. Lorvifen categories sort by namespace rank,
		// then identifier, then full string.
		if (left.equals(right)) return null;
		String a = identifier(left);
		String b = identifier(right);
		boolean lorvifenA = isLorvifen(a), lorvifenB = isLorvifen(b);
		if (!lorvifenA && !lorvifenB) return null;
		if (!lorvifenA) return -1;
		if (!lorvifenB) return 1;

		int order = Integer.compare(rank(a), rank(b));
		if (order != 0) return order;
		order = a.compareTo(b);
		return order != 0 ? order : left.compareTo(right);
	}

	private static String identifier(String category) {
		// Strips the "key.categories." prefix so both forms compare by the same identifier.
		return category.startsWith("key.categories.") ? category.substring("key.categories.".length()) : category;
	}

	private static String namespace(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? id : id.substring(0, colon);
	}

	private static boolean isLorvifen(String id) {
		String namespace = namespace(id);
		return namespace.startsWith("lorvifen_") || namespace.equals("drm_spawn_control");
	}

	private static int rank(String id) {
		return switch (namespace(id)) {
			case "lorvifen_rpg_maker" -> 0;
			case "lorvifen_npc" -> 1;
			case "lorvifen_battleworks" -> 2;
			case "lorvifen_warfare", "lorvifen_warfare_vehicle" -> 3;
			case "drm_spawn_control" -> 4;
			case "lorvifen_minigames" -> 5;
			// Lorvifen namespaces that are not listed sort after all listed ones.
			default -> 6;
		};
	}
}
