/*
 * Tells whether an item stack, or either of a player's hands, holds an NPC editing tool.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcInteractionIntent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Whether a stack or a player's hands hold an NPC editing tool. */
public final class NpcEditorTools {
    private NpcEditorTools() {}
    public static boolean editing(ItemStack stack) {
        // The decision is passed to NpcInteractionIntent, using whether the stack is a core item
        // and the item's registry id.
        return NpcInteractionIntent.editing(LorvifenNpc.isCore(stack), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }
    public static boolean editing(Player player) {
        // Either hand is enough.
        return editing(player.getMainHandItem()) || editing(player.getOffhandItem());
    }
}
