// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource fall() { return new DamageSource(DamageTypes.FALL); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
}
