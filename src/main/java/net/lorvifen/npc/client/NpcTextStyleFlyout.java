/*
 * Styles the text range start..end using spans stored as JSON objects with start, end, color,
 * bold, italic, underline and strikethrough. The constructor copies the spans and seeds its
 * controls from the spans that overlap the range. On first render it asks NpcDrmText.create for a
 * core object. If one is returned, render, click and drag go to it through reflection, and any
 * reflective failure drops the core so the built-in panel takes over. Either path ends in commit,
 * which replaces the overlapping spans, normalizes the result to the text length, hands it to
 * apply and then runs close. An open NpcColorFlyout receives all input until it closes itself.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcText;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

import org.lwjgl.glfw.GLFW;

final class NpcTextStyleFlyout {
	private final String text;
	private final int start;
	private final int end;
	private final JsonArray original;
	private final Consumer<JsonArray> apply;
	private final Runnable close;
	private Object core;
	private boolean initialized, bold, italic, underlined, strike;
	private int rgb = 0xFFFFFF;
	private NpcColorFlyout color;
	private final List<Button> buttons = new ArrayList<>();
	private int x, y;

	NpcTextStyleFlyout(String text, int start, int end, JsonArray spans, Consumer<JsonArray> apply, Runnable close) {
		this.text = text;
		this.start = start;
		this.end = end;
		original = spans.deepCopy();
		this.apply = apply;
		this.close = close;
		for (JsonElement element : spans) {
			JsonObject o = element.getAsJsonObject();
			// A span overlaps when it starts before end and ends after start. For range 3..8, span
			// 0..4 overlaps but span 8..10 does not, and later overlapping spans overwrite the
			// earlier ones.
			if (o.get("start").getAsInt() < end && o.get("end").getAsInt() > start) {
				// Colors are read as a hex string after a leading character, matching the "#%06X"
				// form that replacement writes.
				rgb = Integer.parseInt(o.get("color").getAsString().substring(1), 16);
				bold = o.get("bold").getAsBoolean();
				italic = o.get("italic").getAsBoolean();
				underlined = o.get("underline").getAsBoolean();
				strike = o.get("strikethrough").getAsBoolean();
			}
		}
	}

	boolean usesCore() { return this.core != null; }

	private void commit(JsonObject replacement) {
		JsonArray next = new JsonArray();
		for (JsonElement element : original) {
			JsonObject o = element.getAsJsonObject();
			// Each overlapping span is removed whole, including any part outside start..end; Clear
			// commits with no replacement, which leaves the range unstyled.
			if (o.get("start").getAsInt() < end && o.get("end").getAsInt() > start) continue;
			next.add(o.deepCopy());
		}
		if (replacement != null) next.add(replacement);
		apply.accept(NpcText.normalize(next, text.length()));
		close.run();
	}

	private JsonObject replacement() {
		JsonObject o = new JsonObject();
		o.addProperty("start", start);
		o.addProperty("end", end);
		// For example, 0xFF8800 is written as "#FF8800".
		o.addProperty("color", String.format("#%06X", rgb));
		o.addProperty("bold", bold);
		o.addProperty("italic", italic);
		o.addProperty("underline", underlined);
		o.addProperty("strikethrough", strike);
		return o;
	}

	private Button add(int xx, int yy, String label, Button.OnPress action) {
		Button b = NpcControls.button(xx, yy, 90, NpcEditorScreen.t(label), action);
		buttons.add(b);
		return b;
	}

	void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
		// The core is created once, on the first render, because it needs the screen size.
		if (!initialized) {
			initialized = true;
			core = NpcDrmText.create(text, start, end, original, sw, sh);
		}
		if (core != null) {
			NpcFlyoutUi.begin(g, sw, sh);
			try {
				NpcDrmText.render(core, g, Minecraft.getInstance().font, mx, my);
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// After a failure the same frame falls through to the built-in panel.
				core = null;
			} finally {
				NpcFlyoutUi.end(g);
			}
			if (core != null) return;
		}
		if (color != null) { color.render(g, mx, my, sw, sh); return; }
		x = (sw - 420) / 2;
		y = (sh - 216) / 2;
		// Buttons are rebuilt every frame so their labels follow the toggles; click uses the set
		// from the last frame.
		buttons.clear();
		Button b = add(x + 18, y + 70, bold ? "text.bold_on" : "text.bold", v -> bold = !bold);
		Button i = add(NpcControls.after(b), y + 70, italic ? "text.italic_on" : "text.italic", v -> italic = !italic);
		Button u = add(NpcControls.after(i), y + 70, underlined ? "text.underline_on" : "text.underline", v -> underlined = !underlined);
		add(NpcControls.after(u), y + 70, strike ? "text.strike_on" : "text.strike", v -> strike = !strike);
		buttons.add(NpcControls.swatch(x + 18, y + 106, () -> rgb, NpcEditorScreen.t("text.color"),
			v -> color = new NpcColorFlyout(rgb, c -> rgb = c, () -> color = null)));
		add(x + 18, y + 180, "text.clear", v -> commit(null));
		Button a = add(0, y + 180, "apply", v -> commit(replacement()));
		Button cancel = add(0, y + 180, "cancel", v -> close.run());
		// The x values given above are replaced here, where apply and cancel are lined up to end
		// at x + 402.
		NpcControls.rightRow(x + 402, a, cancel);
		NpcFlyoutUi.begin(g, sw, sh);
		try {
			NpcFlyoutUi.drawPanel(g, x, y, 420, 216);
			Font font = Minecraft.getInstance().font;
			g.centeredText(font, NpcEditorScreen.t("text.style"), x + 210, y + 16, 0xFFFFFFFF);
			g.text(font, NpcText.component(text.substring(start, end), null, rgb), x + 18, y + 42, 0xFFFFFFFF, false);
			g.text(font, NpcEditorScreen.t("text.color"), x + 56, y + 112, 0xFFBBC7D6, false);
			for (Button w : buttons) w.extractRenderState(g, mx, my, 0.0F);
		} finally {
			NpcFlyoutUi.end(g);
		}
	}

	void click(double mx, double my, int button) {
		if (core != null) {
			try {
				String action = NpcDrmText.call(core, "click", new Class<?>[] {double.class, double.class, int.class},
					mx, my, button).toString();
				// Any action other than APPLY or CLOSE leaves the flyout open.
				if (action.equals("APPLY")) {
					Object style = NpcDrmText.call(core, "replacement", new Class<?>[0]);
					JsonObject value = null;
					// A null style from the core commits with no replacement, the same as Clear.
					if (style != null) {
						value = (JsonObject)style.getClass().getMethod("toJson").invoke(style);
					}
					commit(value);
				} else if (action.equals("CLOSE")) close.run();
				return;
			} catch (ReflectiveOperationException | LinkageError ignored) {
				core = null;
			}
		}
		if (color != null) { color.click(mx, my, button); return; }
		// The first button that handles the click ends the loop.
		for (Button b : List.copyOf(buttons)) if (b.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick)) return;
	}

	void drag(double mx, double my, int button) {
		if (core != null) {
			try {
				NpcDrmText.call(core, "drag", new Class<?>[] {double.class, double.class, int.class}, mx, my, button);
			} catch (ReflectiveOperationException | LinkageError ignored) {
			}
		} else if (color != null) color.drag(mx, my);
	}

	void release() { if (color != null) color.release(); }

	/**
	 * While the colour picker is open it gets every key; otherwise only Escape does anything, and it
	 * closes the flyout.
	 */
	void key(int key, int scan, int mods) {
		if (color != null) color.key(key, scan, mods);
		else if (key == GLFW.GLFW_KEY_ESCAPE) close.run();
	}

	void character(int c, int mods) { if (color != null) color.character(c, mods); }
}
