// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Server actions that editor screens request by owner and name. */
public final class EditorActionRegistry {
    public record Context(ServerPlayer player, int entityId, String payloadJson) {}

    public interface Action {
        void run(Context context) throws Exception;
    }

    private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<>();

    public static void register(String owner, String name, Action action) {
        ACTIONS.put(owner + "/" + name, action);
    }

    /** Runs a registered action; an unknown one is refused. */
    public static void run(String owner, String name, Context context) throws Exception {
        Action action = ACTIONS.get(owner + "/" + name);
        if (action == null) throw new IllegalArgumentException("unknown action: " + owner + "/" + name);
        action.run(context);
    }
}
