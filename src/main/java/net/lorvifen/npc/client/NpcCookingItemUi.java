/*
 * Lays out and draws a row of text with an optional item icon. For a non-empty stack, 26 pixels on
 * the left are kept for a 16-pixel icon and the text wraps in the rest. height() and draw() share
 * textWidth(), so the measured row and the drawn row agree, and draw() centres both icon and text
 * vertically. clip() and unclip() switch to a new stratum around scissor changes and are used in
 * pairs.
 */
package net.lorvifen.npc.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class NpcCookingItemUi {
    /**
     * Never below 1; width 100 with an item gives 74, and width 20 with an item gives 1.
     */
    static int textWidth(int width, ItemStack item) {
        return Math.max(1, width - (item.isEmpty() ? 0 : 26));
    }

    static int height(
            Font font,
            Component text,
            int width,
            ItemStack item) {
        // A row with an icon is at least 20 tall; three wrapped lines at 9 each give 27.
        int icon = item.isEmpty() ? font.lineHeight : 20;
        return Math.max(
                icon,
                font.split(text, textWidth(width, item)).size() * font.lineHeight);
    }

    static void clip(
            GuiGraphicsExtractor graphics,
            float scale,
            int x,
            int y,
            int right,
            int bottom) {
        graphics.nextStratum();
        graphics.enableScissor(x, y, right, bottom);
    }

    static void unclip(
            GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
        graphics.disableScissor();
    }

    static void draw(
            GuiGraphicsExtractor graphics,
            Font font,
            Component text,
            ItemStack item,
            int x,
            int y,
            int width) {
        int row = height(font, text, width, item);
        int textX = x + (item.isEmpty() ? 0 : 26);
        // The 16-pixel icon is centred in the row; a 20-tall row puts it 2 pixels down.
        if (!item.isEmpty())
            graphics.item(item, x + 2, y + (row - 16) / 2);
        // The text block is centred too; one 9-tall line in a 20-tall row starts (20-9)/2 = 4
        // pixels down.
        graphics.textWithWordWrap(
                font,
                text,
                textX,
                y
                        + (row
                                        - font.split(text, textWidth(width, item))
                                                .size()
                                * font.lineHeight)
                        / 2,
                textWidth(width, item),
                0xFFCFD9DF);
    }

    static void tooltip(
            GuiGraphicsExtractor graphics,
            Font font,
            ItemStack item,
            int x,
            int y) {
        // Empty stacks get no tooltip.
        if (!item.isEmpty())
            NpcItemTooltip.schedule(graphics, item, x, y);
    }

    private NpcCookingItemUi() {
    }
}
