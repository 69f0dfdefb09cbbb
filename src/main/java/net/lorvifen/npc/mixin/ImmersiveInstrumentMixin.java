/*
 * Cancels an instrument item's per-tick inventory work at its head whenever the holder is a
 * LorvifenNpcEntity whose music is managed.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "immersive_melodies.item.InstrumentItem", remap = false)
public abstract class ImmersiveInstrumentMixin {
    @Inject(method = "inventoryServerTick",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void lorvifen$scheduled(ItemStack stack, ServerLevel level,
                                 @Coerce Object entity, CallbackInfo ci) {
        // The holder arrives as Object through @Coerce; other holders, and NPCs whose music is not
        // managed, tick as normal.
        if (entity instanceof LorvifenNpcEntity npc
                && npc.musicManaged()) ci.cancel();
    }
}
