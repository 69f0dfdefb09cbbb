package net.lorvifen.npc.client;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.npc.NpcDrmBindings;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class NpcEditorScreen extends Screen {
	private Category category = Category.IDENTITY;
	private float zoom = 1f;
	private int logicalW = 960;
	private int logicalH = 540;
	private final NpcEditorLayout layout = new NpcEditorLayout();
	private int splitter;
	private String status = "";
	private String loadedTemplate = "";
	private final NpcAppearancePreview candidatePreview = new NpcAppearancePreview();

	private List<String> templates = List.of();
	private List<String> assets = List.of();
	private List<String> clips = List.of();
	private String identityPage = "info";
	private String presetCategory = "";
	private List<String> presets = List.of();
	private String selection = "";
	private int scroll;
	private boolean dragging;

	public record LoadBounds(
			int x, int y, int w, int h,
			int searchX, int searchY, int searchW,
			int listX, int listY, int listW, int listH,
			int primaryX, int cancelX, int footerY) {}

	private enum Category {
		ADDONS,
		IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
	}

	private NpcMappingList workList, houseList, relationList;
	private NpcMappingList pickerList;
	private NpcCategoryList categoryList;
	private int categoryScroll;
	private boolean categoryDragging;
	private NpcSettings draft;
	private boolean previewFollow = NpcPreviewPreferences.follow();
	private boolean previewDragging;
	private boolean previewHitbox = NpcPreviewPreferences.hitbox();
	private int cycleMaxScroll;
	private int sectionDrag;
	private NpcDrmBindings drmPickerTarget;
	private String drmDomain = "";
	private List<String> drmSources = List.of();
	private NpcDropInventoryGrid dropGrid;
	private NpcMappingList dropList;
	private NpcItemBrowser dropBrowser;
	private boolean inspectorActive;
	private boolean inspectorDragging;
	private int inspectorMax;
	private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean workPage;
	private boolean cycleDragging;
	private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
	private NpcFolderNavigation modalPath;
	private String modalFolder = "";
	private List<String> modalFileRows = List.of();
	private String modal = "";
	private NpcTextStyleFlyout textStyle;
	private NpcGreetingFlyout greetings;
	private NpcColorFlyout color;
	private NpcChoiceFlyout choice;
	private NpcTextureFlyout textures;

	private EditBox modalField;
	private LoadBounds bounds;
	private NpcSaveAsLayout saveBounds;
	private final List<Button> modalButtons = new ArrayList<>();

	private Map<String, String> pokemonCatalog = Map.of();
	private List<String> pokemonMatches = List.of();
	private int pokemonStride;

	private void openFolderNavigation() {
		modalPath = null;
		modalFolder = "";
		if (modelAssetModal() || teleporterModal()) {
			String current = teleporterModal() ? drmPickerTarget.teleporter
					: modal.equals("geometry") ? draft.geometry : draft.animation;
			List<String> catalog = teleporterModal() ? drmSources : assets;
			// The default Steve geometry and animation open at their parent folder even when they
			// are not in the catalog.
			if (catalog.contains(current) || current.equals("lorvifen_npc:geo/dnpc_default_steve_model.geo.json")
					|| current.equals("lorvifen_npc:animations/dnpc_default_steve_model.animation.json")) {
				modalFolder = NpcTexturePaths.parent(current);
			}
			modalPath = new NpcFolderNavigation(font, NpcTexturePaths::name, this::navigateModalFolder);
		}
		refreshModalFiles();
	}

	private void navigateModalFolder(String target) {
		// Reselecting the current folder is a no-op, so the search text and selection survive.
		if (target.equals(modalFolder)) return;
		modalFolder = target;
		scroll = 0;
		dragging = false;
		selection = "";
		modalField.setValue("");
		refreshModalFiles();
		refreshModalButtons();
		layoutModalPath();
	}

	private void layoutModalPath() {
		if (modalPath != null) modalPath.layout(bounds.searchX, bounds.searchY - modalPath.height() - 5,
				bounds.searchX + bounds.searchW, modalFolder);
	}

	private void refreshModalFiles() {
		if (modalPath == null) return;
		String query = modalField.getValue().strip().toLowerCase(Locale.ROOT);
		if (teleporterModal()) {
			// The "\0" none entry is taken out before folder grouping so it is never treated as a
			// path, and it is put back below.
			List<String> files = drmSources.stream().filter(id -> !id.equals("\0")).toList();
			ArrayList<String> rows = new ArrayList<>(NpcTexturePaths.entries(files, modalFolder, query));
			// "\0" is the "none" entry, placed right after the folders
			if (query.isEmpty() || t("drm.none").getString().toLowerCase(Locale.ROOT).contains(query)) {
				// This counts the leading folder rows; with no folders, or with no rows at all,
				// the none entry lands at index 0.
				int afterFolders = 0;
				while (afterFolders < rows.size() && NpcTexturePaths.isFolder(rows.get(afterFolders))) afterFolders++;
				rows.add(afterFolders, "\0");
			}
			modalFileRows = rows;
		} else {
			String suffix = modal.equals("geometry") ? ".geo.json" : ".animation.json";
			List<String> files = assets.stream().filter(id -> id.endsWith(suffix)).toList();
			modalFileRows = NpcTexturePaths.entries(files, modalFolder, query);
		}
	}

	private void showModal(String type) {
		modal = type;
		status = "";
		choice = null;
		modalButtons.clear();
		scroll = 0; selection = ""; dragging = false;
		saveBounds = exporting() ? NpcFlyoutUi.jsonSaveAsLayout(logicalW, logicalH) : null;
		// In save-as mode the list height, primaryX and cancelX are 0, because no list is drawn
		// while exporting.
		bounds = saveBounds == null ? NpcFlyoutUi.jsonLoadLayout(logicalW, logicalH)
			: new LoadBounds(saveBounds.x(), saveBounds.y(), saveBounds.width(), saveBounds.height(),
					saveBounds.nameX(), saveBounds.nameY(), saveBounds.nameWidth(),
					saveBounds.x() + 18, saveBounds.y() + 92,
					saveBounds.width() - 36, 0, 0, 0, saveBounds.footerY());
		modalField = new NpcTextField(font, bounds.searchX, bounds.searchY, bounds.searchW,
				exporting() ? saveBounds.nameHeight() : 18, t(exporting() ? "name" : "search"));
		if (!exporting()) modalField.setHint(t("search"));
		modalField.setMaxLength(64);
		modalField.setFocused(true);
		// Every edit resets scroll and selection, because row indices and matches change with the
		// query.
		modalField.setResponder(v -> { scroll = 0; selection = ""; if (modal.equals("pokemon_species")) updatePokemonSearch(); refreshModalFiles(); refreshModalButtons(); });
		openFolderNavigation();
		layoutModalPath();
		if (modal.equals("pokemon_species")) updatePokemonSearch();
		// Preset modals close through finishPresetModal instead of just clearing modal.
		Button cancel = NpcControls.button(0, bounds.footerY, 100, t("cancel"), b -> { if (modal.startsWith("preset_")) finishPresetModal(); else modal = ""; });
		Button primary = NpcControls.button(0, bounds.footerY, 120, t(exporting() ? "template_save" : "choose"), b -> applyModal());
		NpcControls.rightRow(bounds.x + bounds.w - (exporting() ? 18 : 16), primary, cancel);
		modalButtons.add(primary); modalButtons.add(cancel);
		refreshModalButtons();
	}

	private void resizeModal() {
		// Without an open modal there are no widgets to rebuild.
		if (modal.isEmpty() || modalField == null) return;
		String value = modalField.getValue();
		String selected = selection;
		String message = status;
		int offset = scroll;
		String folder = modalFolder;
		// showModal resets the search text, selection, scroll, status and folder, so they are
		// saved first and restored after the widgets are rebuilt at the new size.
		showModal(modal);
		// This must come after showModal, because openFolderNavigation picks a folder from the
		// current value and would override the saved one.
		modalFolder = folder;
		modalField.setValue(value);
		refreshModalFiles();
		layoutModalPath(); selection = selected; scroll = offset; status = message; refreshModalButtons();
	}

	private void refreshModalButtons() {
		if (modalButtons.isEmpty() || modalField == null) return;
		modalButtons.get(0).active = exporting() ? !modalField.getValue().isBlank() : !selection.isEmpty() && filtered().contains(selection);
	}

	private void applyModal() {
		// While browsing folders, only a file still present in the current rows can be applied;
		// folder rows and stale selections do nothing.
		if (modalPath != null && (NpcTexturePaths.isFolder(selection) || !modalFileRows.contains(selection))) return;
		if (modal.equals("pokemon_species")) {
			if (!pokemonMatches.contains(selection)) return;
			draft.species = selection;
			modal = "";
			rebuild();
			return;
		}
	    if (modal.equals("preset_export") || modal.equals("preset_load")) {
	        // Loading needs a selection; saving takes its name from the field instead.
	        if (!exporting() && selection.isEmpty()) return;
	        JsonObject body = new JsonObject();
	        body.addProperty("category", presetCategory);
	        body.addProperty("name", exporting() ? modalField.getValue() : selection);
	        if (exporting()) body.add("settings", JsonParser.parseString(draft.toJson()));
	        send(exporting() ? "preset_save" : "preset_load", body.toString());
	        return;
	    }
		if (modal.equals("export")) {
			JsonObject o = new JsonObject();
			o.addProperty("name", modalField.getValue());
			o.add("settings", JsonParser.parseString(draft.toJson()));
			// templateName is sent only when a template was loaded in this session.
			if (!loadedTemplate.isEmpty()) o.addProperty("templateName", loadedTemplate);
			send("export", o.toString());
			return;
		}
		// The export modes above do not need a selection; every mode below does.
		if (selection.isEmpty()) return;
		if (modal.equals("load")) send("load", selection);
		else if (modal.equals("drm_binding")) {
			// The "\0" none entry clears the binding by storing an empty id.
			String id = selection.equals("\0") ? "" : selection;
			// If the picker target has been detached meanwhile, the modal closes without writing
			// anything.
			if (!drmPickerAttached()) { modal = ""; return; }
			NpcDrmBindings binding = drmPickerTarget;
			switch (drmDomain) {
				case "dialogue" -> binding.dialogue = id;
				case "shop" -> binding.shop = id;
				default -> binding.teleporter = id;
			}
			// Only a non-blank binding sets drmScheduled; clearing one never resets it.
			if (!id.isBlank()) draft.drmScheduled = true;
			drmPickerTarget = null;
			modal = "";
			rebuild();
		} else {
			if (modal.equals("geometry")) draft.geometry = selection;
			else if (modal.equals("animation")) draft.animation = selection;
			else if (modal.startsWith("clip:")) { Consumer<String> setter = setters.get(modal.substring(5)); if (setter != null) setter.accept(selection); }
			modal = "";
			rebuild();
		}
	}

	private List<String> filtered() {
		if (modalPath != null) return modalFileRows;
		if (modal.equals("pokemon_species")) return pokemonMatches;
		List<String> base = modal.equals("drm_binding") ? drmSources : modal.equals("preset_load") ? presets : modal.equals("load") ? templates : modal.startsWith("clip:") ? clips : assets;
		String query = modalField.getValue().toLowerCase(Locale.ROOT);
		return base.stream().filter(s -> modalLabel(s).toLowerCase(Locale.ROOT).contains(query)).toList();
	}

	private String modalLabel(String id) {
		if (modalPath != null && !id.equals("\0")) return modalField.getValue().isBlank() || NpcTexturePaths.isFolder(id)
				? NpcTexturePaths.name(id) : id.substring(modalFolder.length());
		if (modal.equals("pokemon_species")) return pokemonCatalog.get(id);
		return id.equals("\0") ? t("drm.none").getString() : id;
	}

	private int modalListWidth() {
		// The geometry picker narrows the list by 220 to leave room for the 208-wide preview drawn
		// 8 past the list.
		return bounds.listW - (modal.equals("geometry") ? 220 : 0);
	}

	private int modalStride() {
		if (modal.equals("pokemon_species")) return pokemonStride;
		// Labels get 24 more pixels of inset when folder navigation is active.
		return NpcLabelUi.stride(font, filtered().stream().map(this::modalLabel).toList(),
				modalListWidth() - (modalPath == null ? 24 : 48), 22);
	}

	/**
	 * This is always at least 1, even when listH is 0 or smaller than the stride, so division and
	 * paging stay defined.
	 */
	private int rows() { return Math.max(1, bounds.listH / modalStride()); }

	private void renderModal(GuiGraphicsExtractor g, int mx, int my, float partial) {
		NpcFlyoutUi.begin(g, logicalW, logicalH);
		try {
			NpcFlyoutUi.drawPanel(g, bounds.x, bounds.y, bounds.w, bounds.h);
		g.centeredText(font, t(modal.equals("pokemon_species") ? "model.pokemon_picker" : modal.equals("drm_binding") ? "drm." + drmDomain : modal.startsWith("preset_") ? presetCategory.equals("day_cycle") ? exporting() ? "cycle.save" : "cycle.load" : exporting() ? "preset.save" : "preset.load" : exporting() ? "save_as" : modal.equals("load") ? "load" : "choose"), bounds.x + bounds.w / 2, bounds.y + 16, 0xFFFFFFFF);
		if (exporting()) g.text(font, t("name"), saveBounds.labelX(), saveBounds.labelY(), 0xFFBBC7D6, false);
		else if (modal.startsWith("preset_")) g.centeredText(font, Component.translatable("lorvifen_npc.preset.scope", t("category." + presetCategory)), bounds.x + bounds.w / 2, bounds.y + 38, 0xFFBBC7D6);
		if (modalPath != null) modalPath.render(g, mx, my, partial, true);
		modalField.extractRenderState(g, mx, my, partial);
		if (!exporting()) {
			List<String> list = filtered();
			int stride = modalStride();
			int visibleRows = Math.max(1, bounds.listH / stride);
			// Scroll is clamped to the range 0 through size minus visible. For example, 30 items
			// with 10 visible gives a maximum of 20.
			scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visibleRows)));
			g.enableScissor(bounds.listX, bounds.listY, bounds.listX + modalListWidth(), bounds.listY + bounds.listH);
			for (int i = scroll; i < Math.min(list.size(), scroll + visibleRows); i++) {
				int y = bounds.listY + (i - scroll) * stride;
				DrmClientBridge.row(g, bounds.listX, y, modalListWidth() - 10, stride - 1, list.get(i).equals(selection),
						mx >= bounds.listX && mx < bounds.listX + modalListWidth() - 10 && my >= y && my < y + stride - 1);
				if (modalPath != null && !list.get(i).equals("\0")) {
					String id = list.get(i);
					NpcFolderNavigation.entry(g, font, Component.literal(modalLabel(id)), bounds.listX, y, modalListWidth() - 10, NpcTexturePaths.isFolder(id));
				} else {
					NpcLabelUi.left(g, font, modalLabel(list.get(i)), bounds.listX + 7, y + 6, modalListWidth() - 24, 0xFFE0E6ED);
				}
			}
			if (list.isEmpty()) g.centeredText(font, t("empty"), bounds.listX + (modalListWidth() - 10) / 2, bounds.listY + 8, 0xFF9CAABD);
			g.disableScissor();
			if (list.size() > visibleRows) {
				// The thumb is at least 18 and at most listH-1. For example, listH 200 with 10 of
				// 40 visible gives 50.
				int thumb = Math.min(Math.max(1, bounds.listH - 1), Math.max(18, bounds.listH * visibleRows / list.size()));
				// The thumb position is proportional to scroll. For example, scroll 15 of a
				// maximum of 30 with a 50 thumb gives (200-50)*15/30 = 75.
				int y = bounds.listY + (bounds.listH - thumb) * scroll / (list.size() - visibleRows);
				DrmClientBridge.scrollbar(g, bounds.listX + modalListWidth() - 5, bounds.listY, bounds.listH, y, thumb, dragging);
			}
			if (modal.equals("geometry") && !selection.isEmpty()) {
				// The preview works on a copy so the candidate geometry never touches the draft
				// until it is applied.
				NpcSettings value = draft.copy();
				value.modelKind = NpcSettings.ModelKind.GECKO;
				value.geometry = selection;
				candidatePreview.draw(g, value, bounds.listX + modalListWidth() + 8, bounds.listY, 208, bounds.listH);
			}
		}
		// This runs every frame so the primary button follows list and selection changes.
		refreshModalButtons();
		for (Button b : modalButtons) b.extractRenderState(g, mx, my, partial);
		NpcLabelUi.left(g, font, status, bounds.x + 16, bounds.footerY - NpcLabelUi.height(font, status, bounds.w - 32) - 6, bounds.w - 32, 0xFFE9CD82);
		} finally { NpcFlyoutUi.end(g); }
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		NpcInput.doubleClick = doubleClick;
		double x = event.x();
		double y = event.y();
		int button = NpcInput.legacyButton(event.button());
		// Event coordinates are converted into the unscaled logical layout before any hit test.
		x /= zoom; y /= zoom;
		// An open flyout takes every click, checked in this fixed order, before any modal or
		// screen control.
		if (greetings != null) { greetings.click(x, y, button); return true; }
		if (textStyle != null) { textStyle.click(x, y, button); return true; }
		if (color != null) { color.click(x, y, button); return true; }
		if (textures != null) { textures.click(x, y, button); return true; }
		if (choice != null) { choice.click(x, y, button); return true; }
		if (!modal.isEmpty()) {
			if (modalPath != null && modalPath.click(x, y, button)) return true;
			if (modalField.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), doubleClick)) return true;
			for (Button b : modalButtons) if (b.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) return true;
			// With folder navigation, only the left button hits the list.
			if ((modalPath == null || button == 0) && !exporting() && y >= bounds.listY && y < bounds.listY + bounds.listH) {
				// The rightmost 10 pixels of the list are the scrollbar strip.
				if (x >= bounds.listX + modalListWidth() - 10 && x <= bounds.listX + modalListWidth()) {
					dragging = true; dragScroll(y);
				} else if (x >= bounds.listX && x < bounds.listX + modalListWidth() - 10) {
					int index = scroll + (int) (y - bounds.listY) / modalStride();
					List<String> list = filtered();
					if (index >= scroll && index < Math.min(list.size(), scroll + rows())) {
						// Rows are drawn one pixel shorter than the stride, so a click on that
						// last gap pixel is swallowed rather than opening a folder or selecting an
						// entry.
						if (modalPath != null && (int) (y - bounds.listY) % modalStride() == modalStride() - 1) return true;
						String id = list.get(index);
						if (modalPath != null && NpcTexturePaths.isFolder(id)) { navigateModalFolder(id); return true; }
						selection = id;
						refreshModalButtons();
					}
				}
			}
			// An open modal consumes every click, even one outside its panel.
			return true;
		}
		if (addon() != null && addon().modal()) { addon().click(x, y, button); return true; }
		// This consumes the click even when capture() refuses the drag.
		if (button == 0 && categoryList.scrollbar(x, y)) { if (capture()) { categoryDragging = true; categoryScroll = categoryList.dragged(y); rebuild(); } return true; }
		if (button == 0 && y >= 68 && y < logicalH - 28) {
			// The splitters grab within 4 pixels of a column edge. There is no right splitter on
			// the add-ons page.
			if (Math.abs(x - layout.left) <= 4) { splitter = 1; return true; }
			if (category != Category.ADDONS && Math.abs(x - layout.right) <= 4) { splitter = 2; return true; }
		}
			if (addon() != null && x >= middleLeft() && y >= 102) { addon().click(x, y, button); return true; }
		if (button == 0 && inspectorActive && inspectorMax > 0 && x >= logicalW - 30 && x < logicalW - 16 && y >= 96 && y < logicalH - 52) { inspectorDragging = true; dragInspector(y); return true; }
		if (button == 0 && category == Category.IDENTITY && identityPage.equals("messages") && x >= logicalW - 54 && x < logicalW - 38 && y >= 176 && y < 296) { sectionDrag = 6; dragSection(y); return true; }
		// The sectionDrag codes 20 to 23 map to the house, relation, work and picker lists in that
		// order.
		if (button == 0) for (int i = 0; i < 4; i++) { NpcMappingList list = switch (i) { case 0 -> houseList; case 1 -> relationList; case 2 -> workList; default -> pickerList; }; if (list != null && list.scrollbar(x, y)) { sectionDrag = 20 + i; dragSection(y); return true; } }
		if (button == 0 && dropList != null && dropList.scrollbar(x, y)) { sectionDrag = 2; dragSection(y); return true; }
		if (button == 0 && category == Category.DAY_CYCLE && workPage && x >= logicalW - 40 && x < logicalW - 24 && y >= 230 && y < 360) { sectionDrag = 3; dragSection(y); return true; }
		if (dropGrid != null && dropGrid.click(x, y, button)) return true;
		if (dropBrowser != null && dropBrowser.click(x, y, button)) return true;
			if (category == Category.HITBOX && previewHitbox && !previewFollow && hitboxAligned() && button == 0 && x >= middleLeft() && x < middleRight() && y >= 128 && y < logicalH - 82 && startHitboxDrag(x, y)) return true;
			if (!previewFollow && category != Category.ADDONS && category != Category.DAY_CYCLE && category != Category.RELATIONS && category != Category.DROPS && button == 0 && x >= middleLeft() && x < middleRight() && y >= 128 && y < logicalH - 82) { previewDragging = true; return true; }
		if (category == Category.DAY_CYCLE && cycleMaxScroll > 0 && x >= layout.right - 16 && x < layout.right && y >= 140 && y < 400) { cycleDragging = true; dragCycle(y); return true; }
		// A copy is iterated because a child's click handler may rebuild the children.
		for (GuiEventListener child : List.copyOf(children())) {
				// Inspector widgets that are hidden or scrolled outside the 96 to logicalH-52 band
				// cannot be clicked.
				if (child instanceof AbstractWidget w && inspectorWidgets.contains(w) && (!w.visible || y < 96 || y >= logicalH - 52)) continue;
				if (child.mouseClicked(new MouseButtonEvent(x, y, event.buttonInfo()), doubleClick)) { setFocused(child); if (button == 0) setDragging(true); return true; }
			}
		// A click on nothing clears keyboard focus.
		setFocused(null);
		return false;
	}

}
