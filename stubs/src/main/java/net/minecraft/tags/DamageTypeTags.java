// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final TagKey<DamageType> IS_PROJECTILE = TagKey.create(REGISTRY, Identifier.withDefaultNamespace("is_projectile"));
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(REGISTRY, Identifier.withDefaultNamespace("is_explosion"));

    private DamageTypeTags() {}
}
