/*
 * Edits a working copy of a greeting list inside a 640×402 panel, with checkable rows on the left
 * and the selected row's text, chance and sound settings on the right, or a searchable sound
 * picker in place of both. Any change of selection, mode, scroll or layout calls rebuild(), which
 * recreates every widget from the current fields; rebuildList() refreshes only the row list when
 * edits change row labels. Each text field's responder writes parsed values straight into the
 * selected greeting and flags the box invalid on failure, and capture() gates every action on
 * those flags and NpcGreeting.validate. render must run before click, scroll or drag, because the
 * first render builds the widgets and the viewport they use. The edited rows reach apply only
 * through the apply button.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.npc.NpcGreeting;
import net.lorvifen.npc.NpcProbability;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.lwjgl.glfw.GLFW;

/** Greeting editor flyout. */
final class NpcGreetingFlyout {
	private final Minecraft mc = Minecraft.getInstance();
	private final List<NpcGreeting> rows = new ArrayList<>();
	/**
	 * Rows ticked for removal; rebuild drops ticks for rows no longer present.
	 */
	private final NpcListSelection<NpcGreeting> checked = new NpcListSelection<>();
	private record Detail(Component label, int x, int y, int width) {}
	private final List<Detail> details = new ArrayList<>();
	private final List<Integer> dividers = new ArrayList<>();
	private Button playSound;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	/**
	 * Widgets belonging to a scrolling list; render clips them to the viewport and click ignores
	 * them outside it, compared by identity.
	 */
	private final Set<AbstractWidget> listWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Boxes are recreated on every rebuild, so this stable id is what lets invalid text carry over
	 * to the new box.
	 */
	private final Map<EditBox, String> fieldIds = new HashMap<>();
	/**
	 * Raw text of the boxes that were invalid at the last rebuild, keyed by field id.
	 */
	private Map<String, String> retainedInvalid = Map.of();
	private final Map<EditBox, Boolean> valid = new HashMap<>();
	private final Consumer<List<NpcGreeting>> apply;
	private final Runnable close;
	private final Object hover = DrmClientBridge.hoverController();
	private NpcListViewport viewport;
	private NpcGreeting selected;
	private boolean picking;
	private boolean dragging;
	/**
	 * Set by responders whose value appears in a row label, so render refreshes just the list and
	 * the focused field survives.
	 */
	private boolean listDirty;
	private int x;
	private int y;
	/**
	 * Scroll position in pixels, clamped to 0..maxScroll whenever a list is built;
	 * Integer.MAX_VALUE is used to jump to the end.
	 */
	private int offset;
	private int maxScroll;
	private int footerMessageWidth;
	private String search = "";
	/**
	 * Search text the sound list was last built for; render rebuilds when search differs from it.
	 */
	private String renderedSearch = "";
	private String status = "";
	private final List<Identifier> sounds = new ArrayList<>(BuiltInRegistries.SOUND_EVENT.keySet());

	NpcGreetingFlyout(List<NpcGreeting> original, Consumer<List<NpcGreeting>> apply, Runnable close) {
		// Deep copy each greeting so edits stay local until applied.
		for (NpcGreeting row : original) {
			rows.add(NpcSettings.GSON.fromJson(NpcSettings.GSON.toJson(row), NpcGreeting.class));
		}
		// A null selection means the detail pane is not built at all.
		selected = rows.isEmpty() ? null : rows.get(0);
		this.apply = apply;
		this.close = close;
		sounds.sort(Comparator.comparing(Identifier::toString));
	}

	private Component t(String id) {
		return NpcEditorScreen.t(id);
	}

	/**
	 * The "find" button gets a fixed width of 24; others fit their label plus 22 pixels, at least
	 * 40. Adding to widgets makes it drawn and clickable.
	 */
	private Button button(int xx, int yy, String id, Button.OnPress action) {
		Button b = id.equals("find")
			? NpcControls.find(xx, yy, 24, t(id), action)
			: NpcControls.button(xx, yy, Math.max(40, mc.font.width(t(id)) + 22), t(id), action);
		widgets.add(b);
		return b;
	}

	private EditBox field(
		String id,
		int xx,
		int yy,
		int width,
		String value,
		int max,
		Consumer<String> change
	) {
		NpcTextField b = new NpcTextField(mc.font, xx, yy, width, 18, Component.empty());
		b.setMaxLength(max);
		b.setValue(value);
		valid.put(b, true);
		// The responder runs change on each edit; a RuntimeException keeps the model at its last
		// good value and marks the box red and invalid. For example, typing "abc" in chance throws
		// from parseDouble and leaves selected.chance unchanged.
		b.setResponder(raw -> {
			try {
				change.accept(b.getValue());
				valid.put(b, true);
				b.setTextColor(0xFFE0E0E0);
			} catch (RuntimeException e) {
				valid.put(b, false);
				b.setTextColor(0xFFFF7777);
			}
		});
		fieldIds.put(b, id);
		// The responder is already attached here, so restoring retained text re-runs change and
		// the box comes back invalid and red.
		if (retainedInvalid.containsKey(id)) b.setValue(retainedInvalid.get(id));
		widgets.add(b);
		return b;
	}

	/** Checks that every field parses and the rows validate; sets the status message otherwise. */
	private boolean capture() {
		try {
			// A field still flagged invalid fails capture even when the rows themselves validate.
			if (valid.containsValue(false)) throw new IllegalArgumentException();
			NpcGreeting.validate(rows);
			status = "";
			return true;
		} catch (RuntimeException e) {
			status = t("interaction.invalid").getString();
			return false;
		}
	}

	/**
	 * Saves invalid raw text by field id, clears all widget and layout state, then builds either
	 * the picker or the editor.
	 */
	private void rebuild() {
		HashMap<String, String> raw = new HashMap<>();
		valid.forEach((box, isValid) -> {
			if (!isValid) raw.put(fieldIds.get(box), box.getValue());
		});
		retainedInvalid = raw;
		fieldIds.clear();
		widgets.clear();
		listWidgets.clear();
		valid.clear();
		details.clear();
		dividers.clear();
		playSound = null;
		DrmClientBridge.hoverClear(hover);
		checked.retain(rows);
		if (picking) {
			buildSounds();
			return;
		}

		Button add = button(x + 18, y + 44, "add", b -> {
			// The list holds at most 32 rows. A new row gets the chance left under 100, floored at
			// 0: rows at 60 and 30 give 10, rows summing to 120 give 0.
			if (capture() && rows.size() < 32) {
				selected = new NpcGreeting("", Math.max(0, 100 - rows.stream().mapToDouble(r -> r.chance).sum()));
				rows.add(selected);
				// rebuildList clamps this to maxScroll, which scrolls to the new last row.
				offset = Integer.MAX_VALUE;
				rebuild();
			}
		});
		add.active = rows.size() < 32;
		Button remove = button(NpcControls.after(add), y + 44, "cycle.remove", b -> {
			if (capture()) {
				checked.remove(rows);
				// Falls back to the first remaining row when the selected one was removed.
				if (!rows.contains(selected)) selected = rows.isEmpty() ? null : rows.get(0);
				rebuild();
			}
		});
		remove.active = !checked.empty();
		button(NpcControls.after(remove), y + 44, "probability.equal", b -> {
			if (capture()) {
				NpcProbability.equal(rows, (r, v) -> r.chance = v);
				rebuild();
			}
		}).active = !rows.isEmpty();
		widgets.add(NpcControls.checkbox(
			x + 18,
			y + 76,
			t("list.select_all"),
			() -> checked.all(rows),
			b -> {
				if (capture()) {
					checked.toggleAll(rows);
					rebuild();
				}
			}
		));
		rebuildList();

		if (selected != null) {
			int dx = x + 270;
			int dy = y + 82;
			dy = caption(dx, dy, "greetings.text", 348);
			field("text", dx, dy, 348, selected.text, 512, v -> {
				selected.text = v;
				// The text is part of the row label, so the list must be refreshed.
				listDirty = true;
			});
			dy += 28;
			dy = numberRow("chance", "greetings.chance", dx, dy, selected.chance + "", 7, v -> {
				double n = Double.parseDouble(v);
				// Double.parseDouble accepts "NaN" and "Infinity", which the finite check rejects
				// along with values outside 0..100.
				if (!Double.isFinite(n) || n < 0 || n > 100) throw new IllegalArgumentException();
				selected.chance = n;
				listDirty = true;
			});
			dividers.add(dy);
			dy += 12;
			// The sound label and the toggle are both vertically centred within a height derived
			// from the label wrapped at 122 pixels.
			int toggleHeight = rowHeight(t("interaction.sound"));
			details.add(new Detail(
				t("interaction.sound"),
				dx,
				dy + (toggleHeight - mc.font.split(t("interaction.sound"), 122).size() * mc.font.lineHeight) / 2,
				122
			));
			widgets.add(NpcControls.standaloneToggle(
				dx + 134,
				dy + (toggleHeight - 20) / 2,
				t("interaction.sound"),
				() -> selected.soundEnabled,
				b -> selected.soundEnabled = !selected.soundEnabled
			));
			dy += toggleHeight + 8;
			dy = caption(dx, dy, "interaction.sound_id", 348);
			field("sound", dx, dy, 348, selected.sound, 256, v -> {
				// An empty id is accepted, while any other text must parse as an Identifier.
				if (!v.isEmpty() && Identifier.tryParse(v) == null) throw new IllegalArgumentException();
				selected.sound = v;
				listDirty = true;
				// The restore in field can run this responder before playSound is created below,
				// hence the null check.
				if (playSound != null) playSound.active = !v.isBlank();
			});
			DrmClientBridge.hoverAdd(hover, dx, dy, 348, 20, t("interaction.sound_help").getString());
			dy += 28;
			Button find = button(dx, dy, "find", b -> {
				if (capture()) {
					picking = true;
					offset = 0;
					rebuild();
				}
			});
			playSound = button(NpcControls.after(find), dy, "interaction.preview", b -> {
				if (capture() && !selected.sound.isBlank()) {
					preview(selected.sound, selected.pitch, selected.volume);
				}
			});
			playSound.active = !selected.sound.isBlank();
			dy += 30;
			dy = numberRow("volume", "interaction.volume", dx, dy, selected.volume + "", 5, v -> {
				float n = Float.parseFloat(v);
				// Volume is limited to 0..4.
				if (!Float.isFinite(n) || n < 0 || n > 4) throw new IllegalArgumentException();
				selected.volume = n;
			});
			numberRow("pitch", "interaction.pitch", dx, dy, selected.pitch + "", 5, v -> {
				float n = Float.parseFloat(v);
				// Pitch is limited to 0.5..2.
				if (!Float.isFinite(n) || n < 0.5f || n > 2) throw new IllegalArgumentException();
				selected.pitch = n;
			});
		}

		// Both footer buttons start at x 0; rightRow then places them right-aligned ending at x +
		// 622.
		Button ok = button(0, y + 366, "apply", b -> {
			if (capture()) {
				apply.accept(rows);
				close.run();
			}
		});
		Button cancel = button(0, y + 366, "cancel", b -> close.run());
		NpcControls.rightRow(x + 622, ok, cancel);
		// The status message uses the space left of the apply button, at least 1 pixel.
		footerMessageWidth = Math.max(1, ok.getX() - x - 26);
	}

	/**
	 * Removes and recreates only the list widgets, leaving detail fields and their focus alone.
	 * Total row height fixes maxScroll, and only rows overlapping the viewport get widgets: ten
	 * 26-pixel rows give 260 against a 232-pixel viewport, so maxScroll is 28.
	 */
	private void rebuildList() {
		widgets.removeAll(listWidgets);
		listWidgets.clear();
		listDirty = false;
		viewport = new NpcListViewport(x + 18, y + 102, 220, 232);
		int top = 0;
		for (NpcGreeting row : rows) top += rowHeight(row);
		maxScroll = Math.max(0, top - viewport.h);
		offset = Math.max(0, Math.min(offset, maxScroll));
		top = 0;
		for (NpcGreeting row : rows) {
			int h = rowHeight(row);
			int yy = viewport.y + top - offset;
			top += h;
			// Skips rows lying entirely above or below the visible band.
			if (yy + h <= viewport.y || yy >= viewport.y + viewport.h) continue;
			Button box = NpcControls.checkbox(x + 18, yy, Component.literal(row.text), () -> checked.contains(row), v -> {
				if (capture()) {
					checked.toggle(row);
					rebuild();
				}
			});
			widgets.add(box);
			listWidgets.add(box);
			Component label = rowLabel(row);
			Button b = new Button(
				x + 42,
				yy,
				196,
				h - 2,
				label,
			v -> {
				if (capture()) {
					selected = row;
					rebuild();
				}
			},
				Supplier::get
			) {
				@Override
				protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
					// The highlight compares by identity with the selected greeting.
					DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(), selected == row, isHoveredOrFocused());
					g.textWithWordWrap(mc.font, label, getX() + 7, getY() + 6, getWidth() - 14, 0xFFE5EAF1);
				}
			};
			widgets.add(b);
			listWidgets.add(b);
		}
	}

	private int caption(int x, int y, String key, int width) {
		Component text = t(key);
		details.add(new Detail(text, x, y, width));
		// Returns the y just below the wrapped caption plus a 6-pixel gap.
		return y + mc.font.split(text, width).size() * mc.font.lineHeight + 6;
	}

	private int rowHeight(Component label) {
		// Label wrapped at 122 pixels plus 12 of padding, at least 24; two 9-pixel lines give 30.
		return Math.max(24, mc.font.split(label, 122).size() * mc.font.lineHeight + 12);
	}

	private int numberRow(String id, String label, int x, int y, String value, int max, Consumer<String> change) {
		Component text = t(label);
		int h = rowHeight(text);
		details.add(new Detail(
			text,
			x,
			y + (h - mc.font.split(text, 122).size() * mc.font.lineHeight) / 2,
			122
		));
		field(id, x + 134, y + (h - 20) / 2, 80, value, max, change);
		return y + h + 8;
	}

	private Component rowLabel(NpcGreeting row) {
		String text = row.text.isBlank()
			? (row.sound.isBlank() ? t("interaction.empty_row").getString() : row.sound)
			: row.text;
		// Shows the chance to two decimals, falling back to the sound id and then to a placeholder
		// when the text is blank; 12.5 with text "Hi" gives "12.50% · Hi".
		return Component.literal(String.format(java.util.Locale.ROOT, "%.2f%% · %s", row.chance, text));
	}

	private int rowHeight(NpcGreeting row) {
		// Row labels wrap at 182 pixels and rows are at least 26 high.
		return Math.max(26, mc.font.split(rowLabel(row), 182).size() * mc.font.lineHeight + 12);
	}

	private List<Identifier> filtered() {
		// Only the query is lowercased; identifier strings are matched as they are.
		return sounds.stream()
			.filter(id -> id.toString().contains(search.toLowerCase(java.util.Locale.ROOT)))
			.toList();
	}

	private void buildSounds() {
		renderedSearch = search;
		// This field must be the first widget added, since render reads it back as widgets.get(0)
		// when the search changes.
		EditBox query = field("search", x + 18, y + 44, 600, search, 256, v -> {
			search = v;
			offset = 0;
		});
		query.setHint(t("interaction.sound_search"));
		viewport = new NpcListViewport(x + 18, y + 80, 592, 264);
		List<Identifier> values = filtered();
		int total = values.stream().mapToInt(id -> soundHeight(id.toString())).sum();
		maxScroll = Math.max(0, total - viewport.h);
		offset = Math.max(0, Math.min(offset, maxScroll));
		int top = 0;
		for (Identifier value : values) {
			String id = value.toString();
			int h = soundHeight(id);
			int yy = viewport.y + top - offset;
			top += h;
			if (yy + h <= viewport.y || yy >= viewport.y + viewport.h) continue;
			Button b = new Button(
				x + 18,
				yy,
				592,
				h - 2,
				Component.literal(id),
			v -> {
				// The picker is reached only from the detail pane, so a row is selected here.
				selected.sound = id;
				selected.soundEnabled = true;
				picking = false;
				offset = 0;
				rebuild();
			},
				Supplier::get
			) {
				@Override
				protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
					DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(), selected.sound.equals(id), isHoveredOrFocused());
					g.textWithWordWrap(mc.font, getMessage(), getX() + 7, getY() + 6, getWidth() - 14, 0xFFE5EAF1);
				}
			};
			widgets.add(b);
			listWidgets.add(b);
		}
		button(x + 18, y + 366, "back", b -> {
			picking = false;
			offset = 0;
			rebuild();
		});
	}

	private int soundHeight(String id) {
		return Math.max(24, mc.font.split(Component.literal(id), 578).size() * mc.font.lineHeight + 12);
	}

	private void preview(String id, float pitch, float volume) {
		mc.getSoundManager().play(
			SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(Identifier.tryParse(id)), pitch, volume)
		);
	}

	void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
		// Centres the panel and rebuilds on the first call or whenever the screen size moves its
		// origin.
		int xx = (sw - 640) / 2;
		int yy = (sh - 402) / 2;
		if (widgets.isEmpty() || xx != x || yy != y) {
			x = xx;
			y = yy;
			rebuild();
		}
		if (!picking && listDirty) rebuildList();
		// Rebuild the sound list when the search changes, keeping the field's focus and cursor.
		if (picking && !renderedSearch.equals(search)) {
			EditBox input = (EditBox)widgets.get(0);
			boolean focus = input.isFocused();
			int cursor = input.getCursorPosition();
			rebuild();
			widgets.get(0).setFocused(focus);
			((EditBox)widgets.get(0)).setCursorPosition(Math.min(cursor, search.length()));
		}
		NpcFlyoutUi.begin(g, sw, sh);
		try {
			NpcFlyoutUi.drawPanel(g, x, y, 640, 402);
			g.centeredText(mc.font, t(picking ? "interaction.choose_sound" : "interaction.mapping"), x + 320, y + 14, -1);
			if (!picking) {
				DrmClientBridge.divide(g, x + 18, y + 72, 600, false);
				DrmClientBridge.divide(g, x + 252, y + 80, 256, true);
				DrmClientBridge.divide(g, x + 18, y + 348, 600, false);
				g.text(mc.font, t("list.select_all"), x + 44, y + 82, 0xFFBBC7D6, false);
				for (int top : dividers) DrmClientBridge.divide(g, x + 270, top, 348, false);
				for (Detail detail : details) {
					g.textWithWordWrap(mc.font, detail.label, detail.x, detail.y, detail.width, 0xFFBBC7D6);
				}
			}

			for (AbstractWidget w : widgets) {
				if (listWidgets.contains(w)) {
					viewport.begin(g);
					w.extractRenderState(g, mx, my, 0);
					viewport.end(g);
				}
				else w.extractRenderState(g, mx, my, 0);
			}
			if (maxScroll > 0) {
				// The thumb length is proportional to the visible share, at least 18 and at most h
				// − 1: with h 232 and maxScroll 28 it is 232·232/260 = 207.
				int thumb = Math.min(Math.max(1, viewport.h - 1), Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
				DrmClientBridge.scrollbar(g, viewport.x + viewport.w + 4, viewport.y, viewport.h,
					viewport.y + (viewport.h - thumb) * offset / maxScroll, thumb, dragging);
			}
			if (!status.isEmpty()) {
				g.textWithWordWrap(mc.font, Component.literal(status), x + 18, y + 367, footerMessageWidth, 0xFFFF8B8B);
			}
			DrmClientBridge.hoverRender(hover, g, mc.font, mx, my, sw, sh, false);
		}
		finally {
			NpcFlyoutUi.end(g);
		}
	}

	boolean click(double mx, double my, int button) {
		// An 18-pixel strip right of the viewport acts as the scrollbar and starts a drag.
		if (button == 0
			&& mx >= viewport.x + viewport.w
			&& mx < viewport.x + viewport.w + 18
			&& my >= viewport.y
			&& my < viewport.y + viewport.h
			&& maxScroll > 0) {
			dragging = true;
			drag(my);
			return true;
		}
		for (AbstractWidget w : widgets) w.setFocused(false);
		// A copy is iterated because a click handler may rebuild and replace widgets.
		for (AbstractWidget w : List.copyOf(widgets)) {
			if (listWidgets.contains(w) && !viewport.contains(mx, my)) continue;
			if (w.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick)) {
				// After a rebuild the clicked widget may be gone, so only a widget still present
				// takes focus.
				if (widgets.contains(w)) w.setFocused(true);
				return true;
			}
		}
		// Always reports the click as handled, including clicks that hit nothing.
		return true;
	}

	void scroll(double mx, double my, double amount) {
		if (!viewport.contains(mx, my) || !capture()) return;
		// Each wheel event moves 28 pixels by its sign only, and is refused while capture fails.
		offset = Math.max(0, Math.min(maxScroll, offset - (int)Math.signum(amount) * 28));
		rebuild();
	}

	void drag(double my) {
		if (!dragging || !capture()) return;
		int thumb = Math.min(Math.max(1, viewport.h - 1), Math.max(18, viewport.h * viewport.h / (viewport.h + maxScroll)));
		// Maps the pointer so the thumb's centre follows it: offset = (my − top − thumb/2) / (h −
		// thumb) × maxScroll, clamped.
		offset = Math.max(
			0,
			Math.min(
				maxScroll,
				(int)Math.round(
					(my - viewport.y - thumb / 2.0) / Math.max(1, viewport.h - thumb) * maxScroll
				)
			)
		);
		rebuild();
	}

	void release() {
		dragging = false;
	}

	void key(int key, int scan, int mods) {
		// Escape leaves the picker first, and closes the flyout only from the editor.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			if (picking) {
				picking = false;
				offset = 0;
				rebuild();
			}
			else close.run();
			return;
		}
		for (AbstractWidget w : List.copyOf(widgets)) {
			// Keys go only to focused widgets, over a copy since a key may trigger a rebuild.
			if (w.isFocused()) w.keyPressed(NpcInput.keyEvent(key, scan, mods));
		}
	}

	void character(int c, int mods) {
		for (AbstractWidget w : List.copyOf(widgets)) {
			if (w.isFocused()) w.charTyped(new CharacterEvent(c));
		}
	}
}
