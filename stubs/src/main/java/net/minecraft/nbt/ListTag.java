// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags; a list of mixed kinds is saved with each element wrapped in a compound under "". */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public byte getId() { return TAG_LIST; }

    public Tag get(int index) { return list.get(index); }

    public int size() { return list.size(); }

    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    public void add(int index, Tag tag) { list.add(index, tag); }

    public Tag remove(int index) { return list.remove(index); }

    public double getDoubleOr(int index, double fallback) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag n ? n.box().doubleValue() : fallback;
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    private byte elementType() {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag t : list) if (t.getId() != type) return -1;
        return type;
    }

    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type < 0 ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (type < 0 && !(t instanceof CompoundTag c && !(c.size() == 1 && c.contains("")))) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                t = wrap;
            }
            t.write(out);
        }
    }

    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
