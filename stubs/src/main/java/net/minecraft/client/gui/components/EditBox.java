// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A text field: keeps its value, cursor, selection and responder; typing edits the value. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos, highlightPos, displayPos;
    private boolean bordered = true, editable = true;
    private Consumer<String> responder;
    private Component hint;
    private String suggestion;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        changed();
    }

    /** Replaces the selection with the text, as far as the maximum length allows. */
    public void insertText(String text) {
        int lo = Math.min(cursorPos, highlightPos), hi = Math.max(cursorPos, highlightPos);
        // No character filtering here, while the game's box strips characters it disallows before
        // inserting.
        String add = text.substring(0, Math.max(0, Math.min(text.length(), maxLength - value.length() + hi - lo)));
        value = value.substring(0, lo) + add + value.substring(hi);
        moveCursorTo(lo + add.length(), false);
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    private void delete(int direction) {
        if (cursorPos == highlightPos) moveCursorTo(cursorPos + direction, true);
        insertText("");
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); moveCursorTo(length, false); changed(); }
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public void setTextColor(int color) { textColor = color; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public int getInnerWidth() { return bordered ? width - 8 : width; }
    public int getCursorPosition() { return cursorPos; }
    /**
     * Clamps only; the game also scrolls the shown text to keep the cursor visible, so displayPos
     * never moves here.
     */
    public void setCursorPosition(int position) { cursorPos = Math.max(0, Math.min(value.length(), position)); }
    public void setHighlightPos(int position) { highlightPos = Math.max(0, Math.min(value.length(), position)); }

    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) highlightPos = cursorPos;
    }

    /** The start of the previous word (direction below 0) or the start of the next one. */
    public int getWordPosition(int direction) {
        int i = cursorPos;
        if (direction < 0) {
            while (i > 0 && value.charAt(i - 1) == ' ') i--;
            while (i > 0 && value.charAt(i - 1) != ' ') i--;
        } else {
            while (i < value.length() && value.charAt(i) != ' ') i++;
            while (i < value.length() && value.charAt(i) == ' ') i++;
        }
        return i;
    }

    /**
     * Measures from the left edge with no scroll or border inset; the game counts from its text
     * start, 4 pixels in when bordered.
     */
    private int positionAt(double mouseX) {
        int i = 0;
        while (i < value.length() && font.width(value.substring(0, i + 1)) <= mouseX - getX()) i++;
        return i;
    }

    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !editable) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    /** Backspace, Delete, arrows, Home and End, by the host's key codes. */
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused()) return false;
        // Only these six keys are handled; the game's box also takes select-all, copy, cut, paste
        // and word-wise moves.
        boolean select = (event.modifiers() & 3) != 0;
        switch (event.key()) {
            case 42 -> { if (editable) delete(-1); }
            case 76 -> { if (editable) delete(1); }
            case 80 -> moveCursorTo(cursorPos - 1, select);
            case 79 -> moveCursorTo(cursorPos + 1, select);
            case 74 -> moveCursorTo(0, select);
            case 77 -> moveCursorTo(value.length(), select);
            default -> { return false; }
        }
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) { moveCursorTo(positionAt(event.x()), event.hasShiftDown()); }
    protected void onDrag(MouseButtonEvent event, double dx, double dy) { moveCursorTo(positionAt(event.x()), true); }
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) { }
}
