/*
 * Accessors for EditBox's private highlightPos and displayPos integers, the selection end and the
 * display scroll offset.
 */
package net.lorvifen.npc.mixin;

import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface NpcTextSelection {
    @Accessor("highlightPos")
    int lorvifen$highlight();

    @Accessor("displayPos")
    int lorvifen$display();
}
