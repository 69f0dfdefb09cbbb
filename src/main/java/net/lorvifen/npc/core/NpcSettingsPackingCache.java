/*
 * Memoizes an encoder over JSON strings. pack looks the input up under a lock and encodes outside
 * it. It then inserts the result and evicts least recently accessed entries until both the entry
 * count and the estimated byte total fit. Two threads may encode the same input at once;
 * putIfAbsent keeps the first result, which both of them return.
 */
package net.lorvifen.npc.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Bounded LRU cache of encoded settings strings keyed by their JSON. */
public final class NpcSettingsPackingCache {
    private static final int MAX_KEY_CHARS = 64 * 1024;
    private static final int MAX_ENTRIES = 1024;
    /** Ceiling on the estimated retained size in bytes. */
    private static final int MAX_BYTES = 48 * 1024 * 1024;

    private final UnaryOperator<String> encoder;
    /**
     * Access order is on, so get moves an entry to the end and iteration starts at the least
     * recently used entry.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>(16, 0.75F, true);
    private int retainedBytes;

    public NpcSettingsPackingCache(UnaryOperator<String> encoder) {
        this.encoder = encoder;
    }

    public String pack(String json) {
        // Inputs longer than the key limit skip the cache entirely.
        if (json.length() > MAX_KEY_CHARS) return encoder.apply(json);
        // Compute the key's hash outside the lock.
        json.hashCode();
        synchronized (values) {
            var cached = values.get(json);
            if (cached != null) return cached;
        }
        var packed = encoder.apply(json);
        // Results that are the same object as the input, or longer than the limit, are returned
        // without being cached.
        if (packed == json || packed.length() > MAX_KEY_CHARS) return packed;
        synchronized (values) {
            var existing = values.putIfAbsent(json, packed);
            if (existing != null) return existing;
            retainedBytes += weight(json, packed);
            if (retainedBytes <= MAX_BYTES && values.size() <= MAX_ENTRIES) return packed;
            Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
            // For example, a 1000-character key with a 200-character result weighs 2 * 1200 + 128
            // = 2528.
            while (retainedBytes > MAX_BYTES || values.size() > MAX_ENTRIES) {
                var oldest = iterator.next();
                retainedBytes -= weight(oldest.getKey(), oldest.getValue());
                iterator.remove();
            }
            return packed;
        }
    }

    /** Two bytes per character plus a fixed per-entry overhead. */
    private static int weight(String json, String packed) {
        return 2 * (json.length() + packed.length()) + 128;
    }
}
