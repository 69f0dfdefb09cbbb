// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default double doubleValue() { return box().doubleValue(); }

    default Tag copy() { return this; }
}
