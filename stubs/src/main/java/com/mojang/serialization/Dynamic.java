// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.serialization;

/** A value together with the format it is in. */
public record Dynamic<T>(DynamicOps<T> ops, T value) {
    public T getValue() { return value; }

    public <U> Dynamic<U> convert(DynamicOps<U> out) { return new Dynamic<>(out, ops.convertTo(out, value)); }
}
