/*
 * Builds the custom-drawn buttons used by the NPC client screens. Each static factory returns a
 * Button subclass that overrides extractContents to paint its own frame and caption. Most of them
 * extend SkinnedButton, which gives each button its own NpcCaptionUi for drawing the label; the
 * toggle factories use Switch instead. Widths are often clamped from the label's font width, and
 * many factories poll BooleanSupplier or Supplier callbacks on every draw, so a button shows the
 * current state without being rebuilt. row and rightRow then lay out buttons that already exist,
 * side by side, separated by ACTION_GAP.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

final class NpcControls {
    /**
     * Horizontal gap in pixels between neighbouring buttons placed by after, row and rightRow.
     */
    static final int ACTION_GAP = 6;

    /**
     * Returns the x just past previous plus the gap; a button at x 10 with width 50 gives 66.
     */
    static int after(AbstractWidget previous) {
        return previous.getX() + previous.getWidth() + ACTION_GAP;
    }

    /**
     * actions[0] stays where it is, and every later button is chained to the right of the one
     * before it, using the first button's y. Widths must already be final, because after reads
     * them. With zero or one button nothing moves.
     */
    static void row(Button... actions) {
        for (int i = 1; i < actions.length; i++)
            actions[i].setPosition(after(actions[i - 1]), actions[0].getY());
    }

    /**
     * Right-aligns the row so the last button ends at right. The total sums all widths plus one
     * gap per pair; widths 40 and 60 with right 200 give 106, so the first button starts at 94 and
     * the second at 140. An empty array fails at actions[0].
     */
    static void rightRow(int right, Button... actions) {
        int width = (actions.length - 1) * ACTION_GAP;
        for (Button b : actions) width += b.getWidth();
        actions[0].setX(right - width);
        row(actions);
    }

    /**
     * Width is the label width plus 22, at least 40, but never above w. A 30-pixel label with w
     * 100 gives 52, while w 30 caps it at 30 even if the label is wider.
     */
    static Button button(int x, int y, int w, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, Math.min(w, Math.max(40, Minecraft.getInstance().font.width(label) + 22)), label, action);
    }

    /**
     * selected is polled on each draw, so the highlight and text colour follow outside state with
     * no update call.
     */
    static Button tab(int x, int y, int w, Component label, BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label, action) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                boolean on = selected.getAsBoolean();
                int x = getX(), y = getY();
                DrmClientBridge.row(g, x, y, width, height, on, isHoveredOrFocused());
                Font font = Minecraft.getInstance().font;
                // Inactive gray wins first; only an active tab picks between the selected and
                // unselected colours.
                captionUi.draw(g, font, getMessage(), x + 8, y, width - 14, height,
                        active ? (on ? 0xFFE5F3EB : 0xFFBBC7D6) : 0xFF697480, mx, my, true);
            }
        };
    }

    /**
     * Same as tab, but with one text colour whether active or not and tighter insets of 6 on the
     * left and 12 in total.
     */
    static Button centeredTab(int x, int y, int w, Component label, BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label, action) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                DrmClientBridge.row(g, getX(), getY(), width, height, selected.getAsBoolean(), isHoveredOrFocused());
                captionUi.draw(g, Minecraft.getInstance().font, getMessage(), getX() + 6, getY(), width - 12, height, 0xFFE5EAF1, mx, my, true);
            }
        };
    }

    /**
     * Dropdown-style row. The minimum of 92 and the extra 30 pixels leave room for the arrow drawn
     * near the right edge.
     */
    static Button choice(int x, int y, int w, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, Math.min(w, Math.max(92, Minecraft.getInstance().font.width(label) + 30)), label, action) {
            { setHeight(20);
                // A trimmed label with no inner whitespace cannot wrap, so the width grows to fit
                // the whole label, even past w. Labels with spaces keep the clamped width.
                if (!getMessage().getString().trim().matches(".*\\s.*"))
                    setWidth(Math.max(getWidth(), Minecraft.getInstance().font.width(getMessage()) + 30));
            }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                int x = getX(), y = getY();
                if (isHoveredOrFocused() && active) g.fill(x, y, x + width, y + height, 0x222F4B49);
                // One-pixel underline sitting two pixels above the bottom edge, brighter while
                // hovered or focused.
                g.fill(x, y + height - 2, x + width, y + height - 1, isHoveredOrFocused() ? 0xFF9DCAC3 : 0xFF445264);
                Font font = Minecraft.getInstance().font;
                // The caption width leaves out 22 pixels so the text stops before the arrow glyph
                // at x + width - 12.
                captionUi.draw(g, font, getMessage(), x + 5, y, width - 22, height, active ? 0xFFE5EAF1 : 0xFF697480, mx, my, false);
                g.text(font, "⌄", x + width - 12, y + 5, 0xFF9DCAC3, false);
            }
        };
    }

    /**
     * Fixed 28 by 20 colour patch: a border, a dark inset, then the colour fill.
     */
    static Button swatch(int x, int y, IntSupplier color, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, 28, label, action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                g.fill(getX(), getY() + 1, getX() + 28, getY() + 19, isHoveredOrFocused() ? 0xFFE5F3EB : 0xFF9DCAC3);
                g.fill(getX() + 1, getY() + 2, getX() + 27, getY() + 18, 0xFF111111);
                // Alpha is forced to opaque, so the supplier can return a plain RGB value such as
                // 0x3366CC.
                g.fill(getX() + 3, getY() + 4, getX() + 25, getY() + 16, 0xFF000000 | color.getAsInt());
            }
        };
    }

    /**
     * Draws a triangle from six one-pixel strips. When expanded, each row is two pixels shorter
     * than the last (12, 10 … 2 wide), so it points down. Otherwise each column shrinks in the
     * same way, so it points right.
     */
    static Button expand(int x, int y, BooleanSupplier expanded, Button.OnPress action) {
        return new SkinnedButton(x, y, 20, Component.translatable("lorvifen_npc.cycle.expand"), action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                if (isHoveredOrFocused()) g.fill(getX(), getY(), getX() + 20, getY() + 20, 0x333B766E);
                int c = active ? 0xFFE5EAF1 : 0xFF697480;
                for (int i = 0; i < 6; i++) {
                    if (expanded.getAsBoolean()) g.fill(getX() + 4 + i, getY() + 6 + i, getX() + 16 - i, getY() + 7 + i, c);
                    else g.fill(getX() + 7 + i, getY() + 4 + i, getX() + 8 + i, getY() + 16 - i, c);
                }
            }
        };
    }

    /**
     * The glyph is scaled by 1.5 about the top centre. Push and pop keep that transform from
     * reaching widgets drawn later.
     */
    static Button paper(int x, int y, Button.OnPress action) {
        return new SkinnedButton(x, y, 20, Component.literal("▤"), action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                if (isHoveredOrFocused() && active) g.fill(getX(), getY(), getX() + width, getY() + height, 0x333B766E);
                g.pose().pushMatrix();
                // Translating before scaling lets the glyph be drawn centred at the origin, so it
                // lands at the button's horizontal middle.
                g.pose().translate(getX() + width / 2F, getY() + 1);
                g.pose().scale(1.5F, 1.5F);
                g.centeredText(Minecraft.getInstance().font, getMessage(), 0, 0, active ? 0xFFE5EAF1 : 0xFF697480);
                g.pose().popMatrix();
            }
        };
    }

    /**
     * Width is the label width plus 16, clamped to 20–24. The label sets only the size and the
     * message; a magnifier glyph is drawn in its place.
     */
    static Button find(int x, int y, int w, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, Math.min(24, Math.max(20, Minecraft.getInstance().font.width(label) + 16)), label, action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                NpcSkin.drawClientButton(g, getX(), getY(), width, height, active, isHoveredOrFocused());
                Font font = Minecraft.getInstance().font;
                g.centeredText(font, "🔍", getX() + width / 2, getY() + 6, active ? 0xFFE5EAF1 : 0xFF697480);
            }
        };
    }

    /**
     * Frameless button: a translucent hover tint and a caption inset 4 pixels on each side.
     */
    static Button quiet(int x, int y, int w, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, Math.min(w, Math.max(20, Minecraft.getInstance().font.width(label) + 16)), label, action) {
            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                if (isHoveredOrFocused() && active) g.fill(getX(), getY(), getX() + width, getY() + height, 0x333B766E);
                Font font = Minecraft.getInstance().font;
                captionUi.draw(g, font, getMessage(), getX() + 4, getY(), width - 8, height, active ? 0xFFE5EAF1 : 0xFF697480, mx, my, true);
            }
        };
    }

    // Scrolls an overflowing label back and forth inside the clipped area.
    private static void marquee(GuiGraphicsExtractor g, Font font, Component label, int left, int top, int right) {
        g.nextStratum();
        g.enableScissor(left, top - 2, right, top + 11);
        // How far the label is wider than the clip, or zero when it fits.
        int overflow = Math.max(0, font.width(label) - (right - left));
        // Phase runs from 0 to 1 once every eight seconds of wall-clock time.
        double phase = Util.getMillis() % 8000 / 8000.0;
        // The cosine easing moves the offset from 0 up to the full overflow and back. With
        // overflow 40: phase 0 gives 0, 0.25 gives 20, 0.5 gives 40.
        int offset = overflow == 0 ? 0 : (int) Math.round(overflow * (0.5 - 0.5 * Math.cos(phase * Math.PI * 2)));
        g.text(font, label, left - offset, top, 0xFFE5EAF1, false);
        g.nextStratum();
        g.disableScissor();
    }

    /**
     * The label supplier sets the first message at construction and is read again on every draw
     * through setMessage, so the caption follows changing text. Height stays 20 however long the
     * label grows.
     */
    static Button dynamicTab(int x, int y, int w, Supplier<Component> label, BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label.get(), action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                setMessage(label.get());
                DrmClientBridge.row(g, getX(), getY(), width, height, selected.getAsBoolean(), isHoveredOrFocused());
                captionUi.draw(g, Minecraft.getInstance().font, getMessage(), getX() + 8, getY(), width - 14, height, 0xFFE5EAF1, mx, my, true);
            }
        };
    }

    /**
     * The stack is captured once, while the label is refreshed on each draw. The item sits 2
     * pixels in and the caption starts at 23, clearing the 16-pixel item icon.
     */
    static Button itemRow(int x, int y, int w, Supplier<Component> label, ItemStack stack,
                          BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label.get(), action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                setMessage(label.get());
                DrmClientBridge.row(g, getX(), getY(), width, height, selected.getAsBoolean(), isHoveredOrFocused());
                g.item(stack, getX() + 2, getY() + 2);
                Font font = Minecraft.getInstance().font;
                captionUi.draw(g, font, getMessage(), getX() + 23, getY(), width - 29, height, 0xFFE5EAF1, mx, my, false);
            }
        };
    }

    /**
     * Height for wrapped text: the line count after wrapping to width minus padding, times
     * lineHeight + 1, plus 8, with a minimum of 20. With lineHeight 9, three lines give 38 and one
     * line gives 18, raised to 20. Math.max keeps the wrap width positive when padding is at least
     * width.
     */
    static int textRowHeight(int width, Component text, int padding) {
        Font font = Minecraft.getInstance().font;
        int lines = font.split(text, Math.max(1, width - padding)).size();
        return Math.max(20, lines * (font.lineHeight + 1) + 8);
    }

    private static void wrappedCaption(GuiGraphicsExtractor g, Component text, int x, int y, int width, int height) {
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
        // Centres the block vertically but never less than 4 from the top. When the lines are
        // taller than height, they start at 4 and spill below the button.
        int top = y + Math.max(4, (height - lines.size() * (font.lineHeight + 1)) / 2);
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, top, 0xFFE5EAF1, false);
            top += font.lineHeight + 1;
        }
    }

    /**
     * Height is fixed from the label at construction. Later label changes re-wrap on draw but do
     * not resize the button. The padding of 14 matches the width - 14 given to wrappedCaption.
     */
    static Button wrappedTab(int x, int y, int w, Supplier<Component> label, BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label.get(), action) {
            { setHeight(textRowHeight(w, label.get(), 14)); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                setMessage(label.get());
                DrmClientBridge.row(g, getX(), getY(), width, height, selected.getAsBoolean(), isHoveredOrFocused());
                wrappedCaption(g, getMessage(), getX() + 8, getY(), width - 14, height);
            }
        };
    }

    /**
     * Two-column row: the time on the left, a divider at x + 86, and the wrapped name from x + 93.
     * The height padding of 98 matches width - 98 in wrappedCaption, so the row fits the name
     * column. The drawn name is fetched each frame, while the button message stays the one set at
     * construction.
     */
    static Button schedule(int x, int y, int w, String time, Supplier<Component> name,
                           BooleanSupplier selected, Button.OnPress action) {
        return new SkinnedButton(x, y, w, name.get(), action) {
            { setHeight(textRowHeight(w, name.get(), 98)); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                DrmClientBridge.row(g, getX(), getY(), width, height, selected.getAsBoolean(), isHoveredOrFocused());
                Font font = Minecraft.getInstance().font;
                int split = getX() + 86;
                // The single-line time is centred vertically in the row, however many lines the
                // name wraps to.
                g.text(font, time, getX() + 5, getY() + (height - font.lineHeight) / 2, 0xFF9DCAC3, false);
                DrmClientBridge.divide(g, split, getY() + 3, height - 6, true);
                wrappedCaption(g, name.get(), split + 7, getY(), width - 98, height);
            }
        };
    }

    /**
     * A trash can made of seven fills within a 10 by 12 area, offset 5 and 4 inside the 20-pixel
     * frame: handle, lid, two sides, base and two inner ribs.
     */
    static Button trash(int x, int y, Component label, Button.OnPress action) {
        return new SkinnedButton(x, y, 20, label, action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                NpcSkin.drawClientButton(g, getX(), getY(), 20, 20, active, isHoveredOrFocused());
                int c = active ? 0xFFE5EAF1 : 0xFF697480, x = getX() + 5, y = getY() + 4;
                g.fill(x + 3, y, x + 7, y + 1, c);
                g.fill(x, y + 2, x + 10, y + 3, c);
                g.fill(x + 1, y + 4, x + 2, y + 11, c);
                g.fill(x + 8, y + 4, x + 9, y + 11, c);
                g.fill(x + 1, y + 11, x + 9, y + 12, c);
                g.fill(x + 4, y + 5, x + 5, y + 10, c);
                g.fill(x + 6, y + 5, x + 7, y + 10, c);
            }
        };
    }

    /**
     * Insets the mark by 4 on both axes within a 20-pixel cell. It is package-visible so other
     * code can draw the same mark without a button.
     */
    static void checkboxMark(GuiGraphicsExtractor g, int x, int y, boolean checked) {
        NpcSkin.checkbox(g, x + 4, y + 4, checked);
    }

    /**
     * Only the mark is drawn, and checked is polled each frame. The label is kept as the button
     * message, not shown.
     */
    static Button checkbox(int x, int y, Component label, BooleanSupplier checked, Button.OnPress action) {
        return new SkinnedButton(x, y, 20, label, action) {
            { setHeight(20); }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                checkboxMark(g, getX(), getY(), checked.getAsBoolean());
            }
        };
    }

    /**
     * toggle draws its caption left of a 28-pixel switch placed at the right edge.
     * standaloneToggle is only the 28-pixel switch with no caption.
     */
    static Button toggle(int x, int y, int w, Component label, BooleanSupplier value, Button.OnPress action) {
        return new Switch(x, y, w, label, value, action, true);
    }

    static Button standaloneToggle(int x, int y, Component label, BooleanSupplier value, Button.OnPress action) {
        return new Switch(x, y, 28, label, value, action, false);
    }

    /**
     * Base for most factories. super fixes the starting height at 20, and subclasses change it
     * with setHeight in their initializer blocks. Each instance builds its own NpcCaptionUi.
     */
    private static class SkinnedButton extends Button {
        final NpcCaptionUi captionUi = new NpcCaptionUi();

        SkinnedButton(int x, int y, int w, Component text, Button.OnPress action) {
            super(x, y, w, 20, text, action, DEFAULT_NARRATION);
        }

        /**
         * Default look, used as-is by button(), which does not override it.
         */
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
            Font font = Minecraft.getInstance().font;
            NpcSkin.drawClientButton(g, getX(), getY(), width, height, active, isHoveredOrFocused());
            captionUi.draw(g, font, getMessage(), getX() + 5, getY(), width - 10, height,
                active ? 0xFFE5EAF1 : 0xFF84909C, mx, my, true);
        }
    }

    private static final class Switch extends Button {
        private final BooleanSupplier value;
        private final boolean caption;
        private final NpcCaptionUi captionUi = new NpcCaptionUi();

        Switch(int x, int y, int w, Component text, BooleanSupplier value, Button.OnPress action, boolean caption) {
            super(x, y, w, 20, text, action, DEFAULT_NARRATION);
            this.value = value;
            this.caption = caption;
        }

        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
            // The switch always occupies the rightmost 28 pixels of the widget, whatever the
            // width.
            int x = getX() + width - 28, y = getY();
            boolean on = value.getAsBoolean();
            // When NpcSkin.drawClientSwitch returns false, a plain fallback is painted: a track
            // and a knob at the left when off, the right when on.
            if (!NpcSkin.drawClientSwitch(g, x, y + 2, 28, 16, on, active)) {
                g.fill(x, y + 2, x + 28, y + 18, on ? 0xFF487B69 : 0xFF354052);
                g.fill(x + (on ? 16 : 2), y + 4,
                    x + (on ? 26 : 12), y + 16, on ? 0xFFA8E7C4 : 0xFF9BA6B4);
            }
            // Caption width leaves 36 pixels: 28 for the switch plus an 8-pixel gap.
            if (caption) captionUi.draw(g, Minecraft.getInstance().font, getMessage(), getX(), y, width - 36, height, active ? 0xFFE5EAF1 : 0xFF84909C, mx, my, false);
            // The focus outline reaches 2 pixels past each side of the widget.
            if (isFocused()) g.outline(getX() - 2, y, width + 4, 20, 0xFFBDCFDD);
        }
    }

    static Button resetIcon(int x, int y, int w, Component label, Component narration, Button.OnPress action) {
        return new SkinnedButton(x, y, w, label, action) {
            // Screen readers get the separate narration text instead of the icon label.
            @Override protected MutableComponent createNarrationMessage() {
                return narration.copy();
            }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                NpcSkin.drawClientButton(g, getX(), getY(), width, height, active, isHoveredOrFocused());
                Font font = Minecraft.getInstance().font;
                // Scale fits the label into width - 4, capped at 2. Width 20 with an 8-pixel label
                // gives 2; with a 32-pixel label it gives 0.5. Math.max guards against an empty
                // label dividing by zero.
                float scale = Math.min(2F, (width - 4F) / Math.max(1, font.width(getMessage())));
                g.pose().pushMatrix();
                Matrix3x2fStack pose = g.pose();
                // Moves to the button centre, then up by half the scaled line height, so the
                // scaled text is centred vertically.
                pose.translate(getX() + width / 2F, getY() + height / 2F - font.lineHeight * scale / 2F);
                g.pose().scale(scale, scale);
                // Passes fixed -1000 coordinates rather than the real mouse, which would not match
                // the translated, scaled space.
                captionUi.draw(g, font, getMessage(), -font.width(getMessage()) / 2,
                    0, Math.max(1, font.width(getMessage())), font.lineHeight,
                    active ? 0xFFE5EAF1 : 0xFF697480, -1000, -1000, false);
                g.pose().popMatrix();
            }
        };
    }

    /**
     * The label doubles as the narration.
     */
    static Button icon(int x, int y, int w, Component label, Button.OnPress action) {
        return icon(x, y, w, label, label, action);
    }

    /**
     * Same width rule as quiet, label width plus 16 clamped between 20 and w, with narration kept
     * separate from the drawn label.
     */
    static Button icon(int x, int y, int w, Component label, Component narration, Button.OnPress action) {
        return new SkinnedButton(x, y, Math.min(w, Math.max(20, Minecraft.getInstance().font.width(label) + 16)), label, action) {
            @Override protected MutableComponent createNarrationMessage() {
                return narration.copy();
            }

            @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                NpcSkin.drawClientButton(g, getX(), getY(), width, height, active, isHoveredOrFocused());
                Font font = Minecraft.getInstance().font;
                captionUi.draw(g, font, getMessage(), getX() + 4, getY(), width - 8, height, active ? 0xFFE5EAF1 : 0xFF697480, mx, my, true);
            }
        };
    }
}
