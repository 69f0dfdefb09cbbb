package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.NpcDeathDrops;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.mixin.NpcTextSelection;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class NpcEditorScreen extends Screen {
	private NpcTextStyleFlyout textStyle;
	private final int entityId;
	private final UUID uuid;
	private long revision;
	private NpcSettings draft;
	private NpcSettings saved;
	private int dropIndex;
	private int dropScroll;
	private boolean inspectorActive;
	private NpcColorFlyout color;
	private final Map<Category, Button> categoryButtons = new EnumMap<>(Category.class);
	private Category category = Category.IDENTITY;
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	private final Map<String, String> fieldInitialValues = new HashMap<>();
	private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
	private final List<Label> labels = new ArrayList<>();
	private Object hover;
	private float zoom = 1F;
	private int logicalW = 960;
	private int logicalH = 540;
	private String status = "";
	private String loadedTemplate = "";
	private boolean previewDirty = true;
	private final NpcAppearancePreview candidatePreview = new NpcAppearancePreview();
	private NpcChoiceFlyout choice;
	private EditBox modalField;
	private boolean inventoryView;
	private NpcInventoryMenu inventorySlots;
	private NpcTextureFlyout textures;
	private String previewTexture = "";
	private boolean inventoryPending;
	private boolean inventoryResumePending;
	private boolean inventoryReopenQueued;
	private boolean inventoryWeapons;
	private Map<String, String> inventoryDraftFields = Map.of();
	private List<String> clips = List.of();
	private boolean requestPending;
	private long requestDeadline;
	private int coordinateEnd;

	private Map<String, String> pokemonCatalog = Map.of();
	private List<String> pokemonMatches = List.of();
	private int pokemonStride;

	private enum Category {
		ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT,
		COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
	}

	private record Label(int x, int y, String key, int maxWidth) {
		Label(int x, int y, String key) {
			this(x, y, key, 0);
		}
	}

	private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {
	}

	private final class IconButton extends Button {
		private final String icon;

		IconButton(int x, String icon, Component label, Button.OnPress action) {
			// Icon buttons sit in the top bar at y 16 and are always 20×20.
			super(x, 16, 20, 20, label, action, DEFAULT_NARRATION);
			this.icon = icon;
		}

		protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
			DrmClientBridge.icon(g, NpcEditorScreen.this.font, getX(), getY(), icon, getMessage().getString(), active,
					isHoveredOrFocused());
		}
	}

	private void addDrop(NpcDeathDrops.Rule rule) {
		// The rule list is capped at 32 entries. A full list only sets a status message.
		if (draft.deathDrops.rules.size() >= 32) {
			status = t("drops.full").getString();
			return;
		}
		draft.deathDrops.rules.add(rule);
		dropIndex = draft.deathDrops.rules.size() - 1;
		// The largest int asks for the furthest scroll, toward the newly selected last rule.
		dropScroll = Integer.MAX_VALUE;
		rebuild();
	}

	private static String key(Enum<?> value) {
		// Enum names are lower-cased with ROOT so translation keys do not depend on the locale.
		return value.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The width is the label plus 22, kept within 70..210. A 30 px label gets 70, 100 px gets 122
	 * and 300 px gets 210.
	 */
	private int buttonWidth(Component label) {
		return Math.min(210, Math.max(70, font.width(label) + 22));
	}

	private Button select(Component label, Button.OnPress action, int x, int y, int w) {
		return addRenderableWidget(NpcControls.choice(x, y, w, label, action));
	}

	private Button addFind(Component label, Button.OnPress action, int x, int y, int w) {
		Button b = addRenderableWidget(NpcControls.find(x, y, 24, label, action));
		return b;
	}

	private Button add(Component label, Button.OnPress action, int x, int y, int w) {
		return addRenderableWidget(NpcControls.button(x, y, Math.min(w, buttonWidth(label)), label, action));
	}

	private void colorSwatch(int x, int y, String id, IntSupplier value, IntConsumer change) {
		Button b = addRenderableWidget(NpcControls.swatch(x, y, value, t(id), v -> {
			if (capture()) {
				color = new NpcColorFlyout(value.getAsInt(), c -> {
					change.accept(c);
					rebuild();
				}, () -> color = null);
			}
		}));
		DrmClientBridge.hoverAdd(hover, x, y, b.getWidth(), 20, t("text.color_help").getString());
	}

	private Button styledField(String id, int x, int y, int width, String text, Supplier<JsonArray> ranges, Consumer<String> change, Consumer<JsonArray> styleChange) {
		labels.add(new Label(x, y - 12, id));
		NpcStyledField box = new NpcStyledField(font, x, y, width, 18, t(id), ranges);
		box.setMaxLength(64);
		box.setValue(text);
		box.setResponder(v -> previewDirty = true);
		fields.put(id, box);
		fieldInitialValues.put(id, text);
		setters.put(id, change);
		addRenderableWidget(box);
		int styleX = x + width + 6;
		Button style = add(t("text.style.short"), b -> {
			// Styling is not offered for empty text.
			if (capture() && !box.getValue().isEmpty()) {
				int cursor = box.getCursorPosition();
				// The anchor may lie before or after the cursor, so the two are ordered into start
				// and end.
				int anchor = ((NpcTextSelection) (Object) box).lorvifen$highlight();
				int start = Math.min(cursor, anchor);
				int end = Math.max(cursor, anchor);

				// Without a selection the style applies to the whole text.
				if (start == end) {
					start = 0;
					end = box.getValue().length();
				}
				textStyle = new NpcTextStyleFlyout(box.getValue(), start, end, ranges.get(),
						styles -> {
							styleChange.accept(styles);
							previewDirty = true;
						}, () -> textStyle = null);
			}
		}, styleX, y, 42);
		DrmClientBridge.hoverAdd(hover, styleX, y, style.getWidth(), 20, t("text.guide").getString());
		return style;
	}

	private void field(String id, int x, int y, int w, String text, int max, Consumer<String> setter) {
		labels.add(new Label(x, y - 12, id));
		NpcTextField box = new NpcTextField(font, x, y, w, 18, t(id));
		box.setMaxLength(max);
		box.setValue(text);
		box.setResponder(v -> previewDirty = true);
		fields.put(id, box);
		fieldInitialValues.put(id, text);
		setters.put(id, setter);
		addRenderableWidget(box);
		// Ids ending in .x, .y or .z share one coordinates help text. Numbered factory material
		// and job address ids share one key per prefix.
		DrmClientBridge.hoverAdd(hover, x, y - 12, w, 30,
				t(id.matches(".*\\.[xyz]$") ? "help.coordinates"
						: "help." + (id.startsWith("factory.material.count.") ? "factory.material.count"
						: id.startsWith("create_job.address.") ? "create_job.address" : id)).getString());
	}

	private void inlineField(String id, int x, int y, int labelWidth, int width, String value, int max, Consumer<String> setter) {
		field(id, x + labelWidth, y, width, value, max, setter);
		// Replaces the label that field() placed above the box with one to its left, limited to
		// labelWidth-6.
		labels.remove(labels.size() - 1);
		labels.add(new Label(x, y + 5, id, labelWidth - 6));
	}

	private void rotationField(String id, int x, int y, double value, Consumer<String> setter) {
		int valueWidth = 82;
		// The label takes the width left of the value box and button, clamped to 48..240. With
		// logicalW 960 and x 600 that is 960-38-600-82-26 = 214.
		int labelWidth = Math.min(240, Math.max(48,
				logicalW - 38 - x - valueWidth - 26));
		inlineField(id, x, y, labelWidth, valueWidth,
				String.format(Locale.ROOT, "%.1f", value), 8, setter);
		Component narration = Component.translatable(
				"lorvifen_npc.rotation.unify.row", t(id));
		Button button = addRenderableWidget(NpcControls.icon(
				x + labelWidth + valueWidth + 6, y - 1, 20,
				Component.literal("\u2261"), narration, b -> applyUnifiedRotation(id)));
		button.setHeight(20);
		DrmClientBridge.hoverAdd(hover, button.getX(), button.getY(), 20, 20,
				narration.getString());
	}

	private void applyUnifiedRotation(String source) {
		if (!capture()) {
			return;
		}
		double angle = switch (source) {
			case "bodyYaw" -> draft.bodyYaw;
			case "headYaw" -> draft.headYaw;
			case "headPitch" -> draft.headPitch;
			// Only these three ids are valid sources. Any other id passed to rotationField throws
			// here when its button is pressed.
			default -> throw new IllegalArgumentException(source);
		};
		// All three angles receive the source angle, so it must be finite and within ±90. Anything
		// else leaves the draft unchanged.
		if (!Double.isFinite(angle) || Math.abs(angle) > 90D) {
			status = t("rotation.unify.range").getString();
			return;
		}
		draft.bodyYaw = angle;
		draft.headYaw = angle;
		draft.headPitch = angle;
		rebuild();
	}

	private void coordinates(String prefix, int x, int y, int a, int b, int c, BiConsumer<Integer, Integer> setter) {
		String labelKey = prefix.equals("home") ? "coordinates.home"
				: prefix.startsWith("patrol") ? "coordinates.point"
				: prefix.equals("destination") || prefix.equals("job.output") ? "coordinates.destination" : "coordinates.target";
		labels.add(new Label(x, y + 5, labelKey));
		x += font.width(t(labelKey)) + 7;
		int[] values = {a, b, c};
		String[] axes = {"x", "y", "z"};

		for (int i = 0; i < 3; i++) {
			int axis = i;
			// Home axes become homeX/homeY/homeZ without a dot, so they get their own help keys
			// rather than the shared coordinates text.
			String id = prefix.equals("home")
					? "home" + axes[i].toUpperCase(Locale.ROOT)
					: prefix + "." + axes[i];
			field(id, x + 12, y, 48, values[i] + "", 9,
					v -> setter.accept(axis, Integer.parseInt(v)));
			labels.remove(labels.size() - 1);
			labels.add(new Label(x, y + 5, "coordinates." + axes[i]));
			x += 66;
		}

		// Records the right edge after three 66 px axis columns, so callers can place controls
		// after the row.
		coordinateEnd = x + 2;
	}

	private void motionPicker(Button anchor, String state) {
		if (!capture()) {
			return;
		}
		choice = NpcChoiceFlyout.animations(t("global.state." + state), anchor,
				draft.motionBindings.getOrDefault(state, ""), NpcGlobalClient.settings.motions, id -> {
					// An empty id clears the binding for this state instead of storing an empty
					// one.
					if (id.isEmpty()) {
						draft.motionBindings.remove(state);
					} else {
						draft.motionBindings.put(state, id);
					}

					rebuild();
				}, () -> choice = null, logicalW, logicalH);
	}

	private void clipField(String id, int x, int y, String value, Consumer<String> setter) {
		field(id, x, y, 282, value, 96, setter);
		add(t("choose"), b -> {
			if (capture()) {
				// Old clip results are cleared so the modal does not show a previous list.
				clips = List.of();
				showModal("clip:" + id);
			}

		}, x + 292, y, 80);
	}

	private int toggleGrid(int x, int y, ToggleSpec... specs) {
		int cell = 186;
		// Two columns are used only without the inspector, at zoom 0.7 or more, and when every
		// label plus 40 fits the 186 px cell.
		boolean paired = !inspectorActive && zoom >= .7F;

		for (ToggleSpec spec : specs) {
			paired &= font.width(t(spec.key())) + 40 <= cell;
		}

		int columns = paired ? 2 : 1;

		for (int i = 0; i < specs.length; i++) {
			ToggleSpec spec = specs[i];
			int xx = x + i % columns * 206;
			int yy = y + i / columns * 30;
			int w = paired ? cell : 300;
			addRenderableWidget(NpcControls.toggle(xx, yy, w, t(spec.key()), spec.value(), b -> {
				if (capture()) {
					spec.action().run();
					previewDirty = true;
				}
			}));
			DrmClientBridge.hoverAdd(hover, xx, yy, w, 20, t("help." + spec.key()).getString());
		}

		// Returns the y below the last row. For example, 5 toggles in 2 columns make 3 rows, so
		// y+90.
		return y + (specs.length + columns - 1) / columns * 30;
	}

	private void toggle(int x, int y, String id, BooleanSupplier value, Runnable action) {
		// Toggles right of the inspector edge stretch to logicalW-124. The others end at the
		// middle column, at most 300 wide.
		addRenderableWidget(NpcControls.toggle(x, y, x >= inspectorX() ? logicalW - 124 - x : Math.min(300, middleRight() - x), t(id), value, b -> {
			if (capture()) {
				action.run();
				previewDirty = true;
			}
		}));
		DrmClientBridge.hoverAdd(hover, x, y, x >= inspectorX() ? logicalW - 124 - x : Math.min(300, middleRight() - x), 20,
				t(id.matches(".*\\.[xyz]$") ? "help.coordinates" : "help." + id).getString());
	}

	private Button icon(int x, String icon, Component label, Button.OnPress action) {
		IconButton button = addRenderableWidget(new IconButton(x, icon, label, action));
		DrmClientBridge.hoverAdd(hover, x, 16, 20, 20, label.getString());
		return button;
	}

	private <E extends Enum<E>> void enumDropdown(Button anchor, String title, E[] values, E current,
			Consumer<E> setter) {
		if (!capture()) {
			return;
		}
		List<NpcChoiceFlyout.Choice> options = Arrays.stream(values)
				.map(v -> new NpcChoiceFlyout.Choice(v.name(), t(title + "." + key(v)))).toList();
		choice = new NpcChoiceFlyout(t(title), options, id -> {
			// Ids are matched by enum name. An unmatched id changes nothing but still rebuilds.
			for (E value : values) {
				if (value.name().equals(id)) {
					setter.accept(value);
				}
			}
			rebuild();
		}, () -> choice = null).dropdown(anchor, current.name());
	}

	private <E extends Enum<E>> void enumPicker(String title, E[] values, Consumer<E> setter) {
		if (!capture()) {
			return;
		}
		List<NpcChoiceFlyout.Choice> options = Arrays.stream(values)
				.map(v -> new NpcChoiceFlyout.Choice(v.name(), t(title + "." + key(v)))).toList();
		choice = new NpcChoiceFlyout(t(title), options, id -> {
			for (E v : values) {
				if (v.name().equals(id)) {
					setter.accept(v);
				}
			}
			rebuild();
		}, () -> choice = null);
	}

	private boolean pokemonAppearance() {
		return draft.modelKind == NpcSettings.ModelKind.MODDED && "cobblemon:pokemon".equals(draft.entityType);
	}

	private void pokemonPicker() {
		// Reading the species catalog may fail at runtime. The error is logged, a status is shown
		// and no modal opens.
		if (captureExcept("species") && pokemonAppearance()) {
			try {
				pokemonCatalog = NpcPokemonVisual.catalog();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
				LorvifenNpc.LOGGER.warn("Cannot read Cobblemon species catalog", error);
				status = t("model.pokemon_unavailable").getString();
				return;
			}
			showModal("pokemon_species");
		}
	}

	private void updatePokemonSearch() {
		// Matching is a case-insensitive substring search on display names. An empty query matches
		// every species.
		String query = modalField.getValue().strip().toLowerCase(Locale.ROOT);
		pokemonMatches = pokemonCatalog.entrySet().stream()
				.filter(entry -> entry.getValue().toLowerCase(Locale.ROOT).contains(query)).map(Map.Entry::getKey)
				.toList();
		pokemonStride = NpcLabelUi.stride(font, pokemonMatches.stream().map(pokemonCatalog::get).toList(),
				modalListWidth() - 24, 22);
	}

	private void entityPicker() {
		if (!capture()) {
			return;
		}
		ArrayList<NpcChoiceFlyout.Choice> rows = new ArrayList<>();
		for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
			EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
			// Miscellaneous entities are skipped, except Cobblemon's Pokémon; the NPC itself is never offered.
			if (type.getCategory() == MobCategory.MISC && !id.toString().equals("cobblemon:pokemon")
					|| id.toString().equals("lorvifen_npc:npc")) {
				continue;
			}
			rows.add(new NpcChoiceFlyout.Choice(id.toString(), Component.literal(id.toString())));
		}
		// Rows are sorted by id string so the list order does not depend on registry order.
		rows.sort(Comparator.comparing(NpcChoiceFlyout.Choice::id));
		choice = new NpcChoiceFlyout(t("model_kind.modded"), rows, selected -> {
			draft.entityType = selected;
			rebuild();
		}, () -> choice = null).preview((g, candidate, x, y, w, h) -> {
			// The preview draws a copy, so hovering candidates never changes the draft.
			NpcSettings value = draft.copy();
			value.modelKind = NpcSettings.ModelKind.MODDED;
			value.entityType = candidate;
			candidatePreview.draw(g, value, x, y, w, h);
		});
	}

	private void modelPicker(Button anchor) {
		if (!capture()) {
			return;
		}
		choice = new NpcChoiceFlyout(t("model_kind"),
				List.of(new NpcChoiceFlyout.Choice("HUMANOID", t("model_kind.humanoid"), true, t("model.humanoid_help")),
						new NpcChoiceFlyout.Choice("GECKO", t("model_kind.gecko"),
								DrmCapabilities.models() && GeckoLibCompat.isAvailable(), t("model.gecko_help")),
						new NpcChoiceFlyout.Choice("MODDED", t("model_kind.modded"))), id -> {
			draft.modelKind = NpcSettings.ModelKind.valueOf(id);
			// Switching to Gecko replaces the default texture with the slim Alex skin. Switching
			// back to humanoid with that skin restores the default, and custom textures are kept
			// either way.
			if (draft.modelKind == NpcSettings.ModelKind.GECKO && draft.texture.equals(new NpcSettings().texture)) {
				draft.texture = "minecraft:textures/entity/player/slim/alex.png";
			}
			if (draft.modelKind == NpcSettings.ModelKind.HUMANOID
					&& draft.texture.equals("minecraft:textures/entity/player/slim/alex.png")) {
				draft.texture = new NpcSettings().texture;
			}
			rebuild();
		}, () -> choice = null).dropdown(anchor, draft.modelKind.name());
	}

	private void schedulePicker() {
		if (!capture()) {
			return;
		}
		choice = new NpcChoiceFlyout(t("sleep_preset"),
				List.of(new NpcChoiceFlyout.Choice("night", t("sleep.night")),
						new NpcChoiceFlyout.Choice("day", t("sleep.day")),
						new NpcChoiceFlyout.Choice("custom", t("sleep.custom"))), id -> {
			if (id.equals("night")) {
				draft.sleepStart = 12542;
				draft.sleepEnd = 23460;
			} else if (id.equals("day")) {
				draft.sleepStart = 0;
				draft.sleepEnd = 12000;
			}
			rebuild();
		}, () -> choice = null);
	}

	private void assetPicker(String type) {
		if (capture()) {
			// The modal is opened before the asset request is sent, so the reply has a place to
			// show.
			showModal(type);
			send("model_assets", "");
		}
	}

	private void closeTextures() {
		if (textures != null) {
			textures.close();
			textures = null;
		}

		// Always clears the hovered texture preview, even when no flyout is open.
		previewTexture = "";
		previewDirty = true;
	}

	private void browseTextures() {
		if (capture()) {
			textures = new NpcTextureFlyout(font, draft.texture, id -> {
				previewTexture = id;
				previewDirty = true;
			}, id -> {
				// Only one texture change may be in flight. The current saved texture goes with it
				// as "original".
				if (!requestPending) {
					requestPending = true;
					JsonObject change = new JsonObject();
					change.addProperty("texture", id);
					change.addProperty("original", saved.texture);
					send("texture", change.toString());
				}
			}, this::closeTextures);
		}
	}

	/**
	 * While a resume is pending the open request is only queued. It is not sent twice.
	 */
	private void openInventory() {
		if (inventoryResumePending) {
			inventoryReopenQueued = true;
			return;
		}
		if (!inventoryView && !inventoryPending && !requestPending) {
			// Field text that differs from its initial value is captured before capture() runs.
			inventoryDraftFields = new LinkedHashMap<>();
			fields.forEach((id, box) -> {
				if (!box.getValue().equals(fieldInitialValues.get(id))) {
					inventoryDraftFields.put(id, box.getValue());
				}
			});
			// The snapshot is kept only when capture() returns false. On success it is dropped,
			// and the request is sent in both cases.
			if (capture()) {
				inventoryDraftFields = Map.of();
			}
			inventoryPending = true;
			status = t("inventory.opening").getString();
			send("inventory", "");
		}
	}

	NpcSettings inventorySettings() {
		return draft;
	}

	void inventoryView(boolean value) {
		inventoryView = value;
		// Leaving the inventory view drops the slot menu.
		if (!value) {
			inventorySlots = null;
		}
	}

	void inventorySlots(NpcInventoryMenu value) {
		inventorySlots = value;
		// The new menu starts in the weapon or regular view last chosen.
		value.weaponView(inventoryWeapons);
	}

	void inventoryPane(boolean weapons) {
		category = Category.INVENTORY;
		inventoryWeapons = weapons;
	}

	Boolean inventoryCategoryAt(double x, double y) {
		Button button = categoryButtons.get(Category.INVENTORY);
		// Mouse coordinates are divided by zoom to reach layout space. Null means the pointer is
		// off the inventory button.
		return button != null && button.isMouseOver(x / zoom, y / zoom)
				? Boolean.valueOf(inventoryWeapons) : null;
	}

	boolean weaponInventory() {
		return inventoryWeapons;
	}

	/**
	 * Setting requestPending also blocks openInventory and texture apply until it is cleared or
	 * the deadline passes, which is 10 000 ms from now.
	 */
	void beginInventoryResume() {
		inventoryResumePending = true;
		requestPending = true;
		requestDeadline = Util.getMillis() + 10_000L;
	}

	void copyEquipmentAndOpen() {
		send("equipment", "");
		openInventory();
	}

	public void inventoryOpened() {
		inventoryPending = false;
		status = "";
	}

	public boolean matches(NpcNetwork.Response packet) {
		// Both entity id and UUID must match, so a reused entity id cannot deliver another NPC's
		// reply.
		return packet.entityId() == entityId && packet.uuid().equals(uuid);
	}

	private void resumeInventory(NpcNetwork.Response packet) {
		JsonObject baseline = JsonParser.parseString(saved.toJson()).getAsJsonObject();
		JsonObject edits = JsonParser.parseString(draft.toJson()).getAsJsonObject();
		JsonObject latest = JsonParser.parseString(packet.data()).getAsJsonObject();
		saved = NpcSettings.fromJson(packet.data());
		// Local edits that differ from the last saved state (or all of them for a loaded template) win.
		for (Map.Entry<String, JsonElement> entry : edits.entrySet()) {
			if (!loadedTemplate.isEmpty()
					|| !entry.getValue().equals(baseline.get(entry.getKey()))) {
				latest.add(entry.getKey(), entry.getValue());
			}
		}
		try {
			draft = NpcSettings.fromJson(latest.toString());
			revision = packet.revision();
			status = "";
		} catch (IllegalArgumentException conflict) {
			status = t("error.conflict").getString();
		}
		readBed(packet.data());
		inventoryPending = false;
		previewDirty = true;
	}
}
