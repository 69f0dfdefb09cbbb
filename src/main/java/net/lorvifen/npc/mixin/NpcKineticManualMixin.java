/*
 * Hooks the server side of a player using an item on a block. Before vanilla handles the click,
 * the clicked position is reported to NpcKineticWorkLeases as manual work in that level.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcKineticWorkLeases;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class NpcKineticManualMixin {
    @Inject(
            method = "useItemOn",
            at = @At("HEAD")
    )
    private void dnpc$manualCrank(
            ServerPlayer player,
            Level level,
            ItemStack stack,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> result
    ) {
        // The hook is not cancellable, so vanilla handling always continues. The report is made
        // whether or not the interaction later succeeds.
        NpcKineticWorkLeases.manual(level, hit.getBlockPos());
    }
}
