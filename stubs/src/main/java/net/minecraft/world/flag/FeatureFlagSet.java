// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.flag;

// The stand-in has no experimental features: every item is enabled.
public final class FeatureFlagSet {
    public static final FeatureFlagSet DEFAULT = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
