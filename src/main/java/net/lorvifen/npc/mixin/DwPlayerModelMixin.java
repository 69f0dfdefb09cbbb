package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin load even when the target class is absent. Only LorvifenNpcEntity is forced
 * to true, and other entities keep the original check.
 */
@Pseudo
@Mixin(targets = "net.lorvifen.tacznpcfire.TaczNpcFirePolicyStore", remap = false)
public abstract class DwPlayerModelMixin {
    @Inject(method = "isSupportedCustomNpcPlayerModel", at = @At("HEAD"), cancellable = true,
        remap = false)
    private static void dnpc$recognize(LivingEntity entity,
                                       CallbackInfoReturnable<Boolean> callback) {
        if (entity instanceof LorvifenNpcEntity) callback.setReturnValue(true);
    }
}
