/*
 * Blank-tolerant, case-insensitive search. Every whitespace-separated query word must occur as a
 * substring of the joined name, dimension and coordinates; a blank query matches everything.
 */
package net.lorvifen.npc.core;

import java.util.Locale;

public final class NpcChangingSearch {
    private NpcChangingSearch() {
    }

    public static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    public static boolean matches(String query, String name, String dimension, int x, int y, int z) {
        String q = normalize(query);
        if (q.isEmpty()) return true;
        String haystack = normalize(name) + ' ' + normalize(dimension) + ' ' + x + ' ' + y + ' ' + z;
        for (String word : q.split("\\s+")) if (!haystack.contains(word)) return false;
        return true;
    }
}
