package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo lets the mixin load even when the target class is absent. Lookup falls through to the
 * original when player is null or the id is not a LorvifenNpcEntity in the player's level.
 */
@Pseudo
@Mixin(targets = "net.lorvifen.tacznpcfire.TaczNpcFireConfigNetworkService", remap = false)
public abstract class DwNetworkMixin {
    @Inject(method = "findNpc", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dnpc$find(ServerPlayer player, int entityId,
                                  CallbackInfoReturnable<LivingEntity> callback) {
        if (player != null && player.level().getEntity(entityId) instanceof LorvifenNpcEntity npc) {
            callback.setReturnValue(npc);
        }
    }
}
