/*
 * Edits how an NPC is bound to a train. It copies saved trip settings into an editable draft and
 * shows four tabs: the binding fields, the board path, the exit path and the guide. A catalog
 * browser can replace the tabs while the user picks a row. Every lookup is a JSON query sent
 * through the parent editor's cookingRequest, and only one query may be in flight at a time. query
 * records a request id and the draft generation and sets pending. acceptPacket routes reply
 * packets to the static active screen, and receive applies only the reply that matches. init
 * rebuilds all widgets from fields such as tab, catalog, pending and error, so state changes end
 * by calling init. Confirm sends the whole draft and hands the returned settings to the apply
 * callback.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainBindingDraft;
import net.lorvifen.npc.core.NpcTrainTimetableSummary;
import net.lorvifen.npc.core.NpcTrainTripSettings;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

final class NpcTrainBindingScreen extends Screen {
    /**
     * The one screen that acceptPacket delivers replies to. The constructor sets it, and clear()
     * or onClose resets it, onClose only while it still points to this screen.
     */
    private static NpcTrainBindingScreen active;
    private final NpcEditorScreen parent;
    private final int entity;
    private final UUID npc;
    /**
     * NPC revision captured when the editor opened; receive reports a conflict for any reply whose
     * revision differs.
     */
    private final long revision;
    private final String action;
    private final Consumer<NpcTrainTripSettings> apply;
    private final NpcTrainBindingDraft draft;
    /**
     * x, y, w, h, body and footer are in logical coordinates, which are screen pixels divided by
     * zoom. body is the top of the tab content and footer is the row of the main buttons.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int body;
    private int footer;
    /**
     * Scroll offset of the current list, kept in a field because init recreates the list on every
     * rebuild.
     */
    private int scroll;
    private int grab;
    /**
     * Index of the selected point in the current path, or -1 for none; replace, delete, up and
     * down all act on it.
     */
    private int pathIndex = -1;
    /**
     * Paging cursor sent with catalog requests. previous stacks the cursors of earlier pages for
     * the Previous button, and next is the following page's cursor from the last reply, negative
     * when there is none.
     */
    private int cursor;
    private int next = -1;
    private final List<Integer> dividers = new ArrayList<>();
    private float zoom;
    private boolean dragging;
    /**
     * True from query until a matching reply, fail, timeout or cancel; while set, query is a no-op
     * and init disables every widget except Cancel.
     */
    private boolean pending;
    private boolean rawGuide;
    private String tab = "binding";
    /**
     * Non-empty while the catalog overlay is open, holding the kind being browsed such as trains,
     * seats or doors; init then draws the catalog instead of the tabs.
     */
    private String catalog = "";
    private String selected = "";
    private String filter = "";
    private String error = "";
    /**
     * Random id of the in-flight query; a reply must echo it to be accepted.
     */
    private String request = "";
    /**
     * Whether the next picked point is appended ("add") or overwrites the selected one
     * ("replace").
     */
    private String pointKind = "";
    /**
     * Draft generation captured at send time. A reply must echo it, and draft.accepts must still
     * agree, or it is ignored.
     */
    private long generation;
    private long deadline;
    /**
     * Time at which the debounced catalog search fires, or 0 when none is scheduled.
     */
    private long searchAt;
    /**
     * Kind and filter at send time. A reply of another kind is dropped, and a page reply whose
     * filter no longer matches is discarded and re-requested.
     */
    private String pendingKind = "";
    private String pendingFilter = "";
    private JsonArray rows = new JsonArray();
    private final List<Integer> previous = new ArrayList<>();
    /**
     * Row widgets created by the list, tracked separately so refreshRows can swap just them while
     * scrolling without a full init.
     */
    private final List<AbstractWidget> content = new ArrayList<>();
    /**
     * Labels collected during layout and drawn in extractRenderState, since they are not widgets.
     */
    private final List<Text> texts = new ArrayList<>();
    private NpcMappingList list;
    private EditBox search;
    /**
     * Callback that writes the catalog row the user applied into the draft; set by browse.
     */
    private Consumer<JsonObject> choice;

    private record Text(net.minecraft.network.chat.Component value, int x, int y, int width, int color) {}

    private static net.minecraft.network.chat.Component t(String key) {
        return NpcEditorScreen.t(key);
    }

    /**
     * Copies the saved settings into a draft and registers as active right away, so replies can
     * reach the screen even before init runs.
     */
    NpcTrainBindingScreen(NpcEditorScreen parent, int entity, UUID npc, long revision,
                          String action, NpcTrainTripSettings saved, Consumer<NpcTrainTripSettings> apply) {
        super(t("train.editor"));
        this.parent = parent;
        this.entity = entity;
        this.npc = npc;
        this.revision = revision;
        this.action = action;
        this.apply = apply;
        this.draft = NpcTrainBindingDraft.from(saved);
        active = this;
    }

    /**
     * Returns true only when the packet is consumed here, leaving other packets to the caller. It
     * checks the entity id, the NPC uuid and the action "train_binding", and receive may still
     * ignore a stale reply.
     */
    static boolean acceptPacket(NpcNetwork.Response packet) {
        NpcTrainBindingScreen screen = active;
        if (screen == null || packet.entityId() != screen.entity
                || !packet.uuid().equals(screen.npc)) {
            return false;
        }
        if (!packet.action().equals("train_binding")) {
            return false;
        }
        screen.receive(packet);
        return true;
    }

    static void clear() {
        active = null;
    }

    @Override
    protected void init() {
        // The parent's render state is drawn beneath this screen, so it is kept at the same size.
        if (parent.width != width || parent.height != height) {
            parent.resize(width, height);
        }
        // Shrinks the layout on screens smaller than 960x540. At 854x480, zoom is about 0.889,
        // giving a logical 961x540, so w = 840, h = 460, x = 60 and y = 40.
        zoom = Math.min(1F, Math.min(width / 960F, height / 540F));
        int lw = Math.round(width / zoom);
        int lh = Math.round(height / zoom);
        w = Math.min(840, lw - 80);
        h = lh - 80;
        x = (lw - w) / 2;
        y = (lh - h) / 2;
        body = y + 72;
        footer = y + h - 30;
        // Everything is rebuilt from fields, so the old widgets, labels and list are dropped; list
        // position survives only through scroll.
        clearWidgets();
        content.clear();
        texts.clear();
        dividers.clear();
        list = null;
        search = null;
        dragging = false;

        int warningHeight = NpcLabelUi.height(font, t("train.experimental"), w - 36);
        texts.add(new Text(t("train.experimental"), x + 18, y + 34, w - 36, 0xFFFF5555));
        body += warningHeight + 8;
        // The catalog overlay replaces the tabs and the Validate and Cancel buttons entirely.
        if (!catalog.isEmpty()) {
            buildCatalog();
            return;
        }
        int tx = x + 16;
        for (String id : List.of("binding", "board", "exit", "guide")) {
            String key = id;
            addRenderableWidget(NpcControls.centeredTab(tx, y + 46 + warningHeight, (w - 38) / 4,
                    t("train.tab." + id), () -> tab.equals(key), b -> {
                // Switching tabs resets the scroll, the path selection and any error before
                // rebuilding.
                tab = key;
                scroll = 0;
                pathIndex = -1;
                error = "";
                init();
            }));
            // The four tabs share w - 38 pixels with a 2 pixel gap after each.
            tx += (w - 38) / 4 + 2;
        }
        switch (tab) {
            case "binding" -> buildBinding();
            case "board", "exit" -> buildPath();
            case "guide" -> buildGuide();
            // tab only ever holds the four ids set by the tab buttons; any other value throws.
            default -> throw new IllegalStateException();
        }
        Button confirm = addRenderableWidget(NpcControls.button(x + w - 220, footer, 160,
                t("train.validate_apply"), b -> confirm()));
        Button cancel = addRenderableWidget(NpcControls.button(x + w - 100, footer, 84, t("cancel"), b -> onClose()));
        NpcControls.rightRow(x + w - 16, confirm, cancel);
        // While a query is pending, only Cancel stays usable, so the user can still back out of a
        // slow request.
        if (pending) {
            children().forEach(child -> {
                if (child instanceof AbstractWidget widget && widget != cancel) {
                    widget.active = false;
                }
            });
        }
    }

    private void text(net.minecraft.network.chat.Component label, int at, int width) {
        texts.add(new Text(label, x + 18, at, width, 0xFFBBC7D6));
    }

    private Button button(net.minecraft.network.chat.Component label, int bx, int by, int width, Runnable press) {
        return addRenderableWidget(NpcControls.button(bx, by, width, label, b -> press.run()));
    }

    /**
     * Builds one labelled field. The choice button shows the value or the unselected placeholder,
     * and the find button next to it runs the same action.
     */
    private void row(String label, String value, int at, Runnable press) {
        texts.add(new Text(t(label), x + 18, at + 5, 142, 0xFFBBC7D6));
        Button select = addRenderableWidget(NpcControls.choice(x + 168, at, w - 224,
                Component.literal(value.isEmpty() ? t("train.unselected").getString() : value), b -> press.run()));
        select.setWidth(w - 224);
        addRenderableWidget(NpcControls.find(x + w - 44, at, 24, t("find"), b -> press.run()));
    }

    /**
     * An unset id yields an empty string, which row shows as the unselected placeholder.
     */
    private String named(String name, UUID id) {
        return id == null ? "" : name + " · " + id;
    }

    private static String point(NpcCreatePassengerPolicy.Point p) {
        return p == null ? "" : p.x() + ", " + p.y() + ", " + p.z();
    }

    /**
     * Each row opens a catalog of one kind and copies the chosen row's JSON fields into the draft.
     * browse refuses every kind except trains until a train is set, and seats also need a
     * carriage.
     */
    private void buildBinding() {
        int yy = body;
        row("train.train", named(draft.trainName, draft.train), yy, () -> browse("trains", r -> draft.train(
                UUID.fromString(r.get("id").getAsString()), r.get("name").getAsString(), r.get("dimension").getAsString())));
        yy += 32;
        // Carriage and seat are stored zero-based, with -1 meaning unset, and shown one-based.
        row("train.carriage", draft.carriage < 0 ? "" : Integer.toString(draft.carriage + 1), yy,
                () -> browse("carriages", r -> draft.carriage(r.get("carriage").getAsInt())));
        yy += 32;
        row("train.seat", draft.seat < 0 ? "" : draft.seat + 1 + " · " + point(draft.seatPoint), yy,
                () -> browse("seats", r -> draft.seat(r.get("seat").getAsInt(), readPoint(r),
                        r.get("catalog").getAsString())));
        yy += 32;
        row("train.boarding", named(draft.boardingName, draft.boarding), yy, () -> browse("stations",
                r -> draft.stop(false, UUID.fromString(r.get("id").getAsString()), r.get("name").getAsString())));
        yy += 32;
        row("train.alighting", named(draft.alightingName, draft.alighting), yy, () -> browse("stations",
                r -> draft.stop(true, UUID.fromString(r.get("id").getAsString()), r.get("name").getAsString())));
        yy += 32;
        row("train.waiting", draft.waitingSet ? draft.waitingX + ", " + draft.waitingY + ", " + draft.waitingZ : "",
                yy, () -> pick("waiting"));
        yy += 32;
        texts.add(new Text(t("train.enabled"), x + 18, yy + 5, w - 90, 0xFFBBC7D6));
        addRenderableWidget(NpcControls.standaloneToggle(x + w - 50, yy, t("train.enabled"), () -> draft.enabled, b -> {
            // Flips the flag and marks the draft changed so later replies are checked against the
            // new generation.
            draft.enabled = !draft.enabled;
            draft.changed();
        }));
        yy += 30;
        // Starts the in-world train picker. The hit's entries are copied into a native_hit query,
        // whose reply fills the train, the carriage and, when present, the seat.
        button(t("train.native_hit"), x + 18, yy, 260, () -> {
            if (!pending) {
                NpcCookingBlockPicker.startTrainHit(parent, this,
                        hit -> query("native_hit", q -> hit.entrySet().forEach(e -> q.add(e.getKey(), e.getValue()))));
            }
        });
        yy += 28;
        text(t("train.binding_help"), yy, w - 36);
    }

    /**
     * Returns the draft's live list for the current tab, so move swaps points in it directly.
     */
    private List<NpcTrainWalkGeometry.Vec> path() {
        return tab.equals("exit") ? draft.exitPath : draft.boardPath;
    }

    private void buildPath() {
        boolean exit = tab.equals("exit");
        row("train.door", point(exit ? draft.exitDoor : draft.boardDoor), body,
                () -> browse("doors", r -> draft.door(exit, readPoint(r))));
        text(t(exit ? "train.path.sequence.exit" : "train.path.sequence.board"), body + 32, w - 36);
        dividers.add(body + 49);
        text(t("train.path_help"), body + 57, w - 36);
        // Places the list heading below the wrapped help text, using its wrapped line count times
        // the font line height.
        int heading = body + 62 + font.split(t("train.path_help"), w - 36).size() * font.lineHeight;
        text(t("train.path.list"), heading, w - 36);
        dividers.add(heading + font.lineHeight + 5);
        int listTop = heading + font.lineHeight + 12;
        // Leaves 86 pixels above the footer for the two rows of path buttons; the list is never
        // shorter than 48.
        int listHeight = footer - listTop - 86;
        List<NpcTrainWalkGeometry.Vec> points = path();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            ids.add(Integer.toString(i));
        }
        if (points.isEmpty()) {
            text(t("train.path.empty"), listTop + 12, w - 36);
        }
        list = NpcMappingList.details(font, x + 18, listTop, w - 54, Math.max(48, listHeight), zoom, scroll,
                ids, id -> {
                    int index = Integer.parseInt(id);
                    // The first board point is the platform and the last is the seat, and the exit
                    // path is the reverse. A three-point board path reads platform, waypoint,
                    // seat, and a single point takes the first role.
                    String role = index == 0
                            ? (exit ? "seat" : "platform")
                            : index == points.size() - 1
                                    ? (exit ? "platform" : "seat")
                                    : "waypoint";
                    return Component.translatable("lorvifen_npc.train.path.point", index + 1, t("train.path." + role));
                },
                id -> {
                    NpcTrainWalkGeometry.Vec p = points.get(Integer.parseInt(id));
                    return Component.translatable("lorvifen_npc.train.path.coordinates",
                            coordinate(p.x()), coordinate(p.y()), coordinate(p.z()));
                },
                () -> Integer.toString(pathIndex), id -> {
                    pathIndex = Integer.parseInt(id);
                    refreshList();
                }, b -> {
                    content.add(b);
                    addRenderableWidget(b);
                });
        // The list may clamp the requested offset, so the field takes back its value.
        scroll = list.scroll;
        dividers.add(footer - 84);
        int by = footer - 78;
        int bx = x + 18;
        Button add = button(t("add"), bx, by, 132, () -> {
            pointKind = "add";
            pick("point");
        });
        bx = NpcControls.after(add);
        Button replace = button(t("train.replace_here"), bx, by, 190, () -> {
            pointKind = "replace";
            pick("point");
        });
        // Replace and delete need a selection inside the path.
        replace.active = pathIndex >= 0 && pathIndex < points.size();
        bx = NpcControls.after(replace);
        Button remove = button(t("train.path.delete"), bx, by, 120, () -> {
            draft.remove(exit, pathIndex);
            // Keeps the selection in range after removal. Removing index 2 of 3 leaves 2 points,
            // so it becomes min(2, 1) = 1, and an emptied path gives -1.
            pathIndex = Math.min(pathIndex, path().size() - 1);
            init();
        });
        remove.active = replace.active;
        bx = x + 18;
        by += 26;
        Button up = button(t("train.up"), bx, by, 110, () -> move(-1));
        // Up and down are enabled only when the neighbouring index exists, which keeps the swap in
        // move within bounds.
        up.active = pathIndex > 0;
        bx = NpcControls.after(up);
        Button down = button(t("train.down"), bx, by, 110, () -> move(1));
        down.active = pathIndex >= 0 && pathIndex < points.size() - 1;
        bx = NpcControls.after(down);
        if (exit) {
            // Fills the rest of the row. A reversal rejected with IllegalArgumentException is
            // shown as the incomplete-binding error.
            button(t("train.reverse_board"), bx, by, w - 36 - (bx - x), () -> {
                try {
                    draft.reverseExit();
                    pathIndex = -1;
                    scroll = 0;
                    init();
                } catch (IllegalArgumentException bad) {
                    fail("train_binding_incomplete");
                }
            });
        }
    }

    /**
     * Rounds half up to four decimal places, then strips trailing zeros and prints without
     * exponent. 12.34567 gives "12.3457", 5.0 gives "5" and 100.0 gives "100".
     */
    private static String coordinate(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private void refreshList() {
        init();
    }

    /**
     * Swaps the selected point with its neighbour, moves the selection with it and marks the draft
     * changed.
     */
    private void move(int amount) {
        List<NpcTrainWalkGeometry.Vec> points = path();
        Collections.swap(points, pathIndex, pathIndex + amount);
        pathIndex += amount;
        draft.changed();
        init();
    }

    private void buildGuide() {
        int bx = x + 18;
        // Each source button asks for the guide from that source; the reply fills the three guide
        // fields of the draft.
        for (String source : List.of("train", "main_hand", "off_hand")) {
            String id = source;
            Button b = button(t("train.guide." + source), bx, body, 240,
                    () -> query("guide", q -> q.addProperty("source", id)));
            bx = NpcControls.after(b);
        }
        button(t("train.guide.clear"), x + 18, body + 28, 240,
                () -> {
                    // Clears kind, data and digest together.
                    draft.guideKind = draft.guideData = draft.guideDigest = "";
                    draft.changed();
                    scroll = 0;
                    init();
                });
        text(t("train.guide_help"), body + 58, w - 36);
        button(t(rawGuide ? "train.guide.show_summary" : "train.guide.show_source"), x + 300, body + 28, 260,
                () -> {
                    rawGuide = !rawGuide;
                    scroll = 0;
                    init();
                });
        HashSet<String> headings = new HashSet<>();
        ArrayList<net.minecraft.network.chat.Component> chunks = new ArrayList<>();
        // Raw mode shows the stored guide text as one chunk. Summary mode turns each summary line
        // into a translated line, coloured gold when the line is unsupported.
        if (rawGuide) {
            chunks.add(Component.literal(draft.guideData.isEmpty() ? t("train.guide.empty").getString() : draft.guideData));
        } else {
            for (NpcTrainTimetableSummary.Line line : NpcTrainGuideView.summary(draft.guideData)) {
                if (Set.of("step", "alternative").contains(line.key())) {
                    // The heading set holds the index this chunk is about to get, so step and
                    // alternative lines are drawn as section headings.
                    headings.add(Integer.toString(chunks.size()));
                }
                chunks.add(Component.translatable("lorvifen_npc.train.summary." + line.key(),
                        line.arguments().toArray()).withStyle(line.unsupported() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            }
        }
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            ids.add(Integer.toString(i));
        }
        list = NpcMappingList.sections(font, x + 18, body + 112, w - 54, Math.max(64, footer - body - 160), zoom, scroll,
                ids, id -> chunks.get(Integer.parseInt(id)), headings::contains, b -> {
                    content.add(b);
                    addRenderableWidget(b);
                });
        scroll = list.scroll;
    }

    /**
     * Opens the catalog overlay for one kind. It first checks prerequisites: every kind but trains
     * needs a train, and seats and doors also need a carriage. It then resets paging, filter and
     * selection and requests the first page.
     */
    private void browse(String kind, Consumer<JsonObject> choose) {
        if (pending) {
            return;
        }
        if (!kind.equals("trains") && draft.train == null) {
            fail("train_binding_incomplete");
            return;
        }
        if (Set.of("seats", "doors").contains(kind) && draft.carriage < 0) {
            fail("train_binding_incomplete");
            return;
        }
        catalog = kind;
        choice = choose;
        cursor = 0;
        previous.clear();
        filter = "";
        selected = "";
        scroll = 0;
        rows = new JsonArray();
        error = "";
        requestPage();
    }

    private net.minecraft.network.chat.Component catalogTitle(JsonObject r) {
        String name = r.get("name").getAsString();
        if (catalog.equals("carriages")) {
            name = t("train.carriage").getString() + " " + name;
        }
        if (catalog.equals("seats")) {
            name = t("train.seat").getString() + " " + name;
        }
        return Component.literal(name);
    }

    /**
     * Doors and seats are identified by block position; other kinds show their id.
     */
    private net.minecraft.network.chat.Component catalogDetail(JsonObject r) {
        return Set.of("doors", "seats").contains(catalog)
                ? Component.translatable("lorvifen_npc.train.catalog.location", r.get("x").getAsInt(),
                r.get("y").getAsInt(), r.get("z").getAsInt())
                : Component.translatable("lorvifen_npc.train.catalog.identity", r.get("id").getAsString());
    }

    /**
     * Joins title and detail into one line separated by a space.
     */
    private net.minecraft.network.chat.Component catalogLabel(JsonObject r) {
        return catalogTitle(r).copy().append(" ").append(catalogDetail(r));
    }

    /**
     * Draws the catalog overlay: a search field, the rows of the current page, paging buttons, and
     * Apply and Cancel.
     */
    private void buildCatalog() {
        int warningHeight = NpcLabelUi.height(font, t("train.experimental"), w - 36) + 8;
        text(t("train.catalog_help"), y + 38 + warningHeight, w - 36);
        search = addRenderableWidget(new NpcTextField(font, x + 18, y + 62 + warningHeight, w - 106, 18, t("search")));
        search.setMaxLength(128);
        search.setValue(filter);
        // Each keystroke pushes the search 350 ms ahead, so tick sends one request once typing
        // pauses.
        search.setResponder(value -> {
            filter = value;
            searchAt = Util.getMillis() + 350L;
        });
        Button find = addRenderableWidget(NpcControls.find(x + w - 78, y + 62 + warningHeight, 24, t("find"), b -> {
            cursor = 0;
            previous.clear();
            requestPage();
        }));
        find.active = !pending;
        // Rows are keyed by id in reply order; a repeated id keeps its first position but takes
        // the later row's data.
        LinkedHashMap<String, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement value : rows) {
            JsonObject r = value.getAsJsonObject();
            map.put(r.get("id").getAsString(), r);
        }
        list = NpcMappingList.details(font, x + 18, y + 92 + warningHeight, w - 54, h - 190 - warningHeight, zoom, scroll,
                new ArrayList<>(map.keySet()), id -> catalogTitle(map.get(id)),
                id -> catalogDetail(map.get(id)), () -> selected, id -> {
                    selected = id;
                    init();
                }, b -> {
                    content.add(b);
                    addRenderableWidget(b);
                });
        scroll = list.scroll;
        // Pops back to the cursor of the previous page; enabled only when the stack is not empty.
        Button prev = button(t("previous"), x + 18, footer - 48, 120, () -> {
            cursor = previous.remove(previous.size() - 1);
            scroll = 0;
            selected = "";
            requestPage();
        });
        prev.active = !pending && !previous.isEmpty();
        Button forward = button(t("next"), NpcControls.after(prev), footer - 48, 120, () -> {
            // Pushes the current cursor so Previous can return to this page.
            previous.add(cursor);
            cursor = next;
            scroll = 0;
            selected = "";
            requestPage();
        });
        forward.active = !pending && next >= 0;
        Button select = button(t("apply"), x + w - 200, footer, 88, () -> {
            // Passes the selected row to the choice callback, closes the overlay and rebuilds the
            // tab.
            JsonObject picked = map.get(selected);
            if (picked == null) {
                return;
            }
            choice.accept(picked);
            catalog = "";
            error = "";
            scroll = 0;
            init();
        });
        select.active = !pending && map.containsKey(selected);
        Button cancel = button(t("cancel"), x + w - 104, footer, 88, () -> {
            // Cancelling also clears pending and the request id, so a late reply fails receive's
            // checks and is ignored.
            catalog = "";
            request = "";
            pending = false;
            scroll = 0;
            init();
        });
        NpcControls.rightRow(x + w - 16, select, cancel);
    }

    /**
     * Sends a page request for the open catalog kind with the current filter and cursor.
     */
    private void requestPage() {
        query(catalog, q -> {
            q.addProperty("filter", filter);
            q.addProperty("cursor", cursor);
        });
    }

    private static NpcCreatePassengerPolicy.Point readPoint(JsonObject r) {
        return new NpcCreatePassengerPolicy.Point(r.get("x").getAsInt(), r.get("y").getAsInt(), r.get("z").getAsInt());
    }

    private void pick(String kind) {
        if (pending) {
            return;
        }
        // Every pick needs a train and a carriage. Path points also need a seat and the tab's
        // station, alighting on the exit tab and boarding otherwise. The waiting spot needs a
        // boarding station.
        boolean ready = draft.train != null && draft.carriage >= 0
                && (!kind.equals("point")
                        || draft.seat >= 0 && (tab.equals("exit") ? draft.alighting : draft.boarding) != null)
                && (!kind.equals("waiting") || draft.boarding != null);
        if (!ready) {
            fail("train_binding_incomplete");
            return;
        }
        error = "";
        NpcCookingBlockPicker.startTrainPoint(parent, this, () -> query(kind, q -> q.addProperty("station",
                (kind.equals("waiting") || !tab.equals("exit") ? draft.boarding : draft.alighting).toString())));
    }

    /**
     * An IllegalArgumentException from draft.settings is reported as the incomplete-binding error
     * instead of sending anything.
     */
    private void confirm() {
        try {
            NpcTrainTripSettings binding = draft.settings();
            query("confirm", q -> q.add("binding", NpcSettings.GSON.toJsonTree(binding)));
        } catch (IllegalArgumentException incomplete) {
            fail("train_binding_incomplete");
        }
    }

    /**
     * Builds the envelope shared by all queries, lets fill add its fields, then sends it and marks
     * the screen pending. It does nothing while another query is pending.
     */
    private void query(String kind, Consumer<JsonObject> fill) {
        if (pending) {
            return;
        }
        JsonObject q = new JsonObject();
        request = UUID.randomUUID().toString();
        // Captures the draft generation so receive can reject a reply computed for an older draft.
        generation = draft.generation();
        q.addProperty("request", request);
        q.addProperty("generation", generation);
        q.addProperty("action", action);
        q.addProperty("kind", kind);
        if (draft.train != null) {
            q.addProperty("train", draft.train.toString());
        }
        // Unset carriage and seat (-1) are sent as 0, so these fields are never negative.
        q.addProperty("carriage", Math.max(0, draft.carriage));
        q.addProperty("seat", Math.max(0, draft.seat));
        q.addProperty("catalog", draft.catalog);
        q.addProperty("dimension", draft.dimension);
        fill.accept(q);
        pendingKind = kind;
        pendingFilter = filter;
        pending = true;
        // The reply must arrive within 10 seconds or tick reports a timeout.
        deadline = Util.getMillis() + 10_000L;
        error = "";
        parent.cookingRequest("train_binding", q.toString());
        // Rebuilds so the widgets are disabled while the query is pending.
        init();
    }

    /**
     * Applies a reply only when a query is pending and the reply echoes the request id and
     * generation that the draft still accepts. Unparseable or mismatched data is ignored and
     * leaves pending set until the timeout.
     */
    private void receive(NpcNetwork.Response packet) {
        if (!pending) {
            return;
        }
        JsonObject value;
        try {
            value = JsonParser.parseString(packet.data()).getAsJsonObject();
            if (!value.has("request") || !request.equals(value.get("request").getAsString())
                    || !value.has("generation") || value.get("generation").getAsLong() != generation
                    || !draft.accepts(generation)) {
                return;
            }
        } catch (RuntimeException invalid) {
            return;
        }
        // A matched reply ends the pending state before its result is checked.
        pending = false;
        if (packet.revision() != revision) {
            fail("conflict");
            return;
        }
        // A failed reply carries an error code, which becomes an "error." translation key through
        // fail.
        if (!value.get("ok").getAsBoolean()) {
            fail(value.get("error").getAsString());
            return;
        }
        String kind = value.get("kind").getAsString();
        // A reply of another kind is dropped, and pending has already been cleared above.
        if (!kind.equals(pendingKind)) {
            return;
        }
        // A page reply sent for an older filter is discarded, and the first page is requested
        // again with the current filter.
        if (value.has("rows")) {
            if (!pendingFilter.equals(filter)) {
                cursor = 0;
                previous.clear();
                selected = "";
                requestPage();
                return;
            }
            rows = value.getAsJsonArray("rows");
            next = value.get("next").getAsInt();
            init();
            return;
        }
        // Replies other than pages carry their payload under "value".
        JsonObject row = value.getAsJsonObject("value");
        switch (kind) {
            case "native_hit" -> {
                draft.train(UUID.fromString(row.get("id").getAsString()), row.get("name").getAsString(),
                        row.get("dimension").getAsString());
                draft.carriage(row.get("carriage").getAsInt());
                if (row.has("seat")) {
                    draft.seat(row.get("seat").getAsInt(), readPoint(row), row.get("catalog").getAsString());
                }
            }
            case "waiting" -> {
                draft.waitingSet = true;
                draft.waitingX = row.get("x").getAsInt();
                draft.waitingY = row.get("y").getAsInt();
                draft.waitingZ = row.get("z").getAsInt();
                draft.changed();
            }
            case "point" -> {
                List<NpcTrainWalkGeometry.Vec> points = path();
                // Replace writes at the selected index and add appends at the end. A point the
                // draft rejects with IllegalArgumentException shows the point error.
                int index = pointKind.equals("replace") ? pathIndex : points.size();
                try {
                    draft.point(tab.equals("exit"), index, new NpcTrainWalkGeometry.Vec(
                            row.get("x").getAsDouble(), row.get("y").getAsDouble(), row.get("z").getAsDouble()));
                } catch (IllegalArgumentException invalid) {
                    fail("train_binding_point");
                    return;
                }
                pathIndex = index;
            }
            case "guide" -> {
                draft.guideKind = row.get("source").getAsString();
                draft.guideData = row.get("data").getAsString();
                draft.guideDigest = row.get("digest").getAsString();
                draft.changed();
                scroll = 0;
            }
            case "confirm" -> {
                // The returned settings are deserialized and validated, handed to the apply
                // callback, and the screen then returns to the parent.
                NpcTrainTripSettings binding = NpcSettings.GSON.fromJson(row, NpcTrainTripSettings.class);
                binding.validate();
                apply.accept(binding);
                onClose();
                return;
            }
            default -> {
                return;
            }
        }
        error = "";
        init();
    }

    /**
     * Ends any pending state, stores the error as a translation key such as "error.conflict", and
     * rebuilds so the widgets are enabled again.
     */
    private void fail(String code) {
        pending = false;
        error = "error." + code;
        init();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The parent editor is drawn underneath with the mouse far off screen, so none of its
        // widgets look hovered.
        parent.extractRenderState(g, -1000, -1000, partial);
        g.pose().pushMatrix();
        // Layout values are logical, so drawing is scaled by zoom, and widgets get mouse
        // coordinates divided by zoom.
        g.pose().scale(zoom, zoom);
        NpcFlyoutUi.begin(g, Math.round(width / zoom), Math.round(height / zoom));
        try {
            NpcFlyoutUi.drawPanel(g, x, y, w, h);
            g.centeredText(font, catalog.isEmpty() ? title : t("train.catalog." + catalog), x + w / 2, y + 14, 0xFFFFFFFF);
            for (Text text : texts) {
                NpcLabelUi.left(g, font, text.value, text.x, text.y, text.width, text.color);
            }
            for (int line : dividers) {
                DrmClientBridge.divide(g, x + 18, line, w - 36, false);
            }
            for (GuiEventListener child : List.copyOf(children())) {
                if (child instanceof Renderable widget) {
                    widget.extractRenderState(g, (int) (mx / zoom), (int) (my / zoom), partial);
                }
            }
            if (list != null) {
                list.renderSections(g);
            }
            // The pending notice takes precedence over any error message in the status line.
            if (pending) {
                NpcLabelUi.left(g, font, t("train.pending"), x + 18, footer - 24, w - 36, 0xFFBBC7D6);
            } else if (!error.isEmpty()) {
                NpcLabelUi.left(g, font, t(error), x + 18, footer - 24, w - 36, 0xFFFFB59A);
            }
        } finally {
            // Runs in finally so the flyout state and the pose matrix are restored even if drawing
            // throws.
            NpcFlyoutUi.end(g);
            g.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts the click to logical coordinates first. A press on the list scrollbar starts a
        // drag; otherwise children are tried in order. The click is always consumed, and a click
        // on nothing clears focus.
        double px = event.x();
        double py = event.y();
        int button = NpcInput.legacyButton(event.button());
        px /= zoom;
        py /= zoom;
        if (button == 0 && list != null && list.scrollbar(px, py)) {
            grab = list.grabOffset(py);
            dragging = true;
            scroll = list.dragged(py, grab);
            refreshRows();
            return true;
        }
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(NpcInput.click(px, py, button), doubleClick)) {
                // A click handler may call init and replace every widget, so focus is set only if
                // the clicked child is still on the screen.
                if (children().contains(child)) {
                    setFocused(child);
                }
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        setFocused(null);
        return true;
    }

    /**
     * Swaps only the row widgets for the new scroll offset instead of a full init. A row click
     * sets pathIndex when no catalog is open, and the catalog selection otherwise.
     */
    private void refreshRows() {
        if (list == null) {
            return;
        }
        content.forEach(this::removeWidget);
        content.clear();
        list.refreshWidgets(scroll, id -> {
            if (catalog.isEmpty()) {
                pathIndex = Integer.parseInt(id);
            } else {
                selected = id;
            }
            init();
        }, b -> {
            content.add(b);
            addRenderableWidget(b);
        });
        scroll = list.scroll;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double px = event.x();
        double py = event.y();
        int button = NpcInput.legacyButton(event.button());
        // While the scrollbar is grabbed, every move goes to the list with the grab offset taken
        // at press time.
        if (dragging && list != null) {
            scroll = list.dragged(py / zoom, grab);
            refreshRows();
            return true;
        }
        return super.mouseDragged(NpcInput.click(px / zoom, py / zoom, button), dx / zoom, dy / zoom);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double px = event.x();
        double py = event.y();
        int button = NpcInput.legacyButton(event.button());
        // Any release ends a scrollbar drag before passing the event on in logical coordinates.
        dragging = false;
        return super.mouseReleased(NpcInput.click(px / zoom, py / zoom, button));
    }

    @Override
    public boolean mouseScrolled(double px, double py, double horizontal, double amount) {
        if (list != null && list.contains(px / zoom, py / zoom)) {
            // Scrolls 28 pixels per wheel event whatever its magnitude, clamped to 0..maxScroll.
            // From scroll 10, one notch up gives 10 - 28, which clamps to 0.
            scroll = Math.max(0, Math.min(list.maxScroll, scroll - (int) Math.signum(amount) * 28));
            refreshRows();
        }
        return true;
    }

    @Override
    public void tick() {
        // The parent editor keeps ticking while this screen is open.
        parent.tick();
        long now = Util.getMillis();
        if (pending && now > deadline) {
            fail("train_binding_timeout");
        }
        // The debounced search fires only while the catalog is open and no query is pending;
        // otherwise it waits for a later tick.
        if (!pending && !catalog.isEmpty() && searchAt != 0 && now >= searchAt) {
            searchAt = 0;
            cursor = 0;
            previous.clear();
            selected = "";
            requestPage();
        }
    }

    @Override
    public void onClose() {
        // Drops the active registration only if no newer screen has replaced it, then clears
        // pending and the request id so a late reply is ignored.
        if (active == this) {
            active = null;
        }
        pending = false;
        request = "";
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
