// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.runtime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The shop a player has opened through an NPC, until it is released. */
public final class DialogueRuntimeManager {
    private static final Map<ServerPlayer, String> SHOPS = new WeakHashMap<>();

    public static void openNpcShop(ServerPlayer player, LivingEntity npc, String shop) {
        SHOPS.put(player, shop);
    }

    public static void releaseAll(ServerPlayer player) {
        SHOPS.remove(player);
    }
}
