// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) { this.values = values; }

    public long[] getAsLongArray() { return values; }

    public byte getId() { return TAG_LONG_ARRAY; }

    public Tag copy() { return new LongArrayTag(values.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) out.writeLong(v);
    }

    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(values, t.values); }

    public int hashCode() { return Arrays.hashCode(values); }

    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) b.append(i == 0 ? "" : ",").append(values[i]).append("L");
        return b.append(']').toString();
    }
}
