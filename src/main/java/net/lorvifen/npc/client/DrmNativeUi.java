/*
 * Thin static facade that routes NPC editor requests to the shared game-editor client libraries:
 * opening screens, navigation buttons, skinned widgets, flyout layouts and hover text. Some draw
 * helpers, such as textField and row, check the skin renderer's boolean result and paint a plain
 * fill themselves when it returns false. Hover regions are recorded twice, once in the controller
 * and once in a per-controller list, so that reflowHover can rebuild them with new coordinates.
 * Layout helpers copy the flyout layouts field by field into this module's own bounds types.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.EditorUiScale;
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

public final class DrmNativeUi {
	/**
	 * Registration is delegated entirely to NpcDrmRegistration.
	 */
	public static void register() {
		NpcDrmRegistration.register();
	}

	/**
	 * Sends the open request only when the id resolves to a LorvifenNpcEntity in the client level.
	 * The UUID travels with the id. Otherwise the player gets an error message, and nothing
	 * happens when there is no player.
	 */
	public static void openNative(int id, String mode) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null && minecraft.level.getEntity(id) instanceof LorvifenNpcEntity npc) {
			NpcNetwork.sendToServer(new NpcNetwork.Request("open", id, npc.getUUID(), 0L, mode));
		} else if (minecraft.player != null) {
			minecraft.player.sendSystemMessage(Component.translatable("lorvifen_npc.error.target"));
		}
	}

	public static void globalSelector() {
		LorvifenGameEditorNetwork.openLocalEditor();
	}

	/**
	 * The id is not consulted, so this behaves the same as globalSelector.
	 */
	public static void selector(int id) {
		globalSelector();
	}

	public static void navigation(NpcEditorScreen owner, NpcEditorScreen.ButtonFactory factory) {
		// The owner screen's captureForNavigation is the check handed to the navigation buttons,
		// which are 16 by 16.
		EditorNavigationButtons.addChecked(owner, factory::add, owner::captureForNavigation, 16, 16);
	}

	public static void globalNavigation(Screen owner, NpcEditorScreen.ButtonFactory factory, BooleanSupplier capture) {
		EditorNavigationButtons.addChecked(owner, factory::add, capture, 16, 16);
	}

	/**
	 * The icon string must be the exact name of a ToolbarIcon constant, because valueOf throws
	 * IllegalArgumentException for any other name and NullPointerException for null. The button is
	 * always drawn at 20 by 20.
	 */
	public static void icon(GuiGraphicsExtractor g, Font font, int x, int y, String icon, String label, boolean enabled, boolean hovered) {
		DrmUiSkinRenderer.drawClientToolbarButton(g, font, x, y, 20, 20,
				DrmUiSkinRenderer.ToolbarIcon.valueOf(icon), label, enabled, hovered, false);
	}

	public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		DrmUiSkinRenderer.drawClientMainPanel(g, x, y, w, h, 0xFF111820, 0xFF445264);
	}

	/**
	 * Both orientations use the same colour as the panel border.
	 */
	public static void divide(GuiGraphicsExtractor g, int x, int y, int length, boolean vertical) {
		if (vertical) {
			DrmUiSkinRenderer.drawClientVerticalDivider(g, x, y, length, 0xFF445264);
		} else {
			DrmUiSkinRenderer.drawClientDivider(g, x, y, length, 0xFF445264);
		}
	}

	public static void control(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled, boolean hovered) {
		DrmUiSkinRenderer.drawClientControl(g, x, y, w, h, enabled, hovered);
	}

	public static void textField(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
		// When the skin renderer does not draw the field, it gets a dark fill plus a one-pixel
		// underline on its last row, which is brighter when focused. For example, with y=40 and
		// h=20 the underline covers rows 59 to 60 exclusive.
		if (!DrmUiSkinRenderer.drawClientTextField(g, x, y, w, h, focused)) {
			g.fill(x, y, x + w, y + h, 0xFF101820);
			g.fill(x, y + h - 1, x + w, y + h, focused ? 0xFF9DCAC3 : 0xFF445264);
		}
	}

	public static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
		if (!DrmUiSkinRenderer.drawClientListCard(g, x, y, w, h, selected, hovered)) {
			// In the fallback, selected takes precedence over hovered, so a selected, hovered row
			// keeps the selected colour.
			g.fill(x, y, x + w, y + h, selected ? 0xFF304B67 : hovered ? 0xFF25364A : 0xFF181E27);
			g.outline(x, y, w, h, 0xFF445264);
		}
	}

	public static void scrollbar(GuiGraphicsExtractor g, int x, int y, int h, int thumbY, int thumbH, boolean dragging) {
		// The renderer takes a leading false and then y before x, so keep this argument order when
		// editing.
		DrmUiSkinRenderer.drawClientScrollTrack(g, false, y, x, h, 4, thumbY, thumbH, dragging);
	}

	/**
	 * The controller is returned as Object, and every hover method below casts it back to
	 * EditorHoverTextController, so passing any other object fails with ClassCastException.
	 */
	public static Object hoverController() {
		return new EditorHoverTextController();
	}

	private record Region(int x, int y, int w, int h, String label) {}
	/**
	 * Mirrors the regions added through hoverAdd for each controller, since reflowHover needs them
	 * back. Weak keys let an entry go once nothing else references its controller.
	 */
	private static final Map<Object, List<Region>> flowHover = new WeakHashMap<>();

	/**
	 * Both the mirror list and the controller's own regions are cleared, which keeps the two in
	 * step.
	 */
	public static void hoverClear(Object controller) {
		flowHover.remove(controller);
		((EditorHoverTextController) controller).clearRegions();
	}

	public static void hoverAdd(Object controller, int x, int y, int w, int h, String label) {
		// Regions are appended without any duplicate check. The label is captured in a supplier
		// that always returns the same string.
		flowHover.computeIfAbsent(controller, ignored -> new ArrayList<>()).add(new Region(x, y, w, h, label));
		((EditorHoverTextController) controller).addRegion(x, y, w, h, () -> label);
	}

	/**
	 * Regions whose origin is at or right of left and at or below top have their top and bottom
	 * edges passed through mapY. All other regions are re-added unchanged. For example, with
	 * r.y=100, r.h=10 and mapY multiplying by 2, the new y is 200, the bottom is 220 and the
	 * height becomes max(10, 20) = 20.
	 */
	public static void reflowHover(
			Object controller,
			int left,
			int top,
			IntUnaryOperator mapY
	) {
		// The snapshot is taken before hoverClear drops the stored list. The hoverAdd calls in the
		// loop then build a fresh list for the controller.
		var entries = List.copyOf(flowHover.getOrDefault(controller, List.of()));
		hoverClear(controller);
		for (Region r : entries) {
			if (r.x >= left && r.y >= top) {
				int y = mapY.applyAsInt(r.y);
				int bottom = mapY.applyAsInt(r.y + r.h);
				// Math.max stops a mapping that compresses space from shrinking a region below its
				// original height.
				hoverAdd(controller, r.x, y, r.w, Math.max(r.h, bottom - y), r.label);
			} else {
				hoverAdd(controller, r.x, r.y, r.w, r.h, r.label);
			}
		}
	}

	public static void hoverRender(Object controller, GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean blocked) {
		((EditorHoverTextController) controller).render(g, font, x, y, w, h, blocked);
	}

	/**
	 * Each field of the editor's save-as layout is copied, in constructor order, into the module's
	 * own NpcSaveAsLayout.
	 */
	public static NpcSaveAsLayout saveBounds(int w, int h) {
		var l = EditorFlyoutUi.jsonSaveAsLayout(w, h);
		return new NpcSaveAsLayout(l.x(), l.y(), l.width(), l.height(), l.nameLabelX(), l.nameLabelY(), l.nameX(), l.nameY(), l.nameWidth(), l.nameHeight(), l.footerY());
	}

	/**
	 * Each field of the editor's load layout is copied, in constructor order, into
	 * NpcEditorScreen.LoadBounds.
	 */
	public static NpcEditorScreen.LoadBounds loadBounds(int w, int h) {
		var l = EditorFlyoutUi.jsonLoadLayout(w, h);
		return new NpcEditorScreen.LoadBounds(l.x(), l.y(), l.width(), l.height(), l.searchX(), l.searchY(), l.searchWidth(), l.listX(), l.listY(), l.listWidth(), l.listHeight(), l.primaryX(), l.cancelX(), l.footerY());
	}

	public static void beginModal(GuiGraphicsExtractor g, int w, int h) {
		EditorFlyoutUi.begin(g, w, h);
	}

	public static void endModal(GuiGraphicsExtractor g) {
		EditorFlyoutUi.end(g);
	}

	public static void modalPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		EditorFlyoutUi.drawPanel(g, x, y, w, h);
	}

	public static void recruitmentMaker(Screen owner, String path) {
		NpcRecruitmentGuiClient.open(owner, path);
	}

	public static void recruitmentSkin(GuiGraphicsExtractor g, JsonObject root, JsonObject e, int x, int y, int w, int h, String role, boolean selected, boolean hovered, boolean enabled) {
		NpcRecruitmentGuiClient.skin(g, root, e, x, y, w, h, role, selected, hovered, enabled);
	}

	/**
	 * Unlike textField and row, this method and the slot and preview helpers below draw no
	 * fallback themselves; the renderer's boolean is passed straight back to the caller.
	 */
	public static boolean switchControl(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean enabled) {
		return DrmUiSkinRenderer.drawClientSwitch(g, x, y, w, h, on, enabled);
	}

	public static boolean scaledItemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		return DrmUiSkinRenderer.drawClientScaledItemSlot(g, x, y, w, h);
	}

	public static boolean itemSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		return DrmUiSkinRenderer.drawClientItemSlot(g, x, y, w, h);
	}

	public static void check(GuiGraphicsExtractor g, int x, int y, boolean checked) {
		// Checkboxes are always drawn at size 12.
		DrmUiSkinRenderer.drawClientCheck(g, x, y, 12, checked);
	}

	public static boolean previewPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		return DrmUiSkinRenderer.drawClientNpcPreviewPanel(g, x, y, w, h);
	}

	public static void resizeBar(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hovered, boolean dragging) {
		EditorResizeBarUi.draw(g, x, y, w, h, false, hovered, dragging);
	}

	public static double renderScale(int width, int height, int minW, int minH, double guiScale) {
		return EditorUiScale.pixelAlignedRenderScale(width, height, minW, minH, guiScale);
	}
}
