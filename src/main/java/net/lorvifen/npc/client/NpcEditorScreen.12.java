package net.lorvifen.npc.client;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcCuriosAccess;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.core.NpcModelOffset;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {
    private enum Category {
        ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
    }
    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) { this(x, y, key, 0); }
    }

    private final int entityId;
    private NpcSettings draft;
    private boolean previewFollow = NpcPreviewPreferences.follow();
    private boolean previewHitbox = NpcPreviewPreferences.hitbox();
    private int cycleRowCount;
    private int cycleMaxScroll;
    private int cycleVisibleRows = 10;
    private float previewYaw = 180.0f;
    private float previewPitch;
    private int cycleScroll;
    private int relationScroll;
    private int dropScroll;
    private int patrolScroll;
    private String drmDomain = "";
    private NpcDropInventoryGrid dropGrid;
    private NpcMappingList dropList;
    private boolean inspectorActive;
    private boolean inspectorDragging;
    private int inspectorScroll;
    private int inspectorMax;
    /**
     * These are identity sets because Label is a record with value equality. Two equal labels must
     * still be told apart.
     */
    private final Set<Label> inspectorLabels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean workPage;
    private NpcItemBrowser dropBrowser;

    private boolean cycleDragging;

    private NpcColorFlyout color;

    private boolean hitboxSide;

    private int hitboxDrag;
    private double hitboxDragScale;
    private Category category = Category.IDENTITY;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private float zoom = 1;
    private int logicalW = 960, logicalH = 540;
    private final NpcEditorLayout layout = new NpcEditorLayout();
    private List<NpcAddonPanels.Entry> addonEntries;
    private String addonId = "";
    private String status = "";
    private LorvifenNpcEntity preview;
    private boolean previewDirty = true;
    private String modal = "";
    private NpcChoiceFlyout choice;
    private boolean inventoryView;
    private NpcInventoryMenu inventorySlots;
    private NpcTextStyleFlyout textStyle;
    private NpcGreetingFlyout greetings;
    private NpcTextureFlyout textures;
    private String previewTexture = "";
    private String presetCategory = "";
    private List<String> presets = List.of();
    private NpcMappingList houseList, relationList, workList, pickerList;
    private NpcCategoryList categoryList;

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The screen is laid out on a fixed logical canvas, so mouse coordinates are divided by
        // zoom to match the scale applied just below.
        int mx = (int) (mouseX / zoom), my = (int) (mouseY / zoom);
        g.pose().pushMatrix();
        g.pose().scale(zoom, zoom);
        // The try/finally pops the pose matrix even when a panel throws, so the scale never leaks
        // into later frames.
        try {
            g.fill(0, 0, logicalW, logicalH, 0xf012151b);
            DrmClientBridge.panel(g, 6, 6, logicalW - 12, logicalH - 12);
            drawSplitters(g, mx, my); g.text(font, title, 256, 22, 0xffe5eaf1, false);
            DrmClientBridge.divide(g, 16, 44, logicalW - 32, false);
            categoryList.render(g);
            if (category == Category.ADDONS) {
                Component title = addonEntries.stream().filter(e -> e.id().equals(addonId))
                    .map(NpcAddonPanels.Entry::title).findFirst().orElse(t("addons.empty"));
                g.textWithWordWrap(font, title, middleLeft(), 76,
                        logicalW - middleLeft() - 24, 0xff9dcac3);
            }
            g.text(font, t("categories"), 24, 76, 0xff9dcac3, false);
            if (category != Category.ADDONS) g.text(font,
                    t(category == Category.DAY_CYCLE ? workPage && pickingWork()
                    ? "work.selected" : "category.day_cycle" : category == Category.RELATIONS
            ? "category.relations" : category == Category.DROPS ? "category.drops" : "preview"),
                middleLeft(), 76, 0xff9dcac3, false);
            if (!inventoryView && category != Category.ADDONS) g.text(font, t("category."
                + key(inventoryView ? Category.INVENTORY : category)), inspectorX(),
                76, 0xff9dcac3, false);
            // When the inspector scrolls, dividers are drawn only inside its viewport, from y 96
            // up to logicalH - 52, the same band the scissor uses.
            for (int line : sectionDividers) if (!inspectorActive || line >= 96
                    && line < logicalH - 52) DrmClientBridge.divide(g, inspectorX(), line,
                392, false);
            if (category != Category.ADDONS && category != Category.DAY_CYCLE
                    && category != Category.RELATIONS && category != Category.DROPS) drawPreview(g, mx, my);
            if (category == Category.DAY_CYCLE && pickerList == null && cycleMaxScroll > 0) {
                // The thumb is track times the visible share of rows, for example 260 * 10 / 26 =
                // 100. The visible row count is held at one or more so the thumb never collapses
                // to zero.
                int track = 260, thumb = track * Math.max(1, cycleVisibleRows) / cycleRowCount;
                DrmClientBridge.scrollbar(g, layout.right - 12, 140,
                    track, 140 + (track - thumb) * cycleScroll / cycleMaxScroll, thumb, cycleDragging);
            }
            for (Label label : labels) {
                boolean clipped = inspectorLabels.contains(label);
                // Inspector labels are scissored to the inspector viewport. A label wholly above y
                // 96 or starting at or below logicalH - 52 is skipped, and its scissor is released
                // before moving on.
                if (clipped) { g.nextStratum(); g.enableScissor(inspectorX(), 96, logicalW - 32, logicalH - 52); }
                if (inspectorLabels.contains(label) && (label.y + NpcLabelUi.height(font,
                        t(label.key), Math.max(1, label.maxWidth)) <= 96 || label.y >= logicalH - 52)) {
                    g.disableScissor();
                    continue;
                }
                // The inventory view hides labels in the inspector column. A clipped label must
                // still release its scissor before continuing.
                if (inventoryView && label.x >= inspectorX()) { if (clipped) { g.nextStratum(); g.disableScissor(); } continue; }
                if (label.key.equals("workSwingTicks") || label.key.equals("hunt.help")
                        || label.key.startsWith("drops.") && label.maxWidth > 0) g.textWithWordWrap(font,
                    t(label.key), label.x, label.y, label.maxWidth, 0xffbec9d6);
                else if (label.maxWidth > 0) NpcLabelUi.left(g, font, t(label.key), label.x, label.y, label.maxWidth, 0xffbec9d6);
                else if (label.key.endsWith(".hint") || label.key.endsWith(".drag_help") || label.key.equals("drm.priority"))
                    g.textWithWordWrap(font, t(label.key), label.x, label.y, 382, 0xffbec9d6);
                else g.text(font, t(label.key), label.x, label.y, 0xffbec9d6, false);
                if (clipped) { g.nextStratum(); g.disableScissor(); }
            }
            if (!inventoryView && category == Category.INVENTORY) g.textWithWordWrap(font,
                t("inventory.hint"), inspectorX(), 214, 388, 0xffb8c4d2);
            for (GuiEventListener child : children()) if (child instanceof Renderable widget) {
                // The inventory view draws its own inspector area, so inspector widgets are hidden there
                if (inventoryView && child instanceof AbstractWidget control && (control.getX() >= inspectorX() - 12 && control.getY() >= 60)) continue;
                boolean clipped = child instanceof AbstractWidget control && inspectorWidgets.contains(control);
                if (clipped) { g.nextStratum(); g.enableScissor(inspectorX(), 96, logicalW - 32, logicalH - 52); }
                // While a modal is open, widgets get a mouse position far off-canvas so none of
                // them shows hover under the modal.
                widget.extractRenderState(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my, partialTick);
                if (clipped) { g.nextStratum(); g.disableScissor(); }
            }
            if (dropBrowser != null) dropBrowser.render(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my);
            if (dropList != null) dropList.renderSections(g);
            for (NpcMappingList list : new NpcMappingList[]{houseList, relationList, workList, pickerList})
                if (list != null) list.renderSections(g);
            if (dropGrid != null) dropGrid.render(g, modalOpen() ? -1000 : mx, modalOpen() ? -1000 : my);
            if (addon() != null) addon().render(g, modal.isEmpty() && choice == null ? mx : -1000, modal.isEmpty() && choice == null ? my : -1000, partialTick);
            drawCookingRecipeText(g, mx, my);
            drawSectionScrollbars(g);
            if (inspectorActive && inspectorMax > 0) {
                // The thumb is sized by the share of content in view, with a floor of 24. For
                // example h = 392 and inspectorMax = 392 give 392 * 392 / 784 = 196.
                int h = logicalH - 148, thumb = Math.max(24, h * h / (h + inspectorMax));
                DrmClientBridge.scrollbar(g, logicalW - 24, 96, h,
                    96 + (h - thumb) * inspectorScroll / inspectorMax, thumb, inspectorDragging);
            }
            g.textWithWordWrap(font, Component.literal(status), middleLeft(), logicalH - 48, layout.right - middleLeft(), 0xffe9cd82);
            if (!modal.isEmpty()) renderModal(g, mx, my, partialTick);
            if (choice != null) choice.render(g, font, mx, my, logicalW, logicalH);
            if (color != null) color.render(g, mx, my, logicalW, logicalH);
            if (textStyle != null) textStyle.render(g, mx, my, logicalW, logicalH);
            if (textures != null) textures.render(g, font, mx, my, partialTick, logicalW, logicalH);
            if (greetings != null) greetings.render(g, mx, my, logicalW, logicalH);
            // Tooltips are suppressed under a modal, over the inspector in inventory view, and
            // over the clipped header and footer bands of a scrolled inspector.
            DrmClientBridge.hoverRender(hover, g, font, mx, my, logicalW, logicalH, modalOpen()
                || inventoryView && mx >= inspectorX() - 12
                || inspectorActive && mx >= inspectorX() && (my >= 60 && my < 96 || my >= logicalH - 52));
            g.nextStratum();
        } finally { g.pose().popMatrix(); }
    }

    private void drawSectionScrollbars(GuiGraphicsExtractor g) {
        int count = 0;
        int offset = category == Category.DROPS ? dropScroll : relationScroll;
        int top = category == Category.DROPS ? 134 : 110;
        if (count > 12) DrmClientBridge.scrollbar(g, layout.right - 12, top, 312, (top + (312 - Math.max(16, 3744 / count)) * offset / (count - 12)), Math.max(16, 3744 / count), false);
        if (category == Category.DAY_CYCLE && workPage && !draft.dayCycle.entries.isEmpty()) {
            // Five patrol rows are visible, so the thumb is 130 * 5 / n. For example n = 10 gives
            // a thumb of 65 over a travel of 65.
            int n = cycleAction().patrol.size(); if (n > 5) DrmClientBridge.scrollbar(g, logicalW - 36, 230, 130,
            (230 + (130 - (650 / n)) * patrolScroll / (n - 5)), (650 / n), false);
        }
    }

    private void drawPreview(GuiGraphicsExtractor g, int mx, int my) {
        if (minecraft.level == null) return;
        if (preview == null) preview = NpcPreviewEntity.create(minecraft.level);
        // The rebuild runs only when capture() succeeds. Otherwise previewDirty stays set and the
        // rebuild is retried on the next frame.
        if (previewDirty && capture()) {
            // This works on a copy so the texture override applies to the preview only and never
            // to the draft.
            NpcSettings appearance = draft.copy();
            if (!previewTexture.isEmpty()) appearance.texture = previewTexture;
            preview.applySettings(appearance);
            preview.setCustomNameVisible(false);
            Entity entity = minecraft.level.getEntity(entityId);
            if (entity instanceof LorvifenNpcEntity npc) for (EquipmentSlot slot : EquipmentSlot.values())
                preview.setItemSlot(slot, npc.getItemBySlot(slot).copy());
            previewDirty = false;
        }
        // Outside inventory view, live equipment is copied every frame so the preview follows
        // changes to the real entity.
        if (!inventoryView && minecraft.level.getEntity(entityId) instanceof LorvifenNpcEntity live)
            for (EquipmentSlot slot : NpcInventoryMenu.EQUIPMENT)
                preview.setItemSlot(slot, live.getItemBySlot(slot).copy());
        // Inventory slots 45 to 50 map in order to NpcInventoryMenu.EQUIPMENT[0..5]. A stack is
        // replaced only when it differs, to avoid a fresh copy each frame.
        if (inventoryView && inventorySlots != null) for (int i = 0; i < 6; i++) {
            EquipmentSlot slot = NpcInventoryMenu.EQUIPMENT[i]; ItemStack stack = inventorySlots.slots.get(45 + i).getItem();
            if (!ItemStack.matches(preview.getItemBySlot(slot), stack)) preview.setItemSlot(slot, stack.copy());
        }
        // In weapon view, the loadout pair at start and start + 1 takes precedence. An empty
        // loadout slot falls back to slot 49 or 50, which are EQUIPMENT[4] and [5] in the mapping
        // above.
        if (inventoryView && inventorySlots != null && inventorySlots.weaponView) {
            int start = inventorySlots.loadoutStart();
            ItemStack main = inventorySlots.slots.get(start).getItem();
            if (main.isEmpty()) main = inventorySlots.slots.get(49).getItem();
            ItemStack off = inventorySlots.slots.get(start + 1).getItem();
            if (off.isEmpty()) off = inventorySlots.slots.get(50).getItem();
            preview.setItemSlot(EquipmentSlot.MAINHAND, main.copy());
            preview.setItemSlot(EquipmentSlot.OFFHAND, off.copy());
        }
        if (NpcCuriosAccess.rendering()) NpcCuriosLayer.preview(preview,
                minecraft.level.getEntity(entityId) instanceof LorvifenNpcEntity live2 ? live2 : null,
                inventoryView ? inventorySlots : null);
        int x = middleLeft(), y = 128, w = middleWidth(), h = logicalH - 210;
        NpcSkin.preview(g, x, y, w, h);
        g.pose().pushMatrix();
        // Zoom is undone here so the preview is drawn in physical pixels. The box is therefore
        // rescaled by zoom on the next lines.
        g.pose().scale(1 / zoom, 1 / zoom);
        try {
            int px = Math.round(x * zoom), py = Math.round(y * zoom), pw = Math.round(w * zoom), ph = Math.round(h * zoom);
            // In follow mode the yaw turns 0.38 degrees per pixel from the box centre, clamped to
            // 180 ± 75. For example, 100 px to the right gives 218. Pitch uses 0.2 degrees per
            // pixel, clamped to ±30.
            float yaw = previewFollow ? 180 + Math.max(-75, Math.min(75, (mx - x - w / 2) * 0.38f)) : previewYaw;
            float pitch = previewFollow ? Math.max(-30, Math.min(30, (my - y - h / 2) * 0.2f)) : previewPitch;
            float visualHeight = previewHeight(), visualWidth = previewWidth();
            int renderScale = previewRenderScale(pw, ph, visualWidth, visualHeight);
            g.nextStratum();
            g.enableScissor(px, py, px + pw, py + ph);
            // The feet are anchored half the scaled model height below the centre so the model
            // sits centred. For example 1.8 * 50 * 1.0 / 2 = 45 px.
            try { NpcPreview.draw(g, preview, px + pw / 2, py + ph / 2
                + Math.round(visualHeight * renderScale * (float) draft.scale / 2), renderScale, yaw, pitch, previewHitbox);
            } finally { g.nextStratum(); g.disableScissor(); }
        } finally { g.pose().popMatrix(); }
        if (category == Category.HITBOX && previewHitbox && !previewFollow && hitboxAligned()) drawHitboxHandles(g);
    }

    private float previewHeight() { return draft.modelKind == NpcSettings.ModelKind.MODDED && preview != null
            ? NpcModdedVisual.previewHeight(preview) : 1.8f * (float) draft.partScales.previewFactor(1); }
    private float previewWidth() { return draft.modelKind == NpcSettings.ModelKind.MODDED && preview != null
            ? NpcModdedVisual.previewWidth(preview) : 0.6f * (float) draft.partScales.previewWidthFactor(); }
    private double previewUnits() {
        float visualHeight = previewHeight(), visualWidth = previewWidth();
        // This must use the same box as drawPreview, middleWidth() by logicalH - 210, or the
        // hitbox handles drift off the model. The result is pixels per block in logical units.
        return previewRenderScale(Math.round(middleWidth() * zoom),
                Math.round((logicalH - 210) * zoom), visualWidth, visualHeight)
                * draft.scale / zoom;
    }
    private int previewRenderScale(int width, int height, float modelWidth, float modelHeight) {
        double offsetRadius = preview == null ? 0.0d : preview.modelOffset().length();
        return NpcModelOffset.previewScale(zoom, width, height, modelWidth, modelHeight,
                draft.scale, offsetRadius);
    }
    /**
     * During a drag, the scale captured when the drag began is reused so the pixel-to-block
     * conversion stays fixed for the whole drag.
     */
    private double hitboxScale() { return hitboxDrag != 0 ? hitboxDragScale : previewUnits(); }
    /**
     * This is the logical y of the model's feet, matching the anchor in drawPreview: box top 128,
     * plus half the box, plus half the model height.
     */
    private double hitboxBase() { float h = previewHeight(); return 128 + (logicalH - 210) / 2.0 + h * previewUnits() / 2; }
    /**
     * The input band, y 98 to logicalH - 82, is not the same as the drawn preview box.
     */
    boolean previewInput(double x, double y) { x /= zoom; y /= zoom; return x >= middleLeft()
            && x < middleRight() && y >= 98 && y < logicalH - 82; }

    private void drawHitboxHandles(GuiGraphicsExtractor g) {
        double scale = hitboxScale(); int cx = middleLeft() + middleWidth() / 2, base = (int) hitboxBase();
        int half = (int) ((hitboxSide ? draft.hitboxDepth : draft.hitboxWidth) * scale / 2), top = (int) (base - draft.hitboxHeight * scale), eye = (int) (base - draft.hitboxEye * scale);
        g.nextStratum(); g.enableScissor(middleLeft(), 128, middleRight(), logicalH - 82);
        g.pose().pushMatrix(); g.pose().translate(0, 0);
        g.outline(cx - half, top, Math.max(1, half * 2), Math.max(1, base - top), 0xff52e3c1);
        for (int x : new int[]{cx - half, cx + half}) for (int y : new int[]{top}) g.fill(x - 3, y - 3, x + 4, y + 4, 0xff52e3c1);
        g.fill(cx - half - 8, eye, cx + half + 8, eye + 1, 0xffffd66a); g.fill(cx + half + 5, eye - 3, cx + half + 12, eye + 4, 0xffffd66a);
        g.nextStratum(); g.pose().popMatrix(); g.disableScissor();
    }

    // hitboxDrag: 1 = width/height corner handles, 2 = eye line
    private boolean startHitboxDrag(double x, double y) {
        double scale = hitboxScale(); double cx = middleLeft() + middleWidth() / 2.0, half = (hitboxSide ? draft.hitboxDepth : draft.hitboxWidth) * scale / 2, base = hitboxBase();
        // The eye line is tested first, so it wins when it coincides with the top edge. Both
        // handles use a 7 px tolerance, and the eye line can also be grabbed up to 15 px beyond
        // the box sides.
        if (Math.abs(y - (base - draft.hitboxEye * scale)) <= 7 && Math.abs(x - cx) <= half + 15) hitboxDrag = 2;
        else if (Math.abs(Math.abs(x - cx) - half) <= 7 && Math.abs(y - (base - draft.hitboxHeight * scale)) <= 7) hitboxDrag = 1;
        // Any successful grab switches the draft to a custom hitbox.
        if (hitboxDrag == 0) return false; hitboxDragScale = scale; draft.customHitbox = true; return true;
    }

    private void dragHitbox(double x, double y) {
        double cx = middleLeft() + middleWidth() / 2.0, base = hitboxBase();
        // The eye is held between 0 and the current hitbox height.
        if (hitboxDrag == 2) draft.hitboxEye = Math.max(0, Math.min(draft.hitboxHeight, (base - y) / hitboxDragScale));
        else {
            // Width or depth is clamped to 0.05 to 6 blocks and height to 0.05 to 8. The eye is
            // then pulled down so it never sits above the new height.
            double span = Math.max(0.05, Math.min(6, Math.abs(x - cx) * 2 / hitboxDragScale));
            if (hitboxSide) draft.hitboxDepth = span; else draft.hitboxWidth = span;
            draft.hitboxHeight = Math.max(0.05, Math.min(8, (base - y) / hitboxDragScale));
            draft.hitboxEye = Math.min(draft.hitboxEye, draft.hitboxHeight);
        }
        // Dragged values are mirrored into their edit boxes with two decimals in Locale.ROOT, so
        // the separator is always a dot. For example, 0.6 becomes "0.60".
        for (String id : List.of("hitboxWidth","hitboxHeight","hitboxDepth","hitboxEye")) {
            double v = switch (id) { case "hitboxWidth" -> draft.hitboxWidth; case "hitboxHeight" -> draft.hitboxHeight; case "hitboxDepth" -> draft.hitboxDepth; default -> draft.hitboxEye; };
            if (fields.containsKey(id)) fields.get(id).setValue(String.format(Locale.ROOT, "%.2f", v));
        }
        previewDirty = true;
    }

    public void openCategoryPreset(boolean save) {
        // Nothing opens for ADDONS or when capture() fails.
        if (category == Category.ADDONS || !capture()) return;
        presetCategory = key(category); presets = List.of(); status = "";
        showModal(save ? "preset_export" : "preset_load");
        if (!save) {
            // Only loading asks for the preset list. The request body is {"category":
            // presetCategory}.
            JsonObject body = new JsonObject(); body.addProperty("category", presetCategory);
            send("preset_list", body.toString());
        }
    }

    /**
     * After rebuilding, the inventory is reopened when the current category is INVENTORY.
     */
    private void finishPresetModal() { modal = ""; rebuild(); if (category == Category.INVENTORY) openInventory(); }
    private boolean exporting() { return modal.equals("export") || modal.equals("preset_export"); }
    private boolean modelAssetModal() { return modal.equals("geometry") || modal.equals("animation"); }
    private boolean teleporterModal() { return modal.equals("drm_binding") && drmDomain.equals("teleporter"); }
}
