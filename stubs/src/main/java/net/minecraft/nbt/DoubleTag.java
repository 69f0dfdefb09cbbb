// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    public Number box() { return value; }

    public byte getId() { return TAG_DOUBLE; }

    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    public String toString() { return value + "d"; }
}
