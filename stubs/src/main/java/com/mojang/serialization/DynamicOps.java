// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** One data format (NBT, JSON): builds and reads its maps, lists, strings and numbers. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createNumeric)); }

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out == this) return (U) input;
        var map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> values = new LinkedHashMap<>();
            map.get().forEach((k, v) -> values.put(k, convertTo(out, v)));
            return out.createMap(values);
        }
        var list = getStream(input).result();
        if (list.isPresent()) return out.createList(list.get().map(v -> convertTo(out, v)));
        var text = getStringValue(input).result();
        if (text.isPresent()) return out.createString(text.get());
        var number = getNumberValue(input).result();
        return number.isPresent() ? out.createNumeric(number.get()) : out.empty();
    }
}
