// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.serialization;

import java.util.function.Function;

/** Turns a value into any format's data and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Dynamic<?> input) { return DataResult.success(input.convert(ops).getValue()); }

        public <T> DataResult<Dynamic<?>> parse(DynamicOps<T> ops, T input) { return DataResult.success(new Dynamic<>(ops, input)); }
    };

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) { return self.encodeStart(ops, from.apply(input)); }

            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                DataResult<A> result = self.parse(ops, input);
                return result.result().isPresent() ? DataResult.success(to.apply(result.value())) : DataResult.error(result::message);
            }
        };
    }
}
