// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.server.permissions;

/** A permission granted from an operator level up. */
public record Permission(int level) {
}
