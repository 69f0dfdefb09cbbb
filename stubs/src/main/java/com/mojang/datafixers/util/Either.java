// Stand-in for DataFixerUpper (outside code, not part of this mod): a small working replacement for what the mod calls.
package com.mojang.datafixers.util;

import java.util.Optional;

/** Holds either a left or a right value. */
public final class Either<L, R> {
    private final Optional<L> left;
    private final Optional<R> right;

    private Either(Optional<L> left, Optional<R> right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(Optional.of(value), Optional.empty()); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(Optional.empty(), Optional.of(value)); }

    public Optional<L> left() { return left; }
}
