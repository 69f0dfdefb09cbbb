// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** How the editor's selector opens each registered editor, plainly or from a route. */
public final class LorvifenClientEditorRegistry {
    public interface Opener {
        void open(int entityId, String ownerId);
    }

    public interface SourceOpener {
        void open(int entityId, String ownerId, String routeJson);
    }

    private static final Map<String, Opener> OPENERS = new ConcurrentHashMap<>();
    private static final Map<String, SourceOpener> SOURCES = new ConcurrentHashMap<>();

    public static void register(String id, Opener opener) {
        OPENERS.put(id, opener);
    }

    public static void registerSource(String id, SourceOpener opener) {
        SOURCES.put(id, opener);
    }

    /** Opens an editor, through its source opener when a route is given; false when none is registered. */
    public static boolean open(String id, int entityId, String ownerId, String routeJson) {
        if (routeJson != null && SOURCES.containsKey(id)) SOURCES.get(id).open(entityId, ownerId, routeJson);
        else if (OPENERS.containsKey(id)) OPENERS.get(id).open(entityId, ownerId);
        else return false;
        return true;
    }
}
