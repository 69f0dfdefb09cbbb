// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType BUBBLE = new SimpleParticleType("bubble");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
}
