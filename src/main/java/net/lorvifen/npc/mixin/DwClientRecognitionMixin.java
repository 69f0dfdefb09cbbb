/*
 * Makes the three client-side fire classes treat LorvifenNpcEntity as a custom NPC by returning
 * true from isCustomNpc before their own check runs. Other entities reach the original check
 * unchanged.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin load when these targets are absent, so the hook simply does nothing in
 * that case.
 */
@Pseudo
@Mixin(targets = {
    "net.lorvifen.tacznpcfire.client.TaczNpcFireClient",
    "net.lorvifen.tacznpcfire.client.TaczNpcClientAnimation",
    "net.lorvifen.tacznpcfire.client.NpcHumanoidPoseAdapter"
}, remap = false)
public abstract class DwClientRecognitionMixin {
    @Inject(method = "isCustomNpc", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dnpc$recognize(LivingEntity entity,
                                       CallbackInfoReturnable<Boolean> callback) {
        if (entity instanceof LorvifenNpcEntity) callback.setReturnValue(true);
    }
}
