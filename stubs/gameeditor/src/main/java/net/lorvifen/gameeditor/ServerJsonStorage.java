// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** The server's JSON files by kind and file name, held in memory. */
public final class ServerJsonStorage {
    private static final Map<String, Map<String, String>> FILES = new ConcurrentHashMap<>();

    private static Map<String, String> kind(String kind) {
        return FILES.computeIfAbsent(kind, ignored -> new TreeMap<>());
    }

    public static synchronized List<String> list(String kind) {
        return List.copyOf(kind(kind).keySet());
    }

    public static synchronized String load(String kind, String file) throws IOException {
        String json = kind(kind).get(file);
        if (json == null) throw new NoSuchFileException(kind + "/" + file);
        return json;
    }

    public static synchronized void save(String kind, String file, String json) throws IOException {
        kind(kind).put(file, json);
    }

    public static synchronized void delete(String kind, String file) throws IOException {
        if (kind(kind).remove(file) == null) throw new NoSuchFileException(kind + "/" + file);
    }
}
