// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

/** The basic editor of each actor provider, opened with an entity id. */
public final class NpcActorClientRegistry {
    private static final Map<String, IntConsumer> EDITORS = new ConcurrentHashMap<>();

    public static void registerBasicEditor(String providerId, IntConsumer opener) {
        EDITORS.put(providerId, opener);
    }

    public static Optional<IntConsumer> basicEditor(String providerId) {
        return Optional.ofNullable(EDITORS.get(providerId));
    }
}
