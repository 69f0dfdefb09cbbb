// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes a root compound in the binary form, plain or gzip-compressed. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readTag(type, in, accounter, 0);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    private static Tag readTag(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // Past depth 512 this throws a plain IOException, while the game raises the depth limit
        // from its accounter as NbtAccounterException.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        // Every tag is charged a flat 8 bytes here, plus 2 for each string or key character. The
        // game charges each kind of tag its own size, so a quota runs out at other points than in
        // the game.
        accounter.accountBytes(8);
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                accounter.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in, accounter, 1)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in, accounter, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in, accounter, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int n = length(in, accounter, 4);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag t = readTag(element, in, accounter, depth + 1);
                    list.add(t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    accounter.accountBytes(2L * key.length());
                    tag.put(key, readTag(t, in, accounter, depth + 1));
                }
                return tag;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int size) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        accounter.accountBytes((long) n * size);
        return n;
    }
}
