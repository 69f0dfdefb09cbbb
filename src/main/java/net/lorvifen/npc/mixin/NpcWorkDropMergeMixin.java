/*
 * Lets NpcWorkDrops veto merges between dropped item entities. When canMerge rejects the pair,
 * tryToMerge is cancelled at its head, so both stacks stay separate. Otherwise vanilla merging
 * runs.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcWorkDrops;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class NpcWorkDropMergeMixin {
    @Inject(
            method = "tryToMerge",
            at = @At("HEAD"),
            cancellable = true
    )
    private void lorvifen$workOwner(ItemEntity other, CallbackInfo ci) {
        if (!NpcWorkDrops.canMerge((ItemEntity) (Object) this, other)) {
            ci.cancel();
        }
    }
}
