// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * Holds the DamageType directly, where Minecraft's DamageSource holds a Holder of it.
     */
    private final DamageType type;
    private final Entity directEntity, causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) { this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; }
    public DamageSource(DamageType type, Entity entity) { this(type, entity, entity); }
    public DamageSource(DamageType type) { this(type, null, null); }
    public DamageType type() { return type; }
    public boolean is(DamageType other) { return type == other; }
    public boolean is(TagKey<DamageType> tag) { return type.tags().contains(tag); }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
}
