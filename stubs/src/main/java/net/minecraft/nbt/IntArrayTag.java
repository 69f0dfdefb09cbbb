// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) { this.values = values; }

    public int[] getAsIntArray() { return values; }

    public byte getId() { return TAG_INT_ARRAY; }

    public Tag copy() { return new IntArrayTag(values.clone()); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) out.writeInt(v);
    }

    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(values, t.values); }

    public int hashCode() { return Arrays.hashCode(values); }

    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < values.length; i++) b.append(i == 0 ? "" : ",").append(values[i]).append("");
        return b.append(']').toString();
    }
}
