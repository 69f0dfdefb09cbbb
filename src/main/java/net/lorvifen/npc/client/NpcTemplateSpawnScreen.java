/*
 * Shows a zoomed, searchable and scrollable list of the names in NpcCoreControls.templates, lets
 * the user pick one, and sends it as a spawn_template request. init picks a zoom, lays the panel
 * out on a logical canvas and builds the widgets. rebuildRows then recreates only the visible row
 * buttons whenever the query, scroll offset or status changes. Mouse positions are divided by zoom
 * before they reach widgets or hit tests, and rendering scales back up. The loading flag holds
 * until the first response. The pending flag runs from spawn until a response or a 10-second
 * timeout, and while it is set, input is swallowed and closing is blocked.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.lorvifen.npc.core.NpcQuickTemplateLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class NpcTemplateSpawnScreen extends Screen {
	private final Screen parent;
	private final List<Button> resultButtons = new ArrayList<>();
	private NpcEditorScreen.LoadBounds bounds;
	private EditBox search;
	private Button spawn;
	private String query = "", selected = "", info = "";
	private boolean loading = true, pending, dragging;
	private long deadline;
	private int offset, visible, grab, thumbY, thumbHeight;
	private float zoom = 1.0F;
	private int logicalW, logicalH;

	public NpcTemplateSpawnScreen(Screen parent) {
		super(tr("templates"));
		this.parent = parent;
	}

	private static Component tr(String key) {
		return Component.translatable("lorvifen_npc.utility." + key);
	}

	/**
	 * Matches case-insensitively as a substring, so an empty query keeps every template.
	 */
	private List<String> filtered() {
		String needle = query.toLowerCase(Locale.ROOT);
		return NpcCoreControls.templates.stream()
			.filter(s -> s.toLowerCase(Locale.ROOT).contains(needle))
			.toList();
	}

	public boolean isPauseScreen() { return false; }

	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {}

	/**
	 * Closing is refused while a spawn awaits its answer, so the status can still be shown here.
	 */
	public void onClose() { if (!pending) minecraft.gui.setScreen(parent); }

	@Override
	protected void init() {
		clearWidgets();
		resultButtons.clear();
		// Shrinks, but never enlarges, so that the logical canvas is at least 384 by 248. For
		// example, a 320x240 screen gives min(0.833, 0.968) = 0.833, which makes the logical
		// canvas 384x288.
		zoom = Math.min(1.0F, Math.min(width / 384.0F, height / 248.0F));
		logicalW = Math.round(width / zoom);
		logicalH = Math.round(height / zoom);
		NpcQuickTemplateLayout.Bounds laid = NpcQuickTemplateLayout.fit(logicalW, logicalH);
		bounds = new NpcEditorScreen.LoadBounds(laid.x(), laid.y(), laid.w(), laid.h(),
			laid.searchX(), laid.searchY(), laid.searchW(), laid.listX(), laid.listY(),
			laid.listW(), laid.listH(), laid.primaryX(), laid.cancelX(), laid.footerY());
		// Rows are 24 apart, a 20-high button plus a 4-pixel gap; a 130-high list fits 5 rows, and
		// at least one row is always kept.
		visible = Math.max(1, bounds.listH() / 24);
		search = new NpcTextField(font, bounds.searchX(), bounds.searchY(), bounds.searchW(), 18, tr("template_search"));
		search.setMaxLength(64);
		search.setValue(query);
		search.setHint(tr("template_search"));
		// The offset is reset because the new filter may leave far fewer entries than the old
		// scroll position expects.
		search.setResponder(value -> {
			query = value;
			offset = 0;
			rebuildRows();
		});
		addRenderableWidget(search);
		// spawn and search must exist before rebuildRows runs, because updateActions reads and
		// writes both.
		spawn = addRenderableWidget(NpcControls.button(bounds.primaryX(), bounds.footerY(), 130, tr("template_spawn"), b -> spawn()));
		Button cancel = addRenderableWidget(NpcControls.button(bounds.cancelX(), bounds.footerY(), 100, Component.translatable("lorvifen_npc.cancel"), b -> onClose()));
		NpcControls.rightRow(bounds.x() + bounds.w() - 16, spawn, cancel);
		rebuildRows();
		setInitialFocus(search);
	}

	private void rebuildRows() {
		for (Button w : resultButtons) removeWidget(w);
		resultButtons.clear();
		List<String> data = filtered();
		// Clamps the offset to the last full page: 12 matches with 5 visible and an offset of 10
		// becomes 7, and an empty list gives 0.
		offset = Math.max(0, Math.min(offset, Math.max(0, data.size() - visible)));
		// A selection hidden by the filter is dropped, so Enter cannot spawn something the user
		// cannot see.
		if (!data.contains(selected)) selected = "";
		for (int i = 0; i < visible && offset + i < data.size(); i++) {
			String name = data.get(offset + i);
			// The row is 12 narrower than the list, which leaves room for the scrollbar drawn 6
			// pixels from the list's right edge.
			Button row = new Button(bounds.listX(), bounds.listY() + i * 24, bounds.listW() - 12, 20,
				Component.literal(name), b -> {
					selected = name;
					updateActions();
				}, Supplier::get) {
					private final NpcCaptionUi caption = new NpcCaptionUi();
					@Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
						DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(),
							name.equals(NpcTemplateSpawnScreen.this.selected), active && isHoveredOrFocused());
						caption.draw(g, NpcTemplateSpawnScreen.this.font, getMessage(), getX() + 6, getY(), getWidth() - 12,
							getHeight(), active ? 0xFFE5EAF1 : 0xFF697480, mx, my, false);
					}
				};
			resultButtons.add(addRenderableWidget(row));
		}
		updateActions();
	}

	private void updateActions() {
		// Spawning needs the first response received, no request in flight, and a selection that
		// is still in the filtered list.
		spawn.active = !loading && !pending && !selected.isEmpty() && filtered().contains(selected);
		search.active = !pending;
		for (Button w : resultButtons) w.active = !pending;
	}

	private void spawn() {
		// Enter calls this directly, so the button's state is checked again here.
		if (!spawn.active) return;
		pending = true;
		info = "";
		// tick compares against this deadline and reports template_failed once it passes.
		deadline = System.currentTimeMillis() + 10_000L;
		updateActions();
		NpcCoreControls.send("spawn_template", selected);
	}

	/**
	 * Any status ends both the initial loading and a pending spawn. A non-empty status is used as
	 * a key suffix under lorvifen_npc.clip.
	 */
	public void response(String status) {
		loading = false;
		pending = false;
		info = status;
		rebuildRows();
	}

	public void tick() {
		// When the controls become unavailable the screen closes outright rather than returning to
		// the parent.
		if (!NpcCoreControls.available()) { minecraft.gui.setScreen(null); return; }
		if (pending && System.currentTimeMillis() > deadline) {
			pending = false;
			info = "template_failed";
			updateActions();
		}
	}

	/**
	 * Maps the thumb's top (the cursor minus grab) along the free track onto offsets 0..max. For
	 * example, with listY 60, listH 120, thumb 40, grab 20, max 10 and y 120, the result is (40 /
	 * 80) × 10 = 5. The 1.0 floor avoids dividing by zero when the thumb fills the track.
	 */
	private void drag(double y) {
		int max = Math.max(0, filtered().size() - visible);
		offset = Math.max(0, Math.min(max,
			(int)Math.round((y - bounds.listY() - grab) / Math.max(1.0, bounds.listH() - thumbHeight) * max)));
		rebuildRows();
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
		double lx = x / zoom, ly = y / zoom;
		if (pending) return true;
		// Only a left click in the 10-pixel strip at the list's right edge starts a drag, and only
		// when there is more than one page.
		if (button == 0 && filtered().size() > visible
			&& lx >= bounds.listX() + bounds.listW() - 10 && lx < bounds.listX() + bounds.listW()
			&& ly >= bounds.listY() && ly < bounds.listY() + bounds.listH()) {
			// A press on the thumb keeps the grabbed point under the cursor; elsewhere the thumb's
			// middle jumps to the cursor. thumbY and thumbHeight come from the last render.
			grab = ly >= thumbY && ly < thumbY + thumbHeight ? (int)ly - thumbY : thumbHeight / 2;
			dragging = true;
			drag(ly);
			return true;
		}
		// Widgets were placed in logical coordinates, so the click is passed on already divided by
		// zoom.
		return super.mouseClicked(NpcInput.click(x / zoom, y / zoom, button), doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
		// Once a drag has started it follows the cursor even outside the list.
		if (dragging) { drag(y / zoom); return true; }
		return super.mouseDragged(NpcInput.click(x / zoom, y / zoom, button), dx / zoom, dy / zoom);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
		// Any release ends a scrollbar drag, whichever button it is.
		dragging = false;
		return super.mouseReleased(NpcInput.click(x / zoom, y / zoom, button));
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double x, double y) {
		if (!pending && mx / zoom >= bounds.listX() && mx / zoom < bounds.listX() + bounds.listW()
			&& my / zoom >= bounds.listY() && my / zoom < bounds.listY() + bounds.listH()) {
			// A positive wheel value scrolls toward the top by one row; rebuildRows clamps the
			// result.
			offset -= (int)Math.signum(y);
			rebuildRows();
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = NpcInput.legacyKey(event.key()), scan = event.keycode(), mods = NpcInput.legacyModifiers(event.modifiers());
		// While a spawn is pending even Escape is ignored.
		if (pending) return true;
		if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
		if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
			List<String> rows = filtered();
			if (!rows.isEmpty()) {
				int index = rows.indexOf(selected);
				// With no selection the index is -1, so both Down and Up land on the first row.
				// Afterwards the offset shifts just enough to keep the selection visible.
				index = Math.max(0, Math.min(rows.size() - 1, index + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
				selected = rows.get(index);
				if (index < offset) offset = index;
				else if (index >= offset + visible) offset = index - visible + 1;
				rebuildRows();
			}
			return true;
		}
		if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) { spawn(); return true; }
		return super.keyPressed(NpcInput.keyEvent(key, scan, mods));
	}

	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		// Mouse coordinates are turned into logical ones to match the scaled pose.
		int lx = (int)(mx / zoom), ly = (int)(my / zoom);
		g.pose().pushMatrix();
		g.pose().scale(zoom, zoom);
		NpcFlyoutUi.begin(g, logicalW, logicalH);
		// The finally block ends the flyout and pops the matrix even if drawing throws.
		try {
		NpcFlyoutUi.drawPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
		g.text(font, getTitle(), bounds.x() + 16, bounds.y() + 14, 0xFFFFFFFF, false);
		// A non-empty status, including template_failed from the timeout, is shown via the
		// lorvifen_npc.clip keys.
		Component context = loading ? tr("template_loading") : info.isEmpty() ? tr("template_hint")
			: Component.translatable("lorvifen_npc.clip." + info);
		NpcLabelUi.left(g, font, context, bounds.x() + 16, bounds.y() + 36, bounds.w() - 32, 0xFFBBC7D6);
		if (!loading && filtered().isEmpty()) g.text(font, tr("template_empty"), bounds.listX() + 6, bounds.listY() + 8, 0xFFBBC7D6, false);
		int count = filtered().size();
		if (count > visible) {
			int track = bounds.listH();
			// The thumb's size follows the visible share of the list, with a minimum of 16. A 120
			// track with 5 of 20 rows visible gives 30, and the top then moves over 90 pixels as
			// the offset goes from 0 to 15. mouseClicked reuses these values.
			thumbHeight = Math.max(16, track * visible / count);
			thumbY = bounds.listY() + (track - thumbHeight) * offset / (count - visible);
			DrmClientBridge.scrollbar(g, bounds.listX() + bounds.listW() - 6, bounds.listY(), track,
				thumbY, thumbHeight, dragging);
		}
		super.extractRenderState(g, lx, ly, partial);
		} finally { NpcFlyoutUi.end(g); g.pose().popMatrix(); }
	}
}
