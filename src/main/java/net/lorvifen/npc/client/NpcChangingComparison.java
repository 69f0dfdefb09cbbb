/*
 * Builds a list of labelled before/after rows describing how one catalog row would change, then
 * draws them in two word-wrapped columns inside a scrolling viewport with a draggable scrollbar.
 * prepare fills the list from the row, the server's detail response and the parsed target
 * settings; draw lays it out and records the viewport, scroll limit and thumb geometry. click,
 * drag and scroll read that recorded geometry, so they do nothing useful until draw has run at
 * least once.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcPartScales;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class NpcChangingComparison {
	/**
	 * The label is drawn above both columns; color is applied to the before and after text only.
	 */
	private record Entry(Component label, Component before, Component after, int color) {
	}

	private final List<Entry> entries = new ArrayList<>();
	private NpcListViewport viewport;
	private int scroll;
	/**
	 * Largest allowed scroll offset, recomputed on each draw from the total content height.
	 */
	private int max;
	private int thumb;
	private int thumbY;
	/**
	 * Distance from the thumb's top to the pointer when the drag started, so the thumb stays under
	 * the pointer while dragging.
	 */
	private int grab;
	private boolean dragging;

	private static Component t(String key, Object... args) {
		return NpcChangingPanel.t(key, args);
	}

	private static Component literal(Object value) {
		return Component.literal(String.valueOf(value));
	}

	/**
	 * Formats to three decimals with the root locale, then strips trailing zeros and a bare dot:
	 * 1.5 gives "1.500" then "1.5", and 2.0 gives "2.000", "2." and then "2".
	 */
	static String number(double value) {
		return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	void reset() {
		scroll = 0;
		dragging = false;
	}

	/**
	 * Values that are not Components go through String.valueOf, so a null value shows as "null".
	 */
	private void entry(String key, Object before, Object after) {
		entries.add(new Entry(t("compare." + key),
				before instanceof Component c ? c : literal(before),
				after instanceof Component afterText ? afterText : literal(after),
				0xFFBEC9D6));
	}

	private static String value(JsonObject source, String key) {
		return source.has(key) ? source.get(key).getAsString() : "";
	}

	/**
	 * Rebuilds the list from scratch on every call; a null row leaves it empty.
	 */
	void prepare(JsonObject row, JsonObject response, NpcSettings settings, String modelError) {
		entries.clear();
		if (row == null)
			return;
		String result = row.get("result").getAsString();
		// A row still pending after the session stopped is shown as cancelled.
		if (result.equals("pending") && NpcChangingClient.text("phase", "").equals("stopped"))
			result = "cancelled";
		entry("result", t("source_actor"), t("result." + result));
		if (row.has("reason") && !row.get("reason").getAsString().isEmpty())
			entry("notice", t("source_retained"), t("reason." + row.get("reason").getAsString()));
		if (response != null && response.has("error"))
			entry("notice", t("source_retained"), t("reason." + response.get("error").getAsString()));
		if (!modelError.isEmpty())
			entry("notice", t("source_actor"), t("reason." + modelError));
		// The property comparison appears only when both the parsed settings and the response's
		// "before" snapshot are present.
		if (settings != null && response != null && response.has("before")) {
			JsonObject source = response.getAsJsonObject("before");
			entry("model", t("source_model." + value(source, "provider")),
					t("model." + settings.modelKind.name().toLowerCase(Locale.ROOT)));
			entry("scale", t("native_size", value(source, "size")), t("dnpc_scale", number(settings.scale)));
			entry("speed", t("native_speed", value(source, "speed")), t("dnpc_speed", number(settings.speed)));
			entry("health", value(source, "health"), number(settings.health));
			entry("damage", value(source, "damage"), number(settings.damage));
			if (!settings.title.isBlank())
				entry("title", value(source, "title"), settings.title);
			if (settings.modelKind == NpcSettings.ModelKind.GECKO) {
				entry("geometry", value(source, "geometry"), settings.geometry);
				entry("animation", value(source, "animation"), settings.animation);
			}
			if (settings.modelKind == NpcSettings.ModelKind.MODDED) {
				entry("entity", value(source, "entity"), settings.entityType);
				if (settings.entityType.equals("cobblemon:pokemon"))
					entry("species", value(source, "species"), settings.species);
			}
			entry("texture", value(source, "texture"), settings.texture);
			if (source.has("variants") && !value(source, "variants").isBlank())
				entry("variants", value(source, "variants"), settings.entityVisualNbt);
			// Part scales are shown as three axes joined by " / "; parts absent from the source
			// snapshot are skipped.
			if (settings.modelKind == NpcSettings.ModelKind.HUMANOID && source.has("parts"))
				for (String part : NpcPartScales.PARTS) {
					JsonArray axes = source.getAsJsonObject("parts").getAsJsonArray(part);
					if (axes == null)
						continue;
					entries.add(new Entry(NpcGlobalScreen.t("part." + part),
							literal(number(axes.get(0).getAsDouble()) + " / " + number(axes.get(1).getAsDouble())
									+ " / " + number(axes.get(2).getAsDouble())),
							literal(number(settings.partScales.value(part, 0)) + " / "
									+ number(settings.partScales.value(part, 1)) + " / "
									+ number(settings.partScales.value(part, 2))),
							0xFFBEC9D6));
				}
			entry("respawn", t("native_respawn", value(source, "respawn"), value(source, "spawnCycle")),
					settings.respawn.enabled
							? t("target_respawn", settings.respawn.delaySeconds, settings.respawn.time.name())
							: t("disabled"));
			if (settings.modelKind == NpcSettings.ModelKind.GECKO && source.has("behaviors")) {
				JsonObject behaviors = source.getAsJsonObject("behaviors");
				for (Map.Entry<String, JsonElement> binding : behaviors.entrySet())
					if (binding.getValue().isJsonObject()) {
						var line = binding(binding.getValue().getAsJsonObject());
						// Behaviour bindings are shown with the same summary on both sides.
						entries.add(new Entry(t("compare.behavior", binding.getKey()), line, line, 0xFFBEC9D6));
					}
			}
		}
		if (row.has("mapped"))
			for (JsonElement mapped : row.getAsJsonArray("mapped")) {
				String key = mapped.getAsString();
				entries.add(new Entry(t("mapped." + key), t("before_feature." + key),
						t("detail." + key), 0xFF9DCAC3));
			}
		// Each warning becomes its own row in a distinct colour, marking a feature that is not
		// carried over.
		JsonArray warnings = row.getAsJsonArray("warnings");
		for (JsonElement warning : warnings)
			entries.add(new Entry(t("omitted_title"), t("warning." + warning.getAsString()),
					t("not_transferred"), 0xFFFFB6A0));
		if (row.has("detail") && !row.get("detail").getAsString().isBlank())
			entry("notice", t("source_retained"), row.get("detail").getAsString());
	}

	/**
	 * Missing playback defaults to "loop" and a missing speed multiplier to "1".
	 */
	private Component binding(JsonObject b) {
		return t("binding_summary", value(b, "clip"),
				b.has("playback") ? value(b, "playback") : "loop",
				b.has("speedMultiplier") ? number(b.get("speedMultiplier").getAsDouble()) : "1");
	}

	void draw(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h) {
		int gap = 14;
		// Each column gets half of what is left after 28 px of margin and the gap: for w 300 that
		// is (300 - 28 - 14) / 2 = 129.
		int col = (w - 28 - gap) / 2;
		int content = 0;
		g.text(font, t("before"), x + 6, y, 0xFFE9CD82, false);
		g.text(font, t("after"), x + col + gap + 6, y, 0xFF9DCAC3, false);
		DrmClientBridge.divide(g, x + col + gap / 2, y, h, true);
		viewport = new NpcListViewport(x, y + 20, w, h - 20);
		for (Entry entry : entries)
			content += height(font, entry, col);
		// scroll is clamped again because the content may have shrunk since the last frame.
		max = Math.max(0, content - viewport.h);
		scroll = Math.min(scroll, max);
		// Thumb length is proportional to the visible share, with a floor of 18: a 100 px viewport
		// over 400 px of content gives 100 * 100 / 400 = 25; content shorter than the viewport
		// gives a full-height thumb.
		thumb = Math.max(18, viewport.h * viewport.h / Math.max(viewport.h, content));
		// With viewport height 100, thumb 25, max 300 and scroll 150, the thumb sits (100 - 25) *
		// 150 / 300 = 37 px below the viewport top.
		thumbY = viewport.y + (max == 0 ? 0 : (viewport.h - thumb) * scroll / max);
		viewport.begin(g);
		try {
			int top = viewport.y - scroll;
			for (Entry entry : entries) {
				int rh = height(font, entry, col);
				// Only rows overlapping the viewport are drawn, but top advances for every row so
				// positions stay consistent.
				if (top + rh >= viewport.y && top < viewport.y + viewport.h) {
					g.textWithWordWrap(font, entry.label, x + 6, top, col - 10, 0xFF9BAEBA);
					g.textWithWordWrap(font, entry.label, x + col + gap + 6, top, col - 10, 0xFF9BAEBA);
					// Before and after start below the label's wrapped height plus 4 px.
					int lh = Math.max(font.split(entry.label, col - 10).size(), 1) * font.lineHeight + 4;
					g.textWithWordWrap(font, entry.before, x + 6, top + lh, col - 10, entry.color);
					g.textWithWordWrap(font, entry.after, x + col + gap + 6, top + lh, col - 10, entry.color);
					// The divider sits 6 px above the row's end, inside the 16 px padding that
					// height adds.
					DrmClientBridge.divide(g, x + 6, top + rh - 6, w - 24, false);
				}
				top += rh;
			}
		} finally {
			viewport.end(g);
		}
		if (max > 0)
			DrmClientBridge.scrollbar(g, x + w - 9, viewport.y, viewport.h, thumbY, thumb, dragging);
	}

	/**
	 * Row height is the label's lines plus the taller of before and after, each at least one line,
	 * plus 16 px; draw relies on this matching its own layout.
	 */
	private int height(Font font, Entry entry, int width) {
		return (Math.max(1, font.split(entry.label, width - 10).size())
				+ Math.max(1, Math.max(font.split(entry.before, width - 10).size(),
						font.split(entry.after, width - 10).size()))) * font.lineHeight + 16;
	}

	/**
	 * Only the rightmost 14 px of a scrollable viewport count; pressing on the thumb keeps the
	 * grab offset, elsewhere the thumb centres on the pointer and jumps there at once through
	 * drag.
	 */
	boolean click(double x, double y) {
		if (viewport == null || max == 0 || !viewport.contains(x, y)
				|| x < viewport.x + viewport.w - 14)
			return false;
		grab = y >= thumbY && y < thumbY + thumb ? (int) y - thumbY : thumb / 2;
		dragging = true;
		drag(y);
		return true;
	}

	void drag(double y) {
		if (dragging)
			scroll = (int) Math.max(0, Math.min(max, Math.round((y - viewport.y - grab)
					* max / Math.max(1, viewport.h - thumb))));
	}

	boolean scroll(double x, double y, double amount) {
		if (viewport == null || !viewport.contains(x, y))
			return false;
		// Each wheel event moves 30 px whatever its magnitude; a positive amount scrolls toward
		// the top.
		scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(amount) * 30));
		return true;
	}

	boolean dragging() {
		return dragging;
	}

	void release() {
		dragging = false;
	}
}
