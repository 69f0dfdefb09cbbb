// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value or an error message. */
public record DataResult<R>(R value, String message) {
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    /**
     * Builds the message at once; DataFixerUpper keeps the supplier and calls it only when the
     * message is asked for.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public Optional<R> result() { return message == null ? Optional.ofNullable(value) : Optional.empty(); }

    public R getOrThrow() {
        if (message != null) throw new IllegalStateException(message);
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) { return message == null ? success(f.apply(value)) : new DataResult<>(null, message); }
}
