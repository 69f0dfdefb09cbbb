/*
 * Shows a modal picker for choosing one id from a map of labels, either as a flat searchable list
 * or, when a current file is given, as a folder tree with a breadcrumb path. Every change to
 * folder, query, selection or scroll rebuilds the row and footer widgets through rows(), keeping
 * only the search field. Load closes the flyout and then hands the chosen id to the consumer.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class NpcEmploymentLoadFlyout {
    private final Font font;
    private final Component title;
    private final Map<String, Component> values;
    private final Consumer<String> choose;
    private final Runnable close;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private NpcTextField search;
    private final NpcFolderNavigation path;
    private String folder = "";
    private boolean emptyFiles;
    private NpcMappingList list; private NpcEditorScreen.LoadBounds bounds; private String query = ""; private String selected = "";
    private int w, h, scroll; private float scale; private boolean dragging;

    NpcEmploymentLoadFlyout(Font font, Component title, Map<String, Component> values, int w, int h, float scale, Consumer<String> choose, Runnable close) { this(font, title, values, w, h, scale, choose, close, null); }

    NpcEmploymentLoadFlyout(Font font, Component title, Map<String, Component> values, int w, int h, float scale, Consumer<String> choose, Runnable close, String currentFile) {
        this.font = font; this.title = title; this.values = new LinkedHashMap<>(values); this.choose = choose; this.close = close;
        // Folder mode is turned on only by passing a current file, even one missing from the map;
        // without it path stays null and every path-dependent step is skipped.
        this.path = currentFile == null ? null : new NpcFolderNavigation(font, NpcTexturePaths::name, this::navigate);
        // The flyout starts in the current file's folder only if that file is a known id; resize
        // runs in every case and must come after path is set because it lays out the breadcrumb.
        if (path != null && this.values.containsKey(currentFile)) this.folder = NpcTexturePaths.parent(currentFile); resize(w, h, scale);
    }

    private void navigate(String target) {
        if (target.equals(folder)) return;
        folder = target; scroll = 0; selected = ""; dragging = false;
        // A non-empty search is cleared instead of rebuilding here, leaving the responder set in
        // resize to reset the query and rebuild, so the rows are not built twice.
        if (search.getValue().isEmpty()) rows(); else search.setValue("");
        layoutPath();
    }

    private void layoutPath() {
        // The breadcrumb sits 5 px above the search field and spans its width.
        if (path != null) path.layout(bounds.searchX(), bounds.searchY() - path.height() - 5,
            bounds.searchX() + bounds.searchW(), folder);
    }

    void resize(int w, int h, float scale) { this.w = w; this.h = h; this.scale = scale; bounds = DrmClientBridge.loadBounds(w, h); widgets.clear();
        search = new NpcTextField(font, bounds.searchX(), bounds.searchY(), bounds.searchW(), 18, NpcEmploymentScreen.t("search")); search.setMaxLength(80); search.setValue(query);
        search.setHint(NpcEmploymentScreen.t("search")); search.setResponder(v -> { query = v; scroll = 0; rows(); }); search.setFocused(true); widgets.add(search); rows(); layoutPath(); }

    private void rows() {
        // The flat list matches the raw lowercased query as a substring of the id and label joined
        // by a space, while the folder list passes the stripped needle to NpcTexturePaths.entries.
        widgets.removeIf(v -> v != search); String needle = query.strip().toLowerCase(java.util.Locale.ROOT);
        List<String> ids = path == null ? values.keySet().stream().filter(id -> (id + " " + values.get(id).getString())
            .toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT))).toList()
            : NpcTexturePaths.entries(values.keySet(), folder, needle);
        // A selection hidden by the filter or folder is dropped, which also disables Load.
        if (!ids.contains(selected)) selected = ""; emptyFiles = path != null && ids.isEmpty();
        int width = bounds.listW() - 14;
        list = path == null ? NpcMappingList.poses(font, bounds.listX(), bounds.listY(), width, bounds.listH(), scale, scroll,
            ids, values::get, () -> selected, this::select, widgets::add)
            : NpcMappingList.files(font, bounds.listX(), bounds.listY(), width, bounds.listH(), scale, scroll, ids,
            this::fileLabel, () -> selected, this::select, widgets::add);
        // The list's clamped offset is adopted so later wheel and drag steps start from a valid
        // value.
        scroll = list.scroll;
        // The id is copied before close runs and passed on only after it.
        Button load = NpcControls.button(bounds.primaryX(), bounds.footerY(), 88, NpcEmploymentScreen.t("load_json"), b -> { if (!selected.isEmpty()) { String id = selected; close.run(); choose.accept(id); } }); load.active = !selected.isEmpty();
        Button cancel = NpcControls.button(bounds.cancelX(), bounds.footerY(), 88, Component.translatable("lorvifen_npc.cancel"), b -> close.run());
        NpcControls.rightRow(bounds.x() + bounds.w() - 16, load, cancel); widgets.add(load); widgets.add(cancel);
    }

    void render(GuiGraphicsExtractor g, int mx, int my) { DrmClientBridge.beginModal(g, w, h);
        // endModal sits in finally so the modal state is ended even if drawing throws.
        try { DrmClientBridge.modalPanel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h()); g.centeredText(font, title, bounds.x() + bounds.w() / 2, bounds.y() + 16, -1774096); if (path != null) path.render(g, mx, my, 0, true); for (AbstractWidget widget : widgets) widget.extractRenderState(g, mx, my, 0); list.renderSections(g); if (emptyFiles) g.centeredText(font, NpcEditorScreen.t("empty"), bounds.listX() + bounds.listW() / 2, bounds.listY() + 8, -6509891); } finally { DrmClientBridge.endModal(g); } }

    /**
     * While searching, non-folder hits are labelled relative to the current folder by dropping
     * folder.length() characters, e.g. folder "poses/" and id "poses/idle/a.json" give
     * "idle/a.json".
     */
    private Component fileLabel(String id) { return Component.literal(query.isBlank() || NpcTexturePaths.isFolder(id) ? NpcTexturePaths.name(id) : id.substring(folder.length())); }

    private void select(String id) { if (path != null && NpcTexturePaths.isFolder(id)) navigate(id); else { selected = id; rows(); } }

    /**
     * The breadcrumb is tried first, then the scrollbar, then the widgets; iterating a copy is
     * needed because a row click rebuilds the widgets list. Focus stays on the search field only
     * when it was the clicked widget.
     */
    void click(double x, double y, int button) { if (path != null && path.click(x, y, button)) { search.setFocused(false); return; } if (list.scrollbar(x, y)) { dragging = true; scroll = list.dragged(y); rows(); return; } for (AbstractWidget widget : List.copyOf(widgets)) if (widget.mouseClicked(NpcInput.click(x, y, button), NpcInput.doubleClick)) { search.setFocused(widget == search); return; } search.setFocused(false); }
    /**
     * Each wheel notch moves 28 px, and a positive delta moves towards the top: scroll 50 with
     * delta 1 becomes 22, clamped to 0..maxScroll.
     */
    void scroll(double delta) { scroll = Math.max(0, Math.min(list.maxScroll, scroll - (int) (delta * 28))); rows(); }
    void drag(double y) { if (dragging) { scroll = list.dragged(y); rows(); } }
    void release() { dragging = false; }
    void key(int key, int scan, int modifiers) { if (key == GLFW.GLFW_KEY_ESCAPE) close.run(); else search.keyPressed(NpcInput.keyEvent(key, scan, modifiers)); }
    boolean character(int c, int modifiers) { return search.charTyped(new net.minecraft.client.input.CharacterEvent(c)); }
}
