/*
 * Maps the slider position 0 to 1 linearly onto a scale from 0.1 to 4.0, shown with two decimals
 * and rounded to hundredths when the user moves the thumb or uses the keys, then passed to the
 * callback. display sets the position without calling back.
 */
package net.lorvifen.npc.client;

import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class NpcPartScaleSlider extends AbstractSliderButton {
	private final Component label;
	private final DoubleConsumer change;

	NpcPartScaleSlider(int x, int y, int width, double initial, Component label,
			DoubleConsumer change) {
		super(x, y, width, 14, label, 0.0);
		this.label = label;
		this.change = change;
		display(initial);
	}

	/**
	 * Position 0.5 gives 0.1 + 0.5 * 3.9 = 2.05.
	 */
	private double number() {
		return 0.1 + value * 3.9;
	}

	void display(double number) {
		if (Double.isFinite(number)) {
			// Non-finite numbers are ignored; others are clamped, so 5 puts the thumb at the end.
			value = Math.max(0, Math.min(1, (number - 0.1) / 3.9));
			updateMessage();
		}
	}

	@Override
	protected void updateMessage() {
		if (label != null) {
			setMessage(label.copy().append(": " + String.format(Locale.ROOT, "%.2f", number())));
		}
	}

	@Override
	protected void applyValue() {
		// Rounded to hundredths and shown again, so the thumb snaps to the value that was
		// reported.
		double next = Math.max(0.1, Math.min(4, Math.round(number() * 100) / 100.0));
		display(next);
		change.accept(next);
	}

	private boolean adjust(int key, int mods) {
		if (active && isFocused() && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT ||
				key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END)) {
			// Home and End jump to the ends of the range. Arrows step by 0.01, or by 0.1 with
			// Shift held. Keys reach the slider only when it is focused and
			// active; otherwise the base slider handles them.
			double next = key == GLFW.GLFW_KEY_HOME ? 0.1 : key == GLFW.GLFW_KEY_END ? 4
					: number() + (key == GLFW.GLFW_KEY_LEFT ? -1 : 1) * ((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? 0.1 : 0.01);
			display(Math.max(0.1, Math.min(4, Math.round(next * 100) / 100.0)));
			change.accept(number());
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return adjust(NpcInput.legacyKey(event.key()), NpcInput.legacyModifiers(event.modifiers()))
				|| super.keyPressed(event);
	}

	@Override
	public void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		int x = getX(), y = getY();
		// The thumb is 6 pixels wide, so it travels width - 6 pixels across the track.
		int thumb = x + (int) Math.round((getWidth() - 6) * value);
		g.fill(x, y + 6, x + getWidth(), y + 8, active ? 0xFF445264 : 0xFF2A3038);
		g.fill(thumb, y + 2, thumb + 6, y + 12,
				active ? (isHoveredOrFocused() ? 0xFFE5F3EB : 0xFF9DCAC3) : 0xFF56616C);
	}
}
