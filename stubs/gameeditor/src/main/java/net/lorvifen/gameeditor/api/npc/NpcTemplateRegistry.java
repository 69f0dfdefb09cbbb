// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.npc;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class NpcTemplateRegistry {
    private static final Map<String, NpcTemplateProvider> PROVIDERS = new ConcurrentHashMap<>();

    /** Closing the returned handle removes this registration. */
    public static AutoCloseable register(String id, NpcTemplateProvider provider) {
        PROVIDERS.put(id, provider);
        return () -> PROVIDERS.remove(id, provider);
    }

    public static Optional<NpcTemplateProvider> get(String id) {
        return Optional.ofNullable(PROVIDERS.get(id));
    }
}
