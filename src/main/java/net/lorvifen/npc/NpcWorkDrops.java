/*
 * Marks dropped items with the NPC's UUID behind a tag prefix so that work drops can be recognised
 * later. owner reads the first such tag; own and canMerge compare owners, and canMerge also
 * compares cooking tokens. drop spawns tagged items only on the server.
 */
package net.lorvifen.npc;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;

public final class NpcWorkDrops {
    private static final String PREFIX = "lorvifen_npc.work:";
    private NpcWorkDrops() {}

    public static String owner(ItemEntity drop) {
        // Returns null when no tag carries the prefix.
        return drop.entityTags().stream().filter(tag -> tag.startsWith(PREFIX))
                .findFirst().orElse(null);
    }

    public static boolean own(LorvifenNpcEntity npc, ItemEntity drop) {
        return (PREFIX + npc.getUUID()).equals(owner(drop));
    }

    public static boolean canMerge(ItemEntity left, ItemEntity right) {
        // Objects.equals lets two untagged items with no token merge.
        return Objects.equals(owner(left), owner(right))
                && Objects.equals(NpcCookingOutputs.token(left), NpcCookingOutputs.token(right));
    }

    public static void drop(LorvifenNpcEntity npc, BlockPos position, ItemStack stack) {
        // Does nothing for empty stacks, on the client, or when the BLOCK_DROPS rule is off.
        if (stack.isEmpty() || npc.level().isClientSide()
                || !npc.level().getServer().getGameRules()
                .get(GameRules.BLOCK_DROPS).booleanValue()) return;
        RandomSource random = npc.getRandom();
        // Each axis lands at a random offset between .25 and .75 inside the block.
        var item = new ItemEntity(npc.level(), position.getX() + .25
                + random.nextDouble() * .5, position.getY() + .25
                + random.nextDouble() * .5, position.getZ() + .25
                + random.nextDouble() * .5, stack.copy());
        item.addTag(PREFIX + npc.getUUID());
        item.setDefaultPickUpDelay();
        npc.level().addFreshEntity(item);
    }
}
