// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound to play once: what, how high and how loud. */
public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }
}
