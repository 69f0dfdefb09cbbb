// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class LorvifenEditorRegistry {
    private static final Map<String, EditorDescriptor> EDITORS = new ConcurrentHashMap<>();

    public static void register(EditorDescriptor editor) {
        EDITORS.put(editor.id(), editor);
    }

    public static Optional<EditorDescriptor> get(String id) {
        return Optional.ofNullable(EDITORS.get(id));
    }
}
