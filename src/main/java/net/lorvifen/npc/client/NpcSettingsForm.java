/*
 * Lays out a vertical settings form by moving a y cursor down: each call places its text and
 * control at the current y and then advances it, so calls must come in display order. Controls go
 * to the add callback as soon as they are made, while labels and section divider positions are
 * recorded for render to draw. Number fields are built by a caller-supplied Field, so the form
 * only decides their position and width.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NpcSettingsForm {
    private final Font font;
    private final int x;
    private final int width;
    private int y;

    private record Text(Component label, int y, int width, int color) {
    }

    interface Field {
        void add(int x, int y, int width, String value, int max, Consumer<String> setter);
    }

    private final List<Text> text = new ArrayList<>();
    /**
     * The y of the divider line under each section title.
     */
    private final List<Integer> rules = new ArrayList<>();
    private final Consumer<Button> add;

    NpcSettingsForm(Font font, int x, int y, int width, Consumer<Button> add) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.add = add;
    }

    void section(Component title) {
        // A section gets an extra 18-pixel gap when any text was recorded before it.
        if (!text.isEmpty()) y += 18;
        text.add(new Text(title, y, width, 0xff9dcac3));
        y += font.split(title, width).size() * font.lineHeight + 10;
        rules.add(y);
        y += 10;
    }

    /**
     * The label wraps within width minus 112 to leave room for the control, the row is at least 24
     * tall, and the label and a 20-pixel control are both centred vertically. Example: three lines
     * at lineHeight 9 give height 39, the label 6 below y, the control 9 below y, and the cursor
     * moves 47.
     */
    private int row(Component label) {
        int lines = font.split(label, width - 112).size();
        int height = Math.max(24, lines * font.lineHeight + 12);
        text.add(new Text(label, y + (height - lines * font.lineHeight) / 2, width - 112, 0xffbec9d6));
        int control = y + (height - 20) / 2;
        y += height + 8;
        return control;
    }

    void toggle(Component label, BooleanSupplier value, Button.OnPress action) {
        int top = row(label);
        add.accept(NpcControls.standaloneToggle(x + width - 28, top, label, value, action));
    }

    void number(Component label, String value, int max, Consumer<String> setter, Field field) {
        int top = row(label);
        field.add(x + width - 90, top, 90, value, max, setter);
    }

    void help(Component label) {
        y += 4;
        text.add(new Text(label, y, width, 0xff8e9ea9));
        y += font.split(label, width).size() * font.lineHeight + 10;
    }

    void action(Component label, Button.OnPress action) {
        add.accept(NpcControls.button(x, y, Math.min(width, font.width(label) + 22), label, action));
        y += 34;
    }

    /**
     * The label takes its own lines and the choice button sits below it.
     */
    void choice(Component label, Component value, int optionWidth, Button.OnPress action) {
        text.add(new Text(label, y, width, 0xffbec9d6));
        y += font.split(label, width).size() * font.lineHeight + 6;
        add.accept(NpcControls.choice(x, y, Math.min(width, optionWidth), value, action));
        y += 32;
    }

    void render(GuiGraphicsExtractor g) {
        for (int rule : rules) DrmClientBridge.divide(g, x, rule, width, false);
        for (Text row : text) {
            g.textWithWordWrap(font, row.label, x, row.y, row.width, row.color);
        }
    }
}
