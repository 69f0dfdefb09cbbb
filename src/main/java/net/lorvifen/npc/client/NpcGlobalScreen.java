/*
 * Draws the global settings editor in a logical 960 by 540 space scaled down by zoom, and
 * recreates every widget through init whenever its state changes. Edits stay local: draft for the
 * settings forms, raw for unparsable number text, and a copied motion for the poser. dirtyConfig
 * and dirtyMotion compare these with NpcGlobalClient.settings, and leave guards every navigation
 * with a two-step discard. save validates, then sends through send, which sets pending and a
 * ten-second deadline that tick expires. While a flyout, the category menu or a changing-panel
 * modal is open, input goes only to it and other widgets draw with the mouse moved off screen.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcGlobalSettings;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcRelationScore;
import net.lorvifen.npc.NpcRelations;
import net.lorvifen.npc.core.NpcRandomNames;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The global settings screen, opened by NpcGlobalClient on g_open and by NpcAdminScreen for the
 * sections it does not hold. One section is shown at a time. The poser edits one motion of the
 * library and saves it with global_motion, or removes it with global_remove. Bindings,
 * interaction, factions, names and display edit a draft of the settings that is saved with
 * global_config. Experimental holds the changing panel. Only one request is in flight at a time,
 * and its g_saved or g_error reply comes back through accept.
 */
public final class NpcGlobalScreen extends Screen {
    /**
     * Sections laid out as one form; their only splitter is the form bar, index 3, instead of the
     * left and right bars.
     */
    private static final List<String> FORMS = List.of("interaction", "factions", "names", "display");
    private final NpcGlobalLayout layout = new NpcGlobalLayout();
    private final NpcChangingPanel changing = new NpcChangingPanel();
    /** Text of number fields as typed, so an invalid entry survives a rebuild and blocks saving. */
    private final Map<String, String> raw = new HashMap<>();
    /**
     * Edits go to this copy; discard replaces it with a fresh copy of the client's settings.
     */
    private NpcGlobalSettings draft = NpcGlobalClient.settings.copy();
    private String section = "poser";
    private String motionId = "";
    /**
     * A copy of the library motion being edited, or a new unsaved one; null when the library is
     * empty.
     */
    private NpcMotion motion;
    /**
     * The selected frame object inside motion.frames, found again with indexOf.
     */
    private NpcMotion.Frame frame;
    private String part = "head";
    private String state = "idle";
    private String faction = "";
    private String factionInput = "";
    private boolean playing;
    /**
     * Playback tick, raised by one per tick while playing or while in bindings.
     */
    private float time;
    /**
     * Set in init to at most 1, so the layout shrinks on small windows but never grows on large
     * ones.
     */
    private float zoom = 1F;
    private int logicalW = 960;
    private int logicalH = 540;
    private int scroll;
    private int sideScroll;
    /**
     * Splitter being dragged: 0 none, 1 left bar, 2 right bar, 3 form bar; set from splitterAt on
     * click.
     */
    private int splitter;
    /**
     * Scrollbar being dragged: 0 none, 1 for list, 2 for side.
     */
    private int dragging;
    /**
     * Offset within the scrollbar where the drag began, passed back to dragged.
     */
    private int grab;
    private NpcMappingList list;
    private NpcMappingList side;
    private NpcSettingsForm form;
    /**
     * Hover controller from DrmClientBridge, created once and cleared on each init.
     */
    private Object hover;
    private NpcGlobalCategoryMenu categories;
    private NpcChoiceFlyout choice;
    private NpcGreetingFlyout greetings;
    private LorvifenNpcEntity preview;
    private Component status = Component.empty();
    /**
     * Empty when no unsaved warning is open.
     */
    private String discardAction = "";
    /**
     * Cleared by accept, or by tick once deadline, in epoch milliseconds, has passed.
     */
    private boolean pending;
    private long deadline;

    public NpcGlobalScreen() {
        super(Component.translatable("lorvifen_npc.global.title"));
        // Opens on the first motion of the library, if any; otherwise motion stays null and the
        // poser shows its empty text.
        NpcGlobalClient.settings.motions.keySet().stream().findFirst().ifPresent(this::loadMotion);
    }

    public static Component t(String key) {
        return Component.translatable("lorvifen_npc.global." + key);
    }

    /** Shows a section; world and players open the admin screen instead. */
    public void showSection(String next) {
        // Unknown sections, the current section and a refused leave are ignored; leave runs before
        // the world and players check, so edits are confirmed before the admin screen opens.
        if (!NpcGlobalCategoryMenu.SECTIONS.contains(next) || next.equals(section) || !leave("section:" + next)) return;
        if (next.equals("world") || next.equals("players")) {
            NpcAdminScreen.open(next.equals("world"), null);
            return;
        }
        section = next;
        scroll = 0;
        sideScroll = 0;
        playing = false;
        rebuild();
    }

    /** Handles g_saved and g_error. The settings themselves arrive before g_saved through g_end. */
    public void accept(NpcNetwork.Response response) {
        // Any reply ends the request; an error keeps the edits and rebuilds to show the status, a
        // success discards them so the draft is recopied from the settings that arrived.
        pending = false;
        if (response.action().equals("g_error")) {
            status = Component.translatable("lorvifen_npc.error." + response.info());
            rebuild();
            return;
        }
        status = Component.translatable("lorvifen_npc.message." + response.info());
        reload();
    }

    void namePoolSaved() {
        status = Component.translatable("lorvifen_npc.message.saved");
    }

    void changingUpdated() {
        if (section.equals("experimental")) rebuild();
    }

    void changingPreviewUpdated(JsonObject response) {
        changing.acceptPreview(response);
    }

    private void reload() {
        discard();
        rebuild();
    }

    /** Drops every unsaved edit: the draft, typed numbers and the motion, which falls back to the first one. */
    private void discard() {
        draft = NpcGlobalClient.settings.copy();
        raw.clear();
        // Clearing discardAction means the next unsaved warning starts over.
        discardAction = "";
        motion = null;
        // Keeps the edited motion when the library still has it, else falls back to the first one;
        // with an empty library motion stays null.
        if (NpcGlobalClient.settings.motions.containsKey(motionId)) loadMotion(motionId);
        else NpcGlobalClient.settings.motions.keySet().stream().findFirst().ifPresent(this::loadMotion);
    }

    private void loadMotion(String id) {
        motionId = id;
        // The copy is what gets edited, so dirtyMotion can compare it with the library entry; the
        // first frame becomes selected.
        motion = NpcGlobalClient.settings.motions.get(id).copy();
        frame = motion.frames.get(0);
        time = 0;
    }

    private static JsonObject config(NpcGlobalSettings settings) {
        JsonObject json = NpcMotion.JSON.toJsonTree(settings).getAsJsonObject();
        // The motion library, revision, schema, pose catalogue and background work are removed, so
        // they neither count as config edits nor go out with the config request.
        for (String key : List.of("motions", "revision", "schema", "poseCatalog", "backgroundWork")) json.remove(key);
        return json;
    }

    private boolean dirtyConfig() {
        // Comparing JSON trees makes any serialized field change count without relying on equals
        // in the settings classes; held invalid number text counts as dirty too.
        return !raw.isEmpty() || !config(draft).equals(config(NpcGlobalClient.settings));
    }

    private boolean dirtyMotion() {
        NpcMotion saved = NpcGlobalClient.settings.motions.get(motionId);
        // A motion missing from the library, new or copied, is always dirty; otherwise the two are
        // compared by their JSON text.
        return motion != null && (saved == null || !NpcMotion.JSON.toJson(saved).equals(NpcMotion.JSON.toJson(motion)));
    }

    /**
     * Leaving with unsaved edits takes two steps: the first try records the action and warns,
     * repeating the same action discards the edits.
     */
    private boolean leave(String action) {
        // While a request is in flight every navigation is refused.
        if (pending) return false;
        // Example: with a dirty draft, a click on Reset stores reset and warns; a second Reset
        // passes and, because discardAction is set, the edits are dropped, while a Load click in
        // between would warn again under refresh.
        if ((dirtyConfig() || dirtyMotion()) && !discardAction.equals(action)) {
            discardAction = action;
            status = t("unsaved");
            return false;
        }
        // discardAction is set only after a warning, so a leave without edits skips discard and
        // keeps the current motion.
        if (!discardAction.isEmpty()) discard();
        return true;
    }

    private void send(String action, String data) {
        // A call during a request returns without changing the status; otherwise pending stays set
        // until accept or the tick timeout.
        if (pending) return;
        pending = true;
        deadline = System.currentTimeMillis() + 10_000L;
        status = t("saving");
        NpcGlobalClient.send(action, NpcGlobalClient.settings.revision, data);
    }

    private void save() {
        if (section.equals("poser")) {
            if (motion == null) return;
            try {
                // The copy is validated and sent; an exception message becomes the
                // lorvifen_npc.error key shown as status.
                NpcMotion checked = motion.copy();
                checked.validate();
                send("motion", NpcMotion.JSON.toJson(checked));
            } catch (RuntimeException invalid) {
                status = Component.translatable("lorvifen_npc.error." + invalid.getMessage());
            }
            return;
        }
        // Experimental has nothing to save here; init also disables the Save icon for it.
        if (section.equals("experimental")) return;
        try {
            // Every text held in raw must parse, so one bad number field blocks saving with
            // error.invalid even though the draft still holds the last valid value.
            for (String value : raw.values()) Integer.parseInt(value.strip());
            draft.validate();
            send("config", config(draft).toString());
        } catch (NumberFormatException invalid) {
            status = Component.translatable("lorvifen_npc.error.invalid");
        } catch (RuntimeException invalid) {
            status = Component.translatable("lorvifen_npc.error." + invalid.getMessage());
        }
    }

    private void rebuild() {
        // init clears focus, so focus on the changing panel's search field is remembered and
        // restored, letting typing there continue across a rebuild.
        boolean searching = getFocused() != null && getFocused() == changing.searchField();
        init();
        if (searching) setFocused(changing.searchField());
    }

    @Override
    protected void init() {
        // Example: a 1280 by 720 window gives zoom 1 and a 1280 by 720 logical area; a 768 by 432
        // window gives zoom 0.8 and a logical area of 960 by 540.
        zoom = Math.min(1F, Math.min(width / 960F, height / 540F));
        logicalW = Math.round(width / zoom);
        logicalH = Math.round(height / zoom);
        layout.fit(logicalW, section.equals("bindings"));
        layout.fitForm(logicalW);
        // Every widget is recreated from the current fields, so rebuild is how a state change
        // reaches the screen; list, side and form are cleared so that old ones are not drawn.
        clearWidgets();
        setFocused(null);
        categories = null;
        list = null;
        side = null;
        form = null;
        if (hover == null) hover = DrmClientBridge.hoverController();
        DrmClientBridge.hoverClear(hover);
        // The bridge places the history buttons; the one at x 16 draws as BACK, the other as
        // FORWARD, and their navigation is gated by leave under history.
        DrmClientBridge.globalNavigation(this, (x, y, w, label, action) ->
                icon(x, x == 16 ? "BACK" : "FORWARD", Component.literal(label), action), () -> leave("history"));
        icon(68, "EDITORS", Component.translatable("lorvifen_npc.editors"), b -> {
            if (leave("editors")) DrmClientBridge.globalSelector();
        });
        icon(94, "CREATE_NEW", Component.translatable("lorvifen_npc.new"), b -> newMotion()).active = section.equals("poser");
        icon(120, "LOAD", Component.translatable("lorvifen_npc.load"), b -> {
            // Load calls NpcGlobalClient.openSection for this section once leave allows it.
            if (leave("refresh")) NpcGlobalClient.openSection(section);
        });
        icon(146, "SAVE", Component.translatable("lorvifen_npc.save"), b -> save()).active = !section.equals("experimental");
        icon(198, "RESET", Component.translatable("lorvifen_npc.reset"), b -> {
            if (leave("reset")) reload();
        });
        // The category button opens the menu by storing it in categories, which then takes all
        // input until its close callback sets it to null.
        addRenderableWidget(NpcGlobalCategoryMenu.button(font, logicalW, section, b -> categories =
                new NpcGlobalCategoryMenu(font, section, b, logicalH, zoom, this::showSection, () -> categories = null)));
        switch (section) {
            case "poser" -> buildPoser();
            case "bindings" -> buildBindings();
            case "experimental" -> changing.build(font, logicalW, logicalH, zoom, this::addRenderableWidget, this::rebuild);
            // Interaction, factions, names and display all go through buildForm.
            default -> buildForm();
        }
    }

    private Button icon(int x, String kind, Component label, Button.OnPress action) {
        Button b = new Button(x, 16, 20, 20, label, action, Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
                DrmClientBridge.icon(g, font, getX(), getY(), kind, getMessage().getString(), active, isHoveredOrFocused());
            }
        };
        DrmClientBridge.hoverAdd(hover, x, 16, 20, 20, label.getString());
        return addRenderableWidget(b);
    }

    private Button button(int x, int y, Component label, Button.OnPress action) {
        return addRenderableWidget(NpcControls.button(x, y, font.width(label) + 22, label, action));
    }

    private NpcTextField field(String key, int x, int y, int w, String value, int max, Consumer<String> setter) {
        NpcTextField box = addRenderableWidget(new NpcTextField(font, x, y, w, 18, t(key)));
        box.setMaxLength(max);
        box.setValue(value);
        box.setResponder(setter);
        return box;
    }

    /** A number field that writes parsable input through and keeps any other text in raw. */
    private void number(String key, String label, int value, IntConsumer setter) {
        // Example: typing 12a leaves the last valid value in the draft and stores 12a under key;
        // correcting it to 12 writes 12 and removes the key.
        form.number(t(label), raw.getOrDefault(key, Integer.toString(value)), 8, text -> {
            try {
                setter.accept(Integer.parseInt(text.strip()));
                raw.remove(key);
            } catch (NumberFormatException invalid) {
                raw.put(key, text);
            }
        }, (x, y, w, text, max, change) -> field(label, x, y, w, text, max, change));
    }

    private List<String> motionIds() {
        List<String> ids = new ArrayList<>(NpcGlobalClient.settings.motions.keySet());
        // A new or copied motion not yet in the library is appended so it shows and stays selected
        // in the list.
        if (motion != null && !ids.contains(motionId)) ids.add(motionId);
        return ids;
    }

    private Component motionLabel(String id) {
        // The motion being edited wins over the draft and library copies, so its label follows
        // unsaved name edits; none is the vanilla entry used by bindings.
        NpcMotion value = id.equals(motionId) && motion != null ? motion : draft.motions.get(id);
        if (value == null) value = NpcGlobalClient.settings.motions.get(id);
        return id.equals("none") ? t("vanilla") : value == null ? t("missing") : NpcPoseName.label(value);
    }

    private void buildPoser() {
        // The list hands back its clamped scroll, which is kept for the next rebuild.
        list = NpcMappingList.poses(font, 24, 98, layout.left - 54, logicalH - 190, zoom, scroll, motionIds(),
                this::motionLabel, () -> motionId, id -> {
                    if (!id.equals(motionId) && leave("motion:" + id)) {
                        loadMotion(id);
                        rebuild();
                    }
                }, this::addRenderableWidget);
        scroll = list.scroll;
        Button copy = button(24, logicalH - 78, t("copy"), b -> {
            NpcMotion next = motion.copy();
            next.id = UUID.randomUUID().toString();
            // Example: a 10-character name becomes name plus " +", a 47-character name gets a
            // 48-character copy ending in a space, and a 48-character name comes back unchanged
            // because the result is cut at 48.
            next.name = (motion.name + " +").substring(0, Math.min(48, motion.name.length() + 2));
            // The copy is built first but selected only once leave allows it; with its new random
            // id it is not in the library, so it stays dirty until saved.
            if (leave("copy")) select(next);
        });
        copy.active = motion != null;
        Button delete = button(NpcControls.after(copy), logicalH - 78, t("delete"), b -> {
            // A library motion is removed through a request; an unsaved one is dropped by reload,
            // which also discards every other unsaved edit and falls back to the first library
            // motion.
            if (NpcGlobalClient.settings.motions.containsKey(motionId)) send("remove", motionId);
            else {
                motion = null;
                reload();
            }
        });
        delete.active = motion != null && !pending;
        if (motion == null) return;
        int mx = layout.left + 12;
        int mw = layout.right - layout.left - 24;
        int rowY = logicalH - 104;
        int nameW = Math.max(60, mw - 250);
        field("motion.name", mx, rowY, nameW, motion.name, 48, v -> motion.name = v);
        field("motion.length", mx + nameW + 6, rowY, 44, Integer.toString(motion.length), 4, v -> {
            try {
                motion.length = Integer.parseInt(v.strip());
            } catch (NumberFormatException ignored) {
                // An unparsable length keeps the last one; the field shows what was typed.
            }
        });
        Button loop = addRenderableWidget(NpcControls.toggle(mx + nameW + 56, rowY - 1, 94, t("motion.loop"), () -> motion.loop,
                b -> motion.loop = !motion.loop));
        addRenderableWidget(NpcControls.toggle(NpcControls.after(loop), rowY - 1, 94, t("motion.slim"), () -> motion.slim,
                b -> motion.slim = !motion.slim));
        Button previous = button(mx, logicalH - 78, Component.literal("<"), b -> step(-1));
        Button next = button(NpcControls.after(previous), logicalH - 78, Component.literal(">"), b -> step(1));
        Button add = button(NpcControls.after(next), logicalH - 78, t("frame.add"), b -> addFrame());
        // A motion holds at most 64 frames, and the last remaining frame cannot be removed.
        add.active = motion.frames.size() < 64;
        Button remove = button(NpcControls.after(add), logicalH - 78, t("frame.remove"), b -> {
            int index = motion.frames.indexOf(frame);
            motion.frames.remove(frame);
            // After removal the previous frame is selected, or the new first frame when the first
            // was removed.
            frame = motion.frames.get(Math.max(0, index - 1));
            rebuild();
        });
        remove.active = motion.frames.size() > 1;
        button(NpcControls.after(remove), logicalH - 78, t(playing ? "pause" : "play"), b -> {
            playing = !playing;
            // Toggling play restarts playback time at the selected frame's tick.
            time = frame.tick;
            rebuild();
        });
        int ix = layout.right + 12;
        form = new NpcSettingsForm(font, ix, 98, logicalW - 24 - ix, this::addRenderableWidget);
        form.number(t("frame.tick"), Integer.toString(frame.tick), 4, v -> {
            try {
                int tick = Integer.parseInt(v.strip());
                // After a change the frames are re-sorted by tick, so step and addFrame can treat
                // list order as time order; the selected frame object stays selected at its new
                // place.
                if (motion.frames.stream().noneMatch(other -> other != frame && other.tick == tick)) {
                    frame.tick = tick;
                    motion.frames.sort((a, b) -> Integer.compare(a.tick, b.tick));
                }
            } catch (NumberFormatException ignored) {
                // Ticks must be unique whole numbers; anything else leaves the frame where it was.
            }
        }, (x, y, w, text, max, change) -> field("frame.tick", x, y, w, text, max, change));
        form.choice(t("frame.curve"), t("curve." + frame.curve.name().toLowerCase(Locale.ROOT)), 160, b -> {
            NpcMotion.Curve[] curves = NpcMotion.Curve.values();
            // Each click moves to the next curve and wraps after the last.
            frame.curve = curves[(frame.curve.ordinal() + 1) % curves.length];
            rebuild();
        });
        form.choice(t("frame.part"), t("part." + part), 160, b -> choice = new NpcChoiceFlyout(t("frame.part"),
                NpcMotion.PARTS.stream().map(id -> new NpcChoiceFlyout.Choice(id, t("part." + id))).toList(), id -> {
                    part = id;
                    rebuild();
                }, () -> choice = null).dropdown(b, part));
        // An unset part shows six zeros without adding an entry; the part's array is created only
        // when a slider moves.
        float[] values = frame.parts.getOrDefault(part, new float[6]);
        String[] axes = {"rotate_x", "rotate_y", "rotate_z", "move_x", "move_y", "move_z"};
        for (int i = 0; i < 6; i++) {
            int axis = i;
            // The form row gives only the label and position; the slider sits at its right edge,
            // rotation sliders get 180 and move sliders 16, and values are rounded to one decimal
            // place, so 12.34 becomes 12.3.
            form.number(t("axis." + axes[i]), "", 0, v -> {}, (x, y, w, text, max, change) -> addRenderableWidget(
                    new NpcPoseSlider(x + w - 112, y + 1, axis < 3 ? 180 : 16, values[axis], t("axis." + axes[axis]),
                            value -> frame.parts.computeIfAbsent(part, key -> new float[6])[axis] = Math.round(value * 10) / 10F)));
        }
        form.action(t("frame.clear_part"), b -> {
            frame.parts.remove(part);
            rebuild();
        });
    }

    private void select(NpcMotion next) {
        // select replaces motion without checking for edits; its callers run leave first.
        motion = next;
        motionId = next.id;
        frame = next.frames.get(0);
        time = 0;
        rebuild();
    }

    private void newMotion() {
        if (section.equals("poser") && leave("new")) select(new NpcMotion());
    }

    private void step(int direction) {
        int index = motion.frames.indexOf(frame) + direction;
        // floorMod wraps both ways: stepping back from the first of 5 frames selects the fifth.
        frame = motion.frames.get(Math.floorMod(index, motion.frames.size()));
        playing = false;
        rebuild();
    }

    /** Adds a key halfway to the next one (or to the end), holding the current frame's values. */
    private void addFrame() {
        int index = motion.frames.indexOf(frame);
        // Example: frames at 0 and 10 with the first selected add a frame at 5; frames at 4 and 5
        // give (4 + 5) / 2 = 4, the current tick, so nothing is added and an error shows.
        int end = index + 1 < motion.frames.size() ? motion.frames.get(index + 1).tick : motion.length;
        int tick = (frame.tick + end) / 2;
        if (tick == frame.tick) {
            status = Component.translatable("lorvifen_npc.error.motion_frame");
            return;
        }
        NpcMotion.Frame added = new NpcMotion.Frame();
        added.tick = tick;
        added.curve = frame.curve;
        // Part arrays are cloned, so moving the new frame's sliders does not change the old frame.
        frame.parts.forEach((id, values) -> added.parts.put(id, values.clone()));
        motion.frames.add(index + 1, added);
        frame = added;
        rebuild();
    }

    private void buildBindings() {
        // The left list picks an action state; the right list binds that state to a draft motion
        // or to none.
        list = NpcMappingList.actions(font, 24, 98, layout.left - 54, logicalH - 148, zoom, scroll, draft,
                () -> state, id -> {
                    state = id;
                    rebuild();
                }, this::addRenderableWidget);
        scroll = list.scroll;
        List<String> ids = new ArrayList<>();
        ids.add("none");
        ids.addAll(draft.motions.keySet());
        int mx = layout.left + 12;
        side = NpcMappingList.poses(font, mx, 98, layout.right - mx - 30, logicalH - 148, zoom, sideScroll, ids,
                this::motionLabel, () -> draft.bindings.getOrDefault(state, "none"), id -> {
                    // Choosing none removes the binding instead of storing none.
                    if (id.equals("none")) draft.bindings.remove(state);
                    else draft.bindings.put(state, id);
                    rebuild();
                }, this::addRenderableWidget);
        sideScroll = side.scroll;
    }

    private void buildForm() {
        int width = Math.min(logicalW - 60, 520);
        switch (section) {
            case "interaction" -> {
                form = new NpcSettingsForm(font, 24, 98, width, this::addRenderableWidget);
                form.toggle(t("interaction.enabled"), () -> draft.interaction.enabled,
                        b -> draft.interaction.enabled = !draft.interaction.enabled);
                form.toggle(t("interaction.messages"), () -> draft.interaction.messages,
                        b -> draft.interaction.messages = !draft.interaction.messages);
                form.toggle(t("interaction.sounds"), () -> draft.interaction.sounds,
                        b -> draft.interaction.sounds = !draft.interaction.sounds);
                // The flyout hands back rows that replace the draft's greetings.
                form.action(t("interaction.greetings"), b -> greetings = new NpcGreetingFlyout(draft.interaction.greetings,
                        rows -> {
                            draft.interaction.greetings = rows;
                            rebuild();
                        }, () -> greetings = null));
            }
            case "names" -> {
                form = new NpcSettingsForm(font, 24, 98, width, this::addRenderableWidget);
                form.toggle(t("names.spawn"), () -> draft.nameSpawn.enabled, b -> draft.nameSpawn.enabled = !draft.nameSpawn.enabled);
                form.choice(t("names.language"), NpcNamePoolScreen.languageLabel(draft.nameSpawn.language), 220, b -> {
                    List<String> ids = new ArrayList<>();
                    // The player-language option comes before the fixed languages.
                    ids.add(NpcRandomNames.SpawnPolicy.PLAYER_LANGUAGE);
                    ids.addAll(NpcRandomNames.LANGUAGES);
                    choice = new NpcChoiceFlyout(t("names.language"), ids.stream()
                            .map(id -> new NpcChoiceFlyout.Choice(id, NpcNamePoolScreen.languageLabel(id))).toList(), id -> {
                                draft.nameSpawn.language = id;
                                rebuild();
                            }, () -> choice = null).dropdown(b, draft.nameSpawn.language);
                });
                // The pool editor needs a concrete language, so "player" edits the pool of this
                // client's own locale.
                form.action(t("names.edit"), b -> minecraft.gui.setScreen(NpcNamePoolScreen.edit(this,
                        draft.nameSpawn.resolveLanguage(minecraft.options.languageCode))));
            }
            case "display" -> {
                form = new NpcSettingsForm(font, 24, 98, width, this::addRenderableWidget);
                number("actionDistance", "display.action_distance", draft.actionDistance, v -> draft.actionDistance = v);
                number("editDistance", "display.edit_distance", draft.editDistance, v -> draft.editDistance = v);
                number("nameDistance", "display.name_distance", draft.nameDistance, v -> draft.nameDistance = v);
                form.toggle(t("display.name_background"), () -> draft.nameBackground, b -> draft.nameBackground = !draft.nameBackground);
                form.toggle(t("display.force_nameplate"), () -> draft.forceNameplate, b -> draft.forceNameplate = !draft.forceNameplate);
            }
            default -> buildFactions();
        }
    }

    private void buildFactions() {
        // A faction that is gone from the draft, after removal or a discard, is replaced by the
        // first remaining one, or by none.
        if (!draft.factions.containsKey(faction)) faction = draft.factions.keySet().stream().findFirst().orElse("");
        int left = layout.form;
        list = NpcMappingList.poses(font, 24, 98, left - 54, logicalH - 222, zoom, scroll, new ArrayList<>(draft.factions.keySet()),
                Component::literal, () -> faction, id -> {
                    faction = id;
                    sideScroll = 0;
                    // Typed score text belongs to the previous faction, so it is dropped on a
                    // switch.
                    raw.keySet().removeIf(key -> key.startsWith("score."));
                    rebuild();
                }, this::addRenderableWidget);
        scroll = list.scroll;
        field("factions.name", 24, logicalH - 104, left - 48, factionInput, 40, v -> factionInput = v);
        Button add = button(24, logicalH - 78, t("factions.add"), b -> {
            String name = factionInput.strip();
            // Blank and duplicate names are ignored, and the Add button is disabled at 32
            // factions.
            if (name.isEmpty() || draft.factions.containsKey(name)) return;
            draft.factions.put(name, new LinkedHashMap<>());
            faction = name;
            factionInput = "";
            rebuild();
        });
        add.active = draft.factions.size() < 32;
        Button remove = button(NpcControls.after(add), logicalH - 78, t("factions.remove"), b -> {
            // Removing a faction also drops every other faction's attitude toward it and its
            // player relation, so no reference to it stays in the draft.
            draft.factions.remove(faction);
            draft.factions.values().forEach(relations -> relations.remove(faction));
            draft.playerRelations.remove(faction);
            faction = "";
            rebuild();
        });
        remove.active = !faction.isEmpty();
        if (faction.isEmpty()) return;
        int x = left + 12;
        int w = logicalW - 24 - x;
        Map<String, NpcRelations.Attitude> relations = draft.factions.get(faction);
        // The side list shows this faction's attitude toward every faction, itself included, and a
        // click changes that attitude.
        side = NpcMappingList.poses(font, x, 98, w - 18, Math.max(52, logicalH - 370), zoom, sideScroll,
                new ArrayList<>(draft.factions.keySet()), id -> Component.literal(id + ": ").append(relations.containsKey(id)
                        ? Component.translatable("lorvifen_npc.attitude." + relations.get(id).name().toLowerCase(Locale.ROOT))
                        : t("factions.unset")), () -> "", id -> {
                    // Cycles unset, friendly, neutral, hostile and back to unset.
                    NpcRelations.Attitude current = relations.get(id);
                    NpcRelations.Attitude[] values = NpcRelations.Attitude.values();
                    if (current == null) relations.put(id, values[0]);
                    else if (current.ordinal() + 1 < values.length) relations.put(id, values[current.ordinal() + 1]);
                    else relations.remove(id);
                    rebuild();
                }, this::addRenderableWidget);
        sideScroll = side.scroll;
        // The form starts below the side list, whose height is at least 52.
        form = new NpcSettingsForm(font, x, side.y + side.height + 8, w, this::addRenderableWidget);
        form.toggle(t("factions.players"), () -> draft.playerRelations.containsKey(faction), b -> {
            // The toggle adds a default NpcRelationScore or removes the existing one; either way
            // typed score text is dropped.
            if (draft.playerRelations.remove(faction) == null) draft.playerRelations.put(faction, new NpcRelationScore());
            raw.keySet().removeIf(key -> key.startsWith("score."));
            rebuild();
        });
        NpcRelationScore score = draft.playerRelations.get(faction);
        // Score fields appear only while players have a relation with this faction.
        if (score == null) return;
        number("score.initial", "factions.initial", score.initial, v -> score.initial = v);
        number("score.hostile", "factions.hostile", score.hostile, v -> score.hostile = v);
        number("score.friendly", "factions.friendly", score.friendly, v -> score.friendly = v);
        form.toggle(t("factions.death_penalty"), () -> score.deathPenaltyEnabled, b -> score.deathPenaltyEnabled = !score.deathPenaltyEnabled);
        number("score.deathPenalty", "factions.death_penalty_amount", score.deathPenalty, v -> score.deathPenalty = v);
    }

    @Override
    public void tick() {
        // The deadline clears pending when no reply comes, so the screen is usable again; a late
        // reply still goes through accept.
        if (pending && System.currentTimeMillis() > deadline) {
            pending = false;
            status = Component.translatable("lorvifen_npc.error.timeout");
        }
        if (section.equals("experimental")) changing.tick();
        // The poser plays only on request; the bindings preview always plays the bound motion.
        if (playing || section.equals("bindings")) time++;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing goes through leave like any navigation, so unsaved edits need a second Escape or
        // close.
        if (leave("close")) minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        // Clears the static preview fields, so no preview entity or motion stays set once the
        // screen is removed.
        NpcPoseModel.previewEntity = null;
        NpcPoseModel.previewMotion = null;
    }

    /**
     * Left empty: the whole panel is drawn in extractRenderState.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Mouse positions are moved into logical space to match the scaled pose.
        int x = (int) (mouseX / zoom);
        int y = (int) (mouseY / zoom);
        // With any overlay open, widgets get -1000 coordinates, so nothing under it is
        // highlighted.
        boolean overlay = choice != null || categories != null || greetings != null || changing.modal();
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        try {
            g.fill(0, 0, logicalW, logicalH, 0xF012151B);
            DrmClientBridge.panel(g, 6, 6, logicalW - 12, logicalH - 12);
            DrmClientBridge.divide(g, 16, 44, logicalW - 32, false);
            DrmClientBridge.divide(g, 24, 84, logicalW - 48, false);
            g.text(font, title, 236, 22, 0xFFE5EAF1, false);
            switch (section) {
                case "poser" -> renderPoser(g, x, y);
                case "bindings" -> {
                    splitters(g, x, y, overlay);
                    renderPreview(g, draft.motions.get(draft.bindings.getOrDefault(state, "none")),
                            layout.right + 12, 98, logicalW - 36 - layout.right, logicalH - 148);
                }
                case "experimental" -> changing.render(g, x, y);
                default -> {
                    if (section.equals("factions")) splitters(g, x, y, overlay);
                    else NpcLabelUi.left(g, font, t(section + ".help"), 580, 104, logicalW - 604, 0xFF8E9EA9);
                }
            }
            if (form != null) form.render(g);
            for (GuiEventListener child : children()) {
                if (child instanceof Renderable renderable) {
                    // Widgets are drawn here under the scaled pose with the same blocked
                    // coordinates; an open request blocks hover as well.
                    renderable.extractRenderState(g, overlay || pending ? -1000 : x, overlay || pending ? -1000 : y, partial);
                }
            }
            if (list != null) list.renderSections(g);
            if (side != null) side.renderSections(g);
            if (section.equals("experimental")) changing.renderFooter(g, status);
            else NpcLabelUi.left(g, font, status, 24, logicalH - 30, logicalW - 48, 0xFFE9CD82);
            if (section.equals("experimental")) changing.overlay(g, x, y);
            if (categories != null) categories.render(g, x, y);
            if (choice != null) choice.render(g, font, x, y, logicalW, logicalH);
            if (greetings != null) greetings.render(g, x, y, logicalW, logicalH);
            DrmClientBridge.hoverRender(hover, g, font, x, y, logicalW, logicalH, overlay);
            g.nextStratum();
        } finally {
            // Popping in finally keeps the pose stack balanced even when a draw call throws.
            g.pose().popMatrix();
        }
    }

    private void renderPoser(GuiGraphicsExtractor g, int x, int y) {
        splitters(g, x, y, choice != null || categories != null);
        if (motion == null) {
            NpcLabelUi.left(g, font, t("poser.empty"), layout.left + 12, 104, layout.right - layout.left - 24, 0xFFBEC9D6);
            return;
        }
        int index = motion.frames.indexOf(frame);
        // While playing, the shown tick is time modulo length + 1, so length 40 at time 95 shows
        // 13; paused, it shows the frame's tick.
        NpcLabelUi.left(g, font, t("frame.position").copy().append(" " + (index + 1) + " / " + motion.frames.size()
                + " · " + (playing ? Math.round(time) % (motion.length + 1) : frame.tick) + " / " + motion.length),
                layout.left + 12, 98, layout.right - layout.left - 24, 0xFF9DCAC3);
        renderPreview(g, motion, layout.left + 12, 112, layout.right - layout.left - 24, logicalH - 230);
    }

    /** Draws the preview entity playing motion, paused on the selected frame unless playing. */
    private void renderPreview(GuiGraphicsExtractor g, NpcMotion shown, int x, int y, int w, int h) {
        // The preview entity is made only once a level exists, and made again after a failed draw.
        if (preview == null && minecraft.level != null) preview = NpcPreviewEntity.create(minecraft.level);
        if (preview == null || h <= 0) return;
        NpcPoseModel.previewEntity = preview;
        NpcPoseModel.previewMotion = shown;
        // The motion being edited, while paused, shows its selected frame; any other motion wraps
        // time over length + 1 ticks, and no motion means tick 0.
        NpcPoseModel.previewTime = shown == null ? 0 : shown == motion && !playing ? frame.tick : time % (shown.length + 1);
        try {
            NpcPreview.drawInBounds(g, preview, x, y, w, h, 155.0F, -8.0F);
        } catch (RuntimeException | LinkageError failure) {
            preview = null;
            LorvifenNpc.LOGGER.warn("NPC pose preview failed", failure);
        }
    }

    private void splitters(GuiGraphicsExtractor g, int mx, int my, boolean blocked) {
        if (blocked) mx = my = -1000;
        boolean forms = FORMS.contains(section);
        // Form sections draw only bar 3; poser and bindings draw bars 1 and 2.
        for (int i = forms ? 3 : 1; i <= (forms ? 3 : 2); i++) {
            int x = i == 1 ? layout.left : i == 2 ? layout.right : layout.form;
            // A bar highlights when the mouse is within 4 px of it inside the list height, or
            // while it is being dragged.
            NpcSkin.resizeBar(g, x - 4, 98, 8, logicalH - 148, my >= 98 && my < logicalH - 50 && Math.abs(mx - x) <= 4, splitter == i);
        }
    }

    private int splitterAt(double x, double y) {
        if (y < 98 || y >= logicalH - 50) return 0;
        // Among the form sections only factions has a draggable bar.
        if (FORMS.contains(section)) return section.equals("factions") && Math.abs(x - layout.form) <= 4 ? 3 : 0;
        if (!section.equals("poser") && !section.equals("bindings")) return 0;
        return Math.abs(x - layout.left) <= 4 ? 1 : Math.abs(x - layout.right) <= 4 ? 2 : 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        NpcInput.doubleClick = doubleClick;
        int button = NpcInput.legacyButton(event.button());
        double x = event.x() / zoom;
        double y = event.y() / zoom;
        // Overlays are checked first and take every click; after them pending swallows the rest,
        // so a request in flight freezes the screen.
        if (categories != null) {
            categories.click(x, y, button);
            return true;
        }
        if (choice != null) {
            choice.click(x, y, button);
            return true;
        }
        if (greetings != null) {
            greetings.click(x, y, button);
            return true;
        }
        if (pending) return true;
        if (section.equals("experimental") && changing.modal()) return changing.click(x, y, button);
        // A splitter hit starts a drag, and the assignment inside the test stores which bar it
        // was.
        if (button == 0 && (splitter = splitterAt(x, y)) != 0) return true;
        for (NpcMappingList scrolled : new NpcMappingList[] {list, side}) {
            if (button == 0 && scrolled != null && scrolled.scrollbar(x, y)) {
                dragging = scrolled == list ? 1 : 2;
                grab = scrolled.grabOffset(y);
                return true;
            }
        }
        // Iterates a copy because a click handler may rebuild and replace the children; focus is
        // set only if the clicked widget survived.
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) {
                if (children().contains(child)) setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        setFocused(null);
        // A click on empty space clears focus; in experimental the panel also gets the click.
        return section.equals("experimental") && changing.click(x, y, button);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double x = event.x() / zoom;
        double y = event.y() / zoom;
        if (categories != null) {
            categories.drag(y);
            return true;
        }
        if (choice != null) {
            choice.drag(y);
            return true;
        }
        if (greetings != null) {
            greetings.drag(y);
            return true;
        }
        if (splitter != 0) {
            // Dragging a bar resizes the layout live; the layout is saved on release.
            if (splitter == 3) layout.dragForm(x, logicalW);
            else layout.drag(splitter, x, logicalW, section.equals("bindings"));
            rebuild();
            return true;
        }
        if (dragging != 0) {
            // The list computes its new offset from the pointer and the grab point.
            if (dragging == 1) scroll = list.dragged(y, grab);
            else sideScroll = side.dragged(y, grab);
            rebuild();
            return true;
        }
        if (section.equals("experimental") && changing.dragging()) {
            changing.drag(x, y, dx / zoom, dy / zoom);
            return true;
        }
        // Other drags go through the Screen handling in logical coordinates and deltas.
        return super.mouseDragged(NpcInput.click(x, y, NpcInput.legacyButton(event.button())), dx / zoom, dy / zoom);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // layout.save runs only when a splitter drag ends, once per drag instead of on every move.
        if (splitter != 0) layout.save();
        splitter = 0;
        dragging = 0;
        if (categories != null) {
            categories.release();
            return true;
        }
        if (choice != null) {
            choice.release();
            return true;
        }
        if (greetings != null) {
            greetings.release();
            return true;
        }
        if (section.equals("experimental")) changing.release();
        return super.mouseReleased(NpcInput.click(event.x() / zoom, event.y() / zoom, NpcInput.legacyButton(event.button())));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        double x = mouseX / zoom;
        double y = mouseY / zoom;
        if (categories != null) {
            categories.scroll(x, y, vertical);
            return true;
        }
        if (choice != null) {
            choice.scroll(vertical);
            return true;
        }
        if (greetings != null) {
            greetings.scroll(x, y, vertical);
            return true;
        }
        if (section.equals("experimental")) return changing.scroll(x, y, vertical);
        // Each wheel notch moves a list by 28 px; the list clamps the offset when it is rebuilt.
        if (list != null && list.contains(x, y)) scroll = Math.max(0, scroll - (int) Math.signum(vertical) * 28);
        else if (side != null && side.contains(x, y)) sideScroll = Math.max(0, sideScroll - (int) Math.signum(vertical) * 28);
        else return false;
        rebuild();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = NpcInput.legacyKey(event.key());
        int modifiers = NpcInput.legacyModifiers(event.modifiers());
        if (categories != null) {
            categories.key(key, event.keycode(), modifiers);
            return true;
        }
        if (choice != null) {
            choice.key(event);
            return true;
        }
        if (greetings != null) {
            greetings.key(key, event.keycode(), modifiers);
            return true;
        }
        // The changing panel sees keys first; Escape and Ctrl+S still apply when it does not take
        // them.
        if (section.equals("experimental") && changing.key(key)) return true;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        // Escape is checked before this, but leave refuses while a request is in flight, so the
        // screen stays open until the reply or the timeout.
        if (pending) return true;
        // Ctrl+S saves the current section.
        if (key == GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            save();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (categories != null) {
            categories.character(event.codepoint(), 0);
            return true;
        }
        if (choice != null) {
            choice.character(event.codepoint(), 0);
            return true;
        }
        if (greetings != null) {
            greetings.character(event.codepoint(), 0);
            return true;
        }
        // Typed characters are dropped while a request is in flight.
        return pending || super.charTyped(event);
    }
}
