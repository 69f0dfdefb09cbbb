/*
 * Watches every chunk block change on the server and forwards it to the NPC systems. Changes that
 * are real go to the mining and background services. Changes where either state has a block entity
 * also go to cooking claims. Log and leaf changes update placed-log tracking and lumber tracking.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcBackgroundExecutionService;
import net.lorvifen.npc.NpcCookingClaims;
import net.lorvifen.npc.NpcLumberChanges;
import net.lorvifen.npc.NpcMiningChanges;
import net.lorvifen.npc.NpcPlacedLogs;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class NpcRemovedLogMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void lorvifen$removedLog(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> ci) {
        // The return value is the state that was replaced; a null return is skipped along with
        // same-state writes.
        BlockState previous = ci.getReturnValue();
        if (
                previous == null ||
                previous.equals(state) ||
                !(((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level)
        ) {
            return;
        }
        // Mining changes and the background service hear about every real change, regardless of
        // block type.
        NpcMiningChanges.changed(level, pos);
        NpcBackgroundExecutionService.blockChanged(level, pos);
        if (previous.hasBlockEntity() || state.hasBlockEntity()) {
            NpcCookingClaims.stationChanged(level, pos, previous, state);
        }
        // A log turning into a non-log drops its position from the placed set, while a log-to-log
        // swap keeps it. For example, breaking a placed log into air removes it here.
        if (previous.is(BlockTags.LOGS) && !state.is(BlockTags.LOGS)) {
            NpcPlacedLogs.get(level).remove(pos);
        }
        if (
                previous.is(BlockTags.LOGS) ||
                state.is(BlockTags.LOGS) ||
                previous.is(BlockTags.LEAVES) ||
                state.is(BlockTags.LEAVES)
        ) {
            // The flag tells whether the new state is a log. The log-to-air example passes false,
            // and a log placed into air passes true.
            NpcLumberChanges.changed(
                    level,
                    pos,
                    state.is(BlockTags.LOGS)
            );
        }
    }
}
