/*
 * Puts NpcActorAuthorityService in front of entity admission to the persistent section manager. A
 * refusal from beforeAdmission makes either add method return false before its own logic runs, and
 * afterAdmission is told the outcome of addEntityWithoutEvent.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcActorAuthorityService;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PersistentEntitySectionManager.class)
public abstract class NpcActorAdmissionMixin {
    @Inject(method = {"addEntity", "addEntityWithoutEvent"}, remap = false, at = @At("HEAD"), cancellable = true)
    private void lorvifen$checkAuthority(EntityAccess entity, boolean load,
                                      CallbackInfoReturnable<Boolean> result) {
        if (!NpcActorAuthorityService.beforeAdmission(entity)) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "addEntityWithoutEvent", remap = false, at = @At("RETURN"))
    private void lorvifen$admitted(EntityAccess entity, boolean load,
                                CallbackInfoReturnable<Boolean> result) {
        // Only addEntityWithoutEvent reports back, and it passes the method's own result, whether
        // true or false.
        NpcActorAuthorityService.afterAdmission(entity, result.getReturnValue());
    }
}
