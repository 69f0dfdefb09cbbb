/*
 * A popup picker that lists schedule actions from a catalog, narrowed by a category column and a
 * search field, and reports the chosen id through the select callback before closing. The
 * constructor builds the catalog and category list once from the given choices; refresh re-filters
 * them into results, and rebuildRows turns those into heading and item rows with running pixel
 * offsets. Each render first runs layout against the screen size, so click, drag and scroll all
 * use the geometry of the last drawn frame. Keyboard focus moves among three areas: 0 is the
 * search field, 1 the category list, 2 the result list.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.lorvifen.npc.core.NpcScheduleActionCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

final class NpcScheduleActionMenu {
    /**
     * A list row: item is null for a group heading and heading is empty for an item; top is the
     * offset from the top of the list content, and height is 20 for headings and 24 for items.
     */
    private record Row(NpcScheduleActionCatalog.Item item, String heading, int top, int height) {}

    private final Font font = Minecraft.getInstance().font;
    private final Button anchor;
    private final String selected;
    private final Consumer<String> select;
    private final Runnable close;
    /**
     * Keyed by choice id in the order the choices were given; if an id repeats, the later choice
     * replaces the earlier one but keeps its position.
     */
    private final Map<String, NpcChoiceFlyout.Choice> choices = new LinkedHashMap<>();
    /**
     * One caption object per row key, kept across frames; category rows use a "category." prefix
     * so they cannot share one with an item of the same id.
     */
    private final Map<String, NpcCaptionUi> captions = new HashMap<>();
    private final List<NpcScheduleActionCatalog.Item> catalog;
    private final List<String> categories;
    private List<NpcScheduleActionCatalog.Item> results;
    private final List<Row> rows = new ArrayList<>();
    private final NpcTextField search;
    private final Button all;
    private String category = "all";
    private int x;
    private int y;
    private int w;
    private int h;
    private int left;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Pixels of list content hidden above the list area, kept between 0 and content minus listH.
     */
    private int scroll;
    private int content;
    /**
     * Index into results of the keyboard-highlighted item; it is reset to 0 whenever results are
     * rebuilt.
     */
    private int focus;
    private int area;
    private int thumb;
    private int thumbY;
    /**
     * Vertical distance from the top of the scrollbar thumb to the pointer while dragging, so the
     * thumb does not jump under the pointer.
     */
    private int grab;
    private boolean dragging;
    private boolean searchDragging;
    /**
     * listH is unknown until the first layout, so scrolling the preselected item into view is
     * deferred until then and done once.
     */
    private boolean initial = true;

    NpcScheduleActionMenu(Button anchor, String selected, List<NpcChoiceFlyout.Choice> values, Consumer<String> select, Runnable close) {
        this.anchor = anchor;
        this.selected = selected;
        this.select = select;
        this.close = close;
        for (NpcChoiceFlyout.Choice choice : values) {
            this.choices.put(choice.id(), choice);
        }
        // Item labels come from the matching choice, and any key without a choice falls back to
        // its translation.
        this.catalog = NpcScheduleActionCatalog.catalog(this.choices.keySet(),
                key -> this.choices.containsKey(key) ? this.choices.get(key).label().getString() : t(key).getString());
        this.categories = NpcScheduleActionCatalog.categories(this.catalog);
        this.search = new NpcTextField(this.font, 0, 0, 200, 20, t("cycle.catalog.search"));
        this.search.setHint(t("cycle.catalog.search"));
        this.search.setMaxLength(128);
        // Every edit reruns refresh, which also sends focus and scroll back to the top.
        this.search.setResponder(value -> refresh());
        this.search.setFocused(true);
        // The tab is as wide as its text plus 22, capped at 220; pressing it clears the category
        // filter and moves focus back to the search field.
        this.all = NpcControls.centeredTab(0, 0, Math.min(220, this.font.width(t("cycle.catalog.search_all")) + 22),
                t("cycle.catalog.search_all"), () -> false, button -> {
                    category = "all";
                    refresh();
                    setArea(0);
                });
        refresh();
        // refresh has set focus to 0, so this moves it to the current selection if that is in the
        // results; if the id appeared twice, the last match would win.
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).id().equals(selected)) focus = i;
        }
        Minecraft.getInstance().getNarrator().saySystemNow(t("activity").copy().append(": ").append(t("cycle.catalog.search")));
    }

    private static Component t(String key) {
        return Component.translatable("lorvifen_npc." + key);
    }

    /**
     * Old focus and scroll values refer to the previous list, so both are reset here.
     */
    private void refresh() {
        results = NpcScheduleActionCatalog.filter(catalog, category, search.getValue());
        focus = 0;
        scroll = 0;
        rebuildRows();
    }

    /**
     * A heading row is inserted whenever an item's group differs from the previous item's.
     * Example: groups A, A, B give heading A at 0, items at 20 and 44, heading B at 68, an item at
     * 88, and content 112.
     */
    private void rebuildRows() {
        rows.clear();
        String previous = "";
        int top = 0;
        for (NpcScheduleActionCatalog.Item item : results) {
            String group = item.type().group();
            if (!group.equals(previous)) {
                rows.add(new Row(null, group, top, 20));
                top += 20;
                previous = group;
            }
            rows.add(new Row(item, "", top, 24));
            top += 24;
        }
        content = top;
        // Before the first layout listH is 0, so this clamp lets scroll go up to the full content
        // height.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, content - listH)));
    }

    private void layout(int sw, int sh) {
        // The category column fits the widest category label plus 24, or 120 if there are no
        // categories.
        left = categories.stream().mapToInt(c -> font.width(t("cycle.catalog.category." + c)) + 24).max().orElse(120);
        // Labels without whitespace cannot wrap, so the widest such label sets a minimum list
        // width of its width plus 28.
        int single = choices.values().stream().map(c -> c.label().getString().strip())
                .filter(s -> !s.matches(".*\\s.*")).mapToInt(font::width).max().orElse(0);
        // Example: left 100 and single 200 give 100 + max(250, 228) + 30 = 380, raised to 480,
        // then capped at the screen width minus 24.
        w = Math.min(sw - 24, Math.max(480, left + Math.max(250, single + 28) + 30));
        int below = sh - anchor.getY() - anchor.getHeight() - 14;
        int above = anchor.getY() - 14;
        // Height is the larger free space above or below the anchor, held between 232 and 340 and
        // capped at the screen height minus 24. Example: screen 400, anchor at 300 with height 20:
        // below is 66, above 286, so h is 286; below is too small, so the panel opens above with y
        // clamped to 12.
        h = Math.min(sh - 24, Math.min(340, Math.max(232, Math.max(below, above))));
        x = Math.max(12, Math.min(sw - w - 12, anchor.getX()));
        y = below >= h ? anchor.getY() + anchor.getHeight() + 2 : Math.max(12, Math.min(sh - h - 12, anchor.getY() - h - 2));
        listX = x + left + 18;
        listY = y + 56;
        listW = w - left - 30;
        listH = h - 88;
        search.setX(x + 17);
        search.setY(y + 33);
        search.setWidth(w - 34);
        all.setPosition(x + 12, y + h - 26);
        all.active = !category.equals("all");
        scroll = Math.max(0, Math.min(scroll, Math.max(0, content - listH)));
        if (initial) {
            ensureVisible();
            initial = false;
        }
        // Thumb size is listH squared over content, at least 18 and at most listH; the max with 1
        // avoids a divide by zero when the list is empty. Example: listH 200 and content 800 give
        // a thumb of 50, and scroll 300 of a possible 600 puts thumbY at listY plus 75.
        thumb = Math.min(listH, Math.max(18, listH * listH / Math.max(1, content)));
        thumbY = listY + (content > listH ? (listH - thumb) * scroll / (content - listH) : 0);
    }

    void render(GuiGraphicsExtractor g, int mx, int my, int sw, int sh) {
        layout(sw, sh);
        // The drawing is wrapped in two nextStratum calls, the second in finally so it runs even
        // if drawing throws.
        g.nextStratum();
        try {
            NpcFlyoutUi.drawPanel(g, x, y, w, h);
            g.text(font, t("activity").copy().append(" (" + results.size() + " / " + catalog.size() + ")"), x + 12, y + 9, 0xffe5eaf1, false);
            search.extractRenderState(g, mx, my, 0);
            if (search.getValue().isEmpty() && search.isFocused()) {
                g.text(font, t("cycle.catalog.search"), x + 17, y + 33, 0xff8894a2, false);
            }
            for (int i = 0; i < categories.size(); i++) {
                String id = categories.get(i);
                // Categories sit at a fixed 24-pixel pitch from listY, which the click hit test
                // relies on when it divides by 24.
                int yy = listY + i * 24;
                DrmClientBridge.row(g, x + 8, yy, left, 22, id.equals(category), mx >= x + 8 && mx < x + 8 + left && my >= yy && my < yy + 22);
                caption(g, "category." + id, t("cycle.catalog.category." + id), x + 14, yy, left - 12, 22, 0xffe5eaf1, mx, my, true);
            }
            DrmClientBridge.divide(g, listX - 7, listY, listH, true);
            for (Row row : rows) {
                // Rows wholly outside the list area are skipped; top and bottom are clipped to it,
                // so a partly hidden row reacts to hover only over its visible part.
                int yy = listY + row.top() - scroll;
                int top = Math.max(listY, yy);
                int bottom = Math.min(listY + listH, yy + row.height());
                if (top >= bottom) continue;
                clip(g, listX, listY, listW, listH);
                if (row.item() == null) {
                    g.text(font, t("cycle.catalog.group." + row.heading()), listX + 5, yy + 6, 0xff9dcac3, false);
                } else {
                    String id = row.item().id();
                    NpcChoiceFlyout.Choice value = choices.get(id);
                    boolean hovered = mx >= listX && mx < listX + listW - 14 && my >= top && my < bottom;
                    // The keyboard highlight is hidden while focus is in the category column.
                    boolean focused = area != 1 && focus >= 0 && focus < results.size() && results.get(focus).id().equals(id);
                    DrmClientBridge.row(g, listX, yy, listW - 14, 22, id.equals(selected), hovered || focused);
                    // Disabled choices are still listed, only in grey; choose ignores them.
                    caption(g, id, value.label(), listX + 7, yy, listW - 28, 22, value.enabled() ? 0xffe5eaf1 : 0xff8894a2, mx, my, false);
                }
                g.disableScissor();
            }
            if (results.isEmpty()) NpcLabelUi.left(g, font, t("cycle.catalog.empty"), listX + 7, listY + 8, listW - 20, 0xffbbc7d6);
            if (content > listH) DrmClientBridge.scrollbar(g, listX + listW - 10, listY, listH, thumbY, thumb, dragging);
            if (!category.equals("all")) all.extractRenderState(g, mx, my, 0);
        } finally {
            g.nextStratum();
        }
    }

    private void caption(GuiGraphicsExtractor g, String id, Component text, int x, int y, int w, int h, int color, int mx, int my, boolean centered) {
        captions.computeIfAbsent(id, key -> new NpcCaptionUi()).draw(g, font, text, x, y, w, h, color, mx, my, centered);
    }

    private void clip(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        g.enableScissor(x, y, x + width, y + height);
    }

    private void setArea(int value) {
        // Narration happens only when the area actually changes, while the search field's focus
        // always follows area 0.
        boolean changed = area != value;
        area = value;
        search.setFocused(value == 0);
        if (changed) narrate();
    }

    private void narrate() {
        Component label = area == 0 ? t("cycle.catalog.search") : t("cycle.catalog.category." + category);
        // With an empty result list, area 2 falls back to narrating the current category name.
        if (area == 2 && !results.isEmpty()) {
            NpcChoiceFlyout.Choice value = choices.get(results.get(focus).id());
            label = value.label();
            if (!value.detail().getString().isEmpty()) label = label.copy().append(": ").append(value.detail());
        }
        Minecraft.getInstance().getNarrator().saySystemNow(label);
    }

    /**
     * Only the left button counts; a press outside the panel closes it, and inside it the search
     * field, the all tab, the categories and then the list are tried in that order.
     */
    void click(double mx, double my, int button) {
        if (button != 0) return;
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            close.run();
            return;
        }
        if (search.isMouseOver(mx, my)) {
            setArea(0);
            searchDragging = true;
            search.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick);
            return;
        }
        if (!category.equals("all") && all.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick)) return;
        if (mx >= x + 8 && mx < x + 8 + left && my >= listY && my < listY + categories.size() * 24) {
            // Example: a press 50 pixels below listY selects category index 2.
            category = categories.get((int) (my - listY) / 24);
            setArea(1);
            refresh();
            return;
        }
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            // The rightmost 14 pixels of a scrollable list are the scrollbar; a press on the thumb
            // keeps its offset, and a press elsewhere centres the thumb on the pointer.
            if (content > listH && mx >= listX + listW - 14) {
                grab = my >= thumbY && my < thumbY + thumb ? (int) my - thumbY : thumb / 2;
                dragging = true;
                drag(my);
                return;
            }
            for (Row row : rows) {
                // Only item rows are hit-tested, so a press on a group heading does nothing.
                if (row.item() != null && my >= listY + row.top() - scroll && my < listY + row.top() + row.height() - scroll) {
                    choose(row.item().id());
                    return;
                }
            }
        }
    }

    private void choose(String id) {
        NpcChoiceFlyout.Choice value = choices.get(id);
        // An unknown or disabled id leaves the menu open; otherwise the menu is closed before the
        // selection is reported.
        if (value != null && value.enabled()) {
            close.run();
            select.accept(id);
        }
    }

    void drag(double my) {
        if (dragging) {
            // The inverse of the thumbY mapping in layout. Example: listH 200, thumb 50, content
            // 800 and grab 25 with the pointer 100 below listY give 75 / 150 * 600 = 300.
            scroll = Math.max(0, Math.min(Math.max(0, content - listH), (int) Math.round((my - listY - grab) / Math.max(1.0, listH - thumb) * Math.max(0, content - listH))));
        }
    }

    /**
     * A drag that began in the search field keeps extending the text selection there; any other
     * drag moves the thumb only while dragging is set.
     */
    void drag(double mx, double my, int button, double dx, double dy) {
        if (searchDragging) {
            search.mouseDragged(NpcInput.click(mx, my, button), dx, dy);
        } else {
            drag(my);
        }
    }

    void release() {
        dragging = false;
        searchDragging = false;
    }

    void scroll(double amount) {
        // Each wheel event moves 48 pixels (two item rows) whatever its size, and a positive
        // amount scrolls toward the top.
        scroll = Math.max(0, Math.min(Math.max(0, content - listH), scroll - (int) Math.signum(amount) * 48));
    }

    private void ensureVisible() {
        if (focus < 0 || focus >= results.size()) return;
        String id = results.get(focus).id();
        for (Row row : rows) {
            if (row.item() == null || !row.item().id().equals(id)) continue;
            // Moving up leaves 20 pixels above the row so a group heading just before it stays
            // visible; moving down aligns the row's bottom with the list's bottom.
            if (row.top() < scroll) scroll = Math.max(0, row.top() - 20);
            else if (row.top() + row.height() > scroll + listH) scroll = row.top() + row.height() - listH;
        }
    }

    void key(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            close.run();
            return;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            // floorMod wraps Shift+Tab from area 0 to area 2 instead of giving -1.
            setArea(Math.floorMod(area + ((mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1), 3));
            return;
        }
        // The && binds tighter than ||, so Up and Down act in any area while Home and End are left
        // to the search field in area 0.
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || area != 0
                && (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END)) {
            if (area == 1) {
                int i = categories.indexOf(category);
                i = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? categories.size() - 1
                        : Math.max(0, Math.min(categories.size() - 1, i + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
                category = categories.get(i);
                refresh();
            } else if (!results.isEmpty()) {
                area = 2;
                search.setFocused(false);
                focus = key == GLFW.GLFW_KEY_HOME ? 0 : key == GLFW.GLFW_KEY_END ? results.size() - 1
                        : Math.max(0, Math.min(results.size() - 1, focus + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
                ensureVisible();
            }
            narrate();
        } else if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && area != 1) {
            if (!results.isEmpty()) choose(results.get(focus).id());
        } else if (area == 0) {
            search.keyPressed(NpcInput.keyEvent(key, scan, mods));
        }
    }

    /**
     * Typing from any area moves focus back to the search field and types there.
     */
    void character(int c, int mods) {
        setArea(0);
        search.charTyped(new CharacterEvent(c));
    }
}
