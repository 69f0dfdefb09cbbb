// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

// What is registered under each id, and the members of each tag once bound.
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new HashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
    private final Identifier defaultId;

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    /** With a default id, an id the registry doesn't hold gives the default's entry, as air in the game's item and block registries. */
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }
    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(Identifier id, V value) {
        if (byId.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        ids.put(value, id);
        return value;
    }
    /**
     * An unregistered value gives null even when there is a default id; Minecraft's defaulted
     * registries give the default id.
     */
    public Identifier getKey(T value) { return ids.get(value); }
    public T getValue(Identifier id) { return byId.getOrDefault(id, defaultId == null ? null : byId.get(defaultId)); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public Set<Identifier> keySet() { return byId.keySet(); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }

    public void bindTag(TagKey<T> tag, List<T> values) { tags.put(tag, values.stream().map(Holder::direct).toList()); }
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
    public boolean isTagged(T value, TagKey<T> tag) { return tags.getOrDefault(tag, List.of()).stream().anyMatch(h -> h.value() == value); }
}
