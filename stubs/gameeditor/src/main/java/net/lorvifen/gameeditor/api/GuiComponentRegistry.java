// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Components by GUI type and id. */
public final class GuiComponentRegistry {
    private static final Map<String, GuiComponentType> COMPONENTS = new ConcurrentHashMap<>();

    public static void register(GuiComponentType component) {
        COMPONENTS.put(component.guiType() + "|" + component.id(), component);
    }

    public static Optional<GuiComponentType> get(String id, String guiType) {
        return Optional.ofNullable(COMPONENTS.get(guiType + "|" + id));
    }
}
