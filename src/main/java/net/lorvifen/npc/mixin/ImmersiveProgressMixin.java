/*
 * After the melody progress manager looks up progress for an entity, hands the entity and the
 * returned progress object to NpcMusicClient.own without changing what is returned.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.client.NpcMusicClient;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "immersive_melodies.client.MelodyProgressManager",
        remap = false)
public abstract class ImmersiveProgressMixin {
    @Inject(method = "getProgress", at = @At("RETURN"), require = 0)
    private void lorvifen$progressOwner(Entity entity,
                                     CallbackInfoReturnable<Object> cir) {
        // The progress is passed as Object, so this mixin needs no reference to the progress
        // class.
        NpcMusicClient.own(entity, cir.getReturnValue());
    }
}
