/*
 * Runs a custom NPC's bow or crossbow attack over successive ticks, tracking which weapon stack is
 * being charged and for how many ticks. tick() returns true only on a tick that actually fires. It
 * cancels the charge whenever the target is out of sight or range, the main hand holds something
 * else, or ammunition runs out. ammunition() chooses the projectile stack and is called again just
 * before a bow shot.
 */
package net.lorvifen.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class NpcRangedAttack {
    private final LorvifenNpcEntity npc;
    private ItemStack charging = ItemStack.EMPTY;
    private int ticks;

    NpcRangedAttack(LorvifenNpcEntity npc) { this.npc = npc; }

    /**
     * The configured item must be an arrow, or firework rockets when the weapon is a crossbow;
     * anything else yields EMPTY. A non-empty loadout slot 5 wins even if it differs from the
     * configured item, as long as it passes the same check. Otherwise the first matching inventory
     * stack, then the offhand, is used.
     */
    static ItemStack ammunition(LorvifenNpcEntity npc, ItemStack weapon) {
        var ai = npc.aiSettings();
        var offhand = npc.loadout().getItem(5);
        var expected = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(ai.ammunition));
        if (!(expected instanceof ArrowItem) && !(weapon.getItem() instanceof CrossbowItem && expected == Items.FIREWORK_ROCKET)) return ItemStack.EMPTY;
        if (!offhand.isEmpty()) {
            var item = offhand.getItem();
            if (!(item instanceof ArrowItem) && !(weapon.getItem() instanceof CrossbowItem && item == Items.FIREWORK_ROCKET)) return ItemStack.EMPTY;
            // When ammunition is not consumed, a one-item copy is returned, so later use never
            // touches the real stack.
            if (!ai.consumeAmmunition) { var simulated = offhand.copy(); simulated.setCount(1); return simulated; }
            return offhand;
        }
        if (!ai.consumeAmmunition) return new ItemStack(expected);
        for (int i = 0; i < npc.inventorySlots(); i++) { var stack = npc.inventory().getItem(i); if (stack.is(expected)) return stack; }
        if (npc.getOffhandItem().is(expected)) return npc.getOffhandItem();
        return ItemStack.EMPTY;
    }

    boolean tick(LivingEntity target, boolean visible, double distance) {
        var ai = npc.aiSettings(); var weapon = npc.getMainHandItem();
        if (!visible || distance > ai.maxCombatDistance || !(weapon.getItem() instanceof BowItem || weapon.getItem() instanceof CrossbowItem)) { cancel(); return false; }
        // A crossbow that is already charged fires through the crossbow's own shooting, without
        // looking up ammunition.
        if (weapon.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(weapon)) {
            ((CrossbowItem) weapon.getItem()).performShooting(npc.level(), npc, InteractionHand.MAIN_HAND, weapon, 1.6F, 3.0F, target);
            npc.swingForAttack(InteractionHand.MAIN_HAND); cancel(); return true;
        }
        var ammo = ammunition(npc, weapon);
        if (ammo.isEmpty()) { cancel(); return false; }
        // Stacks are compared by identity, so swapping the main hand stack, even for an equal
        // item, restarts the charge from zero.
        if (charging != weapon) { cancel(); charging = weapon; ticks = 0; }
        int nativeDuration = weapon.getItem() instanceof CrossbowItem ? CrossbowItem.getChargeDuration(weapon, npc) : ai.rangedLoadTicks;
        // Crossbows wait the larger of rangedLoadTicks and their native charge time, and bows wait
        // rangedLoadTicks. For example, with 40 configured ticks and a 25-tick crossbow, use
        // starts at tick 15 so the native charge ends around tick 40.
        int duration = Math.max(ai.rangedLoadTicks, nativeDuration);
        ticks++;
        // Start using the item late enough that the native charge ends with the configured load time
        if (!npc.isUsingItem() && ticks >= duration - nativeDuration) npc.startUsingItem(InteractionHand.MAIN_HAND);
        if (ticks < duration || npc.getTicksUsingItem() < nativeDuration) return false;
        // Releasing a crossbow only loads it; the shot happens on a later tick through the charged
        // branch above, so this returns false.
        if (weapon.getItem() instanceof CrossbowItem) {
            npc.releaseUsingItem(); npc.inventory().setChanged(); charging = ItemStack.EMPTY; ticks = 0; return false;
        }
        // Ammunition is looked up again because the inventory may have changed while charging.
        ammo = ammunition(npc, weapon); if (ammo.isEmpty()) { cancel(); return false; }
        var projectile = ((ArrowItem) ammo.getItem()).createArrow(npc.level(), ammo, npc, weapon);
        double dx = target.getX() - npc.getX(), dz = target.getZ() - npc.getZ();
        // elevation holds the squared horizontal distance. The shot aims at one third of the
        // target's height and is raised by 0.2 per block of horizontal distance, so a target 10
        // blocks away adds 2 to dy.
        double elevation = dx * dx + dz * dz, dy = target.getY(0.333) - projectile.getY();
        projectile.shoot(dx, dy + Math.sqrt(elevation) * 0.2, dz, 1.6F, 3.0F);
        projectile.setBaseDamage(ai.damage); npc.level().addFreshEntity(projectile);
        if (ai.consumeAmmunition) { ammo.shrink(1); npc.inventory().setChanged(); }
        weapon.hurtAndBreak(1, npc, EquipmentSlot.MAINHAND);
        npc.playSound(SoundEvents.SKELETON_SHOOT, 1, 1); npc.swingForAttack(InteractionHand.MAIN_HAND); cancel(); return true;
    }

    /**
     * Item use is stopped only when the NPC is still using the same stack it was charging, so a
     * use started by other code is left alone.
     */
    void cancel() { if (!charging.isEmpty() && npc.getUseItem() == charging) npc.stopUsingItem(); charging = ItemStack.EMPTY; ticks = 0; }
}
