// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.effect;

public record MobEffectInstance(String effect, int duration, int amplifier) {}
