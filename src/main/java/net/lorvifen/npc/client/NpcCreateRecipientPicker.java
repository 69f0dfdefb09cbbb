/*
 * Opens a modal list of living Lorvifen NPCs within 64 blocks of the player, taken once when the
 * picker is built. The user filters the list by search text and chooses one. Apply passes that
 * NPC's JSON row (uuid, name, type, distance, dimension) to the callback and returns to the parent
 * screen. The panel is drawn scaled by zoom, and mouse coordinates are divided by zoom before they
 * reach widgets. refresh rebuilds the list widgets whenever the search, selection or scroll
 * changes.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

final class NpcCreateRecipientPicker extends Screen {
    private final Screen parent; private final Consumer<JsonObject> apply;
    /**
     * Keyed by UUID string in insertion order, which is also the order the list shows. It is
     * filled only in the constructor.
     */
    private final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private NpcMappingList list; private EditBox search; private Button commit;
    private NpcEditorScreen.LoadBounds bounds; private String selected;
    private int scroll, grab; private float zoom; private boolean dragging;
    private static Component t(String key) { return NpcEditorScreen.t(key); }

    /**
     * selected may be empty or unknown; Apply stays inactive until it names a listed NPC.
     */
    NpcCreateRecipientPicker(Screen parent, String selected, Consumer<JsonObject> apply) {
        super(t("create_job.recipient")); this.parent = parent; this.selected = selected; this.apply = apply;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof LorvifenNpcEntity npc && npc.isAlive()
                    && npc.distanceToSqr(mc.player) < 64.0 * 64.0) {
                JsonObject row = new JsonObject();
                row.addProperty("uuid", npc.getUUID().toString());
                row.addProperty("name", npc.getName().getString());
                row.addProperty("type", "DNPC");
                row.addProperty("distance", (int) npc.distanceTo(mc.player));
                row.addProperty("dimension", mc.level.dimension().identifier().toString());
                vehicles.put(npc.getUUID().toString(), row);
            }
        }
    }
    @Override protected void init() {
        // Zoom only ever shrinks: a 480x270 screen gives min(0.5, 0.5) = 0.5, and anything at
        // least 960x540 gives 1. Bounds are laid out in the unscaled space width/zoom by
        // height/zoom.
        zoom = Math.min(1f, Math.min(width / 960f, height / 540f));
        bounds = DrmClientBridge.loadBounds(Math.round(width / zoom), Math.round(height / zoom));
        // init can run again on resize, so any text already typed is carried into the new search
        // box.
        list = null; widgets.clear(); String query = search == null ? "" : search.getValue();
        search = addRenderableWidget(new NpcTextField(font, bounds.x() + 16, bounds.y() + 62, bounds.w() - 32, 18, t("search")));
        search.setMaxLength(128); search.setHint(t("search")); search.setValue(query);
        // Typing resets the scroll to the top before the list is filtered again.
        search.setResponder(v -> { scroll = 0; refresh(); });
        commit = addRenderableWidget(NpcControls.button(bounds.primaryX(), bounds.footerY(), 88,
                t("apply"), b -> { apply.accept(vehicles.get(selected)); onClose(); }));
        Button cancel = addRenderableWidget(NpcControls.button(bounds.cancelX(), bounds.footerY(), 88, t("cancel"), b -> onClose()));
        NpcControls.rightRow(bounds.x() + bounds.w() - 16, commit, cancel);
        refresh(); setInitialFocus(search);
    }
    /**
     * Gives "name · type · distance". The search filter matches against this same text, so a query
     * can hit the name, the type or the distance wording.
     */
    private Component label(String id) {
        JsonObject row = vehicles.get(id);
        return Component.literal(row.get("name").getAsString() + " · " + row.get("type").getAsString())
                .append(" · ").append(Component.translatable("lorvifen_npc.ride.distance",
                        row.get("distance").getAsInt()));
    }
    private void refresh() {
        // Removes the previous list's widgets before a new list adds its own.
        widgets.forEach(this::removeWidget); widgets.clear();
        String query = search.getValue().trim().toLowerCase(Locale.ROOT);
        List<String> filtered = vehicles.keySet().stream().filter(id -> label(id).getString()
                .toLowerCase(Locale.ROOT).contains(query)).toList();
        list = NpcMappingList.poses(font, bounds.x() + 16, bounds.y() + 92, bounds.w() - 40,
                bounds.h() - 140, zoom, scroll, filtered, this::label, () -> selected,
                id -> { selected = id; refresh(); }, b -> { widgets.add(b); addRenderableWidget(b); });
        // The scroll is read back from the newly built list.
        scroll = list.scroll; commit.active = vehicles.containsKey(selected);
    }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {}
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The parent is drawn behind with the mouse far off-screen, so none of its widgets show
        // hover.
        parent.extractRenderState(g, -1000, -1000, partial);
        g.pose().pushMatrix(); g.pose().scale(zoom, zoom); NpcFlyoutUi.begin(g, Math.round(width / zoom), Math.round(height / zoom));
        try {
            NpcFlyoutUi.drawPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
            g.centeredText(font, title, bounds.x() + bounds.w() / 2, bounds.y() + 14, 0xFFFFFFFF);
            NpcLabelUi.left(g, font, t("create_job.recipient_hint"), bounds.x() + 16, bounds.y() + 38, bounds.w() - 32, 0xFFBBC7D6);
            // Widgets are rendered with the mouse converted into the zoomed panel space.
            super.extractRenderState(g, (int) (mx / zoom), (int) (my / zoom), partial); list.renderSections(g);
            // The empty notice depends on the whole NPC set, not on the filtered results.
            if (vehicles.isEmpty()) NpcLabelUi.centered(g, font, t("create_job.recipient_empty"), bounds.x() + 16, bounds.y() + 112, bounds.w() - 32, 60, 0xFFBBC7D6);
        } finally { NpcFlyoutUi.end(g); g.pose().popMatrix(); }
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
        // A left press on the scrollbar starts a drag that keeps the grab offset, so the thumb
        // does not jump under the cursor.
        x /= zoom; y /= zoom; if (button == 0 && list.scrollbar(x, y)) { grab = list.grabOffset(y); dragging = true; scroll = list.dragged(y, grab); refresh(); return true; }
        // Clicks are always consumed, so nothing beneath this screen reacts.
        super.mouseClicked(NpcInput.click(x, y, button), doubleClick); return true;
    }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
        if (dragging) { scroll = list.dragged(y / zoom, grab); refresh(); return true; }
        return super.mouseDragged(NpcInput.click(x / zoom, y / zoom, button), dx / zoom, dy / zoom);
    }
    @Override public boolean mouseReleased(MouseButtonEvent event) {
        double x = event.x(), y = event.y(); int button = NpcInput.legacyButton(event.button());
        dragging = false; return super.mouseReleased(NpcInput.click(x / zoom, y / zoom, button));
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double amount) {
        // Each wheel notch moves 28 pixels by the sign of amount, clamped to 0..maxScroll; from
        // scroll 10, amount +1 gives max(0, -18) = 0.
        if (list.contains(x / zoom, y / zoom)) { scroll = Math.max(0, Math.min(list.maxScroll, scroll - (int) Math.signum(amount) * 28)); refresh(); }
        return true;
    }
    /**
     * Keeps the parent screen ticking while the picker is open.
     */
    @Override public void tick() { parent.tick(); }
    /**
     * Closing without Apply returns to the parent and never calls the callback.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
