// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplyTargetRegistry {
    private static final Map<String, ApplyTargetDescriptor> TARGETS = new ConcurrentHashMap<>();

    public static void register(ApplyTargetDescriptor target) {
        TARGETS.put(target.id(), target);
    }

    public static Optional<ApplyTargetDescriptor> get(String id) {
        return Optional.ofNullable(TARGETS.get(id));
    }
}
