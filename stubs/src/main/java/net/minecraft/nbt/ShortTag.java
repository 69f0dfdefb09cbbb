// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    public Number box() { return value; }

    public byte getId() { return TAG_SHORT; }

    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    public String toString() { return value + "s"; }
}
