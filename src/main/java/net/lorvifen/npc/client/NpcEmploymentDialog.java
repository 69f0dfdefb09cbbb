/*
 * Draws and runs a modal dialog over a screen, in two layouts. One is a general prompt with text
 * lines, an optional file-name field and confirm and cancel buttons; the other is an
 * unsaved-changes prompt with optional save, discard and cancel buttons. Both constructors compute
 * the panel size and position from the screen size and the wrapped text, then build the widgets,
 * and the owning screen forwards render, click, key and character calls. The unsaved flag switches
 * render to the wider margins of the second layout.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class NpcEmploymentDialog {
    private final Font font;
    private final Component title;
    private final List<Component> lines;
    private final int w;
    private final int h;
    private final int x;
    private final int y;
    private final int pw;
    private final int ph;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Null when the dialog has no text field; key and character input then go nowhere.
     */
    private NpcTextField input;
    /**
     * Message shown above the buttons after a confirm attempt fails.
     */
    private String error = "";
    private final Runnable cancel;
    private boolean unsaved;

    NpcEmploymentDialog(
            Font font, int width, int height, Component title, List<Component> lines,
            String inputValue, Component confirmLabel, Consumer<String> confirm, Runnable cancel
    ) {
        this.font = font;
        this.w = width;
        this.h = height;
        this.title = title;
        this.lines = lines;
        this.cancel = cancel;
        // Panel width is at most 420 and leaves 24 pixels on each side on narrower screens.
        this.pw = Math.min(420, width - 48);
        // Each line's wrapped height plus an 8-pixel gap: two lines of two rows at 9 pixels give 2
        // * (18 + 8) = 52, and with the field ph = 86 + 52 + 36 = 174 unless the screen is
        // shorter.
        int body = lines.stream().mapToInt(line -> font.split(line, pw - 32)
                .size() * font.lineHeight + 8).sum();
        int input = inputValue == null ? 0 : 36;
        this.ph = Math.min(height - 40, 86 + body + input);
        this.x = (width - pw) / 2;
        this.y = (height - ph) / 2;
        if (inputValue != null) {
            this.input = new NpcTextField(
                    font, x + 16, y + ph - 72, pw - 32, 18,
                    NpcEmploymentScreen.t("file_name"));
            this.input.setMaxLength(64);
            this.input.setValue(inputValue);
            this.input.setFocused(true);
            widgets.add(this.input);
        }
        Button ok = NpcEmploymentControls.create(x + 16, y + ph - 32,
                Math.min(pw / 2 - 22, NpcEmploymentControls.width(confirmLabel)),
                confirmLabel, NpcEmploymentControls.Role.ACTION, () -> false, button -> {
                    // The field's text, or an empty string when there is no field, goes to
                    // confirm; an IllegalArgumentException keeps the dialog open with the
                    // invalid-name message instead.
                    try {
                        confirm.accept(this.input == null ? "" : this.input.getValue());
                    } catch (IllegalArgumentException failure) {
                        error = NpcEmploymentScreen.t("file_name_invalid").getString();
                    }
                });
        widgets.add(ok);
        Component cancelLabel = NpcEmploymentScreen.t("cancel");
        // back starts at x 0; rightRow receives the panel's inner right edge and both buttons and
        // sets their positions.
        Button back = NpcEmploymentControls.create(0, y + ph - 32,
                Math.min(pw / 2 - 22, NpcEmploymentControls.width(cancelLabel)),
                cancelLabel, NpcEmploymentControls.Role.ACTION, () -> false,
                button -> cancel.run());
        widgets.add(back);
        NpcControls.rightRow(x + pw - 16, ok, back);
    }

    private NpcEmploymentDialog(
            Font font, int width, int height, Runnable save, Runnable discard, Runnable cancel
    ) {
        this.font = font;
        this.w = width;
        this.h = height;
        this.cancel = cancel;
        this.unsaved = true;
        this.title = common("title", "unsaved_title");
        this.lines = List.of(
                NpcEmploymentScreen.t("unsaved_message"),
                common("help", "unsaved_help"));
        this.pw = Math.min(500, width - 40);
        int body = lines.stream().mapToInt(line -> font.split(line, pw - 48)
                .size() * font.lineHeight + 10).sum();
        this.ph = Math.min(height - 32, Math.max(164, 104 + body));
        this.x = (width - pw) / 2;
        this.y = (height - ph) / 2;
        List<Component> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // With save null there is no save button, and discard comes first.
        if (save != null) {
            labels.add(common("save", "save_close"));
            actions.add(save);
        }
        labels.add(common("discard", "discard"));
        actions.add(discard);
        labels.add(common("cancel", "cancel"));
        actions.add(cancel);
        int widthSum = 0;
        for (int i = 0; i < labels.size(); i++) {
            // Minimum widths are 118 for save, 80 for the last button (cancel) and 104 otherwise,
            // each plus an 8-pixel gap.
            widthSum += Math.max(i == 0 && save != null ? 118
                    : i == labels.size() - 1 ? 80 : 104, NpcEmploymentControls.width(labels.get(i))) + 8;
        }
        // Removing the last gap makes the row end 18 pixels inside the right edge: widths 118, 104
        // and 80 sum to 326 with gaps, so the buttons start 318 left of that edge.
        int buttons = x + pw - 18 - widthSum + 8;
        for (int i = 0; i < labels.size(); i++) {
            Component label = labels.get(i);
            int buttonWidth = Math.max(i == 0 && save != null ? 118
                    : i == labels.size() - 1 ? 80 : 104, NpcEmploymentControls.width(label));
            Runnable action = actions.get(i);
            widgets.add(NpcEmploymentControls.create(buttons, y + ph - 40, buttonWidth,
                    label, NpcEmploymentControls.Role.ACTION, () -> false, button -> action.run()));
            buttons += buttonWidth + 8;
        }
    }

    static NpcEmploymentDialog unsaved(
            Font font, int w, int h, Runnable save, Runnable discard, Runnable cancel
    ) {
        return new NpcEmploymentDialog(font, w, h, save, discard, cancel);
    }

    private static Component common(String suffix, String fallback) {
        String key = "screen.lorvifen_rpg_maker.npc_basic.close." + suffix;
        MutableComponent component = Component.translatable(key);
        // Uses the shared close key when it is translated; an untranslated key comes back as
        // itself, so the screen's own fallback key is used.
        return component.getString().equals(key) ? NpcEmploymentScreen.t(fallback) : component;
    }

    void cancel() {
        cancel.run();
    }

    void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        DrmClientBridge.beginModal(g, w, h);
        // endModal runs in finally so the modal begun above is always closed, even if drawing
        // throws.
        try {
            DrmClientBridge.modalPanel(g, x, y, pw, ph);
            g.textWithWordWrap(font, title, x + (unsaved ? 24 : 16), y + (unsaved ? 22 : 14),
                    pw - (unsaved ? 48 : 32), unsaved ? 0xffa7ff70 : 0xffe5eaf1);
            int textY = y + (unsaved ? 58 : 38);
            for (Component line : lines) {
                g.textWithWordWrap(font, line, x + (unsaved ? 24 : 16), textY,
                        pw - (unsaved ? 48 : 32), 0xffbbc9d4);
                textY += font.split(line, pw - (unsaved ? 48 : 32)).size() * font.lineHeight + 10;
            }
            for (AbstractWidget widget : widgets) {
                widget.extractRenderState(g, mouseX, mouseY, 0);
            }
            if (!error.isEmpty()) {
                g.textWithWordWrap(font, Component.literal(error), x + 16, y + ph - 48, pw - 32, 0xffff8888);
            }
        } finally {
            DrmClientBridge.endModal(g);
        }
    }

    void click(double x, double y, int button) {
        // The first widget that takes the click stops the loop, and the field keeps focus only if
        // it was that widget.
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) {
                if (input != null) {
                    input.setFocused(widget == input);
                }
                return;
            }
        }
    }

    boolean key(int key, int scan, int modifiers) {
        return input != null && input.keyPressed(NpcInput.keyEvent(key, scan, modifiers));
    }

    boolean character(int value, int modifiers) {
        return input != null && input.charTyped(new CharacterEvent(value));
    }
}
