// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

// Crossbows in the stand-in hold no charge, so a shot only happens when called directly.
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }
    public static boolean isCharged(ItemStack stack) { return false; }
    public static int getChargeDuration(ItemStack stack, LivingEntity user) { return 25; }
    /**
     * Fires one plain arrow with no ammo used; Minecraft shoots the loaded projectiles, then
     * clears the charge.
     */
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack weapon, float velocity, float inaccuracy, LivingEntity target) {
        Arrow arrow = new Arrow(level, shooter);
        arrow.shoot(target.getX() - shooter.getX(), target.getY(0.333) - arrow.getY(), target.getZ() - shooter.getZ(), velocity, inaccuracy);
        level.addFreshEntity(arrow);
    }
}
