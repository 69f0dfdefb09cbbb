// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.admin;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Who may use the editor's admin screen: operators, for any target. */
public final class DrmAdminAuthorization {
    public static boolean mayOpen(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean mayTarget(ServerPlayer player, UUID target) {
        return mayOpen(player);
    }
}
