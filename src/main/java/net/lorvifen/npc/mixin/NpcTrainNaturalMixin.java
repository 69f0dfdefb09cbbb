/*
 * Mixin class applied to both the base Entity and LivingEntity classes.
 */
package net.lorvifen.npc.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin({Entity.class, LivingEntity.class})
public abstract class NpcTrainNaturalMixin {}
