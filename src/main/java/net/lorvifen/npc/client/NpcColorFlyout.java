/*
 * A modal color picker where R, G, B and HEX text fields and a hue spectrum all edit one packed
 * color. Fields and buttons are created on the first render, once the panel bounds are known.
 * Every frame re-reads the fields into the color. Clicking or dragging the spectrum writes a color
 * and pushes it back into the fields. Apply passes the color to the consumer and runs the close
 * callback; Cancel and Escape only close.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

final class NpcColorFlyout {
	private final IntConsumer apply;
	private final Runnable close;
	private final List<EditBox> fields = new ArrayList<>();
	/**
	 * Packed 24-bit color: red in bits 16-23, green in 8-15, blue in 0-7.
	 */
	private int rgb;
	private int x;
	private int y;
	private int w;
	private int h;
	private boolean dirty;
	private boolean drag;
	private Button ok;
	private Button cancel;

	NpcColorFlyout(int rgb, IntConsumer apply, Runnable close) {
		this.rgb = rgb;
		this.apply = apply;
		this.close = close;
	}

	void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
		Font font = Minecraft.getInstance().font;
		// Bounds are recomputed each frame, so the click hit-tests use the last rendered layout.
		NpcEditorScreen.LoadBounds b = NpcFlyoutUi.jsonLoadLayout(sw, sh);
		x = b.x();
		y = b.y();
		w = b.w();
		h = b.h();
		if (fields.isEmpty()) {
			for (int i = 0; i < 4; i++) {
				NpcTextField f = new NpcTextField(font, x + 18 + i * 100, y + 64, i == 3 ? 96 : 76, 18,
						Component.literal(i == 3 ? "HEX" : "RGB"));
				f.setMaxLength(i == 3 ? 7 : 3);
				fields.add(f);
			}
			sync();
			ok = NpcControls.button(x + w - 208, y + h - 32, 88, NpcEditorScreen.t("apply"), v -> {
				// If the fields don't parse to a valid color, nothing is applied and the flyout
				// stays open.
				if (read()) {
					apply.accept(rgb);
					close.run();
				}
			});
			cancel = NpcControls.button(x + w - 108, y + h - 32, 88, NpcEditorScreen.t("cancel"), v -> close.run());
			NpcControls.rightRow(x + w - 18, ok, cancel);
		}
		NpcFlyoutUi.begin(g, sw, sh);
		try {
			NpcFlyoutUi.drawPanel(g, x, y, w, h);
			g.centeredText(font, NpcEditorScreen.t("color.rgb"), x + w / 2, y + 18, -1709327);
			String[] names = {"R", "G", "B", "HEX"};
			for (int i = 0; i < 4; i++) {
				g.centeredText(font, names[i], x + 18 + i * 100 + (i == 3 ? 48 : 38), y + 50, -4273706);
				fields.get(i).extractRenderState(g, mx, my, 0F);
			}
			// Parsing every frame lets the swatch follow typing, while an invalid entry keeps the
			// last valid color.
			read();
			g.fill(x + w - 166, y + 48, x + w - 18, y + 88, 0xFF000000 | rgb);
			// The 152-pixel-tall grid matches the range that click accepts, from y + 108 to y +
			// 260.
			for (int py = 0; py < 152; py += 4)
				for (int px = 0; px < w - 36; px += 4)
					g.fill(x + 18 + px, y + 108 + py, x + 18 + Math.min(w - 36, px + 4), y + 108 + py + 4,
							0xFF000000 | spectrum(px, py));
			g.centeredText(font, NpcEditorScreen.t("color.hint"), x + w / 2, y + h - 64, -4273706);
			ok.extractRenderState(g, mx, my, 0F);
			cancel.extractRenderState(g, mx, my, 0F);
		} finally {
			NpcFlyoutUi.end(g);
		}
	}

	// Hue runs left to right; the top half fades in saturation, the bottom half fades out brightness.
	private int spectrum(double px, double py) {
		// For example, py = 38 gives v = 0.25 (saturation 0.5, brightness 1), and py = 114 gives v
		// = 0.75 (saturation 1, brightness 0.5). Hue is capped below 1 so the right edge doesn't
		// wrap back to red.
		float v = (float) Math.max(0D, Math.min(1D, py / 152D));
		return Mth.hsvToRgb((float) Math.max(0D, Math.min(0.999D, px / (w - 36))), Math.min(1F, v * 2F),
				Math.min(1F, (1F - v) * 2F));
	}

	private void sync() {
		for (int i = 0; i < 3; i++)
			fields.get(i).setValue("" + (rgb >> (16 - 8 * i) & 255));
		fields.get(3).setValue(String.format("#%06X", rgb));
	}

	// Reads the HEX field while it is focused, otherwise the three channel fields.
	private boolean read() {
		try {
			int value;
			if (!fields.get(3).isFocused()) {
				value = 0;
				for (int i = 0; i < 3; i++) {
					int c = Integer.parseInt(fields.get(i).getValue());
					if (c < 0 || c > 255)
						return false;
					value = value << 8 | c;
				}
			} else
				value = Integer.parseInt(fields.get(3).getValue().replace("#", ""), 16);
			// Hex text such as "-1" parses without error, so the range is checked here.
			if (value < 0 || value > 0xFFFFFF)
				return false;
			rgb = value;
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	void click(double mx, double my, int button) {
		if (button != 0)
			return;
		// Picking unfocuses every field, so the next read uses the channel fields that sync has
		// just set.
		if (mx >= x + 18 && mx < x + w - 18 && my >= y + 108 && my < y + 260) {
			fields.forEach(f -> f.setFocused(false));
			drag = true;
			pick(mx, my);
			return;
		}
		// Before focus moves, a valid entry is written back to all four fields so they agree.
		if (read())
			sync();
		for (EditBox f : fields)
			f.setFocused(f.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick));
		if (ok != null)
			ok.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick);
		if (cancel != null)
			cancel.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick);
	}

	private void pick(double mx, double my) {
		// Coordinates become relative to the spectrum's top-left, and spectrum clamps them, so
		// dragging outside yields an edge color.
		rgb = spectrum(mx - x - 18, my - y - 108);
		sync();
	}

	void drag(double mx, double my) {
		if (drag)
			pick(mx, my);
	}

	void release() {
		drag = false;
	}

	void key(int key, int scan, int mods) {
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			close.run();
			return;
		}
		for (EditBox f : fields)
			if (f.isFocused())
				f.keyPressed(NpcInput.keyEvent(key, scan, mods));
	}

	void character(int c, int mods) {
		for (EditBox f : fields)
			if (f.isFocused())
				f.charTyped(new CharacterEvent(c));
	}
}
