/*
 * Tracks one timed editing hold per player, keyed by player UUID, with an optional admin target.
 * Each hold has a matching holdEditor or releaseEditor call on its NPC: a new hold releases the
 * previous NPC when it differs, and end and clear release held NPCs.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.server.level.ServerPlayer;

/** One editor target per player; each open also holds the NPC's editor for that player. */
final class NpcEditSessions {
    private record Hold(LorvifenNpcEntity npc, UUID adminTarget, long expires) {}
    private static final Map<UUID, Hold> TARGETS = new HashMap<>();
    static boolean authorized(ServerPlayer player, UUID actor) {
        Hold held = TARGETS.get(player.getUUID());
        // Players who can edit in general always pass. Otherwise the player needs an unexpired
        // hold on this actor, an admin target on that hold, admin capability, and permission over
        // that target.
        return NpcNetwork.canEdit(player) || (held != null && held.npc.getUUID().equals(actor)
                && held.expires >= player.level().getServer().getTickCount()
                && held.adminTarget != null && DrmCapabilities.admin(player)
                && DrmCapabilities.adminTarget(player, held.adminTarget));
    }
    static void beginAdmin(ServerPlayer admin, LorvifenNpcEntity npc, UUID targetPlayer) {
        // Ending first releases any earlier hold; the admin hold then lasts 120 ticks.
        end(admin); TARGETS.put(admin.getUUID(), new Hold(npc, targetPlayer, admin.level().getServer().getTickCount() + 120));
        npc.holdEditor(admin.getUUID(), 120);
    }
    static void begin(ServerPlayer player, LorvifenNpcEntity npc, int ticks) {
        Hold old = TARGETS.get(player.getUUID());
        // The admin target carries over only when an unexpired hold on the same NPC is renewed;
        // otherwise it is cleared.
        UUID scope = old != null && old.npc == npc && old.expires >= player.level().getServer().getTickCount()
                ? old.adminTarget : null;
        TARGETS.put(player.getUUID(), new Hold(npc, scope, player.level().getServer().getTickCount() + ticks));
        // The old NPC's editor is released only when the player switches to a different NPC.
        if (old != null && old.npc != npc) old.npc.releaseEditor(player.getUUID());
        npc.holdEditor(player.getUUID(), ticks);
    }
    static void end(ServerPlayer player) {
        Hold hold = TARGETS.remove(player.getUUID());
        if (hold != null) hold.npc.releaseEditor(player.getUUID());
    }
    static void clear() {
        for (var entry : TARGETS.entrySet()) entry.getValue().npc.releaseEditor(entry.getKey());
        TARGETS.clear();
    }
}
