/*
 * A signed slider whose knob position from 0 to 1 maps linearly onto −range to +range. The
 * constructor and `display` turn a value into a knob position clamped to the track. `applyValue`
 * turns the knob position back into a value and passes it to the consumer. `display` does not call
 * the consumer, so programmatic updates are not reported as edits.
 */
package net.lorvifen.npc.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** Compact signed slider that emits live edits only when the knob moves. */
final class NpcPoseSlider extends AbstractSliderButton {
    private final float range;
    private final Consumer<Float> change;

    NpcPoseSlider(int x, int y, float range, float initial, Component label, Consumer<Float> change) {
        // With range 90 and initial 45, the knob starts at (45 + 90) / 180 = 0.75. Values beyond
        // ±range pin the knob to an end.
        super(x, y, 112, 18, label, Math.max(0, Math.min(1, (initial + range) / (range * 2))));
        this.range = range;
        this.change = change;
    }

    /** Update the visual state without emitting a user edit. */
    void display(float value) {
        this.value = Math.max(0, Math.min(1, (value + range) / (range * 2)));
    }

    /**
     * The label passed in is kept as is and never reflects the value.
     */
    @Override protected void updateMessage() {}

    @Override protected void applyValue() {
        // This is the inverse mapping: 0.75 gives (1.5 − 1) × 90 = 45.
        change.accept((float) ((value * 2 - 1) * range));
    }

    @Override public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        int x = getX(), y = getY();
        // The knob is 4 pixels wide, so its left edge runs from x to x + width − 4.
        int knob = x + Math.round((getWidth() - 4) * (float) value);
        g.fill(x, y + 8, x + getWidth(), y + 10, active ? 0xFF445264 : 0xFF2A3038);
        g.fill(knob, y + 4, knob + 4, y + 14, active ? (isHoveredOrFocused() ? 0xFFE5F3EB : 0xFF9DCAC3) : 0xFF56616C);
    }
}
