/*
 * Builds the custom-drawn buttons used by the employment screens. create sizes a Button from its
 * Role and its wrapped label, then draws it as a page or row, a switch, a checkbox, a dropdown
 * choice or a skinned button. It reads the on state from the given supplier at each draw, and
 * width gives a label's natural button width.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class NpcEmploymentControls {
    static int width(Component text) {
        // Adds 22 pixels of horizontal padding around the label.
        return Minecraft.getInstance().font.width(text) + 22;
    }

    static Button create(
            int x, int y, int width, Component text, Role role, BooleanSupplier state,
            Button.OnPress action
    ) {
        Font font = Minecraft.getInstance().font;
        // Padding reserves room beside the text: 44 for the switch track, 24 for the dropdown
        // arrow, 12 otherwise.
        int padding = role == Role.SWITCH ? 44 : role == Role.CHOICE ? 24 : 12;
        int lines = role == Role.CHECKBOX || role == Role.ICON
                ? 1
                : font.split(text, Math.max(1, width - padding)).size();
        // Checkboxes and icons stay 20 high; other roles grow with their wrapped lines, e.g. 3
        // lines at a 9-pixel line height give max(20, 27 + 8) = 35.
        int height = role == Role.CHECKBOX || role == Role.ICON
                ? 20 : Math.max(20, lines * font.lineHeight + 8);
        return new Button(x, y, width, height, text, action, Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                int x = getX();
                int y = getY();
                int width = getWidth();
                int height = getHeight();
                int foreground = this.active ? 0xffe5eaf1 : 0xff84909c;
                boolean on = state.getAsBoolean();
                boolean hovered = isHoveredOrFocused();
                int textX = x + 6;
                int textWidth = width - 12;
                if (role == Role.PAGE || role == Role.ROW) {
                    DrmClientBridge.row(g, x, y, width, height, on, hovered);
                } else if (role == Role.SWITCH) {
                    int sx = x + width - 28;
                    int sy = y + (height - 16) / 2;
                    // The fallback track and knob are drawn only when the skin does not draw the
                    // switch; the knob sits at the right when on.
                    if (!NpcSkin.drawClientSwitch(g, sx, sy, 28, 16, on, this.active)) {
                        g.fill(sx, sy, sx + 28, sy + 16,
                                on ? 0xff487b69 : 0xff354052);
                        int knob = on ? sx + 16 : sx + 2;
                        g.fill(knob, sy + 2, knob + 10, sy + 14,
                                on ? 0xffa8e7c4 : 0xff9ba6b4);
                    }
                    // Switch labels start flush at the left and stop 42 pixels short of the right
                    // edge, clear of the track.
                    textX = x;
                    textWidth = width - 42;
                } else if (role == Role.CHECKBOX) {
                    g.outline(x + 4, y + 4, 12, 12, 0xff9dcac3);
                    if (on) {
                        g.fill(x + 7, y + 7, x + 13, y + 13, 0xff9dcac3);
                    }
                    // Checkboxes draw only the box, never the label.
                    return;
                } else if (role == Role.CHOICE) {
                    if (hovered) {
                        g.fill(x, y, x + width, y + height, 0x223b766e);
                    }
                    g.fill(x, y + height - 1, x + width, y + height, 0xff617080);
                    g.text(font, "\u25be", x + width - 12, y + (height - font.lineHeight) / 2, foreground, false);
                    textWidth = width - 24;
                } else {
                    NpcSkin.drawClientButton(g, x, y, width, height, this.active, hovered);
                }
                List<FormattedCharSequence> textLines = font.split(text, Math.max(1, textWidth));
                // Lines are centred vertically; ACTION, PAGE and ICON also centre each line
                // horizontally, while other roles start at textX.
                int textY = y + (height - textLines.size() * font.lineHeight) / 2;
                for (FormattedCharSequence line : textLines) {
                    int lineX = role == Role.ACTION || role == Role.PAGE || role == Role.ICON
                            ? x + (width - font.width(line)) / 2 : textX;
                    g.text(font, line, lineX, textY, foreground, false);
                    textY += font.lineHeight;
                }
            }
        };
    }

    /**
     * ACTION and ICON use the skinned button drawing.
     */
    enum Role {
        ACTION,
        PAGE,
        ROW,
        SWITCH,
        CHECKBOX,
        CHOICE,
        ICON
    }
}
