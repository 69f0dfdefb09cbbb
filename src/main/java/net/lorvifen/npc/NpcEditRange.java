/*
 * Limits NPC editing to players in the same level and within a server-set distance.
 */
package net.lorvifen.npc;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** Server-configured reach for NPC editing, compared as squared distance. */
public final class NpcEditRange {
    private NpcEditRange() {}
    public static int maximum(LorvifenNpcEntity npc) {
        MinecraftServer server = npc.level().getServer();
        // Falls back to 16 when the NPC's level has no server.
        return server == null ? 16 : NpcGlobalStore.get(server).editDistance;
    }
    public static boolean allows(Player player, LorvifenNpcEntity npc) {
        int distance = maximum(npc);
        // Comparing squared distances avoids a square root; a range of 16 allows a squared
        // distance up to 256.
        return player.level() == npc.level() && player.distanceToSqr(npc) <= (double) distance * distance;
    }
}
