/*
 * Builds and drives a two-pane panel: a searchable, scrollable list of catalog rows on the left,
 * and on the right the action buttons, a progress bar, outcome counts and an inspector for one
 * row. build is rerun whenever the layout or data must change, recreating every widget while
 * keeping the search field, the list's measurement cache and the filtered row source between runs
 * unless the search text, catalog revision or server token changes. Input goes first to an open
 * risk flyout, which acts as a modal, then to the pane divider, the list scrollbar and finally the
 * inspector. tick rebuilds after typing and polls status every second.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcChangingSearch;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class NpcChangingPanel {
    private final NpcChangingPaneLayout paneLayout = new NpcChangingPaneLayout();

    /**
     * Every panel message key lives under the same translation prefix.
     */
    static Component t(String key, Object... args) {return Component.translatable("lorvifen_npc.changing." + key, args);}

    private static String phase() {return NpcChangingClient.text("phase", "idle");}

    /**
     * A state without an available entry counts as available.
     */
    private static boolean available() {return !NpcChangingClient.state.has("available")
            || NpcChangingClient.state.get("available").getAsBoolean();}

    private static boolean ready() {return phase().equals("ready");}

    private Font font;
    private int w, h, right, leftWidth, phaseY, barY, progressY, outcomesY, detailsY, listScroll;
    private int utilityX, utilityW, consentX;
    private float zoom;
    private int divider;
    private boolean resizing;
    private double resizeGrab;
    /**
     * Every request carries the current partial consent flag.
     */
    private void send(String action, String id) {NpcChangingClient.request(action, 0, partial, id);}

    private boolean partial;
    private NpcTextField search;
    private NpcChangingList list, dragList;
    private Runnable rebuild;
    private long lastPoll;
    /**
     * token is the server token the cached state belongs to; rendered is the search text the
     * filtered list was last computed from.
     */
    private String token = "", text = "", rendered = "";
    /**
     * Compared with NpcChangingClient.catalogUpdated; any difference triggers a new filter pass in
     * build.
     */
    private long revision = -1;
    private final List<String> filtered = new ArrayList<>();
    private List<JsonObject> source = List.of();
    /**
     * The client's catalog map itself, not a copy, so catalog updates are visible here directly.
     */
    private final Map<String, JsonObject> rows = NpcChangingClient.catalog;
    private final NpcChangingList.Measurements listMeasurements = new NpcChangingList.Measurements();
    private NpcChangingInspector inspector = new NpcChangingInspector();
    private NpcChangingRiskFlyout risks;

    private Button button(Consumer<AbstractWidget> add, int x, int y, String key, String action, boolean enabled) {
        Component label = t(key);
        Button b = NpcControls.button(x, y, font.width(label) + 22, label, button -> send(action, null));
        b.active = enabled;
        add.accept(b);
        return b;
    }

    void build(Font font, int w, int h, float zoom, Consumer<AbstractWidget> add, Runnable rebuild) {
        this.font = font; this.w = w; this.h = h; this.zoom = zoom; this.rebuild = rebuild;
        // The left list ends 36 px before the divider and the right column starts 12 px after it.
        divider = paneLayout.divider(w); leftWidth = divider - 36; right = divider + 12;
        // Action buttons start 8 px past the middle of the right column; w 400 and divider 200
        // give right 212, utilityX 302 and utilityW 74.
        utilityX = right + (w - right - 24) / 2 + 8; utilityW = w - utilityX - 24;
        String currentToken = NpcChangingClient.text("token", "");
        // A new token discards list scroll, cached measurements, the filter revision and the
        // inspected row.
        if (!token.equals(currentToken)) {token = currentToken; listScroll = 0;
            revision = -1L; listMeasurements.rows.clear(); listMeasurements.source = null;
            inspector = new NpcChangingInspector();}
        // The field is created once and reused on later builds, so typed text survives rebuilds;
        // the responder only stores it, and tick starts the rebuild.
        if (search == null) {search = new NpcTextField(font, 24, 98, leftWidth - 12, 18, t("search"));
            search.setMaxLength(128); search.setValue(text); search.setResponder(value -> text = value);}
        search.setWidth(leftWidth - 22); search.setHint(t("search")); add.accept(search);
        boolean running = Set.of("scanning", "preparing", "reviewing", "selecting", "converting", "paused", "finishing").contains(phase());
        Button scan = button(add, utilityX, 98, "scan", "scan", !running);
        MutableComponent riskLabel = t("risks").copy().withStyle(ChatFormatting.RED);
        add.accept(NpcControls.button(NpcControls.after(scan), 98, font.width(riskLabel) + 22, riskLabel,
                risk -> risks = new NpcChangingRiskFlyout(() -> risks = null)));
        // Start needs a ready, available state with at least one row selected, and either partial
        // consent or no warnings among the selected rows.
        Button start = button(add, utilityX, 124, "start", "start", ready() && available()
                && NpcChangingClient.number("selected") > 0 && (partial || NpcChangingClient.number("selectedWarnings") == 0));
        button(add, NpcControls.after(start), 124, "clear", "clear", ready() && NpcChangingClient.number("selected") > 0);
        // While paused, one button switches both its label and its action to resume.
        Button pause = button(add, utilityX, 150, phase().equals("paused") ? "resume" : "pause",
                phase().equals("paused") ? "resume" : "pause", phase().equals("converting") || phase().equals("paused"));
        button(add, NpcControls.after(pause), 150, "stop", "stop", running && !phase().equals("finishing"));
        Component visit = t(NpcChangingClient.travel.equals("loading") ? "travel.loading" : "go_to");
        Button visitButton = NpcControls.button(right + 8, 256, font.width(visit) + 22, visit,
            button -> send("visit", inspector.id()));
        visitButton.active = !inspector.id().isEmpty() && !NpcChangingClient.travel.equals("loading");
        add.accept(visitButton);
        // Partial consent is local state; toggling it rebuilds so the start button's enabled state
        // follows.
        Button partialBox = NpcControls.checkbox(consentX = utilityX, 176, t("partial"), () -> partial, box -> {
            partial = !partial; rebuild.run();
        }); partialBox.active = ready(); add.accept(partialBox);
        // The status lines below the checkbox stack downward, each placed after the wrapped height
        // of the text above it.
        phaseY = 176 + Math.max(20, font.split(t("partial"), utilityW - 24).size() * font.lineHeight) + 12;
        barY = phaseY + font.split(t(available() ? "phase." + phase() : "missing_source"), utilityW).size()
            * font.lineHeight + 11;
        progressY = barY + 13;
        outcomesY = progressY + 14;
        detailsY = Math.max(290, outcomesY + font.split(t("outcomes", NpcChangingClient.number("converted"),
                NpcChangingClient.number("failed"), NpcChangingClient.number("skipped")), utilityW).size()
                * font.lineHeight + 10);
        // The filter runs again when the search text or catalog revision changes, and scroll
        // resets only for a text change.
        if (!rendered.equals(text) || revision != NpcChangingClient.catalogUpdated) {
            if (!rendered.equals(text)) listScroll = 0; rendered = text;
            revision = NpcChangingClient.catalogUpdated; filtered.clear();
            for (JsonObject row : rows.values()) {String name = row.get("name").getAsString(),
                dimension = row.get("dimension").getAsString();
                if (NpcChangingSearch.matches(text, name, dimension, row.get("x").getAsInt(), row.get("y").getAsInt(), row.get("z").getAsInt()))
                    filtered.add(row.get("id").getAsString());}
            ArrayList<JsonObject> display = new ArrayList<>(); for (String id : filtered) display.add(rows.get(id));
            // A new list object is always assigned, so NpcChangingList sees a different source and
            // lays the rows out again.
            source = display;
        }
        // The catalog row feeds the inspector first, and an inspectedRow in the client state then
        // overrides it.
        if (rows.containsKey(inspector.id())) inspector.update(List.of(rows.get(inspector.id())));
        if (NpcChangingClient.state.has("inspectedRow")) inspector.update(List.of(NpcChangingClient.state.getAsJsonObject("inspectedRow")));
        int listY = 123 + font.split(t("search_count", filtered.size(), NpcChangingClient.number("total"),
            NpcChangingClient.number("selected")), leftWidth - 12).size() * font.lineHeight + 10;
        // The list fills the space down to 50 px above the bottom; rows can be selected only when
        // the phase is ready.
        list = new NpcChangingList(font, 24, listY, leftWidth - 12, h - 50 - listY, zoom, listScroll, source,
            inspector::id, ready(), this::inspect, id -> send("select", id), add::accept, listMeasurements);
        // Keeps the offset the list clamped, so a shorter list does not keep an out-of-range
        // value.
        listScroll = list.scroll;
        NpcChangingClient.visible = list.visibleIds();
        // The first build sends a status request immediately, not waiting for tick's one-second
        // poll.
        if (lastPoll == 0) {send("status", null); lastPoll = System.currentTimeMillis();}
    }

    AbstractWidget searchField() {return search;}

    private void inspect(String id) {
        // Unknown ids are ignored; otherwise the row is selected, a preview is requested and the
        // panel is rebuilt.
        JsonObject row = rows.get(id); if (row == null) return; inspector.select(row);
        send("preview", id); rebuild.run();
    }

    void acceptPreview(JsonObject response) {inspector.accept(response);}

    boolean modal() {return risks != null;}

    void overlay(GuiGraphicsExtractor g, int mx, int my) {if (risks != null) risks.render(g, font, mx, my, w, h);}

    boolean key(int key) {
        if (risks == null) return false;
        risks.key(key); return true;
    }

    void tick() {
        if (!text.equals(rendered)) rebuild.run();
        NpcChangingClient.tickCatalog(); long now = System.currentTimeMillis();
        // Polls at most once per 1000 ms, including the inspected id when there is one.
        if (now - lastPoll >= 1000L) {lastPoll = now; send("status", inspector.id().isEmpty() ? null : inspector.id());}
    }

    void render(GuiGraphicsExtractor g, int mx, int my) {
        // The divider shows hover only while no flyout is open, over an 8 px band.
        NpcChangingPaneLayout.draw(g, divider, 98, h - 148, risks == null && mx >= divider - 4
                && mx < divider + 4 && my >= 98 && my < h - 50, resizing);
        g.textWithWordWrap(font, t("search_count", filtered.size(), NpcChangingClient.number("total"),
                NpcChangingClient.number("selected")), 24, 123, leftWidth - 12, -4273706);
        g.textWithWordWrap(font, t("partial"), consentX + 24, 182, utilityW - 24, -4273706);
        g.textWithWordWrap(font, t(available() ? "phase." + phase() : "missing_source"), utilityX, phaseY, utilityW, -6436157);
        boolean surveying = Set.of("scanning", "preparing", "reviewing").contains(phase());
        int processed = NpcChangingClient.number(surveying ? "scanned" : "processed"), total = NpcChangingClient.number(surveying ? "scanTotal" : "queued"),
            bar = utilityW;
        g.fill(utilityX, barY, utilityX + bar, barY + 6, -14076868);
        // Uses long arithmetic before dividing and clamps processed to total; bar 74 with 5 of 20
        // done fills 18 px.
        int fill = total > 0 ? (int) ((long) bar * Math.min(processed, total) / total) : 0;
        // Without a known total, show a moving marquee segment instead of a filled bar.
        if (total == 0 && Set.of("scanning", "preparing", "reviewing", "selecting", "finishing").contains(phase())) {
            // The segment moves one pixel per 15 ms and wraps within bar - 30; Math.max keeps the
            // modulus at least 1 on narrow bars.
            int marqueeX = (int) (System.currentTimeMillis() / 15L % Math.max(1, bar - 30));
            g.fill(utilityX + marqueeX, barY, utilityX + marqueeX + 30, barY + 6, -8865367);
        } else g.fill(utilityX, barY, utilityX + fill, barY + 6, -8865367);
        g.text(font, t("progress", processed, total), utilityX, progressY, -4273706, false);
        g.textWithWordWrap(font, t("outcomes", NpcChangingClient.number("converted"), NpcChangingClient.number("failed"),
                NpcChangingClient.number("skipped")), utilityX, outcomesY, utilityW, -1454718);
        list.render(g, !text.isBlank());
        inspector.render(g, font, right, 98, w - right - 24, h - 148, zoom, detailsY);
    }

    void renderFooter(GuiGraphicsExtractor g, Component status) {
        g.textWithWordWrap(font, status, 24, h - 36, divider - 48, -1454718);
        // An error takes the footer's right side ahead of any travel status.
        if (!NpcChangingClient.error.isEmpty() || phase().equals("failed"))
            g.textWithWordWrap(font, t("error", t("error." + NpcChangingClient.text("error", "request"))), right,
                    h - 36, w - right - 24, -26215);
        else if (!NpcChangingClient.travel.isEmpty() && !NpcChangingClient.travel.equals("loading")) {
            int color = NpcChangingClient.travel.equals("arrived") ? -6436157 : -26215;
            g.textWithWordWrap(font, t("travel." + NpcChangingClient.travel), right, h - 36, w - right - 24, color);
        }
    }

    boolean click(double mx, double my, int button) {
        // While the flyout is open it takes every click, so nothing behind it reacts.
        if (risks != null) {risks.click(mx, my, button); return true;}
        if (button != 0) return false;
        if (mx >= divider - 4 && mx < divider + 4 && my >= 98 && my < h - 50) {
            resizing = true; resizeGrab = mx - divider; return true;
        }
        // A scrollbar press keeps this list for later drags and rebuilds so the row buttons move
        // to the new offset.
        if (list != null && list.click(mx, my)) {dragList = list; listScroll = list.scroll; rebuild.run(); return true;}
        return inspector.click(mx, my, button);
    }

    void drag(double mx, double my, double vx, double vy) {
        if (risks != null) {risks.drag(my); return;}
        // Subtracting resizeGrab keeps the divider's position relative to where the pointer
        // grabbed it.
        if (resizing) {paneLayout.drag(mx - resizeGrab, w); rebuild.run(); return;}
        if (dragList != null) {dragList.drag(my); listScroll = dragList.scroll; rebuild.run();}
        else inspector.drag(my, vx, vy);
    }

    boolean dragging() {return risks != null || resizing || dragList != null || inspector.dragging();}

    /**
     * The ratio is written to disk only when a resize ends, not on each drag step.
     */
    void release() {if (resizing) {resizing = false; paneLayout.save();}
        if (risks != null) risks.release();
        if (dragList != null) dragList.release(); dragList = null; inspector.release();}

    boolean scroll(double mx, double my, double amount) {
        if (risks != null) {risks.scroll(mx, my, amount); return true;}
        if (list != null && list.contains(mx, my)) {
            // Each wheel notch moves 30 px against the wheel direction, clamped to the list's
            // range, and the buttons are rebuilt to match.
            listScroll = Math.max(0, Math.min(list.maxScroll, listScroll - (int) Math.signum(amount) * 30));
            rebuild.run(); return true;
        }
        return inspector.scroll(mx, my, amount);
    }
}
