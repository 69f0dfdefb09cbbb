// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.entity;

// Picks the entities of one class out of a base class.
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) { return e -> type.isInstance(e) ? type.cast(e) : null; }
}
