// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcRuntimeInteractionRegistry {
    private record Entry(int priority, NpcRuntimeInteractionProvider provider) {}

    private static final Map<String, Entry> PROVIDERS = new ConcurrentHashMap<>();

    public static void register(String id, int priority, NpcRuntimeInteractionProvider provider) {
        PROVIDERS.put(id, new Entry(priority, provider));
    }

    /** Asks the providers, highest priority first, until one consumes the interaction. */
    public static NpcRuntimeInteractionProvider.Result interact(ServerPlayer player, LivingEntity entity) {
        List<Entry> entries = PROVIDERS.values().stream()
                .sorted(Comparator.comparingInt(Entry::priority).reversed()).toList();
        for (Entry entry : entries) {
            NpcRuntimeInteractionProvider.Result result = entry.provider().interact(player, entity);
            if (result.consumed()) return result;
        }
        return NpcRuntimeInteractionProvider.Result.pass();
    }
}
