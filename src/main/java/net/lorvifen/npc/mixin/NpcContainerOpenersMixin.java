/*
 * Raises the opener count a container uses in recheckOpeners by the number NpcContainerLids gives
 * for the same level and position.
 */
package net.lorvifen.npc.mixin;

import net.lorvifen.npc.NpcContainerLids;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Adds the NPCs counted by {@link NpcContainerLids} to the opener count
 * whenever a container rechecks its openers.
 */
@Mixin(ContainerOpenersCounter.class)
public abstract class NpcContainerOpenersMixin {
    /**
     * STORE with ordinal 0 rewrites the first int local as it is stored; for example two players
     * plus one NPC gives 3, so the container counts as open.
     */
    @ModifyVariable(method = "recheckOpeners", remap = false,
            at = @At("STORE"), ordinal = 0)
    private int lorvifen$cookingOpeners(int count, Level level, BlockPos pos,
                                     BlockState state) {
        return count + NpcContainerLids.count(level, pos);
    }
}
