// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) { this.attribute = attribute; this.base = base; }
    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    /**
     * Returns the base only, while Minecraft's also applies the instance's modifiers.
     */
    public double getValue() { return base; }
}
