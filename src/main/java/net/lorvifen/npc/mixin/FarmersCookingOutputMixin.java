/*
 * Lets NpcCookingOutputs take over item drops from the utility's spawnItemEntity. When it returns
 * true the call is cancelled and the original spawns nothing; otherwise spawning proceeds as
 * usual.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcCookingOutputs;
import net.lorvifen.npc.NpcFarmersOutputHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets this load when the target class is absent. Implementing NpcFarmersOutputHook adds
 * that interface to the target class.
 */
@Pseudo
@Mixin(targets = "vectorwing.farmersdelight.common.utility.ItemUtils", remap = false)
public abstract class FarmersCookingOutputMixin implements NpcFarmersOutputHook {
    @Inject(method = "spawnItemEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private static void dnpc$cooking(Level level,
                                     ItemStack stack, double x, double y, double z,
                                     double xVelocity, double yVelocity, double zVelocity,
                                     CallbackInfo ci) {
        if (NpcCookingOutputs.spawn(level, stack, x, y, z, xVelocity, yVelocity, zVelocity)) {
            ci.cancel();
        }
    }
}
