/*
 * Modal picker for a ride target from rows keyed by uuid. The list is filtered by search text, one
 * row can be selected, and apply passes that row's JSON to the callback before returning to the
 * parent. Everything is drawn scaled by zoom in a design space of 960 by 540 at most. Mouse input
 * is divided by zoom, and every scroll change rebuilds the list through refresh.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class NpcRideTargetPicker extends Screen {
    private static Component t(String key) { return NpcEditorScreen.t(key); }

    private final Screen parent;
    private final Consumer<JsonObject> apply;
    /**
     * Rows stay in input order, keyed by uuid; a repeated uuid keeps the later row.
     */
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private NpcMappingList list;
    private EditBox search;
    private Button commit;
    private NpcEditorScreen.LoadBounds bounds;
    private String selected;
    private int scroll, grab;
    private float zoom;
    private boolean dragging;

    NpcRideTargetPicker(Screen parent, String selected, JsonArray rows,
            Consumer<JsonObject> apply) {
        super(t("ride.catalog"));
        this.parent = parent;
        this.selected = selected;
        this.apply = apply;
        for (JsonElement value : rows) {
            JsonObject row = value.getAsJsonObject();
            vehicles.put(row.get("uuid").getAsString(), row);
        }
    }

    @Override protected void init() {
        // zoom shrinks the layout on screens smaller than 960 by 540 but never enlarges it; 800 by
        // 600 gives min(0.833, 1.111) = 0.833. Bounds are computed in unscaled units.
        zoom = Math.min(1, Math.min(width / 960f, height / 540f));
        bounds = DrmClientBridge.loadBounds(Math.round(width / zoom), Math.round(height / zoom));
        list = null;
        widgets.clear();
        // init can run again on the same screen, so the old search text is carried into the new
        // field.
        String query = search == null ? "" : search.getValue();
        search = addRenderableWidget(new NpcTextField(font, bounds.x() + 16, bounds.y() + 62,
                bounds.w() - 32, 18, t("search")));
        search.setMaxLength(128);
        search.setHint(t("ride.search"));
        search.setValue(query);
        // Any edit returns the list to the top and rebuilds it.
        search.setResponder(v -> { scroll = 0; refresh(); });
        commit = addRenderableWidget(NpcControls.button(bounds.primaryX(), bounds.footerY(),
                88, t("apply"), b -> {
                    apply.accept(vehicles.get(selected));
                    onClose();
                }));
        Button cancel = addRenderableWidget(NpcControls.button(bounds.cancelX(), bounds.footerY(),
                88, t("cancel"), b -> onClose()));
        NpcControls.rightRow(bounds.x() + bounds.w() - 16, commit, cancel);
        refresh();
        setInitialFocus(search);
    }

    /**
     * Name, type and translated distance joined by dots. Search filtering uses this same text, so
     * a query can match any of the three.
     */
    private Component label(String id) {
        JsonObject row = vehicles.get(id);
        return Component.literal(row.get("name").getAsString() + " · " + row.get("type").getAsString())
                .append(" · ").append(Component.translatable("lorvifen_npc.ride.distance",
                        row.get("distance").getAsInt()));
    }

    private void refresh() {
        // Row widgets from the previous build are taken off the screen before new ones are added.
        widgets.forEach(NpcRideTargetPicker.this::removeWidget);
        widgets.clear();
        String query = search.getValue().trim().toLowerCase(Locale.ROOT);
        var filtered = vehicles.keySet().stream()
                .filter(id -> label(id).getString().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        list = NpcMappingList.poses(font, bounds.x() + 16, bounds.y() + 92, bounds.w() - 40,
                bounds.h() - 140, zoom, scroll, filtered, this::label, () -> selected, id -> {
                    selected = id; refresh(); }, b -> { widgets.add(b); addRenderableWidget(b); });
        // The scroll value is read back from the new list so later scrolling starts from it.
        scroll = list.scroll;
        // Apply is enabled only while the selection is a known uuid, so the callback gets a row
        // from vehicles.
        commit.active = vehicles.containsKey(selected);
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {}

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The parent is drawn behind the panel with the mouse far off screen, so none of its
        // widgets show hover.
        parent.extractRenderState(g, -1000, -1000, partial);
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        NpcFlyoutUi.begin(g, Math.round(width / zoom), Math.round(height / zoom));
        try {
            NpcFlyoutUi.drawPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
            g.centeredText(font, title, bounds.x() + bounds.w() / 2, bounds.y() + 14, -1);
            NpcLabelUi.left(g, font, t("ride.catalog_hint"), bounds.x() + 16, bounds.y() + 38,
                    bounds.w() - 32, 0xffbbc7d6);
            // Mouse coordinates are divided by zoom to match the scaled drawing.
            super.extractRenderState(g, (int) (mx / zoom), (int) (my / zoom), partial);
            list.renderSections(g);
            if (vehicles.isEmpty()) NpcLabelUi.centered(g, font, t("ride.empty"), bounds.x() + 16,
                    bounds.y() + 112, bounds.w() - 32, 60, 0xffbbc7d6);
        } finally {
            NpcFlyoutUi.end(g);
            g.pose().popMatrix();
        }
    }

    /**
     * Clicks are converted to design units. A left press on the scrollbar records the grab offset
     * and starts a drag. Every click is consumed, even one that hits nothing.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        x /= zoom;
        y /= zoom;
        if (button == 0 && list.scrollbar(x, y)) {
            grab = list.grabOffset(y);
            dragging = true;
            scroll = list.dragged(y, grab);
            refresh();
            return true;
        }
        super.mouseClicked(NpcInput.click(x, y, button), doubleClick);
        return true;
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        // During a scrollbar drag, movement scrolls the list and is not passed to widgets.
        if (dragging) {
            scroll = list.dragged(y / zoom, grab);
            refresh();
            return true;
        }
        return super.mouseDragged(NpcInput.click(x / zoom, y / zoom, button), dx / zoom, dy / zoom);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x(), y = event.y();
        int button = NpcInput.legacyButton(event.button());
        dragging = false;
        return super.mouseReleased(NpcInput.click(x / zoom, y / zoom, button));
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        if (list.contains(x / zoom, y / zoom)) {
            // Each wheel step moves 28 pixels, clamped between 0 and maxScroll. Wheel input
            // outside the list is ignored but still consumed.
            scroll = Math.max(0, Math.min(list.maxScroll, scroll - (int) Math.signum(amount) * 28));
            refresh();
        }
        return true;
    }

    /**
     * The parent keeps ticking while the picker is open.
     */
    @Override public void tick() { parent.tick(); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
