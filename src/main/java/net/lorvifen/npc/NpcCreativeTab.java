/*
 * Builds the mod's creative tab with the core item as icon and the items from NpcCreativeTools as
 * contents, and keeps the result in a static field.
 */
package net.lorvifen.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class NpcCreativeTab {
    /**
     * Stays null until create runs, and each call replaces it.
     */
    public static CreativeModeTab TAB;

    public static CreativeModeTab create() {
        TAB = CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.lorvifen_npc"))
            .icon(() -> new ItemStack(LorvifenNpc.CORE))
            .displayItems((params, output) -> NpcCreativeTools.add(output::accept))
            .build();
        return TAB;
    }
}
