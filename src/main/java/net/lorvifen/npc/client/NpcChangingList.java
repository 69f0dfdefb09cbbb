/*
 * Lays out a scrollable column of rows read from JSON objects and turns each row that overlaps the
 * viewport into buttons passed to the caller's add consumer. Row heights come from wrapping each
 * row's name and location text. They are cached in a caller-owned Measurements object keyed by row
 * id, so a rebuild with the same width, font and source collection reuses the previous layout.
 * Widgets are created only in the constructor, for one scroll offset. click, drag and release then
 * move the scrollbar thumb and change scroll, which the caller reads back before building a fresh
 * instance.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class NpcChangingList {
    // Row heights and layout cached across rebuilds; invalidated when width or font change.
    static final class Measurements {
        int width;
        int total;
        Font font;
        Object source;
        List<Row> layout = List.of();
        final Map<String, Measured> rows = new HashMap<>();
    }

    /**
     * name and location keep the raw strings the height was measured from, so a row is measured
     * again only when either string changes.
     */
    private record Measured(String name, String location, Component label, Component position, int height) {}

    /**
     * top is the row's offset from the start of the content, the running sum of the heights of the
     * rows before it.
     */
    private record Row(JsonObject data, int top, int height, Component name, Component location) {}

    private final Font font;
    private final int x, y, w, h;
    private final float zoom;
    private final List<Row> rows;
    private final Supplier<String> inspected;
    /**
     * Package-visible so the owning panel can clamp its own wheel scrolling and read back the
     * clamped offset.
     */
    final int maxScroll;
    int scroll;
    /**
     * Pointer offset inside the thumb at the moment the drag began, kept so the thumb does not
     * jump under the cursor.
     */
    private int grab;
    private boolean dragging;

    NpcChangingList(Font font, int x, int y, int w, int h, float zoom, int start, Collection<JsonObject> source,
            Supplier<String> inspected, boolean mutable, Consumer<String> inspect, Consumer<String> select,
            Consumer<Button> add, Measurements measurements) {
        this.font = font;this.x = x;this.y = y;this.w = w;this.h = h;this.zoom = zoom;this.inspected = inspected;
        // A value of 0 means the width or font differs from the cached one; every cached height is
        // then stale, so the cache is cleared and source is set to null to force the relayout
        // below.
        int scale = measurements.width != w || measurements.font != font ? 0 : 1;
        if (scale == 0) {
            measurements.rows.clear();
            measurements.width = w;
            measurements.font = font;
            measurements.source = null;
        }
        if (measurements.source != source) {
            ArrayList<Row> layout = new ArrayList<>();
            int total = 0;
            for (JsonObject row : source) {
                String id = row.get("id").getAsString();
                String region = row.get("name").getAsString();
                String location = row.get("dimension").getAsString() + " / " + row.get("x").getAsInt() + ", "
                        + row.get("y").getAsInt() + ", " + row.get("z").getAsInt();
                Measured measured = measurements.rows.get(id);
                if (measured == null || !measured.name.equals(region) || !measured.location.equals(location)) {
                    Component name = region.isEmpty() ? NpcChangingPanel.t("unnamed") : Component.literal(region);
                    MutableComponent position = Component.literal(location);
                    // Name and location wrap at w - 84; the height is at least 38, or the wrapped
                    // line count times lineHeight plus 12, e.g. 4 lines at 9 px give 48.
                    int lines = font.split(name, w - 84).size() + font.split(position, w - 84).size();
                    measured = new Measured(region, location, name, position, Math.max(38, lines * font.lineHeight + 12));
                    measurements.rows.put(id, measured);
                }
                layout.add(new Row(row, total, measured.height, measured.label, measured.position));
                total += measured.height;
            }
            measurements.source = source;
            measurements.layout = layout;
            measurements.total = total;
        }
        rows = measurements.layout;
        int total = measurements.total;
        // With total 300 and h 200, maxScroll is 100, and a requested start of 150 is clamped to
        // 100.
        maxScroll = Math.max(0, total - h);
        scroll = Math.max(0, Math.min(start, maxScroll));
        for (Row row : rows) {
            int boxY = y + row.top - scroll;
            // Rows are ordered by top, so rows fully above the viewport are skipped and the loop
            // stops at the first row starting below it.
            if (boxY + row.height <= y) continue;
            if (boxY >= y + h) break;
            String id = row.data.get("id").getAsString();
            Button box = new Button(x + 24, boxY, w - 56, row.height - 2,
                    row.name.copy().append(" ").append(row.location),
                    b -> inspect.accept(id), Supplier::get) {
                @Override
                public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                    NpcInput.doubleClick = doubleClick;
                    double mx = event.x(), my = event.y();
                    int button = NpcInput.legacyButton(event.button());
                    // Clicks outside the list's vertical bounds are refused, so the clipped part
                    // of a partly scrolled row does not react.
                    return my >= y && my < y + h && super.mouseClicked(NpcInput.click(mx, my, button), NpcInput.doubleClick);
                }

                protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                    // The scissor limits drawing to the list bounds; the finally block releases it
                    // even when drawing throws.
                    clip(g);
                    try {
                        // Highlighted when its id equals the inspected id; hover is tested against
                        // the full list width, not only the button's own area.
                        DrmClientBridge.row(g, x, getY(), w, height, inspected.get().equals(id),
                                mx >= x && mx < x + w && my >= getY() && my < getY() + height);
                        g.textWithWordWrap(font, row.name, getX() + 6, getY() + 5, width - 12, -1709327);
                        // The location starts below the wrapped name: 7 px plus the name's line
                        // count times lineHeight.
                        g.textWithWordWrap(font, row.location, getX() + 6, getY() + 7
                                + font.split(row.name, width - 12).size() * font.lineHeight, width - 12, -6574406);
                    } finally {
                        unclip(g);
                    }
                }
            };
            add.accept(box);
            // The checkbox and inspect button appear only when the row's top 20 px lie inside the
            // viewport, so these small controls are never partly clipped.
            if (boxY >= y && boxY + 20 <= y + h) {
                Button checkbox = NpcControls.checkbox(x + 4, boxY + 3, row.name,
                    () -> NpcChangingClient.catalog.getOrDefault(id, row.data).get("selected").getAsBoolean(), b -> select.accept(id));
                checkbox.active = mutable && !row.data.get("blocked").getAsBoolean();
                add.accept(checkbox);
                add.accept(NpcControls.find(x + w - 27, boxY + 3, 24, NpcChangingPanel.t("inspect", row.name),
                        b -> inspect.accept(id)));
            }
        }
    }

    /**
     * Applies the same visibility test as the constructor, giving the ids of rows at least partly
     * on screen.
     */
    List<String> visibleIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Row row : rows) {
            int boxY = y + row.top - scroll;
            if (boxY + row.height <= y) continue;
            if (boxY >= y + h) break;
            ids.add(row.data.get("id").getAsString());
        }
        return ids;
    }

    private void clip(GuiGraphicsExtractor g) {g.nextStratum();g.enableScissor(x, y, x + w, y + h);}

    private void unclip(GuiGraphicsExtractor g) {g.nextStratum();g.disableScissor();}

    /**
     * Thumb length scales with the visible share of the content, at least 18 px; h 200 and
     * maxScroll 100 give 200*200/300 = 133.
     */
    private int thumb() {return Math.max(18, h * h / (h + maxScroll));}

    /**
     * Maps scroll linearly onto the free track length h - thumb; the zero check avoids dividing by
     * zero when nothing scrolls.
     */
    private int thumbY() {return y + (maxScroll == 0 ? 0 : (h - thumb()) * scroll / maxScroll);}

    void render(GuiGraphicsExtractor g, boolean searching) {
        if (rows.isEmpty())
            g.textWithWordWrap(font, NpcChangingPanel.t(searching ? "search_empty" : "list_empty"), x + 6, y + 10, w - 20, -6574406);
        if (maxScroll > 0) DrmClientBridge.scrollbar(g, x + w + 3, y, h, thumbY(), thumb(), dragging);
    }

    boolean click(double mx, double my) {
        // Only the 16 px strip right of the list counts, and only when there is something to
        // scroll.
        if (maxScroll == 0 || mx < x + w || mx >= x + w + 16 || my < y || my >= y + h) return false;
        // Pressing on the thumb keeps the pointer's offset within it; pressing elsewhere on the
        // track centres the thumb on the pointer.
        grab = my >= thumbY() && my < thumbY() + thumb() ? (int) my - thumbY() : thumb() / 2;
        dragging = true;
        drag(my);
        return true;
    }

    void drag(double my) {
        if (!dragging) return;
        // Inverse of thumbY; Math.max(1, ...) keeps the divisor positive when the thumb fills the
        // track. With h 200, thumb 133, maxScroll 100, a pointer 67 px below y + grab gives scroll
        // 100.
        scroll = (int) Math.max(0, Math.min(maxScroll, Math.round((my - y - grab) * maxScroll / Math.max(1, h - thumb()))));
    }

    boolean dragging() {return dragging;}

    void release() {dragging = false;}

    /**
     * Includes the scrollbar strip, so wheel input over the scrollbar also scrolls the list.
     */
    boolean contains(double mx, double my) {return mx >= x && mx < x + w + 16 && my >= y && my < y + h;}
}
