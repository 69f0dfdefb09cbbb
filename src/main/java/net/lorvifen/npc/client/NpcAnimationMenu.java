/*
 * Builds and drives a pop-up picker that chooses an animation id, placed next to an anchor button.
 * The constructor fills a catalog with two default entries plus one per motion.
 * NpcAnimationCatalog.filter then narrows that catalog by the checked kinds and the search text
 * into the results list, which rendering, clicks and keys all index into. layout runs on every
 * render, so position, visible row count and filter cells follow the screen size, while offset
 * scrolls the window over results. Keyboard focus moves among the search field, one area per
 * filter kind and the results list, narrating each change; choosing a row runs close before
 * passing the id to select.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.core.NpcAnimationCatalog;
import net.lorvifen.npc.core.NpcChoiceGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

final class NpcAnimationMenu {
    /**
     * MARGIN keeps the panel off the screen edges and PAD insets the content. ROW is the pitch of
     * a result row, which is drawn 2 px shorter to leave a gap. MAX_ROWS caps the number of row
     * slots.
     */
    private static final int MARGIN = 12, PAD = 10, ROW = 24, MAX_ROWS = 10;
    private static final NpcAnimationCatalog.Kind[] FILTERS = NpcAnimationCatalog.Kind.values();
    /**
     * Focus areas are numbered as follows: 0 is the search field, 1 through FILTERS.length are the
     * filters (filter index plus one), and RESULTS comes one after the last filter.
     */
    private static final int SEARCH = 0, RESULTS = FILTERS.length + 1;
    private static final int SCROLLBAR_WIDTH = 4;
    // Key codes and shift modifier mask as delivered by KeyEvent
    private static final int KEY_ENTER = 40, KEY_ESCAPE = 41, KEY_TAB = 43, KEY_SPACE = 44,
            KEY_HOME = 74, KEY_END = 77, KEY_DOWN = 81, KEY_UP = 82, KEY_KP_ENTER = 88;
    private static final int MOD_SHIFT = 3;

    private final Font font = Minecraft.getInstance().font;
    /**
     * searchLabel serves as the field hint, as the suggestion text shown when the field is empty
     * and focused, and as narration.
     */
    private final Component title, searchLabel = t("search");
    private final Button anchor;
    /**
     * Id of the current choice; it is highlighted in the list and gives the initial focus.
     */
    private final String selected;
    private final Consumer<String> select;
    private final Runnable close;
    private final NpcTextField search;
    private final List<NpcAnimationCatalog.Entry> catalog = new ArrayList<>();
    private final Map<String, Component> labels = new HashMap<>();
    /**
     * Caption renderers per id; they are discarded whenever offset actually changes.
     */
    private final Map<String, NpcCaptionUi> captions = new HashMap<>();
    /**
     * Every kind starts checked.
     */
    private final EnumSet<NpcAnimationCatalog.Kind> checked = EnumSet.allOf(
            NpcAnimationCatalog.Kind.class);
    private final List<NpcChoiceGeometry.Cell> filterCells = new ArrayList<>();
    private final int contentWidth;
    /**
     * results holds the ids returned by the filter. offset is the first shown index and visible
     * the number of row slots. grab is the pointer distance from the top of the thumb while
     * dragging. focus is the keyboard-highlighted result index, or -1 for none.
     */
    private List<String> results;
    private int x, y, w, h, titleHeight, listY, visible, offset, grab, area = SEARCH,
            focus = -1;
    private boolean searchDragging;
    private boolean dragging;

    NpcAnimationMenu(Component title, Button anchor, String selected,
            Map<String, NpcMotion> motions, Consumer<String> select,
            Runnable close, int sw, int sh) {
        this.title = title;
        this.anchor = anchor;
        this.selected = selected;
        this.select = select;
        this.close = close;
        // The empty id and "none" are added first under DEFAULTS; motions follow in the map's
        // iteration order.
        add("", NpcAnimationCatalog.Kind.DEFAULTS,
                NpcEditorScreen.t("global.inherit"), "");
        add("none", NpcAnimationCatalog.Kind.DEFAULTS,
                NpcEditorScreen.t("global.vanilla"), "");
        motions.forEach((id, motion) -> add(id,
                motion.loop ? NpcAnimationCatalog.Kind.LOOPING
                        : NpcAnimationCatalog.Kind.SINGLE_PLAY,
                NpcPoseName.label(motion), motion.name));
        // Only labels with no whitespace left after strip are measured. The widest one gets 20 +
        // 22 px added, so a widest label of 100 px gives 142, and no such label gives 42.
        contentWidth = labels.values().stream()
                .filter(l -> l.getString().strip().codePoints().noneMatch(Character::isWhitespace))
                .mapToInt(font::width).max().orElse(0) + 20 + 22;
        search = new NpcTextField(font, 0, 0, 200, 18, searchLabel);
        search.setHint(searchLabel);
        search.setMaxLength(128);
        search.setFocused(true);
        // Each edit of the search text re-runs refresh, which resets focus and scroll.
        search.setResponder(value -> refresh());
        // refresh has to run before indexOf because results is null until then. focus becomes -1
        // if selected is absent from the results.
        refresh();
        focus = results.indexOf(selected);
        // layout must precede ensureVisible because it sets visible. With focus at -1,
        // ensureVisible calls setOffset(-1), which clamps to 0.
        layout(sw, sh);
        ensureVisible();
        narrate(title.copy().append(" ").append(searchLabel));
    }

    private static Component t(String key) {
        return NpcEditorScreen.t("animation_picker." + key);
    }

    private static Component filterLabel(NpcAnimationCatalog.Kind kind) {
        return t(kind.name().toLowerCase(Locale.ROOT));
    }

    private void add(String id, NpcAnimationCatalog.Kind kind, Component label,
            String originalName) {
        labels.put(id, label);
        catalog.add(new NpcAnimationCatalog.Entry(id, kind, label.getString(),
                originalName));
    }

    /**
     * Old indices stop matching once results change, so focus is cleared, the list scrolls to the
     * top and any scrollbar drag is cancelled.
     */
    private void refresh() {
        updateSearchPlaceholder();
        results = NpcAnimationCatalog.filter(catalog, checked, search.getValue());
        focus = -1;
        setOffset(0);
        dragging = false;
    }

    private void layout(int sw, int sh) {
        // Width is the largest of 308, the anchor width and contentWidth, capped at the screen
        // width minus both margins. For example, sw 400 caps it at 376, so a contentWidth of 350
        // gives 350.
        w = Math.min(sw - MARGIN * 2, Math.max(308,
                Math.max(anchor.getWidth(), contentWidth)));
        titleHeight = Math.max(18, NpcLabelUi.height(font, title, w - PAD * 2) + 4);
        int fx = PAD;
        // Filter rows start 22 px below the title, which leaves space for the search field.
        int fy = 8 + titleHeight + 22;
        filterCells.clear();
        for (var kind : FILTERS) {
            int fw = font.width(filterLabel(kind)) + 22;
            // A cell that is not first in its row wraps to a new row 22 px lower when its right
            // edge would pass w - PAD.
            if (fx > PAD && fx + fw > w - PAD) {
                fx = PAD;
                fy += 22;
            }
            filterCells.add(new NpcChoiceGeometry.Cell(fx, fy, fw, 20));
            fx += fw + 8;
        }
        int header = fy + 24;
        int below = sh - MARGIN - anchor.getY() - anchor.getHeight() - 2;
        int above = anchor.getY() - MARGIN - 2;
        // room is the larger of the space below and above the anchor, capped at the screen height
        // minus both margins.
        int room = Math.min(sh - MARGIN * 2, Math.max(below, above));
        // Gives at least one slot and at most MAX_ROWS or the catalog size. Example: room 300 and
        // header 80 give (300 - 80 - 10) / 24 = 8 rows, so h = 80 + 192 + 10 = 282.
        visible = Math.min(Math.min(MAX_ROWS, catalog.size()),
                Math.max(1, (room - header - PAD) / ROW));
        h = header + visible * ROW + PAD;
        x = Math.max(MARGIN, Math.min(sw - w - MARGIN, anchor.getX()));
        // The panel opens below the anchor if its full height fits there, otherwise above; it is
        // then clamped onto the screen.
        y = below >= h ? anchor.getY() + anchor.getHeight() + 2
                : anchor.getY() - h - 2;
        y = Math.max(MARGIN, Math.min(sh - h - MARGIN, y));
        listY = y + header;
        search.setPosition(x + PAD + 5, y + 8 + titleHeight + 5);
        search.setWidth(w - PAD * 2 - 10);
        // Re-clamps the offset, since visible may have changed.
        setOffset(offset);
    }

    void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
        layout(sw, sh);
        // Strata are advanced before and after drawing, the second in finally, so the menu sits on
        // its own layer even if drawing throws.
        g.nextStratum();
        try {
        NpcFlyoutUi.drawPanel(g, x, y, w, h);
        NpcLabelUi.centered(g, font, title, x + PAD, y + 6, w - PAD * 2,
                titleHeight, 0xFFE5EAF1);
        search.extractRenderState(g, mx, my, 0.0F);
        for (int i = 0; i < FILTERS.length; i++) {
            NpcAnimationCatalog.Kind kind = FILTERS[i];
            NpcChoiceGeometry.Cell cell = filterCells.get(i);
            int fx = x + cell.x();
            int fy = y + cell.y();
            NpcControls.checkboxMark(g, fx, fy, checked.contains(kind));
            // Cells are stored relative to the panel, so the mouse is shifted by x and y. A label
            // lights up on keyboard focus or on hover.
            boolean over = area == i + 1 || cell.contains(mx - x, my - y);
            g.text(font, filterLabel(kind), fx + 22,
                    fy + (cell.height() - font.lineHeight) / 2,
                    over ? 0xFF9DCAC3 : 0xFFE5EAF1, false);
        }
        DrmClientBridge.divide(g, x + PAD, listY - 3, w - PAD * 2, false);
        if (results.isEmpty())
            NpcLabelUi.left(g, font, t("empty"),
                    x + PAD + PAD * 3 / 5, listY + 5,
                    rowWidth() - PAD * 6 / 5, 0xFFBBC7D6);
        // Only rows offset through offset + visible - 1 are drawn.
        for (int i = offset; i < Math.min(results.size(), offset + visible); i++) {
            String id = results.get(i);
            int rx = x + PAD, ry = listY + (i - offset) * ROW;
            boolean hover = mx >= rx && mx < rx + rowWidth() && my >= ry
                    && my < ry + ROW - 2;
            DrmClientBridge.row(g, rx, ry, rowWidth(), ROW - 2,
                    id.equals(selected), hover || area == RESULTS && i == focus);
            captions.computeIfAbsent(id, unused -> new NpcCaptionUi()).draw(g,
                    font, labels.get(id), rx + PAD * 3 / 5, ry, rowWidth() - PAD * 6 / 5,
                    ROW - 2, 0xFFE5EAF1, mx, my, false);
        }
        // The scrollbar appears only when results exceed the row slots.
        if (maxOffset() > 0)
            DrmClientBridge.scrollbar(g, scrollbarX(), listY, listHeight(),
                    thumbY(), thumbHeight(), dragging);
        } finally {
            g.nextStratum();
        }
    }

    private int rowWidth() {
        return w - PAD * 2 - PAD;
    }

    private int scrollbarX() {
        return x + w - PAD - SCROLLBAR_WIDTH;
    }

    private int listHeight() {
        return visible * ROW;
    }

    private int maxOffset() {
        return Math.max(0, results.size() - visible);
    }

    /**
     * Thumb size is proportional to visible over the result count, with a minimum of 16 px.
     * Example: 10 slots, 40 results and a 240 px list give 60. Every caller first checks maxOffset
     * > 0, so results is non-empty here.
     */
    private int thumbHeight() {
        return Math.max(16, listHeight() * visible / results.size());
    }

    private int thumbY() {
        // Maps offset 0..maxOffset linearly onto the thumb's travel; with list 240, thumb 60,
        // offset 15 and maxOffset 30 the thumb sits at listY + 90.
        return listY + (listHeight() - thumbHeight()) * offset / maxOffset();
    }

    private void setOffset(int value) {
        int clamped = Math.max(0, Math.min(maxOffset(), value));
        // Captions are cleared only on a real change, so repeated clamps keep the cache.
        if (offset != clamped) captions.clear();
        offset = clamped;
    }

    /**
     * Scrolls as little as needed to bring focus into view: focus 12, offset 0 and 10 slots give
     * an offset of 3.
     */
    private void ensureVisible() {
        if (focus < offset) setOffset(focus);
        else if (focus >= offset + visible) setOffset(focus - visible + 1);
    }

    private boolean inList(double mx, double my) {
        return mx >= x + PAD && mx < x + w - PAD && my >= listY
                && my < listY + listHeight();
    }

    void click(double mx, double my, int button) {
        if (button != 0) return;
        // A left click outside the panel closes it without selecting.
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            close.run();
            return;
        }
        if (search.isMouseOver(mx, my)) {
            setArea(SEARCH);
            // Remembers whether the field took the press, so drag forwards motion to it.
            searchDragging = search.mouseClicked(
                    NpcInput.click(mx, my, button), NpcInput.doubleClick);
            return;
        }
        for (int i = 0; i < filterCells.size(); i++)
            if (filterCells.get(i).contains(mx - x, my - y)) {
                toggle(i);
                return;
            }
        // Clicks inside the panel that miss the search field, the filters and the list do nothing.
        if (!inList(mx, my)) return;
        if (maxOffset() > 0 && mx >= scrollbarX()) {
            // A press on the thumb keeps the pointer's place on it, while a press on the track
            // centres the thumb on the pointer. The immediate drag call then jumps the list there.
            grab = my >= thumbY() && my < thumbY() + thumbHeight()
                    ? (int) my - thumbY() : thumbHeight() / 2;
            dragging = true;
            drag(mx, my, button, 0.0, 0.0);
        } else if (mx < x + PAD + rowWidth()
                && (my - listY) % ROW < ROW - 2)
            choose(offset + (int) (my - listY) / ROW);
    }

    void drag(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return;
        if (searchDragging)
            search.mouseDragged(NpcInput.click(mx, my, button), dx, dy);
        else if (dragging && maxOffset() > 0)
            setOffset((int) Math.round((my - listY - grab) * maxOffset()
                    / Math.max(1.0, listHeight() - thumbHeight())));
    }

    void release() {
        dragging = false;
        searchDragging = false;
    }

    void scroll(double mx, double my, double amount) {
        // Each wheel event moves exactly two rows whatever its magnitude; a positive amount
        // scrolls toward the top.
        if (inList(mx, my)) setOffset(offset - 2 * (int) Math.signum(amount));
    }

    void key(KeyEvent event) {
        int key = event.key();
        // Check order matters. Escape and Tab act in any area. In filter areas only Space or Enter
        // toggle. Elsewhere Enter chooses the focused result, or the first if none is focused. Up
        // and Down move focus from the search field or the list, but Home and End only from the
        // list, so the field keeps them. All other keys reach the field only while it has focus.
        if (key == KEY_ESCAPE) close.run();
        else if (key == KEY_TAB)
            setArea(Math.floorMod(area + ((event.modifiers() & MOD_SHIFT) == 0
                    ? 1 : -1), RESULTS + 1));
        else if (area > SEARCH && area < RESULTS) {
            if (key == KEY_SPACE || key == KEY_ENTER
                    || key == KEY_KP_ENTER)
                toggle(area - 1);
        } else if (key == KEY_ENTER || key == KEY_KP_ENTER)
            choose(Math.max(0, focus));
        else if (key == KEY_DOWN || key == KEY_UP
                || area == RESULTS && (key == KEY_HOME
                || key == KEY_END))
            moveFocus(key);
        else if (area == SEARCH) search.keyPressed(event);
    }

    void character(int c, int mods) {
        // Typed characters reach the field only in the search area; the mods argument is ignored.
        if (area == SEARCH) search.charTyped(new CharacterEvent(c));
    }

    private void moveFocus(int key) {
        if (results.isEmpty()) return;
        int last = results.size() - 1;
        // Home goes to 0, End goes to last, and Up with no focus also goes to last. Otherwise the
        // step is clamped, so Down from -1 gives 0.
        if (key == KEY_HOME) focus = 0;
        else if (key == KEY_END || key == KEY_UP && focus < 0)
            focus = last;
        else focus = Math.max(0, Math.min(last, focus + (key == KEY_DOWN ? 1
                : -1)));
        setArea(RESULTS);
    }

    private void updateSearchPlaceholder() {
        search.setSuggestion(search.isFocused() && search.getValue().isEmpty()
                ? searchLabel.getString() : null);
    }

    private void setArea(int value) {
        area = value;
        search.setFocused(area == SEARCH);
        updateSearchPlaceholder();
        if (area == SEARCH) narrate(searchLabel);
        else if (area == RESULTS) {
            if (results.isEmpty()) narrate(t("empty"));
            else {
                // Entering the list with no focus picks the first visible row.
                if (focus < 0) focus = offset;
                ensureVisible();
                narrate(labels.get(results.get(focus)));
            }
        } else narrateFilter(FILTERS[area - 1]);
    }

    private void toggle(int index) {
        var kind = FILTERS[index];
        // remove returns false when the kind is absent, in which case it is added instead, so each
        // call flips membership.
        if (!checked.remove(kind)) checked.add(kind);
        refresh();
        // Keyboard focus moves onto the toggled filter, which narrates its new state.
        setArea(index + 1);
    }

    private void narrateFilter(NpcAnimationCatalog.Kind kind) {
        narrate(filterLabel(kind).copy().append(" ").append(Component.translatable(
                checked.contains(kind) ? "options.on" : "options.off")));
    }

    private void choose(int index) {
        if (index < 0 || index >= results.size()) return;
        // close runs before select receives the id.
        close.run();
        select.accept(results.get(index));
    }

    private static void narrate(Component message) {
        Minecraft.getInstance().getNarrator().saySystemNow(message);
    }
}
