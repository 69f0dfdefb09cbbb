/*
 * Makes the bridge's isCustomNpc check answer true for every LorvifenNpcEntity by injecting at the
 * start of that method; @Pseudo lets this mixin target the bridge class without it being on the
 * compile classpath.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * CnpcIrons integration: when the spell bridge is present, its
 * {@code isCustomNpc} predicate also accepts a {@link LorvifenNpcEntity}.
 */
@Pseudo
@Mixin(targets = "net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod", remap = false)
public abstract class BattleRecognitionMixin {

    @Inject(method = "isCustomNpc", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void dnpc$recognize(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Any other entity falls through, so the bridge's own body decides; setting a return value
        // on the cancellable callback returns true at once and skips that body.
        if (entity instanceof LorvifenNpcEntity) {
            cir.setReturnValue(true);
        }
    }
}
