// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
}
