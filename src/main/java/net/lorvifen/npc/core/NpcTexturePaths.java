/*
 * Treats IDs such as "ns:path/file" as a tree in which the namespace colon and each slash end a
 * folder. parent, name and ancestors walk these prefixes upward. entries lists one folder's
 * contents sorted with folders first.
 */
package net.lorvifen.npc.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Folder-style navigation over namespaced texture IDs. */
public final class NpcTexturePaths {
    /**
     * The final case-sensitive comparison keeps IDs that differ only in case as separate TreeSet
     * entries.
     */
    private static final Comparator<String> FOLDERS_FIRST =
        Comparator.comparing((String id) -> !isFolder(id))
            .thenComparing(String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Comparator.naturalOrder());

    public static boolean isFolder(String id) {
        return id.endsWith("/") || id.endsWith(":");
    }

    /** Returns the enclosing folder, or an empty string at the root. */
    public static String parent(String prefix) {
        int end = isFolder(prefix) ? prefix.length() - 1 : prefix.length();
        // For "ns:a/b/", end is 6, and the last separator before index 6 is the '/' at 4, giving
        // "ns:a/". For "ns:" no separator precedes, so the result is "".
        int slash = Math.max(prefix.lastIndexOf('/', end - 1), prefix.lastIndexOf(':', end - 1));
        return prefix.substring(0, slash + 1);
    }

    public static String name(String prefix) {
        int end = isFolder(prefix) ? prefix.length() - 1 : prefix.length();
        return prefix.substring(parent(prefix).length(), end);
    }

    public static List<String> ancestors(String prefix) {
        var result = new ArrayList<String>();
        for (var current = prefix; !current.isEmpty(); current = parent(current))
            result.add(0, current);
        // Ancestors of "ns:a/" are "", "ns:", "ns:a/".
        result.add(0, "");
        return result;
    }

    /**
     * Without a filter, lists the direct children of the folder; with one, lists every file under the
     * folder whose lower-cased ID contains it.
     */
    public static List<String> entries(Iterable<String> ids, String current, String normalizedFilter) {
        var result = new TreeSet<String>(FOLDERS_FIRST);
        for (var id : ids) {
            if (!id.startsWith(current)) continue;
            if (normalizedFilter.isEmpty()) {
                int next = id.indexOf('/', current.length());
                int namespace = current.isEmpty() ? id.indexOf(':') : -1;
                // At the root, the namespace colon ends the first level, so "ns:a/b" lists as
                // "ns:". Under "ns:" it lists as "ns:a/".
                if (namespace >= 0 && (next < 0 || namespace < next)) next = namespace;
                result.add(next < 0 ? id : id.substring(0, next + 1));
            } else if (!isFolder(id)
                    && id.toLowerCase(Locale.ROOT).contains(normalizedFilter)) {
                result.add(id);
            }
        }
        return List.copyOf(result);
    }

    private NpcTexturePaths() {}
}
