// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    public Number box() { return value; }

    public byte getId() { return TAG_BYTE; }

    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    public String toString() { return value + "b"; }
}
