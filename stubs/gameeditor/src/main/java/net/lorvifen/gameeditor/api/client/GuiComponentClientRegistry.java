// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Preview drawers by GUI type and component type. */
public final class GuiComponentClientRegistry {
    private static final Map<String, Consumer<GuiComponentRenderContext>> PREVIEWS = new ConcurrentHashMap<>();

    public static void registerPreview(String type, String guiType, Consumer<GuiComponentRenderContext> preview) {
        PREVIEWS.put(guiType + "|" + type, preview);
    }

    public static Optional<Consumer<GuiComponentRenderContext>> preview(String type, String guiType) {
        return Optional.ofNullable(PREVIEWS.get(guiType + "|" + type));
    }
}
