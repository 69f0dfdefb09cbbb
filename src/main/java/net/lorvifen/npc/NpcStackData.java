/*
 * Converts item stacks to and from NBT text. An empty stack maps to an empty string, and any
 * decode failure is rethrown as equipment_item.
 */
package net.lorvifen.npc;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/** String NBT codec for item stacks stored in NPC data. */
public final class NpcStackData {
    public static String encode(ItemStack stack, HolderLookup.Provider registries) {
        return stack.isEmpty() ? "" : NpcNbt.encode(stack, registries).toString();
    }

    public static ItemStack decode(String data, HolderLookup.Provider registries) {
        try {
            // An empty string decodes to ItemStack.EMPTY, mirroring encode.
            return data.isEmpty() ? ItemStack.EMPTY
                : NpcNbt.decode(registries, TagParser.parseCompoundFully(data));
        } catch (Exception e) {
            throw new IllegalArgumentException("equipment_item", e);
        }
    }
}
