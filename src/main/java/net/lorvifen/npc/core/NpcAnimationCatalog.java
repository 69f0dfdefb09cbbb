/*
 * Filters animation entries by kind and by a free-text query, returning the ids of matching
 * entries in input order.
 */
package net.lorvifen.npc.core;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class NpcAnimationCatalog {
    private static final Pattern WHITESPACE = Pattern.compile("(?U)\\s+");

    public enum Kind { DEFAULTS, LOOPING, SINGLE_PLAY }

    public record Entry(String id, Kind kind, String searchText) {
        /**
         * Builds the search text from label, original name and id, joined by spaces and
         * lowercased.
         */
        public Entry(String id, Kind kind, String label, String originalName) {
            this(id, kind, (label + " " + originalName + " " + id).toLowerCase(Locale.ROOT));
        }
    }

    private NpcAnimationCatalog() {}

    public static List<String> filter(List<Entry> entries, Set<Kind> kinds, String query) {
        // The query is lowercased, stripped and split on Unicode whitespace. A blank query yields
        // a single empty term, which every text contains, so every entry of the chosen kinds
        // matches.
        String[] terms = WHITESPACE.split(query.toLowerCase(Locale.ROOT).strip());
        return entries.stream()
            .filter(entry -> kinds.contains(entry.kind()))
            .filter(entry -> matches(entry.searchText(), terms))
            .map(Entry::id)
            .toList();
    }

    /**
     * Every term must appear as a substring, in any order.
     */
    private static boolean matches(String text, String[] terms) {
        for (String term : terms) if (!text.contains(term)) return false;
        return true;
    }
}
