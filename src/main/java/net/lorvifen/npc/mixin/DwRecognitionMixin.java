package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin load even when these classes are absent. Only LorvifenNpcEntity is forced to
 * true, and other entities fall through.
 */
@Pseudo
@Mixin(targets = {
    "net.lorvifen.tacznpcfire.TaczNpcFireMod",
    "net.lorvifen.tacznpcfire.item.TaczNpcFireConfiguratorItem",
    "net.lorvifen.tacznpcfire.item.TaczNpcPoseCoreItem"
}, remap = false)
public abstract class DwRecognitionMixin {
    @Inject(method = "isCustomNpc", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dnpc$recognize(LivingEntity entity,
                                       CallbackInfoReturnable<Boolean> callback) {
        if (entity instanceof LorvifenNpcEntity) {
            callback.setReturnValue(true);
        }
    }
}
