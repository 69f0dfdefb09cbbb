/*
 * Loads one language's name pool from the server as a text sent in begin, chunk and end packets,
 * then lists it filtered by a search query and split into pages. With no pick callback the user
 * can add, replace and remove names and save them as a list of edits measured against the loaded
 * list; with a callback, clicking a name hands it over and closes. Loading, saving and error state
 * are kept in fields that updateActions reads to enable controls, and that tick and the error and
 * end packets move on. While a load or save is pending, tick fails it once ten seconds pass.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcWire;
import net.lorvifen.npc.core.NpcNamePool;
import net.lorvifen.npc.core.NpcRandomNames;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

final class NpcNamePoolScreen extends Screen {
	/**
	 * Rows per page: 600 matches give (600 + 255) / 256 = 3 pages.
	 */
	private static final int PAGE_SIZE = 256;

	private final Screen parent;
	private final Consumer<String> pick;
	private final int entityId;
	private final UUID actor;
	private final List<Button> rowWidgets = new ArrayList<>();
	/**
	 * Keys are the loaded index as a decimal string ("0", "1", ...) or a negative string ("-1",
	 * "-2", ...) for names added here, and values are the names; insertion order puts loaded names
	 * first, then added ones.
	 */
	private final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
	/**
	 * The list as last loaded; changed and save compare entries against it index by index.
	 */
	private List<String> original = List.of();
	private List<String> filtered = List.of();
	private String language;
	private String query = "";
	private String selected = "";
	private String input = "";
	private String sample = "";
	private Component error = Component.empty();
	private boolean ready, loading, saving, dragging;
	/**
	 * revision comes from the begin packet, must match on every chunk and the end packet, and is
	 * sent back with a save; deadline is the wall-clock limit in milliseconds for the pending load
	 * or save.
	 */
	private long revision, deadline;
	private StringBuilder incoming;
	/**
	 * appended is decremented before each use, so added names get ids -1, -2, ... and never clash
	 * with loaded indices; expected is the declared character length of the incoming text.
	 */
	private int expected, appended, page, scroll, grab, x, y, w, h, listTop, listBottom, footer, logicalW, logicalH;
	private float zoom;
	private EditBox search, name;
	private Button languageButton, previous, next, add, replace, remove, generate, apply, cancel;
	private NpcMappingList list;
	private NpcChoiceFlyout languages;

	static NpcNamePoolScreen edit(NpcGlobalScreen parent, String language) {
		return new NpcNamePoolScreen(parent, language, -1, NpcNetwork.NONE, null);
	}

	static NpcNamePoolScreen pick(NpcEditorScreen parent, String language, int entityId, UUID actor, Consumer<String> pick) {
		return new NpcNamePoolScreen(parent, language, entityId, actor, pick);
	}

	private NpcNamePoolScreen(Screen parent, String language, int entityId, UUID actor, Consumer<String> pick) {
		super(text(pick == null ? "edit" : "pick"));
		this.parent = parent;
		this.language = language;
		this.entityId = entityId;
		this.actor = actor;
		this.pick = pick;
	}

	static Component text(String key) {
		return Component.translatable("lorvifen_npc.name_pool." + key);
	}

	static Component languageLabel(String id) {
		return "player".equals(id) ? text("player_language") : Component.translatable("lorvifen_npc.random_name.language." + id);
	}

	private static Component tr(String key) {
		return Component.translatable("lorvifen_npc." + key);
	}

	private boolean editing() {
		return pick == null;
	}

	@Override
	protected void init() {
		// Zoom never exceeds 1 and shrinks for windows below 960x540; layout then works in logical
		// units, e.g. an 800x450 window gives zoom 0.833 and a 960x540 logical area.
		zoom = Math.min(1F, Math.min(width / 960F, height / 540F));
		logicalW = Math.round(width / zoom);
		logicalH = Math.round(height / zoom);
		w = Math.min(660, logicalW - 32);
		h = editing() ? 480 : 400;
		x = (logicalW - w) / 2;
		y = (logicalH - h) / 2;
		footer = y + h - 34;
		listTop = y + 88;
		listBottom = footer - (editing() ? 111 : 32);
		// The list and row buttons are rebuilt by refresh below, so references from an earlier
		// layout are dropped.
		list = null;
		rowWidgets.clear();
		languages = null;
		int searchX = x + 16;
		if (!editing()) {
			// Wide enough for the longest language label plus 34; 128 only if there are no
			// languages.
			int languageWidth = NpcRandomNames.LANGUAGES.stream().mapToInt(id -> font.width(languageLabel(id)) + 34).max().orElse(128);
			languageButton = addRenderableWidget(NpcControls.choice(searchX, y + 39, languageWidth,
					languageLabel(language), this::openLanguages));
			searchX = NpcControls.after(languageButton);
		}
		search = addRenderableWidget(new NpcTextField(font, searchX, y + 40,
				x + w - 16 - searchX, 18, tr("search")));
		search.setMaxLength(64);
		search.setValue(query);
		search.setHint(tr("search"));
		// Every change of the query goes back to the first page and filters again.
		search.setResponder(value -> {
			query = value;
			page = 0;
			refresh();
		});
		previous = button(x + 16, listBottom + 5, tr("previous"), b -> turnPage(-1));
		next = button(NpcControls.after(previous), listBottom + 5, tr("next"), b -> turnPage(1));
		cancel = button(x, footer, tr("cancel"), b -> onClose());
		if (editing()) {
			buildEditControls();
			NpcControls.rightRow(x + w - 16, apply, cancel);
		} else {
			NpcControls.rightRow(x + w - 16, cancel);
		}
		// Refresh runs before any data arrives so the list exists for drawing; a fetch starts only
		// when nothing is loaded, loading or failed, so a re-layout keeps the current state.
		refresh();
		if (!ready && !loading && error.getString().isEmpty()) {
			request();
		}
		setInitialFocus(search);
	}

	private Button button(int left, int top, Component label, Button.OnPress action) {
		return addRenderableWidget(NpcControls.button(left, top, font.width(label) + 24,
				label, action));
	}

	private void buildEditControls() {
		name = addRenderableWidget(new NpcTextField(font, x + 16, footer - 69, w - 32,
				18, tr("name")));
		name.setMaxLength(64);
		name.setValue(input);
		name.setHint(tr("name"));
		name.setResponder(value -> {
			input = value;
			updateActions();
		});
		add = button(x + 16, footer - 44, tr("add"), b -> stageName(true));
		// Replace keeps the selected id, so a loaded name changed this way is saved as an edit of
		// its index.
		replace = button(NpcControls.after(add), footer - 44, text("replace"), b -> stageName(false));
		// Removing a loaded name leaves its index without a value, which save sends as an edit
		// with a null value.
		remove = button(NpcControls.after(replace), footer - 44, text("remove"), b -> {
			entries.remove(selected);
			selected = "";
			name.setValue("");
			refresh();
		});
		// The sample is drawn from the current entries, unsaved ones included, and is only shown
		// in the footer.
		generate = button(NpcControls.after(remove), footer - 44, tr("random_name.generate"), b ->
				sample = NpcRandomNames.choose(new ArrayList<>(entries.values()),
						ThreadLocalRandom.current()::nextInt));
		apply = button(x, footer, tr("apply"), b -> save());
	}

	private void openLanguages(Button anchor) {
		List<NpcChoiceFlyout.Choice> options = NpcRandomNames.LANGUAGES.stream()
				.map(id -> new NpcChoiceFlyout.Choice(id, languageLabel(id))).toList();
		languages = new NpcChoiceFlyout(tr("random_name.language"), options, id -> {
			// Picking the language already shown does nothing; another one discards the list and
			// loads again.
			if (!language.equals(id)) {
				language = id;
				languageButton.setMessage(languageLabel(id));
				request();
			}
		}, () -> languages = null).dropdown(anchor, language);
	}

	/**
	 * Resets every list and progress field before asking, so chunks of an earlier load cannot mix
	 * in; in edit mode the entity id is -1 and the actor NpcNetwork.NONE.
	 */
	private void request() {
		ready = false;
		loading = true;
		incoming = null;
		error = Component.empty();
		entries.clear();
		selected = "";
		page = 0;
		deadline = System.currentTimeMillis() + 10_000L;
		refresh();
		NpcGlobalClient.send("names_get", entityId, actor, 0L, language);
	}

	private void refresh() {
		// Case-insensitive substring match on the name; a blank query keeps every entry. The
		// filtered list holds keys, not names.
		String needle = query.strip().toLowerCase(Locale.ROOT);
		filtered = entries.entrySet().stream()
				.filter(e -> needle.isEmpty() || e.getValue().toLowerCase(Locale.ROOT).contains(needle))
				.map(Map.Entry::getKey).toList();
		showPage();
	}

	private int pageCount() {
		// At least one page even when nothing matches, so the page clamp below settles on 0.
		return Math.max(1, (filtered.size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private void turnPage(int step) {
		page += step;
		showPage();
	}

	private void showPage() {
		removeRows();
		// Keeps the page in range after a turn or a shrinking filter, e.g. page 2 with 300 matches
		// (2 pages) becomes page 1.
		page = Math.max(0, Math.min(pageCount() - 1, page));
		scroll = 0;
		int first = page * PAGE_SIZE;
		// Only the current page's slice of keys is passed; row buttons come back through addRow so
		// removeRows can drop them later.
		list = NpcMappingList.poses(font, x + 16, listTop, w - 48, listBottom - listTop, zoom, 0,
				filtered.subList(first, Math.min(filtered.size(), first + PAGE_SIZE)),
				id -> Component.literal(entries.get(id)), () -> selected, this::choose, this::addRow);
		updateActions();
	}

	private void removeRows() {
		rowWidgets.forEach(this::removeWidget);
		rowWidgets.clear();
	}

	private void addRow(Button button) {
		rowWidgets.add(addRenderableWidget(button));
	}

	/**
	 * The list may clamp the position, so the scroll offset is read back from it.
	 */
	private void scrollTo(int position) {
		removeRows();
		list.refreshWidgets(position, this::choose, this::addRow);
		scroll = list.scroll;
		updateActions();
	}

	private void choose(String id) {
		// Clicks do nothing until a pool is loaded and while a save is pending.
		if (!ready || saving) {
			return;
		}
		String value = entries.get(id);
		if (editing()) {
			selected = id;
			name.setValue(value);
		} else {
			// In pick mode the name goes to the callback and the screen closes.
			pick.accept(value);
			onClose();
			return;
		}
	}

	private void stageName(boolean adding) {
		try {
			// NpcNamePool.name checks the typed name; when it throws IllegalArgumentException,
			// entries stay unchanged and the invalid error shows.
			String value = NpcNamePool.name(name.getValue());
			String id = adding ? Integer.toString(--appended) : selected;
			entries.put(id, value);
			selected = id;
			name.setValue(value);
			error = Component.empty();
			refresh();
		} catch (IllegalArgumentException invalid) {
			error = tr("error.invalid");
		}
	}

	/**
	 * True when the count differs or any loaded index now holds another value or none; changing a
	 * name back to its loaded text counts as unchanged.
	 */
	private boolean changed() {
		if (entries.size() != original.size()) {
			return true;
		}
		for (int i = 0; i < original.size(); i++) {
			if (!original.get(i).equals(entries.get(Integer.toString(i)))) {
				return true;
			}
		}
		return false;
	}

	private void updateActions() {
		previous.visible = next.visible = pageCount() > 1;
		previous.active = !saving && page > 0;
		next.active = !saving && page + 1 < pageCount();
		cancel.active = !saving;
		if (languageButton != null) {
			languageButton.active = !loading;
		}
		search.active = !saving;
		if (editing()) {
			boolean editable = ready && !saving;
			name.active = editable;
			boolean filled = editable && !input.isBlank();
			add.active = filled;
			// Replace needs a selected entry and input that, stripped, differs from its current
			// value.
			replace.active = filled && entries.containsKey(selected)
					&& !input.strip().equals(entries.get(selected));
			remove.active = editable && entries.containsKey(selected);
			generate.active = editable && !entries.isEmpty();
			apply.active = editable && changed();
		}
		for (Button button : rowWidgets) {
			button.active = ready && !saving;
		}
	}

	/**
	 * Edits list each loaded index whose value differs (null when removed), then each added name
	 * with index -1 in insertion order; loaded [A, B] with "1" replaced by C and D added gives (1,
	 * C), (-1, D).
	 */
	private void save() {
		ArrayList<NpcNamePool.Edit> edits = new ArrayList<>();
		for (int i = 0; i < original.size(); i++) {
			String value = entries.get(Integer.toString(i));
			if (!original.get(i).equals(value)) {
				edits.add(new NpcNamePool.Edit(i, value));
			}
		}
		entries.forEach((id, value) -> {
			if (id.startsWith("-")) {
				edits.add(new NpcNamePool.Edit(-1, value));
			}
		});
		JsonObject payload = new JsonObject();
		payload.addProperty("language", language);
		payload.add("edits", NpcMotion.JSON.toJsonTree(edits));
		String json = payload.toString();
		try {
			// Packing only tests the payload size; its result is unused, and a RuntimeException
			// reports the size error without sending.
			NpcWire.pack(json);
			error = Component.empty();
			saving = true;
			deadline = System.currentTimeMillis() + 10_000L;
			updateActions();
			NpcGlobalClient.send("names_save", revision, json);
		} catch (RuntimeException invalid) {
			fail(text("size"));
		}
	}

	void receive(NpcNetwork.Response packet) {
		try {
			// Error packets are taken whatever their language but shown only while a load or save
			// is pending; "conflict" and "name_pool_size" get their own messages, other info picks
			// an error key.
			if (packet.action().equals("g_names_error")) {
				if (loading || saving) {
					fail(packet.info().equals("conflict") ? text("conflict")
							: packet.info().equals("name_pool_size") ? text("size")
							: tr("error." + packet.info()));
				}
				return;
			}
			// Every other packet must name the current language, so replies for a language
			// switched away from are dropped.
			if (!language.equals(packet.info())) {
				return;
			}
			// Only edit mode saves, and edit builds the screen with an NpcGlobalScreen parent;
			// saving is cleared first because onClose refuses while it is set.
			if (packet.action().equals("g_names_saved") && saving) {
				saving = false;
				((NpcGlobalScreen) parent).namePoolSaved();
				onClose();
			} else if (loading) {
				switch (packet.action()) {
					case "g_names_begin" -> {
						// A non-numeric length throws NumberFormatException, which the catch below
						// turns into the invalid error, as it does for a length outside 0 to
						// 1048576.
						expected = Integer.parseInt(packet.data());
						if (expected < 0 || expected > 1048576) {
							throw new IllegalArgumentException();
						}
						revision = packet.revision();
						incoming = new StringBuilder();
					}
					case "g_names_chunk" -> {
						// A chunk must follow a begin packet with the same revision and must not
						// take the text past its declared length.
						if (incoming == null || revision != packet.revision()
								|| incoming.length() + packet.data().length() > expected) {
							throw new IllegalArgumentException();
						}
						incoming.append(packet.data());
					}
					case "g_names_end" -> {
						// The end packet needs the text at exactly the declared length before it
						// is parsed and keyed by index.
						if (incoming == null || revision != packet.revision() || incoming.length() != expected) {
							throw new IllegalArgumentException();
						}
						original = NpcRandomNames.parsePool(incoming.toString());
						entries.clear();
						for (int i = 0; i < original.size(); i++) {
							entries.put(Integer.toString(i), original.get(i));
						}
						ready = true;
						loading = false;
						incoming = null;
						refresh();
					}
					default -> {
					}
				}
			}
		} catch (RuntimeException invalid) {
			// Any malformed packet aborts the pending load or save.
			fail(tr("error.invalid"));
		}
	}

	/**
	 * Clears the pending flags so tick stops checking the deadline; entries and selection stay as
	 * they are.
	 */
	private void fail(Component message) {
		error = message;
		saving = false;
		loading = false;
		incoming = null;
		updateActions();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closing, Escape included, is refused while a save is pending.
		if (!saving) {
			minecraft.gui.setScreen(parent);
		}
	}

	@Override
	public void tick() {
		// The parent keeps ticking behind this screen.
		parent.tick();
		if ((loading || saving) && System.currentTimeMillis() > deadline) {
			fail(tr("error.timeout"));
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
		// The parent draws with the mouse far off-screen so none of its widgets show hover.
		parent.extractRenderState(g, -1000, -1000, partial);
		g.pose().pushMatrix();
		g.pose().scale(zoom, zoom);
		NpcFlyoutUi.begin(g, logicalW, logicalH);
		try {
			NpcFlyoutUi.drawPanel(g, x, y, w, h);
			Component heading = editing()
					? title.copy().append(" / ").append(languageLabel(language)) : title;
			NpcLabelUi.left(g, font, heading, x + 16, y + 14, w - 32, 0xFFE5EAF1);
			Component status = loading ? tr("loading")
					: saving ? NpcGlobalScreen.t("saving")
					: !error.getString().isEmpty() ? error
					: filtered.isEmpty() ? text("empty") : Component.empty();
			NpcLabelUi.left(g, font, status, x + 16, y + 66, w - 32, 0xFFE9CD82);
			if (pageCount() > 1) {
				g.text(font, (page + 1) + " / " + pageCount(), NpcControls.after(next),
						listBottom + 11, 0xFFBBC7D6, false);
			}
			if (editing() && !sample.isEmpty()) {
				NpcLabelUi.left(g, font, Component.literal(sample), x + 16,
						footer - 17, apply.getX() - x - 28, 0xFF9DCAC3);
			}
			// While the flyout is open, the widgets below get an off-screen mouse so they show no
			// hover.
			super.extractRenderState(g, languages == null ? (int) (mx / zoom) : -1000,
					languages == null ? (int) (my / zoom) : -1000, partial);
			list.renderSections(g);
			if (languages != null) {
				languages.render(g, font, (int) (mx / zoom), (int) (my / zoom), logicalW, logicalH);
			}
		} finally {
			NpcFlyoutUi.end(g);
			g.pose().popMatrix();
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x();
		double my = event.y();
		int button = NpcInput.legacyButton(event.button());
		double lx = mx / zoom, ly = my / zoom;
		// An open flyout takes every click; a left click on the scrollbar starts a drag that keeps
		// its grab offset.
		if (languages != null) {
			languages.click(lx, ly, button);
		} else if (!saving && button == 0 && list.scrollbar(lx, ly)) {
			dragging = true;
			grab = list.grabOffset(ly);
			scrollTo(list.dragged(ly, grab));
		} else {
			return super.mouseClicked(NpcInput.click(lx, ly, button), doubleClick);
		}
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		double mx = event.x();
		double my = event.y();
		int button = NpcInput.legacyButton(event.button());
		if (languages != null) {
			languages.drag(my / zoom);
		} else if (dragging) {
			scrollTo(list.dragged(my / zoom, grab));
		} else {
			return super.mouseDragged(NpcInput.click(mx / zoom, my / zoom, button),
					dx / zoom, dy / zoom);
		}
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		double mx = event.x();
		double my = event.y();
		int button = NpcInput.legacyButton(event.button());
		dragging = false;
		if (languages != null) {
			languages.release();
			return true;
		}
		return super.mouseReleased(NpcInput.click(mx / zoom, my / zoom, button));
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double amount) {
		if (languages != null) {
			languages.scroll(amount);
		} else if (!saving && list.contains(mx / zoom, my / zoom)) {
			// Each wheel notch moves the list by 28 logical pixels, and only when the pointer is
			// over the list.
			scrollTo(scroll - (int) Math.signum(amount) * 28);
		}
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = NpcInput.legacyKey(event.key());
		if (languages != null) {
			languages.key(key);
			return true;
		}
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Typing is swallowed while the flyout is open.
		return languages != null || super.charTyped(event);
	}
}
