/*
 * Cancels the melody animator's setAngles for any accessor NpcMusicClient reports as managed, so
 * that method changes no angles on such a model.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcMusicClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "immersive_melodies.client.animation.EntityModelAnimator",
        remap = false)
public abstract class ImmersivePoseMixin {
    /** Skips the instrument pose for models whose music we manage. */
    @Inject(method = "setAngles", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void lorvifen$poseOwner(@Coerce Object accessor,
                                        CallbackInfo ci) {
        // The accessor is typed as Object via @Coerce; accessors that are not managed get the
        // normal instrument pose.
        if (NpcMusicClient.managedAccessor(accessor)) ci.cancel();
    }
}
