// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.resources;

/** The id of a value within one registry. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) { return new ResourceKey<>(registry.identifier(), id); }

    public static <T> ResourceKey<T> createRegistryKey(Identifier id) { return new ResourceKey<>(Identifier.withDefaultNamespace("root"), id); }

    public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
