// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

// A fixed-size list that holds no nulls.
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) { this.items = items; }
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E fill) { Object[] a = new Object[size]; Arrays.fill(a, Objects.requireNonNull(fill)); return new NonNullList<>(Arrays.asList((E[]) a)); }
    @Override public E get(int i) { return items.get(i); }
    @Override public E set(int i, E value) { return items.set(i, Objects.requireNonNull(value)); }
    @Override public int size() { return items.size(); }
}
