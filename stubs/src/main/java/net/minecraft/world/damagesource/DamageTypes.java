// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;

/**
 * Minecraft's DamageTypes holds registry keys, whereas these fields are the values themselves,
 * with their tags fixed in place.
 */
public final class DamageTypes {
    public static final DamageType GENERIC = new DamageType("generic", Set.of());
    public static final DamageType FALL = new DamageType("fall", Set.of());
    public static final DamageType DROWN = new DamageType("drown", Set.of());
    public static final DamageType MOB_ATTACK = new DamageType("mob", Set.of());
    public static final DamageType PLAYER_ATTACK = new DamageType("player", Set.of());
    public static final DamageType ARROW = new DamageType("arrow", Set.of(DamageTypeTags.IS_PROJECTILE));
    public static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));

    private DamageTypes() {}
}
