/*
 * Holds the catalog row chosen for inspection and the server's detail response for it, builds a
 * preview entity from the response's settings and equipment, and draws it above a before/after
 * comparison. select resets the response, model and view only when the id changes, and accept
 * takes only responses for the current id. render calls load lazily, so the model is rebuilt only
 * when the response text or the client level changes. Mouse input goes first to the comparison's
 * scrollbar and then to the preview area, which rotates on drag and zooms on scroll.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcStackData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

final class NpcChangingInspector {
	private final NpcChangingComparison text = new NpcChangingComparison();
	private JsonObject row;
	private JsonObject response;
	private String id = "";
	/**
	 * Serialized response the current model was built from; an empty value forces load to rebuild.
	 */
	private String loaded = "";
	private String modelError = "";
	private LorvifenNpcEntity model;
	private NpcSettings settings;
	private NpcListViewport modelViewport;
	private float yaw = 205.0F;
	private float pitch = -5.0F;
	private float magnify = 1.0F;
	private boolean rotating;

	String id() {
		return id;
	}

	/**
	 * Choosing the row that is already selected only refreshes its data and keeps the response,
	 * model and camera.
	 */
	void select(JsonObject next) {
		String nextId = next.get("id").getAsString();
		if (!id.equals(nextId)) {
			id = nextId;
			response = null;
			model = null;
			settings = null;
			loaded = "";
			modelError = "";
			yaw = 205.0F;
			pitch = -5.0F;
			magnify = 1.0F;
			text.reset();
		}
		row = next;
	}

	/**
	 * Swaps in the latest copy of the selected row; if several rows share the id, the last one
	 * wins.
	 */
	void update(Collection<JsonObject> rows) {
		for (JsonObject next : rows)
			if (next.get("id").getAsString().equals(id))
				row = next;
	}

	/**
	 * Clearing loaded makes the next render rebuild the model from the new response.
	 */
	void accept(JsonObject value) {
		if (value.get("id").getAsString().equals(id)) {
			response = value;
			loaded = "";
			modelError = "";
			text.reset();
		}
	}

	private static Component t(String key, Object... args) {
		return NpcChangingPanel.t(key, args);
	}

	private static String number(double value) {
		return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
	}

	private void load() {
		if (response == null)
			return;
		// A model left over from another level is rebuilt for the current one.
		if (model != null && model.level() != Minecraft.getInstance().level)
			loaded = "";
		// The whole response text is the cache key, so any change in it rebuilds the model.
		String key = response.toString();
		if (loaded.equals(key))
			return;
		loaded = key;
		model = null;
		settings = null;
		if (!response.has("settings"))
			return;
		try {
			// Settings are parsed before the level check, so the comparison still gets them when
			// no level exists.
			settings = NpcSettings.fromJson(response.get("settings").toString());
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null)
				return;
			model = NpcPreviewEntity.create(mc.level);
			if (model == null)
				throw new IllegalArgumentException();
			// A copy with the name and bossbar switched off is applied, leaving the stored
			// settings as received for the comparison.
			NpcSettings visual = settings.copy();
			visual.showName = false;
			visual.bossbar = false;
			model.applySettings(visual);
			if (response.has("equipment"))
				for (JsonElement raw : response.getAsJsonArray("equipment")) {
					JsonObject item = raw.getAsJsonObject();
					model.setItemSlot(EquipmentSlot.valueOf(item.get("slot").getAsString()),
							NpcStackData.decode(item.get("stack").getAsString(), mc.level.registryAccess()));
				}
		} catch (RuntimeException | LinkageError error) {
			model = null;
			modelError = "preview_unavailable";
		}
	}

	void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, float zoom, int detailsY) {
		if (row == null) {
			g.textWithWordWrap(font, t("inspect_empty"), x + 8, y + 12, w / 2 - 32, 0xFF9BAEBA);
			// With nothing selected the comparison is emptied before drawing.
			text.prepare(null, null, null, "");
			text.draw(g, font, x, detailsY, w, y + h - detailsY);
			return;
		}
		load();
		Component name = Component.literal(row.get("name").getAsString());
		if (name.getString().isEmpty())
			name = t("unnamed");
		g.textWithWordWrap(font, name, x + 8, y + 4, w / 2 - 32, 0xFFE5EAF1);
		int fullWidth = w;
		// The preview takes the left half, while the comparison below uses the full width.
		w = w / 2 - 8;
		int titleH = font.split(name, w - 24).size() * font.lineHeight + 10;
		// Title and preview together fill a fixed 152 px block.
		int previewH = 152 - titleH;
		int top = y + titleH;
		modelViewport = new NpcListViewport(x + 8, top, w - 24, previewH);
		g.text(font, t("preview_title"), x + 8, top, 0xFF9DCAC3, false);
		if (model != null) {
			// The animation clock comes from wall time at one tick per 50 ms, so the preview
			// animates without the entity being ticked.
			model.tickCount = (int) (System.currentTimeMillis() / 50L);
			int px = x + 8;
			int py = top + 14;
			int pw = w - 24;
			int ph = previewH - 32;
			float asset = settings.nativeEntityModel ? 1.0F : settings.modelProfile.has("assetScale")
					? settings.modelProfile.get("assetScale").getAsFloat() : 1.0F;
			// The model is fitted to the box: with ph 100, a 2-block-high model and asset scale 1,
			// height allows 85 / 2 = 42.5; the floors of 0.5 and 0.6 stop very small boxes from
			// blowing the scale up.
			float fit = (float) (Math.min(ph * 0.85 / Math.max(0.5, model.getBbHeight() * asset),
					pw * 0.65 / Math.max(0.6, model.getBbWidth() * asset)) * magnify);
			int scale = Math.max(1, Math.round(fit * zoom));
			g.pose().pushMatrix();
			// Coordinates are multiplied by zoom while the pose is scaled by 1 / zoom, so the
			// entity lands in the same place but is drawn at zoom times finer units.
			g.pose().scale(1.0F / zoom, 1.0F / zoom);
			g.nextStratum();
			g.enableScissor(Math.round(px * zoom), Math.round(py * zoom),
					Math.round((px + pw) * zoom), Math.round((py + ph) * zoom));
			try {
				// Centred horizontally, with the feet at 93% of the box height.
				NpcPreview.draw(g, model, Math.round((px + pw / 2.0F) * zoom),
						Math.round((py + ph * 0.93F) * zoom), scale, yaw, pitch);
			} catch (RuntimeException | LinkageError error) {
				model = null;
				modelError = "preview_unavailable";
			} finally {
				// Restored in finally so a failed draw cannot leave the scissor or pose pushed.
				g.nextStratum();
				g.disableScissor();
				g.pose().popMatrix();
			}
		} else
			g.textWithWordWrap(font, t(response == null ? "preview_loading"
			: "reason." + (response.has("error") ? response.get("error").getAsString()
			: modelError.isEmpty() ? "preview_unavailable" : modelError)), x + 12, top + 40, w - 36, 0xFFE9CD82);
		g.text(font, t("preview_controls"), x + 8, top + previewH - 12, 0xFF8E9EA9, false);
		DrmClientBridge.divide(g, x + 8, top + previewH, w - 24, false);
		text.prepare(row, response, settings, modelError);
		text.draw(g, font, x, detailsY, fullWidth, y + h - detailsY);
	}

	boolean click(double x, double y, int button) {
		if (button != 0)
			return false;
		// The comparison's scrollbar is checked before the preview area.
		if (text.click(x, y))
			return true;
		if (modelViewport != null && modelViewport.contains(x, y)) {
			rotating = true;
			return true;
		}
		return false;
	}

	boolean dragging() {
		return rotating || text.dragging();
	}

	/**
	 * Yaw turns freely while pitch is held within plus or minus 75 degrees.
	 */
	void drag(double y, double dx, double dy) {
		if (rotating) {
			yaw += dx;
			pitch = (float) Math.max(-75.0, Math.min(75.0, pitch + dy));
		} else
			text.drag(y);
	}

	void release() {
		rotating = false;
		text.release();
	}

	boolean scroll(double x, double y, double amount) {
		if (modelViewport != null && modelViewport.contains(x, y)) {
			// Each unit of scroll changes magnification by 0.1, held between 0.1 and 3.
			magnify = (float) Math.max(0.1, Math.min(3.0, magnify + amount * 0.1));
			return true;
		}
		return text.scroll(x, y, amount);
	}
}
