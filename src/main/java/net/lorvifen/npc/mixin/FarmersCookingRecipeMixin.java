/*
 * Lets NpcCookingRecipeGate steer four cooking block entities: it can pause a cooking tick or a
 * batch output, and it can impose which recipe is matched. Each injector uses require = 0, so a
 * target that lacks a method simply gets no hook there.
 */
package net.lorvifen.npc.mixin;

import java.util.Optional;

import net.lorvifen.npc.NpcCookingRecipeGate;
import net.lorvifen.npc.NpcFarmersRecipeHook;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "vectorwing.farmersdelight.common.block.entity.CookingPotBlockEntity",
    "vectorwing.farmersdelight.common.block.entity.AbstractStoveBlockEntity",
    "vectorwing.farmersdelight.common.block.entity.StoveBlockEntity",
    "vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity"
}, remap = false)
public abstract class FarmersCookingRecipeMixin implements NpcFarmersRecipeHook {
    @Inject(method = "cookingTick", at = @At("HEAD"), cancellable = true, require = 0,
        remap = false)
    private static void dnpc$pauseUnsafeTick(@Coerce Level level, BlockPos pos,
                                             BlockState state, @Coerce Object cooker,
                                             CallbackInfo callback) {
        if (cooker instanceof BlockEntity entity && NpcCookingRecipeGate.pause(entity)) {
            callback.cancel();
        }
    }

    @Inject(method = {"getMatchingRecipe", "getCookingRecipe"}, at = @At("HEAD"),
        cancellable = true, require = 0, remap = false)
    private void dnpc$chosenRecipe(CallbackInfoReturnable<Optional<?>> callback) {
        Optional<?> recipe = NpcCookingRecipeGate.recipe((BlockEntity) (Object) this);
        if (recipe != null) callback.setReturnValue(recipe);
    }

    @Inject(method = "cookAndOutputItems", at = @At("HEAD"), cancellable = true,
        require = 0, remap = false)
    private void dnpc$pauseUnsafeBatch(CallbackInfo callback) {
        // Cancelling skips the original cookAndOutputItems for this call only; later calls ask the
        // gate again.
        if (NpcCookingRecipeGate.pause((BlockEntity) (Object) this)) callback.cancel();
    }
}
