/*
 * Records player-placed logs. After BlockItem.placeBlock reports success on the server, the block
 * now at the placement position is checked against the logs tag. If it matches, that position is
 * added to the level's NpcPlacedLogs.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcPlacedLogs;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class NpcPlacedLogMixin {
    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void lorvifen$placedLog(BlockPlaceContext ctx, BlockState state, CallbackInfoReturnable<Boolean> ci) {
        // A false result means nothing was placed, and client levels have no placed-log store.
        if (!ci.getReturnValue() || !(ctx.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The state is read back from the level instead of using the state argument, so the check
        // tests what actually ended up at the position.
        if (level.getBlockState(ctx.getClickedPos()).is(BlockTags.LOGS)) {
            NpcPlacedLogs.get(level).add(ctx.getClickedPos());
        }
    }
}
