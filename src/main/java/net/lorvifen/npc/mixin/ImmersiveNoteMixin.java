/*
 * Gates note sounds on NpcMusicClient.valid: a note that is not valid reports that it cannot play,
 * and one already playing is stopped and its tick skipped. Between the two hooks a note can be cut
 * off both before it starts and while it plays.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcMusicClient;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "immersive_melodies.client.sound.NoteSoundInstance",
        remap = false)
public abstract class ImmersiveNoteMixin extends AbstractTickableSoundInstance {
    /**
     * Matches the superclass constructor so the mixin can extend AbstractTickableSoundInstance and
     * call its stop method.
     */
    protected ImmersiveNoteMixin(SoundEvent sound, SoundSource source,
                                 RandomSource random) {
        super(sound, source, random);
    }

    @Inject(method = "canPlaySound", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void lorvifen$queuedNote(CallbackInfoReturnable<Boolean> cir) {
        // Valid notes keep the original answer, since the method's own body runs when no return
        // value is set.
        if (!NpcMusicClient.valid(this)) cir.setReturnValue(false);
    }

    /** Stops notes that are no longer valid and skips their tick. */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen$stopNote(CallbackInfo ci) {
        if (!NpcMusicClient.valid(this)) {
            this.stop();
            ci.cancel();
        }
    }
}
