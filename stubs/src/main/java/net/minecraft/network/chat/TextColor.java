// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Equality here is by value alone; Minecraft's also compares a format name, so a legacy colour
 * differs from the same RGB.
 */
public record TextColor(int getValue) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static TextColor fromLegacyFormat(ChatFormatting format) { return format.isColor() ? fromRgb(format.getColor()) : null; }
}
