package net.lorvifen.npc.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {
    private NpcTextStyleFlyout textStyle;
    private NpcGreetingFlyout greetings;
    private NpcMappingList houseList;
    private NpcMappingList relationList;
    private NpcMappingList workList;
    private NpcMappingList pickerList;
    private NpcCategoryList categoryList;
    private Category category = Category.IDENTITY;
    private int categoryScroll;
    private boolean categoryDragging;
    private NpcSettings draft;
    private boolean previewDragging;
    private int cycleMaxScroll;
    private float previewYaw = 180.0F;
    private float previewPitch;
    private int cycleScroll;
    private int relationScroll;
    private int dropScroll;
    private int patrolScroll;
    private int sectionDrag;
    private NpcMappingList dropList;
    private boolean inspectorActive;
    private boolean inspectorDragging;
    private int inspectorScroll;
    private boolean workPage;
    private NpcItemBrowser dropBrowser;
    private boolean cycleDragging;
    private int hitboxDrag;
    private int houseScroll;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private NpcColorFlyout color;
    private float zoom = 1.0F;
    private int logicalW = 960;
    private int logicalH = 540;
    private final NpcEditorLayout layout = new NpcEditorLayout();
    private int splitter;
    private String status = "";
    private String modal = "";
    private NpcChoiceFlyout choice;
    private EditBox modalField;
    private LoadBounds bounds;
    private NpcTextureFlyout textures;
    private int blockScroll;
    private String identityPage = "info";
    private int greetingScroll;
    private int scroll;
    private boolean dragging;
    private boolean requestPending;

    private void dragSection(double y) {
        // Codes 20-23 address the mapping lists in this order.
        if (sectionDrag >= 20 && sectionDrag < 24) {
            NpcMappingList[] lists = {houseList, relationList, workList, pickerList};
            NpcMappingList list = lists[sectionDrag - 20];
            if (list != null) {
                int scroll = list.dragged(y);
                if (sectionDrag == 20) {
                    houseScroll = scroll;
                } else if (sectionDrag == 21) {
                    relationScroll = scroll;
                } else if (sectionDrag == 22) {
                    blockScroll = scroll;
                } else {
                    cycleScroll = scroll;
                }
                rebuild();
            }
            return;
        }
        // If capture() returns false, the drag leaves every scroll field unchanged.
        if (!capture()) {
            return;
        }
        // Code 2 uses the drop list's own drag mapping when that list exists; otherwise it falls
        // through to the fixed-geometry mapping below.
        if (sectionDrag == 2 && dropList != null) {
            dropScroll = dropList.dragged(y);
            rebuild();
            return;
        }
        int total;
        int rows;
        int top;
        int height;
        if (sectionDrag == 6) {
            total = draft.greetings.size();
            rows = 5;
            top = 176;
            height = 120;
        } else if (sectionDrag == 5) {
            total = workIds().size();
            rows = 5;
            top = 268;
            height = 120;
        } else if (sectionDrag == 4) {
            total = draft.houses.size();
            rows = 5;
            top = 144;
            height = 120;
        } else if (sectionDrag == 3) {
            // The patrol list belongs to cycleAction(), so this returns before calling it when
            // there are no day-cycle entries.
            if (draft.dayCycle.entries.isEmpty()) {
                return;
            }
            total = cycleAction().patrol.size();
            rows = 5;
            top = 230;
            height = 130;
        } else {
            // The relations list has one row more than the number of factions.
            total = sectionDrag == 1 ? 1 + NpcGlobalClient.settings.factions.size()
                    : draft.deathDrops.rules.size();
            rows = 12;
            top = sectionDrag == 1 ? 110 : 134;
            height = 312;
        }
        // The track from top to top + height maps linearly onto 0..max. For example, 20 rows with
        // 5 visible give max 15, and y = 236 with top 176 and height 120 gives 60 / 120 * 15 =
        // 7.5, which rounds to 8. A y outside the track is clamped to 0 or max.
        int max = Math.max(0, total - rows);
        int scroll = Math.max(0, Math.min(max, (int) Math.round(
                (y - top) / height * max)));
        if (sectionDrag == 6) {
            greetingScroll = scroll;
        } else if (sectionDrag == 5) {
            blockScroll = scroll;
        } else if (sectionDrag == 4) {
            houseScroll = scroll;
        } else if (sectionDrag == 1) {
            relationScroll = scroll;
        } else if (sectionDrag == 2) {
            dropScroll = scroll;
        } else {
            patrolScroll = scroll;
        }
        rebuild();
    }

    /**
     * This maps y from 140 to 400 onto 0..cycleMaxScroll. With cycleMaxScroll 10, y = 270 gives
     * 130 / 260 * 10 = 5.
     */
    private void dragCycle(double y) {
        if (capture()) {
            cycleScroll = Math.max(0, Math.min(cycleMaxScroll, (int) Math.round(
                    (y - 140.0) / 260.0 * cycleMaxScroll)));
            rebuild();
        }
    }

    /**
     * This uses the modal list area from bounds and sets scroll without rebuilding. It is only
     * reached while a modal is open and dragging is set.
     */
    private void dragScroll(double y) {
        int max = Math.max(0, filtered().size() - rows());
        scroll = Math.max(0, Math.min(max, (int) Math.round((y - bounds.listY) / bounds.listH * max)));
    }

    /**
     * All coordinates are divided by zoom into the logical layout space. The checks run in
     * priority order, and the first open flyout or active drag takes the event.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent mouse, double dx, double dy) {
        double mx = mouse.x();
        double my = mouse.y();
        int button = NpcInput.legacyButton(mouse.button());
        if (greetings != null) {
            greetings.drag(my / zoom);
            return true;
        }
        if (categoryDragging) {
            if (capture()) {
                categoryScroll = categoryList.dragged(my / zoom);
                rebuild();
            }
            return true;
        }
        if (splitter != 0) {
            layout.drag(splitter, mx / zoom, logicalW);
            rebuildGeometry();
            return true;
        }
        // The addon panel gets input when it is modal itself, or when no other modal is open.
        if (addon() != null && (addon().modal() || !modalOpen())) {
            return addon().drag(mx / zoom, my / zoom, button, dx / zoom, dy / zoom);
        }
        if (textStyle != null) {
            textStyle.drag(mx / zoom, my / zoom, button);
            return true;
        }
        if (inspectorDragging) {
            dragInspector(my / zoom);
            return true;
        }
        if (hitboxDrag != 0) {
            dragHitbox(mx / zoom, my / zoom);
            return true;
        }
        if (color != null) {
            color.drag(mx / zoom, my / zoom);
            return true;
        }
        if (choice != null) {
            choice.drag(mx / zoom, my / zoom, button, dx / zoom, dy / zoom);
            return true;
        }
        // This does not return, so a section drag can still be handled by the same event.
        if (dropBrowser != null && !modalOpen()) {
            dropBrowser.drag(my / zoom);
        }
        if (sectionDrag != 0) {
            dragSection(my / zoom);
            return true;
        }
        if (cycleDragging) {
            dragCycle(my / zoom);
            return true;
        }
        // Yaw turns 0.8 degrees per logical pixel without limit. Pitch turns 0.5 degrees per
        // logical pixel and is kept within -75 to 75 degrees.
        if (previewDragging) {
            previewYaw += (float) (dx / zoom) * 0.8F;
            previewPitch = Math.max(-75.0F, Math.min(75.0F, previewPitch + (float) (dy / zoom) * 0.5F));
            return true;
        }
        if (textures != null) {
            textures.drag(my / zoom);
            return true;
        }
        if (modalOpen()) {
            if (dragging) {
                dragScroll(my / zoom);
            }
            return true;
        }
        // The base screen receives a new event in logical coordinates, not the raw one.
        return super.mouseDragged(new MouseButtonEvent(mx / zoom, my / zoom, mouse.buttonInfo()), dx / zoom, dy / zoom);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent mouse) {
        double mx = mouse.x();
        double my = mouse.y();
        int button = NpcInput.legacyButton(mouse.button());
        if (greetings != null) {
            greetings.release();
            return true;
        }
        if (categoryDragging) {
            categoryDragging = false;
            return true;
        }
        if (splitter != 0) {
            splitter = 0;
            // The new split position is saved only on release, not on every drag step.
            layout.save();
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen())) {
            setDragging(false);
            return addon().release(mx / zoom, my / zoom, button);
        }
        if (textStyle != null) {
            textStyle.release();
            return true;
        }
        // These lines end every remaining drag state together, whichever one was active.
        inspectorDragging = false;
        hitboxDrag = 0;
        if (dropBrowser != null) {
            dropBrowser.release();
        }
        dragging = false;
        previewDragging = false;
        cycleDragging = false;
        sectionDrag = 0;
        if (color != null) {
            color.release();
        }
        if (choice != null) {
            choice.release();
        }
        if (textures != null) {
            textures.release();
        }
        if (modalOpen()) {
            return true;
        }
        return super.mouseReleased(NpcInput.click(mx / zoom, my / zoom, button));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // The mapping lists take the wheel before any flyout, but only when no modal is open. They
        // store their result in the same fields as dragSection.
        if (!modalOpen()) {
            NpcMappingList[] lists = {houseList, relationList, workList, pickerList};
            for (int i = 0; i < lists.length; i++) {
                NpcMappingList list = lists[i];
                if (list != null && list.contains(mx / zoom, my / zoom)) {
                    if (capture()) {
                        // Lists measured in pixels move 28 per notch. The row-based scrolls below
                        // move 1, and the modal list moves 3. signum makes each event count as one
                        // notch whatever its magnitude.
                        int next = Math.max(0, Math.min(list.maxScroll, list.scroll
                                - (int) Math.signum(vertical) * 28));
                        if (i == 0) {
                            houseScroll = next;
                        } else if (i == 1) {
                            relationScroll = next;
                        } else if (i == 2) {
                            blockScroll = next;
                        } else {
                            cycleScroll = next;
                        }
                        rebuild();
                    }
                    return true;
                }
            }
        }
        if (greetings != null) {
            greetings.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && categoryList.contains(mx / zoom, my / zoom)) {
            if (capture()) {
                categoryScroll = Math.max(0, Math.min(categoryList.maxScroll, categoryScroll
                        - (int) Math.signum(vertical) * 28));
                rebuild();
            }
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen() && mx / zoom >= middleLeft() && my / zoom >= 102)) {
            return addon().scroll(mx / zoom, my / zoom, horizontal, vertical);
        }
        if (!modalOpen() && inspectorActive && mx / zoom >= inspectorX() && my / zoom >= 96
                && my / zoom < logicalH - 52) {
            scrollInspector(inspectorScroll - (int) Math.signum(vertical) * 28);
            return true;
        }
        if (!modalOpen() && category == Category.IDENTITY && identityPage.equals("messages")
                && mx / zoom >= inspectorX() && my / zoom >= 176 && my / zoom < 296) {
            if (capture()) {
                greetingScroll = Math.max(0, greetingScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // This row-based house scroll applies only when the house mapping list is not built. It is
        // capped so that the last 5 houses stay in view.
        if (!modalOpen() && mx / zoom >= inspectorX() && houseList == null && category == Category.RESIDENCE
                && my / zoom >= 144 && my / zoom < 274) {
            if (capture()) {
                houseScroll = Math.max(0, Math.min(Math.max(0, draft.houses.size() - 5),
                        houseScroll - (int) Math.signum(vertical)));
                rebuild();
            }
            return true;
        }
        if (choice != null) {
            choice.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && dropBrowser != null && mx / zoom >= inspectorX() && my / zoom >= 288) {
            dropBrowser.scroll(mx / zoom, my / zoom, vertical);
            return true;
        }
        if (!modalOpen() && category == Category.DROPS && mx / zoom >= middleLeft()
                && mx / zoom < layout.right) {
            if (capture()) {
                dropScroll = Math.max(0, Math.min(dropList.maxScroll, dropScroll
                        - (int) Math.signum(vertical) * 28));
                rebuild();
            }
            return true;
        }
        if (!modalOpen() && category == Category.RELATIONS && mx / zoom >= middleLeft()
                && mx / zoom < layout.right) {
            if (capture()) {
                relationScroll = Math.max(0, relationScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // Block scrolling applies only to the MINE and LUMBER work types. The entries check comes
        // before cycleAction() is called.
        if (workList == null && !modalOpen() && category == Category.DAY_CYCLE && workPage && !pickingWork()
                && !draft.dayCycle.entries.isEmpty()
                && (cycleAction().work == NpcDayCycle.Work.MINE || cycleAction().work == NpcDayCycle.Work.LUMBER)
                && mx / zoom >= inspectorX() && my / zoom >= 268 && my / zoom < 388) {
            if (capture()) {
                blockScroll = Math.max(0, blockScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        // Any other wheel event over the work page's inspector scrolls the patrol list.
        if (!modalOpen() && category == Category.DAY_CYCLE && workPage && mx / zoom >= inspectorX()) {
            if (capture()) {
                patrolScroll = Math.max(0, patrolScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        if (category == Category.DAY_CYCLE && mx / zoom >= middleLeft()
                && mx / zoom < middleRight()
                && !modalOpen()) {
            if (capture()) {
                cycleScroll = Math.max(0, cycleScroll - (int) Math.signum(vertical));
                rebuild();
            }
            return true;
        }
        if (textures != null) {
            textures.scroll(vertical);
            return true;
        }
        if (modalOpen()) {
            if (!modal.isEmpty()) {
                scroll = Math.max(0, scroll - (int) Math.signum(vertical) * 3);
            }
            return true;
        }
        return super.mouseScrolled(mx / zoom, my / zoom, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = NpcInput.legacyKey(event.key());
        int sc = event.keycode();
        int mod = NpcInput.legacyModifiers(event.modifiers());
        if (greetings != null) {
            greetings.key(key, sc, mod);
            return true;
        }
        // Escape and Ctrl+S stay with the screen unless the addon panel is modal.
        if (addon() != null && (addon().modal() || !modalOpen() && key != 256
                && (key != 83 || (mod & 2) == 0))) {
            return addon().key(key, sc, mod);
        }
        if (textStyle != null) {
            textStyle.key(key, sc, mod);
            return true;
        }
        if (color != null) {
            color.key(key, sc, mod);
            return true;
        }
        if (textures != null) {
            textures.key(key, sc, mod);
            return true;
        }
        if (choice != null) {
            choice.key(event);
            return true;
        }
        // Escape closes a text modal. A modal whose name starts with "preset_" is closed through
        // finishPresetModal() instead of being cleared directly. Every other key goes to the
        // modal's field.
        if (!modal.isEmpty()) {
            if (key == 256) {
                if (modal.startsWith("preset_")) {
                    finishPresetModal();
                } else {
                    modal = "";
                }
            } else {
                modalField.keyPressed(NpcInput.keyEvent(key, sc, mod));
            }
            return true;
        }
        // Save is reached only after every flyout, addon panel and modal has passed on the key.
        if (key == 83 && (mod & 2) != 0) {
            saveDraft();
            return true;
        }
        return super.keyPressed(NpcInput.keyEvent(key, sc, mod));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        // Modifiers are always passed as 0 for typed characters.
        int mod = 0;
        if (greetings != null) {
            greetings.character(c, mod);
            return true;
        }
        if (addon() != null && (addon().modal() || !modalOpen())) {
            return addon().character(c, mod);
        }
        if (textStyle != null) {
            textStyle.character(c, mod);
            return true;
        }
        if (color != null) {
            color.character(c, mod);
            return true;
        }
        if (textures != null) {
            textures.character(c, mod);
            return true;
        }
        if (choice != null) {
            choice.character(c, mod);
            return true;
        }
        if (!modal.isEmpty()) {
            modalField.charTyped(new CharacterEvent(c));
            return true;
        }
        return super.charTyped(new CharacterEvent(c));
    }

    /**
     * The returning editor and action are set before the resume request is sent.
     */
    public void resumeAfterApply() {
        LorvifenNpcClient.returningEditor = this;
        LorvifenNpcClient.returningAction = null;
        send("resume", "");
    }

    /**
     * While addons are busy or a request is pending, closing only shows a status message and the
     * screen stays open.
     */
    @Override
    public void onClose() {
        if (addonsBusy() || requestPending) {
            status = t("addons.pending").getString();
            return;
        }
        if (addonsDirty()) {
            // When addons have unsaved changes, a choice decides the close. Cancel or dismissing
            // it only removes the choice, and only "discard" closes the editor.
            choice = new NpcChoiceFlyout(t("addons.discard"), List.of(
                    new NpcChoiceFlyout.Choice("cancel", t("cancel")),
                    new NpcChoiceFlyout.Choice("discard", t("addons.discard_action"))), id -> {
                choice = null;
                if (id.equals("discard")) {
                    closeEditor();
                }
            }, () -> choice = null).actions();
            return;
        }
        closeEditor();
    }

    /**
     * end_edit is sent before the screen itself closes.
     */
    private void closeEditor() {
        send("end_edit", "");
        super.onClose();
    }

    @Override
    public void removed() {
        // capture() runs before the textures flyout is closed and the screen is removed.
        capture();
        closeTextures();
        super.removed();
    }

    @Override
    public void resize(int w, int h) {
        // The field texts are copied before super.resize rebuilds the widgets and are restored
        // afterwards. Only ids that exist again after the rebuild get their text back.
        Map<String, String> values = new LinkedHashMap<>();
        fields.forEach((id, field) -> values.put(id, field.getValue()));
        capture();
        super.resize(w, h);
        values.forEach((id, value) -> {
            if (fields.containsKey(id)) {
                fields.get(id).setValue(value);
            }
        });
        resizeModal();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @FunctionalInterface
    public interface ButtonFactory {
        Button add(int x, int y, int width, String label, Button.OnPress action);
    }

    /**
     * This is the geometry of the load modal. dragScroll reads listY and listH from it.
     */
    public record LoadBounds(int x, int y, int w, int h, int searchX, int searchY, int searchW,
            int listX, int listY, int listW, int listH, int primaryX, int cancelX, int footerY) {}

    private enum Category {
        ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS,
        MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
    }
    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}
    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {}
    /**
     * A maxWidth of 0 is the default of the three-argument form.
     */
    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) {
            this(x, y, key, 0);
        }
    }

    private final class IconButton extends Button {
        private final String icon;

        IconButton(int x, String icon, Component label, Button.OnPress action) {
            // Icon buttons are always placed at y 16 and are 20 by 20 in size. Only x varies.
            super(x, 16, 20, 20, label, action, DEFAULT_NARRATION);
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            DrmClientBridge.icon(g, font, getX(), getY(), icon, getMessage().getString(), active,
                    isHoveredOrFocused());
        }
    }
}
