/*
 * A 45-slot container whose contents can be copied out into a fresh list and refilled from a tag.
 */
package net.lorvifen.npc;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class NpcStorage extends SimpleContainer {

    public NpcStorage() {
        super(45);
    }

    /**
     * Builds a new list on each call, so setting its entries never changes the container's slots.
     */
    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> list = NonNullList.m_122780_(45, ItemStack.f_41583_);
        for (int i = 0; i < 45; i++) {
            list.set(i, this.m_8020_(i));
        }
        return list;
    }

    public void load(CompoundTag tag) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(45, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
        // Every slot is overwritten from the list, including slots the tag-reading step left at
        // their initial filler value.
        for (int i = 0; i < 45; i++) {
            this.m_6836_(i, items.get(i));
        }
    }
}
