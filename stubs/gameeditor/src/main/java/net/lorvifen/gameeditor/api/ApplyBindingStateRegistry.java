// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ApplyBindingStateRegistry {
    public interface Provider {
        List<ApplyBindingState> states(ServerPlayer player, int entityId);
    }

    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

    public static void register(String id, Provider provider) {
        PROVIDERS.put(id, provider);
    }

    /** An unknown target reports no binding. */
    public static List<ApplyBindingState> states(String id, ServerPlayer player, int entityId) {
        Provider provider = PROVIDERS.get(id);
        return provider == null ? List.of(ApplyBindingState.none(id, id)) : provider.states(player, entityId);
    }
}
