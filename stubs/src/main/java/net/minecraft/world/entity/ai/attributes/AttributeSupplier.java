// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

// Base values per attribute; the host fills DEFAULTS from the attribute creation event.
public class AttributeSupplier {
    public static final Map<EntityType<?>, AttributeSupplier> DEFAULTS = new HashMap<>();
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }
    public static AttributeSupplier forType(EntityType<?> type) { return DEFAULTS.getOrDefault(type, new AttributeSupplier(Map.of())); }
    public static Builder builder() { return new Builder(); }
    /**
     * An attribute missing from the map falls back to its default here, where Minecraft's supplier
     * throws.
     */
    public double getBaseValue(Attribute attribute) { return values.getOrDefault(attribute, attribute.defaultValue()); }

    public static class Builder {
        private final Map<Attribute, Double> values = new HashMap<>();

        public Builder add(Attribute attribute) { return add(attribute, attribute.defaultValue()); }
        public Builder add(Attribute attribute, double value) { values.put(attribute, value); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
