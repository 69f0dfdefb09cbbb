/*
 * Text field that draws its value with per-range color, bold, italic, underline and strikethrough
 * taken from a JSON array, and falls back to the parent's drawing and mouse handling whenever the
 * array is empty. For styled drawing it builds a Line of one glyph per code point with cumulative
 * pixel widths, picks the first visible glyph so the caret stays in view, then draws selection,
 * text and caret itself. Clicks and drags map the pointer back to a string offset through the same
 * Line, so the caret lands where the text is drawn. The styles supplier is read afresh on every
 * render and mouse event.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.lorvifen.npc.mixin.NpcTextSelection;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class NpcStyledField extends NpcTextField {
    private final Font font;
    private final Supplier<JsonArray> styles;

    NpcStyledField(Font font, int x, int y, int width, int height, Component label, Supplier<JsonArray> styles) {
        super(font, x, y, width, height, label);
        this.font = font;
        this.styles = styles;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        JsonArray ranges = styles.get();
        if (ranges.isEmpty()) {
            super.extractWidgetRenderState(graphics, mouseX, mouseY, partial);
            return;
        }
        // The frame extends 5 pixels past the left and top edges and 4 below.
        drawFieldSurface(graphics, getX() - 5, getY() - 5, getWidth() + 10, getHeight() + 9, isFocused());
        graphics.nextStratum();
        Line line = line(ranges);
        int start = visibleStart(line);
        int end = start;
        while (end < line.size() && line.width(start, end + 1) <= getInnerWidth()) end++;
        int x = getX();
        int y = getY();
        // Caret and anchor are turned from string offsets into glyph indices, and the highlight is
        // clamped to the visible slice.
        int caret = line.index(getCursorPosition());
        int anchor = line.index(selection().lorvifen$highlight());
        int lo = Math.max(start, Math.min(caret, anchor));
        int hi = Math.min(end, Math.max(caret, anchor));
        if (lo < hi) graphics.fill(x + line.width(start, lo), y - 1,
                x + line.width(start, hi), y + 9, 0x993A7BFF);
        graphics.text(font, FormattedCharSequence.composite(line.glyphs.subList(start, end)), x, y, 0xFFE0E0E0, false);
        // The caret blinks on a 600 ms cycle: at 1200 ms the count is 4, even, so it is drawn.
        if (isFocused() && System.currentTimeMillis() / 300L % 2L == 0L) {
            // The caret X is held to the last inner pixel.
            int caretX = x + Math.min(getInnerWidth() - 1, line.width(start, caret));
            graphics.fill(caretX, y - 1, caretX + 1, y + 9, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        JsonArray ranges = styles.get();
        if (ranges.isEmpty()) {
            super.onClick(event, doubleClick);
            return;
        }
        // Shift extends the selection from the old anchor.
        moveCursorTo(positionAt(event.x(), ranges), event.hasShiftDown());
        if (doubleClick) {
            // The word end is taken before the cursor moves, as getWordPosition is relative to it;
            // the cursor then jumps to the word start and extends to that end.
            int end = getWordPosition(1);
            moveCursorTo(getWordPosition(-1), false);
            moveCursorTo(end, true);
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        JsonArray ranges = styles.get();
        if (ranges.isEmpty()) super.onDrag(event, dx, dy);
        else moveCursorTo(positionAt(event.x(), ranges), true);
    }

    private NpcTextSelection selection() {
        // The cast goes through Object because NpcTextSelection is attached to this class by a
        // mixin at load time.
        return (NpcTextSelection) (Object) this;
    }

    private int positionAt(double mouseX, JsonArray ranges) {
        Line line = line(ranges);
        int start = visibleStart(line);
        int index = start;
        // Pointer X relative to the field, capped at the inner width.
        double x = Math.min(getInnerWidth(), mouseX - getX());
        while (index < line.size()) {
            int before = line.width(start, index);
            int after = line.width(start, index + 1);
            // Stops at the first glyph whose midpoint is right of the pointer or that would not
            // fit; for a glyph from 10 to 16 pixels, a pointer at 12 puts the caret before it and
            // one at 14 after it.
            if (after > getInnerWidth() || x < (before + after) / 2.0) break;
            index++;
        }
        // Maps the glyph index back to a string offset; offsets[0] is 0.
        return line.offsets[index];
    }

    // First glyph shown, shifted right until the caret fits inside the field.
    private int visibleStart(Line line) {
        int caret = line.index(getCursorPosition());
        // Begins at the smaller of the caret and the field's display position.
        int start = Math.min(caret, line.index(selection().lorvifen$display()));
        while (start < caret && line.width(start, caret) >= getInnerWidth()) start++;
        return start;
    }

    private Line line(JsonArray ranges) {
        String value = getValue();
        // offsets[k] is the string offset after k glyphs and advances[k] the width of the first k
        // glyphs; index 0 stays 0 for both.
        int[] offsets = new int[value.length() + 1];
        float[] advances = new float[offsets.length];
        ArrayList<FormattedCharSequence> glyphs = new ArrayList<>(value.length());
        for (int i = 0; i < value.length();) {
            Style style = Style.EMPTY;
            // Ranges are half-open, so start 0 and end 3 cover indices 0 to 2; each match builds
            // on the style so far, so later overlapping ranges override earlier ones.
            for (JsonElement range : ranges) {
                JsonObject data = range.getAsJsonObject();
                if (i >= data.get("start").getAsInt() && i < data.get("end").getAsInt()) {
                    // The color string loses its first character and the rest is parsed as base
                    // 16.
                    style = style.withColor(Integer.parseInt(data.get("color").getAsString().substring(1), 16))
                        .withBold(data.get("bold").getAsBoolean())
                        .withItalic(data.get("italic").getAsBoolean())
                        .withUnderlined(data.get("underline").getAsBoolean())
                        .withStrikethrough(data.get("strikethrough").getAsBoolean());
                }
            }
            // One glyph per code point, so a surrogate pair advances the offset by 2.
            int end = i + Character.charCount(value.codePointAt(i));
            FormattedCharSequence glyph = FormattedCharSequence.forward(value.substring(i, end), style);
            int index = glyphs.size();
            offsets[index + 1] = end;
            // Each glyph is measured with its own style, so bold text takes more width.
            advances[index + 1] = advances[index] + font.getSplitter().stringWidth(glyph);
            glyphs.add(glyph);
            i = end;
        }
        return new Line(glyphs, offsets, advances);
    }

    private record Line(List<FormattedCharSequence> glyphs, int[] offsets, float[] advances) {
        int size() {
            return glyphs.size();
        }

        int width(int start, int end) {
            // Rounds up; advances 3.5 and 10.0 give 7.
            return (int) Math.ceil(advances[end] - advances[start]);
        }

        /**
         * Counts glyphs ending at or before the offset, so an offset inside a pair maps to that
         * glyph; with offsets 0, 1, 3, 4, offset 2 gives index 1.
         */
        int index(int offset) {
            int index = 0;
            while (index < size() && offsets[index + 1] <= offset) index++;
            return index;
        }
    }
}
