// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class NpcRuntimeInteractionRegistry {
    private record Entry(int priority, NpcRuntimeInteractionProvider provider) {}

    private static final Map<String, Entry> PROVIDERS = new ConcurrentHashMap<>();

    // The editor answers a player's right-click on an entity through the providers, at normal
    // priority (after the mod's own listener); one that consumes the click cancels it.
    static {
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity entity)) return;
            NpcRuntimeInteractionProvider.Result result = interact(player, entity);
            if (!result.consumed()) return;
            if (result.message() != null) player.sendSystemMessage(result.message());
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        });
    }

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
