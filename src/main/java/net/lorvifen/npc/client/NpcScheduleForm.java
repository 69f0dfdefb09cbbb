/*
 * Builds the widgets of a schedule-entry editor: a toolbar, a name and start/end header, an
 * activity picker, and a rest section that shows either bed settings or a target location. It
 * creates no widgets of its own; every button, caption, divider and text field goes out through
 * the constructor's callbacks. Layout methods take a top y, and where sections are chained they
 * return the next free y. Most button handlers ask capture first, act only when it returns true,
 * and then call rebuild.
 */
package net.lorvifen.npc.client;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NpcScheduleForm {
    interface Field { void add(String key, Component label, int x, int y, int width, String value, int max, Consumer<String> set); }
    interface Picker { void open(Button anchor, Component title, List<NpcChoiceFlyout.Choice> values, String selected, Consumer<String> set); }
    interface Caption { void add(Component text, int x, int y, int width); }
    interface BedSettings { int build(int x, int y); }
    interface Location { boolean relative(); void relative(boolean value); String coordinate(int axis); void coordinate(int axis, String value); void here(); }

    private final Font font;
    private final Consumer<Button> add;
    private final Field fields;
    private final Picker picker;
    private final Caption caption;
    private final IntConsumer divider;
    /**
     * When this returns false, a guarded click does nothing.
     */
    private final BooleanSupplier capture;
    private final Runnable rebuild;
    private final BedSettings bedSettings;

    NpcScheduleForm(Font font, Consumer<Button> add, Field fields, Picker picker, Caption caption,
            IntConsumer divider, BooleanSupplier capture, Runnable rebuild, BedSettings bedSettings) {
        this.font = font;
        this.add = add;
        this.fields = fields;
        this.picker = picker;
        this.caption = caption;
        this.divider = divider;
        this.capture = capture;
        this.rebuild = rebuild;
        this.bedSettings = bedSettings;
    }

    private static Component t(String key) {
        return NpcEditorScreen.t(key);
    }

    /**
     * The add and remove buttons sit at y 100. The toggle starts at least 144 right of x and at
     * least 6 past minus. Its width is the rest of the row, clamped to 28..160. For example, with
     * x 10 and width 400, if minus ends at 100 the toggle goes to 154 with width min(160, 256) =
     * 160.
     */
    void toolbar(int x, int width, BooleanSupplier enabled, Runnable toggle, Runnable add,
            Runnable remove, boolean removable) {
        Button plus = NpcControls.button(x, 100, 76, t("cycle.add"),
                button -> {
                    if (capture.getAsBoolean()) add.run();
                });
        this.add.accept(plus);
        Button minus = NpcControls.button(NpcControls.after(plus), 100,
                80, t("cycle.remove"), button -> {
                    if (capture.getAsBoolean()) remove.run();
                });
        // The remove handler does not check removable, so disabling the button is what blocks it.
        minus.active = removable;
        this.add.accept(minus);
        int enabledX = Math.max(x + 144, NpcControls.after(minus) + 6);
        this.add.accept(NpcControls.toggle(enabledX, 100,
                Math.max(28, Math.min(160, x + width - enabledX)), t("cycle.enabled"),
                enabled, button -> { if (capture.getAsBoolean()) toggle.run(); }));
    }

    /**
     * The caption is drawn 12 pixels above the input.
     */
    private void field(String key, Component label, int x, int y, int width, String value,
            int max, Consumer<String> set) {
        caption.add(label, x, y - 12, width);
        fields.add(key, label, x, y, width, value, max, set);
    }

    /**
     * Returns 138 plus the wrapped height of the ticks hint, which is the first y below the hint.
     */
    int timeHeader(int x, int y, int width, String name, int max, Consumer<String> nameSet,
            String start, Consumer<String> startSet, String end, Consumer<String> endSet) {
        divider.accept(y + 30);
        field("cycle.name", t("cycle.name"), x, y + 48, 256, name, max, nameSet);
        this.add.accept(NpcControls.icon(x + 262, y + 47, 20, Component.literal("✓"),
                t("cycle.name.apply"), button -> { if (capture.getAsBoolean()) rebuild.run(); }));
        field("cycle.start", t("cycle.start"), x, y + 90, 100, start, 5, startSet);
        field("cycle.end", t("cycle.end"), x + 190, y + 90, 100, end, 5, endSet);
        caption.add(t("cycle.ticks.hint"), x, y + 118, width);
        return y + 138 + NpcLabelUi.height(font, t("cycle.ticks.hint"), width);
    }

    /**
     * The width is the larger of 264 and the label plus 28, capped at the room left after the
     * 110-pixel caption column. A 300-wide label in width 400 gives min(290, 328) = 290.
     */
    void actionType(int x, int y, int width, Component value, Consumer<Button> open) {
        caption.add(t("activity"), x, y + 78, 104);
        this.add.accept(NpcControls.choice(x + 110, y + 72,
                Math.min(width - 110, Math.max(264, font.width(value) + 28)),
                value, open::accept));
        divider.accept(y + 102);
    }

    int rest(int x, int y, int width, boolean bed, Consumer<Boolean> bedUse, Location location) {
        caption.add(t("rest.mode"), x, y + 122, 104);
        List<NpcChoiceFlyout.Choice> choices = List.of(
                new NpcChoiceFlyout.Choice("REST", t("rest.location")),
                new NpcChoiceFlyout.Choice("SLEEP", t("rest.bed")));
        this.add.accept(NpcControls.choice(x + 110, y + 116, 264,
                t(bed ? "rest.bed" : "rest.location"),
                button -> picker.open(button, t("rest.mode"), choices,
                        bed ? "SLEEP" : "REST",
                        value -> {
                            // Picking SLEEP stores true and REST stores false. rebuild then runs
                            // so the other sub-section is laid out.
                            bedUse.accept(value.equals("SLEEP"));
                            rebuild.run();
                        })));
        // Bed mode returns the bed settings' bottom plus 4, but never less than the y+216 that
        // location mode returns.
        if (bed) return Math.max(y + 216, bedSettings.build(x, y + 150) + 4);
        location(x, y + 150, width, location);
        return y + 216;
    }

    /**
     * Relative mode shows only a caption. Fixed mode shows three coordinate fields spaced 66
     * pixels apart and a here button at least 40 wide. In both modes the lower button flips the
     * mode and rebuilds.
     */
    void location(int x, int y, int width, Location location) {
        if (location.relative()) caption.add(t("cycle.npc_center"), x, y + 6, width);
        else {
            caption.add(t("coordinates.target"), x, y + 5, font.width(t("coordinates.target")) + 1);
            int fieldX = x + font.width(t("coordinates.target")) + 7;
            for (int axis = 0; axis < 3; axis++) {
                // The lambdas below need an effectively final copy of the counter, one per axis.
                final int index = axis;
                String name = java.util.List.of("x", "y", "z").get(axis);
                caption.add(t("coordinates." + name), fieldX, y + 5, 10);
                fields.add("cycle." + name, t("coordinates." + name), fieldX + 12, y, 48,
                        location.coordinate(index), 16, value -> location.coordinate(index, value));
                fieldX += 66;
            }
            add.accept(NpcControls.button(fieldX + 2, y, Math.max(40, x + width - fieldX - 2),
                    t("cycle.here"), button -> { if (capture.getAsBoolean()) { location.here(); rebuild.run(); } }));
        }
        add.accept(NpcControls.choice(x + 184, y + 32, 190,
                t(location.relative() ? "cycle.npc_center" : "cycle.fixed_center"),
                button -> { if (capture.getAsBoolean()) { location.relative(!location.relative()); rebuild.run(); } }));
    }
}
