/*
 * After the melody sound manager plays a note, passes the emitting entity and whatever playSound
 * returned to NpcMusicClient.note, leaving the return value unchanged.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcMusicClient;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "immersive_melodies.client.sound.SoundManagerImpl",
        remap = false)
public abstract class ImmersiveSoundMixin {
    @Inject(method = "playSound", at = @At("RETURN"), require = 0)
    private void lorvifen$noteOwner(double x, double y, double z,
                                 SoundEvent sound, SoundSource category,
                                 float volume, float pitch, long length,
                                 long sustain, long delay, Entity entity,
                                 CallbackInfoReturnable<Object> cir) {
        // Running at return means the instance handed over is the same one the caller receives;
        // the hook is not cancellable and only observes.
        NpcMusicClient.note(entity, cir.getReturnValue());
    }
}
