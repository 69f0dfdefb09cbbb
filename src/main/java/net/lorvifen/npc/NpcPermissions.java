/*
 * Decides whether a player or a command source counts as an operator, by checking for gamemaster
 * command permission.
 */
package net.lorvifen.npc;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

public final class NpcPermissions {

    public static boolean operator(Player source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean operator(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
