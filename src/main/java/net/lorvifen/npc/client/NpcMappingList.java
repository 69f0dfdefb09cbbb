/*
 * Builds a vertically scrolling list of clickable rows for settings screens; each factory turns
 * ids into rows that carry a label, optional detail text, heading flag, item icon or file entry.
 * The constructor measures every row's wrapped text with the font to fix its top offset and pixel
 * height, and from the total it derives the largest scroll offset. widgets then creates one Button
 * for each non-heading row that overlaps the viewport and passes it to the caller's add consumer;
 * each button draws its row, clipped to the viewport, in one of several layouts chosen by flags.
 * refreshWidgets adds a fresh set of buttons for a new offset without removing earlier ones,
 * renderSections draws headings and the scrollbar, and the scrollbar, grabOffset and dragged
 * methods turn mouse positions into scroll values.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.lorvifen.npc.NpcGlobalSettings;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Scrollable button list for mapping-style screens. Only rows inside the viewport receive
 * widgets; {@link #refreshWidgets} rebuilds them for a new scroll offset.
 */
final class NpcMappingList {

    /**
     * Factories leave top and height at zero; the constructor copies each row with its pixel
     * offset from the list start and its measured height. Heading rows never get a button.
     */
    private record Row(String id, Component left, Component right, boolean heading, int top,
            int height) {}

    /**
     * Resolves a translation key through NpcGlobalScreen.t.
     */
    private static Component t(String key) {
        return NpcGlobalScreen.t(key);
    }

    /**
     * Two-column list of fixed state groups: the left column names the state and the right column
     * shows the motion bound to it.
     */
    static NpcMappingList actions(Font f, int x, int y, int w, int h, float scale, int scroll,
            NpcGlobalSettings bindings, Supplier<String> selected, Consumer<String> choose,
            Consumer<Button> add) {
        List<Row> rows = new ArrayList<>();
        // The first entry of each inner array is only the group name, used as the heading key
        // "mapping.<name>"; the remaining entries are states, so "work" in the third group serves
        // first as the heading and then as a state.
        String[][] groups = {
                {"movement", "idle", "walk", "sprint", "wander", "follow", "swim", "crouch", "ride",
                        "wait"},
                {"combat", "attack", "ranged", "aim", "hurt", "guard", "death"},
                {"work", "work", "mine", "lumber", "farm", "haul", "gather", "patrol", "take_items",
                        "carry"},
                {"daily", "rest", "sleep", "drm", "interact"}};
        for (String[] group : groups) {
            rows.add(new Row("", t("mapping." + group[0]), Component.empty(), true, 0, 0));
            for (int i = 1; i < group.length; i++) {
                String state = group[i];
                // An unbound state looks up the motion named "none". Whenever the motions map has
                // no entry for the resulting name, pose is null and the row shows the vanilla
                // label.
                NpcMotion pose = bindings.motions.get(
                        bindings.bindings.getOrDefault(state, "none"));
                rows.add(new Row(state, t("state." + state),
                        pose == null ? t("vanilla") : NpcPoseName.label(pose), false, 0, 0));
            }
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, true,
                selected);
        list.widgets(choose, add);
        return list;
    }

    /**
     * Single-column list of plain labels with no headings and no detail text.
     */
    static NpcMappingList poses(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name, Supplier<String> selected,
            Consumer<String> choose, Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), Component.empty(), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false,
                selected);
        list.widgets(choose, add);
        return list;
    }

    /**
     * The files flag makes rows draw through NpcFolderNavigation.entry, and the constructor
     * measures labels at width w - 38.
     */
    static NpcMappingList files(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name, Supplier<String> selected,
            Consumer<String> choose, Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), Component.empty(), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false, selected,
                null, 0, false, true);
        list.widgets(choose, add);
        return list;
    }

    /**
     * wrapDetailsBelow stacks the detail text under the name, and each such row is at least 38
     * pixels tall.
     */
    static NpcMappingList details(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name,
            Function<String, Component> detail, Supplier<String> selected,
            Consumer<String> choose, Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), detail.apply(id), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false, selected,
                null, 0, true);
        list.widgets(choose, add);
        return list;
    }

    /**
     * Headings come from the predicate and are drawn only by renderSections. Other rows still get
     * buttons, but the selection supplier is constant and clicks are ignored.
     */
    static NpcMappingList sections(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name, Predicate<String> heading,
            Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), Component.empty(), heading.test(id), 0, 0));
        }
        var list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false, () -> "");
        list.widgets(id -> {}, add);
        return list;
    }

    /**
     * The flag is set before widgets; the buttons read it when drawing. Row heights were measured
     * at w - 16, the same width the centered layout wraps at.
     */
    static NpcMappingList centered(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name, Supplier<String> selected,
            Consumer<String> choose, Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), Component.empty(), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false,
                selected);
        list.centered = true;
        list.widgets(choose, add);
        return list;
    }

    /**
     * Rows reserve 22 pixels on the left for the item icon, both in measuring and in drawing.
     */
    static NpcMappingList items(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name, Function<String, ItemStack> icon,
            Supplier<String> selected, Consumer<String> choose, Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), Component.empty(), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false,
                selected, icon);
        list.widgets(choose, add);
        return list;
    }

    /**
     * Any detailWidth above zero switches on the checked layout: a check mark, the icon, the name,
     * and a right-hand detail column detailWidth pixels wide. With zero it falls back to the plain
     * icon layout.
     */
    static NpcMappingList checkedItems(Font f, int x, int y, int w, int h, float scale, int scroll,
            List<String> ids, Function<String, Component> name,
            Function<String, Component> detail, Function<String, ItemStack> icon,
            int detailWidth, Supplier<String> selected, Consumer<String> choose,
            Consumer<Button> add) {
        var rows = new java.util.ArrayList<Row>();
        for (String id : ids) {
            rows.add(new Row(id, name.apply(id), detail.apply(id), false, 0, 0));
        }
        NpcMappingList list = new NpcMappingList(f, x, y, w, h, scale, scroll, rows, false,
                selected, icon, detailWidth);
        list.widgets(choose, add);
        return list;
    }

    /**
     * The offset is clamped to 0..maxScroll, because maxScroll was fixed when the rows were
     * measured.
     */
    void refreshWidgets(int newScroll, Consumer<String> choose, Consumer<Button> add) {
        scroll = Math.max(0, Math.min(newScroll, maxScroll));
        widgets(choose, add);
    }

    private final Font font;
    private final Supplier<String> selected;
    private final List<Row> rows;
    /**
     * x, y, width and height bound the row viewport; the scrollbar sits outside it, to the right
     * of x + width.
     */
    final int x, y, width, height, maxScroll;
    /**
     * Width of each column in two-column mode, otherwise 0; for example w = 200 gives (200 - 24) /
     * 2 = 88.
     */
    private final int column;
    private final int detailWidth;
    private final boolean checked;
    private final boolean stacked;
    private final boolean files;
    /**
     * Null when the list has no icons; itemAt then always returns ItemStack.EMPTY.
     */
    private Function<String, ItemStack> icon;
    private boolean centered;
    private final float scale;
    /**
     * Pixel offset from the top of the content, kept within 0..maxScroll by the constructor and
     * refreshWidgets.
     */
    int scroll;

    /**
     * Each shorter constructor fills in defaults for the next one: no icon, zero detailWidth, then
     * false for stacked and files.
     */
    private NpcMappingList(Font f, int x, int y, int w, int h, float scale, int startScroll,
            List<Row> source, boolean two, Supplier<String> selected) {
        this(f, x, y, w, h, scale, startScroll, source, two, selected, null);
    }

    private NpcMappingList(Font f, int x, int y, int w, int h, float scale, int startScroll,
            List<Row> source, boolean two, Supplier<String> selected,
            Function<String, ItemStack> icon) {
        this(f, x, y, w, h, scale, startScroll, source, two, selected, icon, 0);
    }

    private NpcMappingList(Font f, int x, int y, int w, int h, float scale, int startScroll,
            List<Row> source, boolean two, Supplier<String> selected,
            Function<String, ItemStack> icon, int detailWidth) {
        this(f, x, y, w, h, scale, startScroll, source, two, selected, icon, detailWidth,
                false);
    }

    private NpcMappingList(Font f, int x, int y, int w, int h, float scale, int startScroll,
            List<Row> source, boolean two, Supplier<String> selected,
            Function<String, ItemStack> icon, int detailWidth, boolean wrapDetailsBelow) {
        this(f, x, y, w, h, scale, startScroll, source, two, selected, icon, detailWidth,
                wrapDetailsBelow, false);
    }

    private NpcMappingList(Font f, int x, int y, int w, int h, float scale, int startScroll,
            List<Row> source, boolean two, Supplier<String> selected,
            Function<String, ItemStack> icon, int detailWidth, boolean wrapDetailsBelow,
            boolean files) {
        this.stacked = wrapDetailsBelow;
        this.files = files;
        this.detailWidth = detailWidth;
        this.checked = detailWidth > 0;
        this.icon = icon;
        this.font = f;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.scale = scale;
        this.selected = selected;
        // Two 12-pixel margins are removed before halving, which leaves room for the divider drawn
        // at x + column + 4.
        this.column = two ? (w - 24) / 2 : 0;
        this.rows = new ArrayList<>();
        int cursor = 0;
        for (Row row : source) {
            // Line count uses the same wrap width as the matching draw path: w - 16 for headings,
            // column - 8 for both sides in two-column mode, w - 38 for files, otherwise w - 16
            // minus 46 when checked or 22 for an icon, minus detailWidth. For example w = 200 with
            // an icon and no detail wraps at 162.
            int lines = row.heading ? f.split(row.left, w - 16).size()
                    : Math.max(f.split(row.left, two ? column - 8 : files ? w - 38 : w - 16
                            - (checked ? 46 : icon == null ? 0 : 22) - detailWidth).size(),
                            two ? f.split(row.right, column - 8).size() : 0);
            // Stacked rows count the name and detail lines at w - 20 and add 20 pixels of padding.
            // Other rows add 12 pixels with a floor of 24 for headings and 26 for rows, so with a
            // 9-pixel line height one line gives 26 and three lines give 39.
            int rowHeight = stacked && !row.heading
                    ? Math.max(38, (f.split(row.left, w - 20).size()
                            + f.split(row.right, w - 20).size()) * f.lineHeight + 20)
                    : Math.max(row.heading ? 24 : 26, lines * f.lineHeight + 12);
            rows.add(new Row(row.id, row.left, row.right, row.heading, cursor, rowHeight));
            cursor += rowHeight;
        }
        // Content height beyond the viewport; for example 300 pixels of rows in a 120-pixel
        // viewport allow a scroll of 180, and content that fits gives 0.
        this.maxScroll = Math.max(0, cursor - h);
        this.scroll = Math.max(0, Math.min(startScroll, maxScroll));
    }

    /**
     * Limits drawing to the viewport rectangle so that partly visible rows are cut at its edges.
     * Every call is paired with unclip in a finally block.
     */
    private void clip(GuiGraphicsExtractor g) {
        g.nextStratum();
        g.enableScissor(x, y, x + width, y + height);
    }

    private void unclip(GuiGraphicsExtractor g) {
        g.nextStratum();
        g.disableScissor();
    }

    private void widgets(Consumer<String> choose, Consumer<Button> add) {
        for (Row r : rows) {
            // Converts the row's content offset to a screen position for the current scroll.
            int top = y + r.top - scroll;
            // Any overlap with the viewport is enough, so partly visible rows get buttons that
            // extend past its edges.
            if (!r.heading && top + r.height > y && top < y + height) {
                // The button is 2 pixels shorter than the row, which leaves a gap between rows;
                // its message joins the left and right text.
                add.accept(new Button(x, top, width, r.height - 2,
                        r.left.copy().append(" ").append(r.right), b -> choose.accept(r.id),
                        Supplier::get) {
                    @Override
                    public boolean mouseClicked(MouseButtonEvent event, boolean double_) {
                        NpcInput.doubleClick = double_;
                        double mx = event.x();
                        double my = event.y();
                        int button = NpcInput.legacyButton(event.button());
                        return my >= NpcMappingList.this.y
                                && my < NpcMappingList.this.y + NpcMappingList.this.height
                                && super.mouseClicked(NpcInput.click(mx, my, button),
                                        NpcInput.doubleClick);
                    }

                    protected void extractContents(GuiGraphicsExtractor g, int mx, int my,
                            float pt) {
                        clip(g);
                        try {
                            // The background is highlighted when the selected id equals this row's
                            // id; equals is called on the supplier's value, so it must not return
                            // null.
                            DrmClientBridge.row(g, getX(), getY(), getWidth(), getHeight(),
                                    selected.get().equals(r.id), isHoveredOrFocused());
                            // Only one layout applies, checked in this order: files, checked,
                            // stacked, centered, then the default; the right column below is added
                            // on top of whichever layout ran.
                            if (files) {
                                NpcFolderNavigation.entry(g, font, r.left, x, getY(), width,
                                        NpcTexturePaths.isFolder(r.id));
                            } else if (checked) {
                                // Centers the 20-pixel check mark vertically; a 26-pixel button
                                // puts it 3 pixels down.
                                int checkTop = getY() + (getHeight() - 20) / 2;
                                NpcControls.checkboxMark(g, x + 2, checkTop, selected.get().equals(r.id));
                                DrmClientBridge.divide(g, x + 25, getY() + 3, getHeight() - 6, true);
                                // icon.apply needs a non-null icon here; only checkedItems reaches
                                // this layout, and it passes its icon argument.
                                g.item(icon.apply(r.id), x + 30, getY() + (getHeight() - 16) / 2);
                                // width - 62 - detailWidth equals the constructor's w - 16 - 46 -
                                // detailWidth, so the drawn lines match the measured row height.
                                g.textWithWordWrap(font, r.left, x + 52, getY() + 6,
                                        width - 62 - detailWidth, 0xffdfe7eb);
                                DrmClientBridge.divide(g, x + width - detailWidth - 5, getY() + 3,
                                        getHeight() - 6, true);
                                g.textWithWordWrap(font, r.right, x + width - detailWidth + 3,
                                        getY() + 6, detailWidth - 8, 0xff9dcac3);
                            } else if (stacked) {
                                g.textWithWordWrap(font, r.left, x + 10, getY() + 7, width - 20,
                                        0xffdfe7eb);
                                // The detail starts 4 pixels below the last line of the name: 7 +
                                // lines * lineHeight + 4.
                                g.textWithWordWrap(font, r.right, x + 10,
                                        getY() + 11 + font.split(r.left, width - 20).size()
                                                * font.lineHeight,
                                        width - 20, 0xff9eadb9);
                                // A horizontal divider along the bottom edge separates stacked
                                // rows.
                                DrmClientBridge.divide(g, x + 8, getY() + getHeight() - 2, width - 16,
                                        false);
                            } else if (centered) {
                                List<FormattedCharSequence> lines = font.split(r.left, width - 16);
                                // Offsets the wrapped block so that its lines sit in the vertical
                                // middle of the button.
                                int textY = getY() + (getHeight() - lines.size() * font.lineHeight) / 2;
                                for (var line : lines) {
                                    g.centeredText(font, line, x + width / 2, textY, 0xffdfe7eb);
                                    textY += font.lineHeight;
                                }
                            } else {
                                int iconWidth = icon == null ? 0 : 22;
                                if (icon != null) {
                                    g.item(icon.apply(r.id), x + 4, getY() + (getHeight() - 16) / 2);
                                }
                                // The wrap width mirrors the constructor: column - 8 in two-column
                                // mode, otherwise width - 16 less the icon space.
                                g.textWithWordWrap(font, r.left, x + 8 + iconWidth, getY() + 6,
                                        column == 0 ? width - 16 - iconWidth : column - 8, 0xffdfe7eb);
                            }
                            // In two-column mode a vertical divider and the right text are added
                            // whatever layout drew the left side.
                            if (column > 0) {
                                DrmClientBridge.divide(g, x + column + 4, getY() + 4, getHeight() - 8, true);
                                g.textWithWordWrap(font, r.right, x + column + 12, getY() + 6,
                                        column - 8, 0xff9dcac3);
                            }
                        } finally {
                            unclip(g);
                        }
                    }
                });
            }
        }
    }

    /** Adds a checkbox for every non-heading row that lies fully inside the viewport. */
    void checks(int checkX, Set<String> selected,
            Consumer<String> toggle, Consumer<Button> add) {
        // Unlike widgets, a checkbox is added only when an 18-pixel box at the row's top fits
        // wholly inside the viewport, so partly visible rows get none.
        for (Row r : rows) {
            int top = y + r.top - scroll;
            if (!r.heading && top >= y && top + 18 <= y + height) {
                add.accept(NpcControls.checkbox(checkX, top, r.left,
                        () -> selected.contains(r.id), b -> toggle.accept(r.id)));
            }
        }
    }

    /**
     * Headings have no buttons, so their text and underline are drawn here; the scrollbar is drawn
     * after unclipping because it lies outside the viewport.
     */
    void renderSections(GuiGraphicsExtractor g) {
        clip(g);
        try {
            for (Row r : rows) {
                if (r.heading) {
                    int top = y + r.top - scroll;
                    if (top + r.height > y && top < y + height) {
                        g.textWithWordWrap(
                                font, r.left, x + 4, top + 6, width - 16, 0xff9dcac3);
                        DrmClientBridge.divide(g, x, top + r.height - 3, width, false);
                    }
                }
            }
        } finally {
            unclip(g);
        }
        if (maxScroll > 0) {
            // The handle size follows the visible share of the content: height 120 with maxScroll
            // 180 gives 14400 / 300 = 48. It is at least 18 and at most height - 1.
            int handle = Math.min(Math.max(1, height - 1),
                    Math.max(18, height * height / (height + maxScroll)));
            // The handle's top moves over height - handle pixels in step with scroll: scroll 90 of
            // 180 with a 48 handle puts it at y + 36.
            DrmClientBridge.scrollbar(g, x + width + 6, y, height,
                    y + (height - handle) * scroll / maxScroll, handle, false);
        }
    }

    /**
     * The hit band runs from x + width + 1 to x + width + 17, wider than the bar drawn at x +
     * width + 6, and it is inactive when nothing scrolls.
     */
    boolean scrollbar(double mx, double my) {
        return maxScroll > 0 && mx >= x + width + 1 && mx < x + width + 17 && my >= y
                && my < y + height;
    }

    /**
     * Must use the same formula as renderSections so that hit testing and dragging match the drawn
     * handle.
     */
    private int handleHeight() {
        return Math.min(Math.max(1, height - 1),
                Math.max(18, height * height / (height + maxScroll)));
    }

    /**
     * A press on the handle keeps its distance from the handle's top; a press elsewhere uses half
     * the handle, so the handle centers on the cursor. Math.max guards against dividing by zero
     * when maxScroll is 0.
     */
    int grabOffset(double my) {
        int handle = handleHeight();
        int top = y + (height - handle) * scroll / Math.max(1, maxScroll);
        return my >= top && my < top + handle ? (int) my - top : handle / 2;
    }

    int dragged(double my) {
        return dragged(my, handleHeight() / 2);
    }

    /**
     * Maps the intended handle top back to a scroll value, clamped to 0..maxScroll: height 120,
     * handle 48, pointer at y + 60 and grab 24 give 36 / 72 * 180 = 90.
     */
    int dragged(double my, int grabOffset) {
        int handle = handleHeight();
        return Math.max(0, Math.min(maxScroll,
                (int) Math.round((my - y - grabOffset)
                        / Math.max(1, height - handle) * maxScroll)));
    }

    /**
     * Returns the icon of the row under the pointer, or ItemStack.EMPTY for lists without icons,
     * points outside the viewport, headings and the 2-pixel gap under each row.
     */
    ItemStack itemAt(double mx, double my) {
        if (icon == null || mx < x || mx >= x + width || my < y || my >= y + height) {
            return ItemStack.EMPTY;
        }
        for (Row row : rows) {
            int top = y + row.top - scroll;
            if (!row.heading && my >= top && my < top + row.height - 2) {
                return icon.apply(row.id);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * The 18 extra pixels on the right take in the scrollbar area, so the check covers the rows
     * and the bar together.
     */
    boolean contains(double mx, double my) {
        return mx >= x && mx < x + width + 18 && my >= y && my < y + height;
    }
}
