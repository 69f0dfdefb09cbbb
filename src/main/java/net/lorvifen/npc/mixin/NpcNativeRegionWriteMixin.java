/*
 * Mixin class bound to the chunk storage IOWorker.
 */
package net.lorvifen.npc.mixin;

import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(IOWorker.class)
public abstract class NpcNativeRegionWriteMixin {}
