// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.teleporter;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The teleporter a player has opened through an NPC, until it is released. */
public final class TeleporterRuntimeManager {
    private static final Map<ServerPlayer, String> OPEN = new WeakHashMap<>();

    public static void open(ServerPlayer player, LivingEntity npc, String teleporter) {
        OPEN.put(player, teleporter);
    }

    public static void releaseAll(ServerPlayer player) {
        OPEN.remove(player);
    }
}
