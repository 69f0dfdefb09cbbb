// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Named tags by key. */
public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input)); }

        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag ? DataResult.success(tag) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * The tags are kept in insertion order here, so keySet, write and toString follow the order of
     * put. The game's compound uses a plain hash map, which has no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Set<String> keySet() { return tags.keySet(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public int size() { return tags.size(); }

    /**
     * A null value is stored here, while the game's compound refuses it with
     * IllegalArgumentException.
     */
    public Tag put(String key, Tag value) { return tags.put(key, value); }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }

    public void putDouble(String key, double value) { put(key, DoubleTag.valueOf(value)); }

    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }

    public void putByteArray(String key, byte[] value) { put(key, new ByteArrayTag(value)); }

    public void putLongArray(String key, long[] value) { put(key, new LongArrayTag(value)); }

    public void remove(String key) { tags.remove(key); }

    /**
     * A double or float value is cut toward zero here, so -1.5 gives -1 from getIntOr. The game's
     * double and float tags floor it instead, giving -2.
     */
    private Optional<Number> number(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty(); }

    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }

    public byte getByteOr(String key, byte fallback) { return number(key).map(Number::byteValue).orElse(fallback); }

    public int getIntOr(String key, int fallback) { return number(key).map(Number::intValue).orElse(fallback); }

    public long getLongOr(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }

    public double getDoubleOr(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }

    public boolean getBooleanOr(String key, boolean fallback) { return number(key).map(n -> n.byteValue() != 0).orElse(fallback); }

    public String getStringOr(String key, String fallback) { return tags.get(key) instanceof StringTag s ? s.value() : fallback; }

    public Optional<int[]> getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty(); }

    public Optional<byte[]> getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty(); }

    public Optional<long[]> getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty(); }

    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty(); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty(); }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    public <T> void store(String key, Codec<T> codec, T value) { put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()); }

    /** Copies the other tag's keys in; compounds under the same key are merged, other values replaced. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else put(k, v.copy());
        });
        return this;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    /** The size of the tag in its binary form. */
    public int sizeInBytes() {
        // This counts the bytes actually written, while the game's sizeInBytes estimates memory
        // use (48 for a compound plus a charge per entry), so the two numbers differ.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.size();
    }

    public void write(DataOutput out) throws IOException {
        for (var e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }

    public int hashCode() { return tags.hashCode(); }

    public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(v));
        return b.append('}').toString();
    }
}
