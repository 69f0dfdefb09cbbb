// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.serialization;

/** A codec whose data is a map that is merged into the enclosing map. */
public record MapCodec<A>(Codec<A> codec) {
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) { return new MapCodec<>(codec); }
}
