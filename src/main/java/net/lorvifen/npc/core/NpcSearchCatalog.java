package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Label search over a catalog of IDs and the select-all limit check. */
public final class NpcSearchCatalog {
    private record Row(String id, String search) {}

    private final List<Row> rows;
    private final List<String> ids;

    /** Rows are sorted by ID; each row searches its lower-cased label and ID. */
    public NpcSearchCatalog(Map<String, String> labels) {
        var sorted = new TreeMap<>(labels);
        var index = new ArrayList<Row>(sorted.size());
        sorted.forEach((id, label) -> index.add(new Row(id, (label + " " + id).toLowerCase(Locale.ROOT))));
        rows = List.copyOf(index);
        ids = List.copyOf(sorted.keySet());
    }

    public List<String> filter(String query) {
        // The query is lower-cased but not trimmed, so surrounding spaces must match. An empty
        // query returns every ID in sorted order.
        var needle = query.toLowerCase(Locale.ROOT);
        return needle.isEmpty() ? ids : rows.stream()
            .filter(row -> row.search().contains(needle)).map(Row::id).toList();
    }

    /** Whether adding every filtered ID not yet selected keeps the selection within the limit. */
    public static boolean canSelectAll(Set<String> selected, List<String> filtered, int limit) {
        int count = selected.size();
        for (var id : filtered)
            if (!selected.contains(id) && ++count > limit) return false;
        // Also rejects a selection already over the limit, e.g. 5 selected, limit 3, nothing new
        // gives false.
        return count <= limit;
    }
}
