/*
 * Runs the client screen where a player browses recruit offers from a server snapshot, picks one,
 * sets a start location and asks to hire it. The snapshot's "gui" JSON becomes a layout, and build
 * turns each layout element into a widget. Selection, start point, bad axis texts and scroll
 * offsets live on the screen rather than on the widgets, so they survive rebuilds; search edits
 * and the default button call init, which builds the widgets again. An emp_catalog request goes
 * out on open, on each selection and on the nearby button; receive then reloads the selection and
 * may adopt a suggested start. Hiring asks for confirmation and then sends emp_hire.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.lorvifen.npc.core.NpcRecruitmentLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class NpcRecruitmentScreen extends NpcEmploymentView {
    private final int source;
    private final String sourceUuid;
    /**
     * Id of the chosen offer; blank until loadSelected falls back to the first row.
     */
    private String selected = "";
    private String search = "";
    /**
     * Pixel offset of the offers list, kept here so a rebuilt Offers widget keeps its position;
     * Offers clamps it on construction.
     */
    private int listScroll;
    private NpcEmploymentData.Offer offer;
    /**
     * Start point edited by the coordinate fields; build sets it, and choose resets it to null for
     * each new offer.
     */
    private NpcEmploymentData.Point start;
    /**
     * One-shot flag: the next receive replaces start with the suggestion, then clears it.
     */
    private boolean useSuggestion;
    NpcRecruitmentLayout layout;
    /**
     * Scroll offsets of detail panes keyed by element id, so a rebuild restores them; cleared on
     * each new selection.
     */
    private final Map<String,Integer> paneScroll = new HashMap<>();

    /**
     * Reads source, sourceUuid, available and gui unguarded, so a snapshot missing one of them
     * throws; only title is optional. The snapshot is already in hand, so loaded is set at once.
     */
    public NpcRecruitmentScreen(JsonObject snapshot) {
        super(Component.literal(snapshot.has("title") ? snapshot.get("title").getAsString() : ""));
        this.snapshot = snapshot;
        source = snapshot.get("source").getAsInt();
        sourceUuid = snapshot.get("sourceUuid").getAsString();
        loaded = true;
        available = snapshot.get("available").getAsBoolean();
        layout = NpcRecruitmentLayout.parse(snapshot.get("gui").toString());
    }

    @Override
    protected boolean editor() {
        return false;
    }

    @Override
    protected int runtimeWidth() {
        return layout.width;
    }

    @Override
    protected int runtimeHeight() {
        return layout.height;
    }

    @Override
    protected void drawFrame(GuiGraphicsExtractor graphics) {
    }

    /**
     * Base payload for every request: it identifies the source and adds offerId only once an offer
     * is selected.
     */
    @Override
    protected JsonObject query() {
        JsonObject value = new JsonObject();
        value.addProperty("source", source);
        value.addProperty("sourceUuid", sourceUuid);
        if (!selected.isBlank()) {
            value.addProperty("offerId", selected);
        }
        return value;
    }

    @Override
    protected void initialRequest() {
        send("emp_catalog", 0L, query());
    }

    /**
     * loadSelected runs before suggestion because suggestion falls back on offer.spawn. A "hired"
     * reply also forces a fresh suggested start.
     */
    @Override
    protected void receive(String type, NpcNetwork.Response response) {
        if (snapshot.has("gui")) {
            layout = NpcRecruitmentLayout.parse(snapshot.get("gui").toString());
        }
        loadSelected();
        if (response.info().equals("hired")) {
            useSuggestion = true;
        }
        if (useSuggestion) {
            start = suggestion();
            useSuggestion = false;
        }
    }

    /**
     * Uses the raw offer row for the selected id and takes its suggestedStart field if it has one.
     * Otherwise it returns a copy of the offer's spawn, so later field edits change only start,
     * and null when there is no offer.
     */
    private NpcEmploymentData.Point suggestion() {
        for (JsonElement value : rows("offers")) {
            JsonObject row = value.getAsJsonObject();
            if (row.get("id").getAsString().equals(selected) && row.has("suggestedStart")) {
                return NpcEmploymentData.JSON.fromJson(row.get("suggestedStart"), NpcEmploymentData.Point.class);
            }
        }
        return offer == null ? null : offer.spawn.copy();
    }

    /**
     * Finds the offer whose id matches selected. If none matches, it falls back to the first row
     * and rewrites selected. For example, selected "" with rows a and b gives offer a and selected
     * "a". An empty list leaves offer null and selected unchanged.
     */
    private void loadSelected() {
        offer = null;
        for (JsonElement row : rows("offers")) {
            NpcEmploymentData.Offer value = NpcEmploymentData.JSON.fromJson(row, NpcEmploymentData.Offer.class);
            if (value.id.equals(selected)) {
                offer = value;
                return;
            }
        }
        if (rows("offers").size() > 0) {
            offer = NpcEmploymentData.JSON.fromJson(rows("offers").get(0), NpcEmploymentData.Offer.class);
            selected = offer.id;
        }
    }

    /**
     * Without an offer this shows the single "no_recruits" line; otherwise it shows name, kind,
     * localized roles joined by commas, and the waiting notice.
     */
    private List<Component> details() {
        return offer == null ? List.of(t("no_recruits")) : List.of(Component.literal(offer.name), t("kind." + offer.kind),
                t("allowed_roles", String.join(", ", offer.roles.stream().map(role -> t("role." + role).getString()).toList())), t("waiting_period"));
    }

    private List<Component> terms() {
        return offer == null ? List.of() : List.of(t("section.contract"), t("cost", offer.price, paymentName()),
                t("term", offer.durationTicks, t("clock." + offer.clock).getString()));
    }

    /**
     * Runs on every init. The offer and start are filled in only when missing, so edits persist
     * across rebuilds. Offers that use a player start take the suggestion; fixed ones copy the
     * spawn.
     */
    @Override
    protected void build() {
        if (offer == null) {
            loadSelected();
        }
        if (start == null && offer != null) {
            start = offer.playerStart ? suggestion() : offer.spawn.copy();
        }
        body(panelX + 18, panelY + panelH - 34, panelW - 36, 12);
        // Each element is placed relative to the panel origin; types without the recruit prefix
        // reach the default branch and get no widget.
        for (NpcRecruitmentLayout.Element element : layout.elements) {
            int x = panelX + element.x();
            int y = panelY + element.y();
            switch (role(element)) {
                case "search" -> {
                    var box = input(element.source(), x, y, element.width(), element.height(), t("search"));
                    box.setMaxLength(80);
                    box.setValue(search);
                    box.setHint(NpcRecruitmentUi.text(element.source(), "text", "lorvifen_npc.employment.search"));
                    // Each keystroke stores the text, returns the list to the top and rebuilds the
                    // screen, so a new Offers widget refilters on the new search.
                    box.setResponder(value -> {
                        search = value;
                        listScroll = 0;
                        init();
                    });
                    addRenderableWidget(box);
                }
                case "offers" -> addRenderableWidget(new Offers(element, x, y));
                case "details" -> addRenderableWidget(new Pane(element, x, y, details()));
                case "contract" -> addRenderableWidget(new Pane(element, x, y, terms()));
                case "location" -> {
                    if (offer != null) {
                        location(element, x, y);
                    }
                }
                case "hire" -> {
                    var button = button(element, x, y, NpcRecruitmentUi.text(element.source(), "text", "lorvifen_npc.employment.hire"), this::hire);
                    // Hiring needs the source to be available, an offer, and a start whose set
                    // flag is true, which a valid coordinate edit sets.
                    button.active = available && offer != null && start != null && start.set;
                }
                // The layout label, "×" by default, is what gets drawn; setMessage only swaps the
                // widget message for the localized close text.
                case "close" -> button(element, x, y, NpcRecruitmentUi.text(element.source(), "text", "×"), this::onClose).setMessage(t("close"));
                default -> {
                }
            }
        }
    }

    /**
     * Returns the type with the "lorvifen_npc:recruit_" prefix removed, or "" for other types.
     */
    private String role(NpcRecruitmentLayout.Element element) {
        return element.type().startsWith("lorvifen_npc:recruit_") ? element.type().substring("lorvifen_npc:recruit_".length()) : "";
    }

    /**
     * Height grows to fit the label wrapped to the width minus 12; a three-line label with line
     * height 9 becomes 35 tall when the element asks for 20. Every button uses the "hire" skin and
     * is already added to the screen here.
     */
    private Button button(NpcRecruitmentLayout.Element element, int x, int y, Component label, Runnable action) {
        int width = element.width();
        int height = element.height();
        int lines = font.split(label, Math.max(1, element.width() - 12)).size();
        var button = new Button(x, y, width, Math.max(height, lines * font.lineHeight + 8), label, value -> action.run(), Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                NpcRecruitmentUi.draw(graphics, layout.source, element.source(), getX(), getY(), getWidth(), getHeight(), "hire", List.of(label), 0, false, isHoveredOrFocused(), active);
            }
        };
        return addRenderableWidget(button);
    }

    /**
     * Returns the field without adding it; callers register it themselves.
     */
    private NpcTextField input(JsonObject data, int x, int y, int width, int height, Component name) {
        return new NpcTextField(font, x, y, width, height, name) {
            @Override
            protected void drawFieldSurface(GuiGraphicsExtractor graphics, int fieldX, int fieldY, int fieldWidth, int fieldHeight, boolean focused) {
                DrmClientBridge.recruitmentSkin(graphics, layout.source, data, fieldX, fieldY, fieldWidth, fieldHeight, "search", false, focused, true);
            }
        };
    }

    /**
     * For fixed-spawn offers this shows only the read-only coordinates. Otherwise it adds a nearby
     * button, which requests a server suggestion, and a default button, which restores the spawn
     * and rebuilds, followed by three coordinate fields and a help note.
     */
    private void location(NpcRecruitmentLayout.Element element, int x, int y) {
        int width = Math.max(20, element.width() - 12);
        JsonObject data = element.source();
        body(x, y, width, element.height());
        heading(NpcRecruitmentUi.text(data, "text", "lorvifen_npc.employment.hire_location"));
        if (!offer.playerStart) {
            note(t("fixed_spawn"));
            note(Component.literal(start.x + ", " + start.y + ", " + start.z));
            return;
        }
        Component nearby = NpcRecruitmentUi.text(data, "nearbyText", "lorvifen_npc.employment.nearby_short");
        Component fallback = NpcRecruitmentUi.text(data, "defaultText", "lorvifen_npc.employment.default_short");
        int near = Math.min(width, NpcEmploymentControls.width(nearby));
        int defaultWidth = Math.min(width, NpcEmploymentControls.width(fallback));
        int top = cursor;
        var nearButton = button(new NpcRecruitmentLayout.Element(element.id(), element.type(), 0, 0, near, 20, 0, data), x, top, nearby, () -> {
            useSuggestion = true;
            send("emp_catalog", 0L, query());
        });
        bodyWidgetExisting(nearButton);
        // The two buttons share a row when both fit with an 8px gap. With width 150, near 60 and
        // default 70, 60+70+8=138 fits, so default sits at x+68. Otherwise default drops 6px
        // below.
        int defaultY = near + defaultWidth + 8 <= width ? top : top + nearButton.getHeight() + 6;
        var defaultButton = button(new NpcRecruitmentLayout.Element(element.id(), element.type(), 0, 0, defaultWidth, 20, 0, data), defaultY == top ? x + near + 8 : x, defaultY, fallback, () -> {
            start = offer.spawn.copy();
            invalid.clear();
            init();
        });
        bodyWidgetExisting(defaultButton);
        // Default is disabled when the offer has no spawn set.
        defaultButton.active = offer.spawn.set;
        int fieldY = Math.max(top + nearButton.getHeight(), defaultY + defaultButton.getHeight()) + 14;
        // Wide areas put three fields in a row: width 198 gives min(80,(198-24)/3)=58 each, 12px
        // apart. Narrow areas stack them 44px apart.
        int fieldWidth = width >= 150 ? Math.min(80, (width - 24) / 3) : Math.min(80, width);
        int fieldX = x;
        for (String axis : List.of("x", "y", "z")) {
            Component label = Component.literal(axis.toUpperCase(Locale.ROOT));
            bodyCaption(fieldX, fieldY, fieldWidth, label, 0xffbbc9d4);
            var value = input(data, fieldX, fieldY + 14, fieldWidth, 20, label);
            value.setMaxLength(10);
            // A stored invalid text wins over the number, so a rebuild keeps the user's bad input
            // on screen.
            value.setValue(invalid.getOrDefault(axis, "" + (axis.equals("x") ? start.x : axis.equals("y") ? start.y : start.z)));
            value.setResponder(text -> {
                try {
                    int number = Integer.parseInt(text);
                    if (axis.equals("x")) start.x = number;
                    else if (axis.equals("y")) start.y = number;
                    else start.z = number;
                    // The first valid edit of an unset start adopts the dimension returned by
                    // here() and marks the start set, which enables hire.
                    if (!start.set) start.dimension = here().dimension;
                    start.set = true;
                    invalid.remove(axis);
                    value.setTextColor(0xffe0e0e0);
                } catch (RuntimeException ignored) {
                    invalid.put(axis, text);
                    value.setTextColor(0xffff7777);
                }
            });
            bodyWidget(value);
            if (width >= 150) {
                fieldX += fieldWidth + 12;
            } else if (!axis.equals("z")) {
                fieldY += 44;
            }
        }
        // Moves the body cursor past the last field row so the help note follows it.
        cursor = fieldY + 44;
        note(t("start_help"));
    }

    /**
     * Refuses while any axis text is still unparsed. After confirmation it sends the query plus
     * offerId, quote and start, tagged with the snapshot's revision.
     */
    private void hire() {
        if (!invalid.isEmpty()) {
            status = t("invalid").getString();
            return;
        }
        confirm(t("confirm.hire"), List.of(Component.literal(offer.name), t("cost", offer.price, paymentName()),
                t("term", offer.durationTicks, t("clock." + offer.clock).getString()), t("spawn_summary", start.x, start.y, start.z), t("waiting_period")), t("hire"), () -> {
            JsonObject value = query();
            value.addProperty("offerId", offer.id);
            value.addProperty("quote", offer.quote);
            value.add("start", NpcEmploymentData.JSON.toJsonTree(start));
            send("emp_hire", snapshot.get("revision").getAsLong(), value);
        });
    }

    /**
     * Reads paymentName from the raw selected row, or falls back to the localized item name.
     */
    private String paymentName() {
        for (JsonElement value : rows("offers")) {
            JsonObject row = value.getAsJsonObject();
            if (row.get("id").getAsString().equals(selected) && row.has("paymentName")) {
                return row.get("paymentName").getAsString();
            }
        }
        return t("payment.item").getString();
    }

    /**
     * Offers the wheel to the first child under the pointer that accepts it, passing 0 as the
     * horizontal amount.
     */
    @Override
    protected boolean scrollOther(double mouseX, double mouseY, double amount) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, 0, amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws only the decorative roles. Title elements show the screen title; the others show their
     * layout text, which defaults to "".
     */
    @Override
    protected void drawSurface(GuiGraphicsExtractor graphics) {
        for (NpcRecruitmentLayout.Element element : layout.elements) {
            String role = role(element);
            if (Set.of("frame", "divider", "title", "text").contains(role)) {
                NpcRecruitmentUi.draw(graphics, layout.source, element.source(), panelX + element.x(), panelY + element.y(), element.width(), element.height(), role, role.equals("title") ? List.of(title) : List.of(NpcRecruitmentUi.text(element.source(), "text", "")), 0, false, false, true);
            }
        }
    }

    /**
     * Scrollable offer list rebuilt on each init. Its entries are filtered once, by a
     * case-insensitive substring match over name, localized kind and roles, so a blank search
     * keeps all of them.
     */
    private final class Offers extends AbstractWidget {
        final NpcRecruitmentLayout.Element element;
        final List<NpcEmploymentData.Offer> entries;
        final List<Integer> heights = new ArrayList<>();
        int max;
        int grab;
        boolean dragging;

        Offers(NpcRecruitmentLayout.Element element, int x, int y) {
            super(x, y, element.width(), element.height(), t("recruits"));
            this.element = element;
            entries = new ArrayList<>();
            for (JsonElement row : rows("offers")) {
                var value = NpcEmploymentData.JSON.fromJson(row, NpcEmploymentData.Offer.class);
                String searchable = value.name + " " + t("kind." + value.kind).getString() + " " +
                        String.join(" ", value.roles.stream().map(role -> t("role." + role).getString()).toList());
                if (searchable.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                    entries.add(value);
                }
            }
            int total = 0;
            for (var value : entries) {
                // Rows are at least 38px tall and spaced 4px apart. With three 38px rows total is
                // 126, and a height of 100 gives max 26.
                int lines = font.split(label(value), width - 20).size();
                int rowHeight = Math.max(38, lines * font.lineHeight + 12);
                heights.add(rowHeight);
                total += rowHeight + 4;
            }
            max = Math.max(0, total - height);
            // Clamps the shared offset, since a narrower filter can leave it beyond the new end.
            listScroll = Math.max(0, Math.min(max, listScroll));
        }

        private Component label(NpcEmploymentData.Offer value) {
            return Component.literal(value.name).append("\n").append(t("kind." + value.kind));
        }

        /**
         * Clips to the widget and draws only rows that overlap it, 8px narrower to leave the
         * scrollbar strip. The finally block releases the scissor even if drawing throws.
         */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            NpcRecruitmentUi.clip(graphics, getX(), getY(), width, height);
            try {
                int y = getY() - listScroll;
                for (int i = 0; i < entries.size(); i++) {
                    var value = entries.get(i);
                    int rowHeight = heights.get(i);
                    if (y + rowHeight > getY() && y < getY() + height) {
                        NpcRecruitmentUi.draw(graphics, layout.source, element.source(), getX(), y, width - 8, rowHeight, "row", List.of(label(value)), 0, selected.equals(value.id), active && mouseX >= getX() && mouseX < getX() + width && mouseY >= y && mouseY < y + rowHeight, active);
                    }
                    y += rowHeight + 4;
                }
            } finally {
                graphics.nextStratum();
                graphics.disableScissor();
            }
            if (max > 0) {
                // Thumb length is height²/(height+max), at least 18 and at most height-1: height
                // 100 and max 26 give 79. Its top moves in proportion to listScroll/max.
                int bar = Math.min(Math.max(1, height - 1), Math.max(18, height * height / (height + max)));
                DrmClientBridge.scrollbar(graphics, getX() + width - 4, getY(), height, getY() + (height - bar) * listScroll / max, bar, dragging);
            }
        }

        /**
         * Ignored when out of range or while a request is pending. It scrolls the row into view:
         * the third 38px row spans 84 to 122, so with height 100 and offset 0 the offset becomes
         * 22. It then resets per-offer state and requests a fresh catalog with a suggestion.
         */
        private void choose(int index) {
            if (index < 0 || index >= entries.size() || pending) return;
            int top = 0;
            for (int i = 0; i < index; i++) top += heights.get(i) + 4;
            int bottom = top + heights.get(index);
            if (top < listScroll) listScroll = top;
            else if (bottom > listScroll + height) listScroll = Math.max(0, bottom - height);
            selected = entries.get(index).id;
            start = null;
            invalid.clear();
            paneScroll.clear();
            loadSelected();
            useSuggestion = true;
            send("emp_catalog", 0, query());
        }

        /**
         * Only the left button counts. The right 8px start a thumb drag: grab keeps the pointer's
         * offset inside the thumb, or centres the thumb on a track click, and the immediate drag
         * call jumps there. Clicks in gaps are still consumed.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            NpcInput.doubleClick = doubleClick;
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            if (button != 0 || !active || !isMouseOver(mouseX, mouseY)) return false;
            if (max > 0 && mouseX >= getX() + width - 8) {
                int top = getY() + (height - thumb()) * listScroll / max;
                grab = mouseY >= top && mouseY < top + thumb() ? (int) Math.floor(mouseY) - top : thumb() / 2;
                dragging = true;
                return mouseDragged(event, 0.0, 0.0);
            }
            int y = getY() - listScroll;
            for (int i = 0; i < entries.size(); i++) {
                if (mouseY >= y && mouseY < y + heights.get(i)) {
                    choose(i);
                    return true;
                }
                y += heights.get(i) + 4;
            }
            return true;
        }

        /**
         * Same length rule as the one used when drawing, so hit-testing matches what is drawn.
         */
        private int thumb() {
            return Math.min(Math.max(1, height - 1), Math.max(18, height * height / (height + max)));
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            if (button != 0 || !dragging) return false;
            // Maps the thumb's top to an offset over the free track. With height 100, thumb 79 and
            // max 26, a thumb 10px down gives round(10*26/21)=12.
            listScroll = Math.max(0, Math.min(max, (int) Math.round((mouseY - getY() - grab) * max / Math.max(1, height - thumb()))));
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            if (button == 0 && dragging) {
                dragging = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int key = NpcInput.legacyKey(event.key());
            int scan = event.keycode();
            int modifiers = NpcInput.legacyModifiers(event.modifiers());
            // Arrow down and arrow up move the selection.
            if (key != GLFW.GLFW_KEY_DOWN && key != GLFW.GLFW_KEY_UP) {
                // Other keys are rebuilt into a key event and handed to the default handling.
                return super.keyPressed(NpcInput.keyEvent(key, scan, modifiers));
            }
            // If the selection is not among the filtered entries, index stays 0: down then picks
            // the second row and up gives -1, which choose ignores.
            int index = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).id.equals(selected)) {
                    index = i;
                }
            }
            choose(index + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1));
            return true;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double amount) {
            if (!isMouseOver(mouseX, mouseY)) return false;
            // Each wheel notch moves 28px, and positive amounts scroll up.
            listScroll = Math.max(0, Math.min(max, listScroll - (int) (amount * 28)));
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the selected offer rather than the row under the pointer.
            output.add(NarratedElementType.TITLE, offer == null ? t("no_recruits") : label(offer));
        }
    }

    /**
     * Read-only scrollable text pane for the details and contract sections, with its own thumb
     * drag.
     */
    private class Pane extends AbstractWidget {
        final NpcRecruitmentLayout.Element element;
        final List<Component> lines;
        int offset;
        int max;
        int grab;
        boolean dragging;

        Pane(NpcRecruitmentLayout.Element element, int x, int y, List<Component> lines) {
            super(x, y, element.width(), element.height(), Component.empty());
            this.element = element;
            this.lines = lines;
            // Each line wraps to the width minus 10 and adds 8px; the sum minus the height plus 4
            // is the scroll range. Two one-line entries at line height 9 in a 60px pane give
            // 34-60+4, which clamps to 0.
            max = Math.max(0, lines.stream().mapToInt(line -> font.split(line, Math.max(1, element.width() - 10)).size() * font.lineHeight + 8).sum() - element.height() + 4);
            // Restores the saved offset for this element id, clamped because new text may be
            // shorter.
            offset = Math.min(max, paneScroll.getOrDefault(element.id(), 0));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            NpcRecruitmentUi.draw(graphics, layout.source, element.source(), getX(), getY(), Math.max(1, width - 10), height, role(element), lines, offset, false, false, true);
            if (max > 0) {
                int bar = thumb();
                DrmClientBridge.scrollbar(graphics, getX() + width - 4, getY(), height, getY() + (height - bar) * offset / max, bar, dragging);
            }
        }

        private int thumb() {
            return Math.min(Math.max(1, height - 1), Math.max(18, height * height / (height + max)));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            NpcInput.doubleClick = doubleClick;
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            // Only presses on the 8px scrollbar strip start a drag; any other click falls through
            // to other widgets.
            if (button != 0 || !active || max <= 0 || mouseX < getX() + width - 8 || mouseX >= getX() + width || mouseY < getY() || mouseY >= getY() + height) return false;
            int top = getY() + (height - thumb()) * offset / max;
            grab = mouseY >= top && mouseY < top + thumb() ? (int) Math.floor(mouseY) - top : thumb() / 2;
            dragging = true;
            return mouseDragged(event, 0.0, 0.0);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            if (button != 0 || !dragging) return false;
            offset = Math.max(0, Math.min(max, (int) Math.round((mouseY - getY() - grab) * max / Math.max(1, height - thumb()))));
            // Storing the offset on every change lets the next rebuild restore it.
            paneScroll.put(element.id(), offset);
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            double mouseX = event.x();
            double mouseY = event.y();
            int button = NpcInput.legacyButton(event.button());
            if (button == 0 && dragging) {
                dragging = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double amount) {
            if (!isMouseOver(mouseX, mouseY)) return false;
            // Each wheel notch moves 20px, clamped to the range.
            offset = Math.max(0, Math.min(max, offset - (int) (amount * 20)));
            paneScroll.put(element.id(), offset);
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates every line joined by spaces, whatever the scroll position.
            output.add(NarratedElementType.TITLE, lines.stream().reduce(Component.empty(), (left, right) -> left.copy().append(right).append(" ")));
        }
    }
}
