// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) { return new IntTag(value); }

    public Number box() { return value; }

    public byte getId() { return TAG_INT; }

    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    public String toString() { return value + ""; }
}
