/*
 * Blocks overwrite on a melody progress object whenever NpcMusicClient reports that object as
 * controlled, leaving it as it was.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcMusicClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "immersive_melodies.client.MelodyProgress",
        remap = false)
public abstract class ImmersiveTimelineMixin {
    @Inject(method = "overwrite", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void lorvifen$fixedSong(CallbackInfo ci) {
        // Progress objects that are not controlled are overwritten normally.
        if (NpcMusicClient.controlled(this)) ci.cancel();
    }
}
