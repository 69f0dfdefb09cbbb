// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** The NBT format for codecs. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    /**
     * This returns an empty compound, while the game's NbtOps gives the end tag for empty.
     */
    public Tag empty() { return new CompoundTag(); }

    /**
     * The tag is picked by the boxed type here: an Integer gives an IntTag, and a BigDecimal of
     * 2.5 gives a DoubleTag. The game's NbtOps makes a DoubleTag of every number.
     */
    public Tag createNumeric(Number n) {
        return n instanceof Byte b ? ByteTag.valueOf(b) : n instanceof Short s ? ShortTag.valueOf(s)
                : n instanceof Integer i ? IntTag.valueOf(i) : n instanceof Long l ? LongTag.valueOf(l)
                : n instanceof Float f ? FloatTag.valueOf(f) : n instanceof Double || n.doubleValue() % 1 != 0 ? DoubleTag.valueOf(n.doubleValue())
                : n.longValue() == n.intValue() ? IntTag.valueOf(n.intValue()) : LongTag.valueOf(n.longValue());
    }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag l ? DataResult.success(l.stream())
                : input instanceof ByteArrayTag a ? DataResult.success(IntStream.range(0, a.getAsByteArray().length).mapToObj(i -> ByteTag.valueOf(a.getAsByteArray()[i])))
                : input instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf))
                : input instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf))
                : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : c.keySet()) map.put(key, c.get(key));
        return DataResult.success(map);
    }
}
