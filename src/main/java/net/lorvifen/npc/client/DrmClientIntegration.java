/*
 * Adapts the NPC client screens to the shared game-editor client API. register wires the
 * employment editor and the NPC editor into the editor registry and adds employment as an apply
 * target. Every NPC-editor open path ends in request, which asks the server to open the editor
 * only for an NPC loaded on the client. The other static methods are thin forwarders for skinned
 * drawing, navigation buttons, hover tooltips and flyout layouts, so NPC screens reach those
 * editor types only through here. Modal drawing is bracketed by beginModal and endModal, with any
 * modalPanel calls between them.
 */
package net.lorvifen.npc.client;

import java.util.function.BooleanSupplier;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.client.LorvifenGameEditorClient;
import net.lorvifen.gameeditor.client.DrmUiSkinRenderer;
import net.lorvifen.gameeditor.client.EditorNavigationButtons;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DrmClientIntegration {

    /**
     * Each editor id is registered twice: once for a plain open and once for a source open that
     * also carries a mode. Employment ignores the entity and owner ids in both cases, and opens
     * either the hire view or the editor in the given mode.
     */
    public static void register() {
        NpcRecruitmentGuiClient.register();
        LorvifenClientEditorRegistry.register(
                "lorvifen_npc:employment", (id, oid) -> NpcEmploymentClient.open(true));
        LorvifenClientEditorRegistry.registerSource(
                "lorvifen_npc:employment", (id, oid, mode) -> NpcEmploymentClient.openEditor(mode));
        // Makes employment selectable as an apply target with apply and clear actions. The
        // arguments are positional literals, so their order must match the descriptor's
        // constructor.
        ApplyTargetRegistry.register(new ApplyTargetDescriptor(
                "lorvifen_npc:employment", "lorvifen_npc.employment.function_label",
                "lorvifen_npc.employment.function_action", "lorvifen_npc_hires",
                "lorvifen_npc:employment", "apply", "clear", "lorvifen_npc:employment", 580));
        // A plain open passes an empty owner, while a source open passes its mode in the owner
        // slot, so the server receives the mode as the request's last field.
        LorvifenClientEditorRegistry.register("lorvifen_npc:editor", (id, oid) -> request(id, ""));
        LorvifenClientEditorRegistry.registerSource(
                "lorvifen_npc:editor", (id, oid, mode) -> request(id, mode));
    }

    /**
     * Opens an NPC's editor from outside the registry; the owner string reaches the server
     * unchanged.
     */
    public static void openNative(int entityId, String owner) {
        request(entityId, owner);
    }

    /**
     * The request is sent only when the entity is loaded on the client and is a LorvifenNpcEntity.
     * Otherwise the player sees the target error, and with neither a level nor a player nothing
     * happens.
     */
    private static void request(int entityId, String owner) {
        Minecraft client = Minecraft.getInstance();
        // The entity is looked up by id on the client so its UUID can be sent alongside the id, in
        // a request with action "open" and a fixed 0L.
        if (client.level != null && client.level.getEntity(entityId) instanceof LorvifenNpcEntity npc) {
            NpcNetwork.sendToServer(new NpcNetwork.Request("open", entityId, npc.getUUID(), 0L, owner));
        } else if (client.player != null) {
            client.player.sendSystemMessage(Component.translatable("lorvifen_npc.error.target"));
        }
    }

    public static void globalSelector() {
        LorvifenGameEditorNetwork.openLocalEditor();
    }

    public static void selector(int entityId) {
        LorvifenGameEditorClient.returnToNpcApplyScreen(entityId);
    }

    public static void navigation(
            NpcEditorScreen owner, NpcEditorScreen.ButtonFactory factory) {
        // Buttons are 16 by 16. The screen's own captureForNavigation is the check handed to the
        // helper, whereas globalNavigation accepts any screen and any check.
        EditorNavigationButtons.addChecked(owner, factory::add, owner::captureForNavigation, 16, 16);
    }

    public static void globalNavigation(
            Screen owner,
            NpcEditorScreen.ButtonFactory factory,
            BooleanSupplier capture) {
        EditorNavigationButtons.addChecked(owner, factory::add, capture, 16, 16);
    }

    public static void icon(GuiGraphicsExtractor g, Font font, int x, int y, String icon, String label,
                            boolean selected, boolean hovered) {
        // Enum.valueOf throws IllegalArgumentException when icon is not the exact name of a
        // ToolbarIcon constant, and the button size is fixed at 20 by 20.
        DrmUiSkinRenderer.drawClientToolbarButton(
                g, font, x, y, 20, 20,
                DrmUiSkinRenderer.ToolbarIcon.valueOf(icon), label, selected, hovered, false);
    }

    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        DrmUiSkinRenderer.drawClientMainPanel(g, x, y, w, h, 0xFF111820, 0xFF445264);
    }

    public static void divide(GuiGraphicsExtractor g, int x, int y, int length, boolean vertical) {
        if (vertical) DrmUiSkinRenderer.drawClientVerticalDivider(g, x, y, length, 0xFF445264);
        else DrmUiSkinRenderer.drawClientDivider(g, x, y, length, 0xFF445264);
    }

    public static void control(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        DrmUiSkinRenderer.drawClientControl(g, x, y, w, h, selected, hovered);
    }

    public static boolean textField(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
        return DrmUiSkinRenderer.drawClientTextField(g, x, y, w, h, focused);
    }

    public static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        // When the skin renderer reports that it drew nothing, a flat card is drawn instead, and
        // selected takes precedence over hovered for the fill colour.
        if (!DrmUiSkinRenderer.drawClientListCard(g, x, y, w, h, selected, hovered)) {
            g.fill(x, y, x + w, y + h, selected ? 0xFF304B67 : hovered ? 0xFF25364A : 0xFF181E27);
            g.outline(x, y, w, h, 0xFF445264);
        }
    }

    public static void scrollbar(GuiGraphicsExtractor g, int x, int y, int h, int knobY, int knobH, boolean active) {
        DrmUiSkinRenderer.drawClientScrollTrack(g, false, y, x, h, 4, knobY, knobH, active);
    }

    /**
     * The controller is typed as Object so callers need not import the editor type. The hover
     * helpers cast it back, so only values from this method may be passed to them.
     */
    public static Object hoverController() {
        return new EditorHoverTextController();
    }

    public static void hoverClear(Object value) {
        ((EditorHoverTextController) value).clearRegions();
    }

    /**
     * The controller takes a supplier, so the fixed text is wrapped in a lambda that returns it.
     */
    public static void hoverAdd(Object value, int x, int y, int w, int h, String text) {
        ((EditorHoverTextController) value).addRegion(x, y, w, h, () -> text);
    }

    public static void hoverRender(Object value, GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean ready) {
        ((EditorHoverTextController) value).render(g, font, x, y, w, h, ready);
    }

    public static NpcSaveAsLayout saveBounds(int width, int height) {
        EditorFlyoutUi.SaveAsLayout s = EditorFlyoutUi.jsonSaveAsLayout(width, height);
        // Copies the editor's layout record field by field into the NPC module's own record,
        // keeping the coordinates computed for the given screen size.
        return new NpcSaveAsLayout(s.x(), s.y(), s.width(), s.height(), s.nameLabelX(), s.nameLabelY(),
                s.nameX(), s.nameY(), s.nameWidth(), s.nameHeight(), s.footerY());
    }

    public static NpcEditorScreen.LoadBounds loadBounds(int width, int height) {
        EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(width, height);
        return new NpcEditorScreen.LoadBounds(l.x(), l.y(), l.width(), l.height(), l.searchX(), l.searchY(),
                l.searchWidth(), l.listX(), l.listY(), l.listWidth(), l.listHeight(),
                l.primaryX(), l.cancelX(), l.footerY());
    }

    /**
     * Pair with endModal on the same GuiGraphicsExtractor.
     */
    public static void beginModal(GuiGraphicsExtractor g, int width, int height) {
        EditorFlyoutUi.begin(g, width, height);
    }

    public static void endModal(GuiGraphicsExtractor g) {
        EditorFlyoutUi.end(g);
    }

    public static void modalPanel(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(g, x, y, width, height);
    }
}
