/*
 * Drives a side panel for choosing an NPC skin: a texture mode that pages through a folder catalog
 * with search, folder navigation, a scrollbar and row selection, and name or URL modes where typed
 * text is checked on every edit. The owning screen feeds it render, click, scroll, drag, release,
 * key and character calls. Render must run first, because it computes the bounds, row stride and
 * visible row count that clicks, scrolling and dragging read. Picking a file or typing a valid
 * value sends it to the preview callback. Applying sends it to the select callback and sets
 * pending, which locks the tabs, list, scrolling and apply button until failed clears it.
 */
package net.lorvifen.npc.client;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcSkinSource;
import net.lorvifen.npc.core.NpcTexturePaths;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

final class NpcTextureFlyout implements AutoCloseable {
    /**
     * Base row height in pixels. The real stride can grow when sampled names wrap, and the list
     * area is never shorter than one such row.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Entries requested per catalog page. It also caps visibleRows, so a tall panel still draws at
     * most this many rows.
     */
    private static final int PAGE_SIZE = 20;

    private final NpcTextureCatalog assets = new NpcTextureCatalog();
    private final EditBox search;
    private final EditBox source;
    /**
     * One tab per skin source type, stored at the index of the type's ordinal.
     */
    private final Button[] sources = new Button[3];
    private final Button choose;
    private final Button close;
    private final NpcFolderNavigation path;
    private final Consumer<String> preview;
    private final Consumer<String> select;
    private final Runnable cancel;
    private NpcSkinSource.Type mode;
    /**
     * Keeps the typed text for each non-texture mode, so switching away and back restores it.
     */
    private final Map<NpcSkinSource.Type, String> inputs = new EnumMap<>(NpcSkinSource.Type.class);
    /**
     * Catalog folder being listed. Changing it through navigate resets paging, search and
     * selection.
     */
    private String folder;
    /**
     * Message passed to failed. While it is not empty, the status line shows it in place of the
     * selection.
     */
    private String error = "";
    /**
     * Identifier or parsed source value that previews now and is applied on confirm. An empty
     * string means there is nothing to apply.
     */
    private String selected = "";
    /**
     * Set when a value is sent to select and cleared only by failed.
     */
    private boolean pending;
    private boolean dragging;
    /**
     * Null until the first render, so click, scroll and drag do nothing before the panel has been
     * laid out.
     */
    private NpcEditorScreen.LoadBounds bounds;
    private TextureAssetPage page = TextureAssetPage.empty("", 0, PAGE_SIZE);
    /**
     * Index of the first entry requested from the catalog. It is kept within 0 to totalEntries
     * minus visibleRows.
     */
    private int offset;
    private int stride = ROW_HEIGHT;
    private int visibleRows;
    /**
     * Updated only from pages that have finished loading, so the scroll range holds steady while a
     * new page loads.
     */
    private int totalEntries;
    private int statusY;

    NpcTextureFlyout(Font font, String current, Consumer<String> preview, Consumer<String> select, Runnable cancel) {
        this.mode = NpcSkinSource.type(current);
        for (NpcSkinSource.Type source : NpcSkinSource.Type.values()) {
            // Each tab is the label width plus 24 pixels, but never less than 64. It shows as
            // active while mode matches its type and switches source when pressed.
            sources[source.ordinal()] = NpcControls.tab(0, 0, Math.max(64, font.width(
                            NpcEditorScreen.t("skin.source." + source.name().toLowerCase(Locale.ROOT))) + 24),
                    NpcEditorScreen.t("skin.source." + source.name().toLowerCase(Locale.ROOT)), () -> mode == source, button -> changeSource(source));
        }
        this.source = new NpcTextField(font, 0, 0, 100, 18, NpcEditorScreen.t("texture"));
        this.source.setMaxLength(2048);
        // Revalidates the typed name or URL on every edit.
        this.source.setResponder(this::sourceChanged);
        // For a player source only the bare name goes into the remembered input. Other modes keep
        // the whole current value.
        inputs.put(mode, mode == NpcSkinSource.Type.PLAYER ? NpcSkinSource.name(current) : current);
        folder = NpcTextureCatalog.initialFolder(current);
        this.preview = preview;
        this.select = select;
        this.cancel = cancel;
        search = new NpcTextField(font, 0, 0, 100, 18, NpcEditorScreen.t("search"));
        search.setMaxLength(128);
        search.setFocused(true);
        // Any search edit restarts paging at the top with an empty placeholder page and drops the
        // selection, because the list it came from is being replaced.
        search.setResponder(value -> {
            offset = 0;
            totalEntries = 0;
            page = TextureAssetPage.empty(value, 0, PAGE_SIZE);
            clearSelection();
        });
        choose = NpcControls.button(0, 0, 92, NpcEditorScreen.t("apply"), button -> {
            // The pending check makes repeated presses send one apply until failed unlocks the
            // panel.
            if (!selected.isEmpty() && !pending) {
                pending = true;
                select.accept(selected);
            }
        });
        // The path bar labels folders through display and moves between them through navigate.
        path = new NpcFolderNavigation(font, this::display, this::navigate);
        close = NpcControls.button(0, 0, 88, NpcEditorScreen.t("cancel"), button -> cancel.run());
        // Non-texture modes open with the remembered input in the field and keyboard focus moved
        // from search to it.
        if (mode != NpcSkinSource.Type.TEXTURE) {
            this.source.setValue(inputs.get(mode));
            this.source.setFocused(true);
            search.setFocused(false);
        }
    }

    /**
     * Recomputes the whole layout every frame from the screen size and wrapped text heights, then
     * draws. The page, stride and visibleRows it stores here are what click, scroll and drag use
     * until the next frame.
     */
    void render(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float ignored, int screenWidth, int screenHeight) {
        int panelWidth = 424;
        // Right-aligns the 424-pixel panel 12 pixels from the screen edge (436 - 424). It starts
        // 60 pixels down and ends 16 pixels above the bottom (60 + 16 = 76).
        int x = screenWidth - 436;
        int y = 60;
        int height = screenHeight - 76;
        int headingHeight = NpcLabelUi.height(font, NpcEditorScreen.t("texture.browse"), panelWidth - 32);
        int copyHeight = NpcLabelUi.height(font, NpcEditorScreen.t("texture.preview_hint"), panelWidth - 32);
        int navigationY = y + 16 + headingHeight + 10 + copyHeight + 10;
        int sourceX = x + 16;
        for (Button source : sources) {
            source.setPosition(sourceX, navigationY);
            sourceX = NpcControls.after(source);
            // Tabs are disabled while an apply is pending, so their clicks fall through.
            source.active = !pending;
        }
        // Name and URL modes use their own layout and skip the catalog list.
        if (mode != NpcSkinSource.Type.TEXTURE) {
            renderSource(graphics, font, mouseX, mouseY, ignored, x, y, panelWidth, height, headingHeight, copyHeight, navigationY);
            return;
        }
        int listY = navigationY + 28;
        path.layout(x + 16, listY, x + panelWidth - 16, folder);
        int searchY = listY + path.height() + 8;
        // The status height is measured from whichever text will show: the error if there is one,
        // otherwise the selection.
        int status = NpcLabelUi.height(font, error.isEmpty() ? selected : error, panelWidth - 32);
        int footerY = y + height - 32;
        statusY = footerY - status - 6;
        int rowsY = searchY + 26;
        // The list runs down to 8 pixels above the status line, but is never shorter than one base
        // row.
        bounds = new NpcEditorScreen.LoadBounds(
                x, y, panelWidth, height,
                x + 16, searchY, panelWidth - 32,
                x + 16, rowsY, panelWidth - 32, Math.max(ROW_HEIGHT, statusY - 8 - rowsY),
                x + panelWidth - 206, x + panelWidth - 104, footerY);
        search.setPosition(bounds.searchX() + 5, bounds.searchY() + 5);
        search.setWidth(bounds.searchW() - 10);
        choose.setPosition(bounds.primaryX(), bounds.footerY());
        close.setPosition(bounds.cancelX(), bounds.footerY());
        NpcControls.rightRow(x + panelWidth - 16, choose, close);
        // Fetched every frame with the current search, folder and offset. While the page reports
        // loading, stride and totalEntries keep their previous values.
        page = assets.page(search.getValue(), folder, offset, PAGE_SIZE);
        int nameWidth = bounds.listW() - 48;
        if (!page.loading()) {
            totalEntries = page.total();
            // Stride is measured only from the rows that would fit at base height. For example, a
            // 220-pixel list samples at most 10 names.
            int sample = Math.min(page.entries().size(), Math.max(1, bounds.listH() / ROW_HEIGHT));
            stride = NpcLabelUi.stride(font, page.entries().subList(0, sample).stream().map(this::display).toList(), nameWidth, ROW_HEIGHT);
        }
        // For example, a 220-pixel list with stride 22 shows 10 rows. A 500-pixel list would fit
        // 22 rows but is capped at 20.
        visibleRows = Math.min(PAGE_SIZE, Math.max(1, bounds.listH() / stride));
        int maxOffset = Math.max(0, totalEntries - visibleRows);
        // If the list grew taller or the total fell, the offset is pulled back and the page
        // refetched, so the view stays filled to the end.
        if (offset > maxOffset && !page.loading()) {
            offset = maxOffset;
            page = assets.page(search.getValue(), folder, offset, PAGE_SIZE);
        }
        choose.active = !selected.isEmpty() && !pending;
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        // The pose pushed above is popped in finally, even if a draw call throws.
        try {
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.w(), bounds.y() + bounds.h(), 0xFF121518);
        NpcFlyoutUi.drawPanel(graphics, bounds.x(), bounds.y(), bounds.w(), bounds.h());
        NpcLabelUi.centered(graphics, font, NpcEditorScreen.t("texture.browse"), bounds.x() + 16, bounds.y() + 16, bounds.w() - 32, headingHeight, 0xFFFFFFFF);
        NpcFlyoutUi.centeredWrap(graphics, font, NpcEditorScreen.t("texture.preview_hint"), bounds.x() + 16, bounds.y() + 26 + headingHeight, bounds.w() - 32, 0xFFBBC7D6);
        for (Button source : sources) source.extractRenderState(graphics, mouseX, mouseY, ignored);
        path.render(graphics, mouseX, mouseY, ignored, !pending);
        search.extractRenderState(graphics, mouseX, mouseY, ignored);
        graphics.enableScissor(bounds.listX(), bounds.listY(), bounds.listX() + bounds.listW(), bounds.listY() + bounds.listH());
        // Only the first visibleRows entries of the fetched page are drawn.
        for (int index = 0; index < Math.min(visibleRows, page.entries().size()); index++) {
            String identifier = page.entries().get(index);
            boolean directory = NpcTexturePaths.isFolder(identifier);
            int left = bounds.listX();
            int right = left + bounds.listW() - 10;
            int top = bounds.listY() + index * stride;
            // The last pixel of each stride is a gap and is excluded from hover, matching the
            // click test. The row stops 10 pixels short of the list edge to leave room for the
            // scrollbar column.
            boolean hovered = mouseX >= left && mouseX < right
                    && mouseY >= top && mouseY < top + stride - 1 && mouseY < bounds.listY() + bounds.listH();
            DrmClientBridge.row(graphics, left, top, right - left, stride - 1, identifier.equals(selected), hovered);
            NpcFolderNavigation.entry(graphics, font, Component.literal(display(identifier)), left, top, right - left, directory);
        }
        if (page.entries().isEmpty()) {
            graphics.centeredText(font, NpcEditorScreen.t(page.loading() ? "loading" : "empty"),
                    bounds.listX() + bounds.listW() / 2, bounds.listY() + 8, 0xFFADBACA);
        }
        graphics.disableScissor();
        // The scrollbar appears only when there are more entries than visible rows.
        if (maxOffset > 0) {
            int trackH = Math.max(1, bounds.listH() - 1);
            // Thumb height is proportional to visible rows over total entries, with a minimum of
            // 18. For example, a 220-pixel list showing 10 of 100 entries gives a 22-pixel thumb.
            int thumbH = Math.min(trackH, Math.max(18, bounds.listH() * visibleRows / totalEntries));
            // Maps the offset range 0 to maxOffset onto the free track above the thumb.
            int top = bounds.listY() + (bounds.listH() - thumbH) * offset / maxOffset;
            DrmClientBridge.scrollbar(graphics, bounds.listX() + bounds.listW() - 5,
                    bounds.listY(), bounds.listH(), top, thumbH, dragging);
        }
        choose.extractRenderState(graphics, mouseX, mouseY, ignored);
        close.extractRenderState(graphics, mouseX, mouseY, ignored);
        NpcLabelUi.left(graphics, font, error.isEmpty() ? selected : error, bounds.x() + 16, statusY, bounds.w() - 32, 0xFFB6CBD8);
        } finally { graphics.nextStratum(); graphics.pose().popMatrix(); }
    }

    /**
     * Hands the click to the first control that accepts it, in this order: tabs, close, the text
     * field or search, path bar, apply, scrollbar, then list rows.
     */
    void click(double mouseX, double mouseY, int button) {
        if (bounds == null) return;
        for (Button source : sources) {
            if (source.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) return;
        }
        if (mode != NpcSkinSource.Type.TEXTURE) {
            if (close.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) return;
            if (choose.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) return;
            // Focus follows whether this click landed on the text field.
            source.setFocused(source.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick));
            return;
        }
        // While pending, a click only reaches the tabs, which are inactive, and the close button.
        if (close.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick) || pending) return;
        if (search.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) {
            search.setFocused(true);
            return;
        }
        search.setFocused(false);
        if (path.click(mouseX, mouseY, button)) return;
        if (choose.mouseClicked(NpcInput.click(mouseX, mouseY, button), NpcInput.doubleClick)) return;
        // Only a left click inside the list's vertical range can reach the scrollbar or a row.
        if (button != 0 || mouseY < bounds.listY() || mouseY >= bounds.listY() + bounds.listH()) return;
        int scrollbarX = bounds.listX() + bounds.listW() - 10;
        // The rightmost 10 pixels of the list are the scrollbar. Pressing there starts a drag and
        // jumps the offset straight to the pointer.
        if (mouseX >= scrollbarX && mouseX < bounds.listX() + bounds.listW()) {
            if (totalEntries > visibleRows) { dragging = true; drag(mouseY); }
            return;
        }
        if (mouseX < bounds.listX() || mouseX >= scrollbarX) return;
        // Finds the row under the pointer. For example, with stride 22, a click 47 pixels down is
        // row 2 with remainder 3. A remainder of 21 is the gap pixel and is ignored.
        int relativeY = (int) (mouseY - bounds.listY());
        int index = relativeY / stride;
        if (relativeY % stride >= stride - 1 || index >= visibleRows || index >= page.entries().size()) return;
        String identifier = page.entries().get(index);
        // A folder row opens that folder. A file row becomes the selection and is previewed.
        if (NpcTexturePaths.isFolder(identifier)) {
            navigate(identifier);
        } else {
            selected = identifier;
            error = "";
            preview.accept(selected);
            choose.active = true;
        }
    }

    /**
     * Saves the outgoing tab's typed text, clears the selection and preview, loads the incoming
     * tab's text and revalidates it.
     */
    private void changeSource(NpcSkinSource.Type selected) {
        if (selected == mode || pending) return;
        if (mode != NpcSkinSource.Type.TEXTURE) inputs.put(mode, source.getValue());
        mode = selected;
        this.selected = "";
        error = "";
        dragging = false;
        preview.accept("");
        source.setValue(inputs.getOrDefault(mode, ""));
        // Brings selected in line with the restored text. In texture mode it returns at once and
        // leaves selected empty.
        sourceChanged(source.getValue());
        source.setFocused(mode != NpcSkinSource.Type.TEXTURE);
        search.setFocused(mode == NpcSkinSource.Type.TEXTURE);
    }

    /**
     * Player input becomes "player:" plus the trimmed name, and other input is normalized as a
     * URL. Input that fails validation clears selected, and preview receives the parsed value or
     * an empty string.
     */
    private void sourceChanged(String value) {
        if (mode == NpcSkinSource.Type.TEXTURE) return;
        String parsed = mode == NpcSkinSource.Type.PLAYER
                ? "player:" + value.trim()
                : NpcSkinSource.normalize(value);
        boolean accepted = mode == NpcSkinSource.Type.PLAYER
                ? NpcSkinSource.validPlayer(parsed) : NpcSkinSource.validUrl(parsed);
        this.selected = accepted ? parsed : "";
        error = "";
        preview.accept(this.selected);
    }

    private void renderSource(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, float ignored,
                              int x, int y, int width, int height, int headingHeight, int copyHeight, int tabsY) {
        // Places the field 48 pixels below the tabs, with its label just above it and help text
        // just below.
        int inputY = tabsY + 48;
        int footerY = y + height - 32;
        bounds = new NpcEditorScreen.LoadBounds(
                x, y, width, height,
                x + 16, inputY, width - 32,
                x + 16, inputY + 30, width - 32, Math.max(ROW_HEIGHT, footerY - inputY - 60),
                x + width - 206, x + width - 104, footerY);
        source.setPosition(x + 21, inputY + 5);
        source.setWidth(width - 42);
        // The field cannot be edited while an apply is pending.
        source.setEditable(!pending);
        String label = mode == NpcSkinSource.Type.PLAYER ? "skin.player" : "skin.url";
        source.setMessage(NpcEditorScreen.t(label));
        choose.setPosition(bounds.primaryX(), footerY);
        close.setPosition(bounds.cancelX(), footerY);
        NpcControls.rightRow(x + width - 16, choose, close);
        choose.active = !selected.isEmpty() && !pending;
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);
        try {
        graphics.fill(x, y, x + width, y + height, 0xFF121518);
        NpcFlyoutUi.drawPanel(graphics, x, y, width, height);
        NpcLabelUi.centered(graphics, font, NpcEditorScreen.t("texture.browse"), x + 16, y + 16, width - 32,
                headingHeight, 0xFFFFFFFF);
        NpcFlyoutUi.centeredWrap(graphics, font, NpcEditorScreen.t("texture.preview_hint"), x + 16,
                y + 26 + headingHeight, width - 32, 0xFFBBC7D6);
        for (Button button : sources) button.extractRenderState(graphics, mouseX, mouseY, ignored);
        NpcLabelUi.left(graphics, font, NpcEditorScreen.t(label), x + 16, inputY - 14, width - 32, 0xFFE3EAF1);
        source.extractRenderState(graphics, mouseX, mouseY, ignored);
        NpcLabelUi.left(graphics, font, NpcEditorScreen.t("help." + label), x + 16, inputY + 28, width - 32, 0xFFBBC7D6);
        String status = error;
        // Status text is chosen in order: the error from failed, then the status for a valid
        // value, then an invalid note when the text is not blank but was rejected. Otherwise the
        // line is blank.
        if (status.isEmpty() && !selected.isEmpty()) {
            status = NpcEditorScreen.t("skin.status." + NpcUrlSkins.status(selected)).getString();
        } else if (status.isEmpty() && !source.getValue().isBlank()) {
            status = NpcEditorScreen.t("skin.invalid").getString();
        }
        int lines = NpcLabelUi.height(font, status, width - 32);
        // A local value. The statusY field is set and read only by the catalog layout.
        int statusY = footerY - lines - 10;
        NpcLabelUi.left(graphics, font, status, x + 16, statusY, width - 32, 0xFFB6CBD8);
        choose.extractRenderState(graphics, mouseX, mouseY, ignored);
        close.extractRenderState(graphics, mouseX, mouseY, ignored);
        } finally { graphics.nextStratum(); graphics.pose().popMatrix(); }
    }

    /**
     * Builds the label used for list rows and the path bar. The two root markers get their own
     * labels. Search results that are files show their path relative to the current folder, or to
     * its remote prefix when that matches, and otherwise the full identifier. Other entries show
     * only their last name.
     */
    private String display(String identifier) {
        if (identifier.equals("@dnpc/")) return NpcEditorScreen.t("texture.dnpc").getString();
        if (identifier.equals("@drm/")) return NpcEditorScreen.t("texture.server").getString();
        if (!search.getValue().isBlank() && !NpcTexturePaths.isFolder(identifier)) {
            if (identifier.startsWith(folder)) return identifier.substring(folder.length());
            String prefix = NpcTextureCatalog.remotePrefix(folder);
            return prefix != null && identifier.startsWith(prefix) ? identifier.substring(prefix.length()) : identifier;
        }
        return NpcTexturePaths.name(identifier);
    }

    private void clearSelection() {
        // Previews an empty value only when something was selected.
        if (!selected.isEmpty()) preview.accept("");
        selected = "";
        error = "";
        choose.active = false;
    }

    /**
     * Moving to the folder already shown does nothing. Otherwise it resets scrolling, dragging,
     * search and selection.
     */
    private void navigate(String value) {
        if (value.equals(folder)) return;
        folder = value;
        offset = 0;
        totalEntries = 0;
        dragging = false;
        search.setValue("");
        page = TextureAssetPage.empty("", 0, PAGE_SIZE);
        clearSelection();
    }

    /**
     * Unlocks the panel after an apply and shows the message in the status line.
     */
    void failed(String message) {
        pending = false;
        error = message;
    }

    void scroll(double verticalAmount) {
        if (pending || mode != NpcSkinSource.Type.TEXTURE || bounds == null) return;
        // Moves three rows per wheel notch, opposite to the sign of the amount. For example,
        // offset 5 with amount +1 gives 2, and the result is clamped to 0 through total minus
        // visible.
        offset = Math.max(0, Math.min(Math.max(0, totalEntries - visibleRows), offset - (int) Math.signum(verticalAmount) * 3));
    }

    /**
     * Maps the pointer's position in the list linearly onto the offset range. For example, halfway
     * down with 100 entries and 10 visible gives offset 45.
     */
    void drag(double mouseY) {
        if (!dragging || bounds == null) return;
        int thumbHeight = visibleRows;
        offset = Math.max(0, Math.min(Math.max(0, totalEntries - thumbHeight),
                (int) ((mouseY - bounds.listY()) / bounds.listH() * Math.max(0, totalEntries - thumbHeight))));
    }

    /**
     * Ends the scrollbar drag started in click.
     */
    void release() {
        dragging = false;
    }

    void key(int keyCode, int scanCode, int modifiers) {
        // Escape cancels in every mode, even while pending.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            cancel.run();
        } else if (mode != NpcSkinSource.Type.TEXTURE) {
            // Enter and keypad Enter apply a valid typed value. Other keys go to the field.
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !selected.isEmpty() && !pending) {
                pending = true;
                select.accept(selected);
            } else {
                source.keyPressed(NpcInput.keyEvent(keyCode, scanCode, modifiers));
            }
        } else {
            // In texture mode keys go to the search field, including while pending.
            search.keyPressed(NpcInput.keyEvent(keyCode, scanCode, modifiers));
        }
    }

    /**
     * Sends typed characters to the search field in texture mode and to the text field otherwise.
     */
    void character(int codepoint, int modifiers) {
        if (mode == NpcSkinSource.Type.TEXTURE) search.charTyped(new CharacterEvent(codepoint));
        else source.charTyped(new CharacterEvent(codepoint));
    }

    @Override
    public void close() {}
}
