// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    public Number box() { return value; }

    public byte getId() { return TAG_FLOAT; }

    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    public String toString() { return value + "f"; }
}
