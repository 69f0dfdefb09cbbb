// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /**
     * No bounds are kept here, unlike Minecraft's ranged attributes, which clamp values.
     */
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.7);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 2);
    public static final Attribute FOLLOW_RANGE = new Attribute("follow_range", 32);
    public static final Attribute SCALE = new Attribute("scale", 1);
    public static final Attribute ARMOR = new Attribute("armor", 0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("armor_toughness", 0);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("knockback_resistance", 0);

    private Attributes() {}
}
