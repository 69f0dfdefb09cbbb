// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) { return new LongTag(value); }

    public Number box() { return value; }

    public byte getId() { return TAG_LONG; }

    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    public String toString() { return value + "L"; }
}
