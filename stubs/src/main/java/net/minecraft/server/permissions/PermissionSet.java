// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.permissions;

/** The permissions of a player or command source: those up to its operator level. */
public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) { return level >= permission.level(); }
}
