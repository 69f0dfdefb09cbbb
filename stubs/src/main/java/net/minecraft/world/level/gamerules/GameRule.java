// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.gamerules;

// A rule and its default; rules are told apart by identity.
public final class GameRule<T> {
    private final T defaultValue;

    GameRule(T defaultValue) { this.defaultValue = defaultValue; }
    public T defaultValue() { return defaultValue; }
}
