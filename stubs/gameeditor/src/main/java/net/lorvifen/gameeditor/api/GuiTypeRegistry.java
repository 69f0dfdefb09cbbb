// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class GuiTypeRegistry {
    private static final Map<String, GuiTypeDescriptor> TYPES = new ConcurrentHashMap<>();

    public static void register(GuiTypeDescriptor type) {
        TYPES.put(type.id(), type);
    }

    public static Optional<GuiTypeDescriptor> get(String id) {
        return Optional.ofNullable(TYPES.get(id));
    }
}
