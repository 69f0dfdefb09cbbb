// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

// The stand-in has no enchantments: no bonus from any stack.
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static float getFishingTimeReduction(ServerLevel level, ItemStack stack, Entity user) { return 0F; }
    public static int getFishingLuckBonus(ServerLevel level, ItemStack stack, Entity user) { return 0; }
}
