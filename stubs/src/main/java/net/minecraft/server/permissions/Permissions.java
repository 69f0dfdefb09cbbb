// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}
