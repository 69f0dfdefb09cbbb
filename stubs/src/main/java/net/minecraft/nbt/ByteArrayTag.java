// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) { this.values = values; }

    public byte[] getAsByteArray() { return values; }

    public byte getId() { return TAG_BYTE_ARRAY; }

    public Tag copy() { return new ByteArrayTag(values.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (byte v : values) out.write(v);
    }

    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(values, t.values); }

    public int hashCode() { return Arrays.hashCode(values); }

    public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) b.append(i == 0 ? "" : ",").append(values[i]).append("b");
        return b.append(']').toString();
    }
}
