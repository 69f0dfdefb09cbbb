// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Properties are equal only by identity here, while Minecraft's are equal when their value class
 * and name match.
 */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = values; }
    @SafeVarargs
    public static <T extends Comparable<T>> Property<T> create(String name, T... values) { return new Property<>(name, List.of(values)); }
    public String getName() { return name; }
    public String getName(T value) { return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value); }
    public Optional<T> getValue(String name) { return values.stream().filter(v -> getName(v).equals(name)).findFirst(); }
    public List<T> getPossibleValues() { return values; }
    @Override public String toString() { return name; }
    public Value<T> value(T value) { return new Value<>(this, value); }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() { return property.getName(value); }
    }
}
