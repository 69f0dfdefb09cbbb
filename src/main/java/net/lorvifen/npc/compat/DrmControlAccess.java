/*
 * Direct calls into the editor's actor-control and admin-authorization types. DrmCapabilities
 * probes each method here by name before calling it, with false or operator status as fallback.
 */
package net.lorvifen.npc.compat;

import java.util.UUID;

import net.lorvifen.gameeditor.admin.DrmAdminAuthorization;
import net.lorvifen.gameeditor.api.npc.NpcActorControl;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.server.level.ServerPlayer;

final class DrmControlAccess {
    static boolean controlled(LorvifenNpcEntity npc) {
        return NpcActorControl.isControlled(npc);
    }

    static boolean admin(ServerPlayer player) {
        return DrmAdminAuthorization.mayOpen(player);
    }

    static boolean adminTarget(ServerPlayer player, UUID target) {
        return DrmAdminAuthorization.mayTarget(player, target);
    }
}
