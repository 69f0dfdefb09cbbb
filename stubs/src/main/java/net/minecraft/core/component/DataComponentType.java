// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core.component;

// The key of one kind of component an item stack may carry; told apart by identity.
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
