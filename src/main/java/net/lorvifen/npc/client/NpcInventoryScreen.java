/*
 * Shows an NPC's storage, equipment and weapon loadout slots next to the player's inventory,
 * either alone or mounted on the right of an NpcEditorScreen that was open when it was built. When
 * it is mounted, init lays the panel out in a zoomed coordinate space, and each mouse handler
 * divides screen coordinates by zoom before hit testing, while calls forwarded to the editor keep
 * raw coordinates. Input is routed by priority: an open equipment pool flyout takes everything,
 * then editor category hits, the curio scrollbar, the editor preview, the item browser and finally
 * normal slot handling. Leaving for the editor goes through returnWith, which commits the storage
 * capacity, closes the container on the server and asks the server to resume.
 */
package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcEquipmentPools;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

// Lorvifen NPC inventory view, optionally mounted inside the NPC editor.
public final class NpcInventoryScreen extends AbstractContainerScreen<NpcInventoryMenu> {
    /**
     * Opaque hover-help store from the bridge; curioHover clears it and rebuilds its regions
     * whenever the visible curios or the tab change.
     */
    private final Object hover = DrmClientBridge.hoverController();
    /**
     * The editor this view is mounted in, or null when the screen was opened standalone; almost
     * every layout and routing branch tests it.
     */
    private final NpcEditorScreen editor;
    private EditBox capacity;
    /**
     * Set by the capacity field's responder; once true, containerTick stops overwriting the field
     * with the server's slot count, and init carries the typed text over.
     */
    private boolean capacityEdited;
    /**
     * Scale applied to everything drawn by this screen; leftPos, topPos and all slot hit tests
     * live in the scaled space.
     */
    private float zoom = 1F;
    private NpcItemBrowser browser;
    /**
     * curioDragging lasts from a click on the curio scrollbar until release; editorPreviewInput
     * marks a press that began on the editor preview, so its drags and release go to the editor
     * too.
     */
    private boolean curioDragging, editorPreviewInput;
    private boolean weaponTab;
    // Weapon/ammunition controls, shown only while the weapons tab is selected.
    private final List<AbstractWidget> weaponControls = new ArrayList<>();
    /**
     * Non-null while an equipment pool flyout is open; every input handler then hands input to it,
     * and the browser and tooltips are hidden.
     */
    private NpcEquipmentFlyout equipmentPool;
    private final List<Button> poolButtons = new ArrayList<>();

    public NpcInventoryScreen(NpcInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 220);
        // The editor is captured only if it is the current screen at construction, so the screen
        // can be mounted in it.
        editor = Minecraft.getInstance().gui.screen() instanceof NpcEditorScreen open ? open : null;
        titleLabelX = 12;
        titleLabelY = 9;
        inventoryLabelX = 12;
        inventoryLabelY = 118;
        if (editor != null) {
            // Tells the editor that the inventory view is active and which menu supplies its
            // slots, and adopts the editor's remembered tab.
            editor.inventoryOpened();
            editor.inventoryView(true);
            editor.inventorySlots(menu);
            weaponTab = editor.weaponInventory();
        }
    }

    public NpcEditorScreen editor() { return editor; }

    @Override protected void init() {
        // init runs again on resize and rebuilds every widget, so an unsaved capacity edit is
        // saved here and restored after the new field is built.
        String retainedCapacity = capacity == null ? null : capacity.getValue();
        boolean retainedEdit = capacityEdited;
        weaponControls.clear();
        clearWidgets();
        super.init();
        if (editor != null) {
            if (editor.width != width || editor.height != height) editor.resize(width, height);
            // Zoom shrinks the panel below a 960x540 reference and never enlarges it; at 854x480
            // it is min(0.8896, 0.8889) = 0.8889, so width/zoom is 960.75, rounded to 961, and
            // leftPos becomes 961 - 424 = 537.
            zoom = Math.min(1F, Math.min(width / 960F, height / 540F));
            leftPos = Math.round(width / zoom) - 424;
            topPos = 96;
            menu.weaponView(weaponTab);
            // Mutually exclusive idle/weapons tabs above the inventory surface.
            addRenderableWidget(NpcControls.tab(leftPos + 202, topPos - 26, 82, NpcEditorScreen.t("inventory.idle"), () -> !weaponTab,
                    button -> switchWeaponTab(false)));
            // Clicking the weapons tab while it is already selected toggles back to idle, whereas
            // the idle tab always selects idle.
            addRenderableWidget(NpcControls.tab(leftPos + 290, topPos - 26, 86, NpcEditorScreen.t("inventory.weapons"), () -> weaponTab,
                    button -> switchWeaponTab(!weaponTab)));
            // A fresh browser is built at the new position, and retain copies the previous
            // browser's state so a resize does not lose it.
            NpcItemBrowser retainedBrowser = browser;
            browser = new NpcItemBrowser(menu, leftPos + 12, topPos + 274);
            if (retainedBrowser != null) browser.retain(retainedBrowser);
            addRenderableWidget(browser.search);
            addRenderableWidget(browser.count);
            capacity = new NpcTextField(font, leftPos + 142, topPos, 32, 18, NpcEditorScreen.t("inventorySlots"));
            DrmClientBridge.hoverClear(hover);
            DrmClientBridge.hoverAdd(hover, leftPos + 12, topPos, 162, 18, NpcEditorScreen.t("inventorySlots").getString());
            // Two characters limit the typed slot count to 0 to 99; the value is parsed only when
            // leaving through returnWith.
            capacity.setMaxLength(2);
            capacity.setValue(Integer.toString(menu.storageSlots()));
            capacity.setResponder(ignored -> capacityEdited = true);
            addRenderableWidget(capacity);
            if (retainedCapacity != null && retainedEdit) {
                capacity.setValue(retainedCapacity);
                capacityEdited = true;
            }
            curioHover();
            // The button width follows its label plus padding but is capped at 240 pixels.
            addRenderableWidget(NpcControls.button(leftPos + 12, topPos + 224, Math.min(240, font.width(NpcEditorScreen.t("equipment")) + 22),
                    NpcEditorScreen.t("equipment"), button -> returnWith(editor::copyEquipmentAndOpen)));
            NpcSettings settings = editor.inventorySettings();
            int py = topPos + 184;
            weaponControls.add(addRenderableWidget(NpcControls.choice(leftPos + 202, py, 174,
                    NpcEditorScreen.t("combatStyle." + settings.combatStyle.name().toLowerCase(Locale.ROOT)), button -> {
                // Cycles through the first three combat styles: ordinal 2 wraps back to 0.
                settings.combatStyle = NpcSettings.CombatStyle.values()[(settings.combatStyle.ordinal() + 1) % 3];
                button.setMessage(NpcEditorScreen.t("combatStyle." + settings.combatStyle.name().toLowerCase(Locale.ROOT)));
            })));
            weaponControls.add(addRenderableWidget(NpcControls.toggle(leftPos + 202, py += 32, 174, NpcEditorScreen.t("loadout.consume"),
                    () -> settings.consumeAmmunition, button -> settings.consumeAmmunition = !settings.consumeAmmunition)));
            NpcTextField load = new NpcTextField(font, leftPos + 290, py += 28, 64, 18, NpcEditorScreen.t("rangedLoadTicks"));
            load.setMaxLength(3); load.setValue(Integer.toString(settings.rangedLoadTicks));
            // Only whole numbers from 5 to 200 are stored; anything else, including an empty
            // field, turns the text red and keeps the previous rangedLoadTicks.
            load.setResponder(text -> { try { int ticks = Integer.parseInt(text); if (ticks < 5 || ticks > 200) throw new IllegalArgumentException(); settings.rangedLoadTicks = ticks; load.setTextColor(0xFFE0E0E0); } catch (RuntimeException invalid) { load.setTextColor(0xFFFF7777); } });
            weaponControls.add(addRenderableWidget(load));
            // Applies the active and visible state of the just-created weapon controls and builds
            // the matching pool buttons.
            switchWeaponTab(weaponTab);
        }
    }

    private void switchWeaponTab(boolean selected) {
        weaponTab = selected;
        menu.weaponView(selected);
        // The editor is told which pane to show so its side matches the selected tab.
        if (editor != null) editor.inventoryPane(selected);
        // Selection changes enabling, not coordinates: hidden controls cannot capture mouse or keyboard input.
        for (AbstractWidget control : weaponControls) { control.active = selected; control.visible = selected; }
        // curioHover clears all hover regions, so the loadout help region has to be added after
        // it.
        curioHover(); buildPoolButtons(); if (selected) DrmClientBridge.hoverAdd(hover, leftPos+202, topPos+216, 174, 20, NpcEditorScreen.t("help.loadout.consume").getString());
    }
    private void poolButton(int slot, String key, Component name, int x, int y, boolean curio) {
        // The button remembers the slot index, the pool key and the label so that a click can open
        // the flyout for that slot.
        Button button = NpcControls.paper(x, y, ignored -> openPool(slot, key, name));
        button.setHeight(16); poolButtons.add(addRenderableWidget(button));
        DrmClientBridge.hoverAdd(hover, x, y, button.getWidth(), 16, NpcEditorScreen.t("equipment.list").copy().append(" · ").append(name).getString());
    }
    private void openPool(int slot, String key, Component name) {
        // The flyout is seeded with the stack on the cursor if there is one, else with the item
        // already in the slot.
        ItemStack current = menu.getCarried().isEmpty() ? menu.slots.get(slot).getItem() : menu.getCarried();
        NpcSettings settings = editor.inventorySettings();
        // A slot without a stored pool gets an empty one; the first callback stores the edited
        // pool under the same key and the second closes the flyout.
        NpcEquipmentPools.Pool original = settings.equipmentPools.slots.getOrDefault(key, new NpcEquipmentPools.Pool());
        equipmentPool = new NpcEquipmentFlyout(key, name, current, original, pool -> settings.equipmentPools.slots.put(key, pool), () -> equipmentPool = null);
    }
    private void buildPoolButtons() {
        // Old pool buttons are removed from the widget list before rebuilding, so tab switches and
        // curio scrolling do not stack duplicates.
        for (Button button : poolButtons) removeWidget(button); poolButtons.clear();
        if (editor == null) return;
        if (weaponTab) {
            String[] names = {"idle_main","idle_off","combat_main","combat_off","ranged","ammo"}; int[] yy = {22,42,90,110,142,162};
            // The two idle loadout entries use slots 49 and 50, and the other four count from
            // loadoutStart(); for i = 4 the key is loadout:4 and the slot is loadoutStart()+2.
            for (int i = 0; i < 6; i++) poolButton(i < 2 ? 49+i : menu.loadoutStart()+i-2, "loadout:"+i, NpcEditorScreen.t("loadout."+names[i]), leftPos+330, topPos+yy[i], false);
        } else {
            // The four armor entries map to slots 45 to 48 and are keyed by equipment slot name.
            for (int i = 0; i < 4; i++) poolButton(45+i, "armor:"+NpcInventoryMenu.EQUIPMENT[i].getName(), NpcEditorScreen.t("slot."+NpcInventoryMenu.EQUIPMENT[i].getName()), leftPos+330, topPos+22+i*18, false);
            for (int i = menu.curioOffset; i < Math.min(menu.curioNames.length, menu.curioOffset+8); i++) {
                String id = menu.curioNames[i]; int divider = id.lastIndexOf(' ');
                // Curio names end in a one-based index: "ring 2" becomes the key curio:ring:1 and
                // uses slot 87 plus the name's position in curioNames.
                String key = "curio:"+id.substring(0, divider)+":"+(Integer.parseInt(id.substring(divider+1))-1);
                // Curio buttons sit 62 pixels right of their slot, after the label that
                // extractLabels draws at slot.x + 20.
                Slot slot = menu.slots.get(87+i); poolButton(87+i, key, Component.literal(curioLabel(id)), leftPos+slot.x+62, topPos+slot.y, true);
            }
        }
    }
    public int inspectorLeft() { return leftPos; }
    @Override protected void containerTick() {
        super.containerTick();
        // The mounted editor receives ticks through this screen while the screen is shown.
        if (editor != null) editor.tick();
        if (browser != null) browser.tick();
        // Follow the server's slot count until the user edits the field.
        if (capacity != null && !capacityEdited && !capacity.isFocused()) { capacity.setValue(Integer.toString(menu.storageSlots())); capacityEdited = false; }
    }
    // Standalone view only; inside the editor the editor draws the backdrop.
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { if (editor == null) { graphics.fill(0, 0, width, height, 0xFF111820); renderBg(graphics, 0.0F, 0, 0); } }

    protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
        // Frame behind every active slot, falling back to flat fills without a skin.
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            // Frames start one pixel up and left so the 18-pixel box surrounds the 16-pixel item.
            int x = leftPos + slot.x - 1, y = topPos + slot.y - 1;
            // The flat two-tone frame is drawn only when the skin reports that it did not draw a
            // slot.
            if (!NpcSkin.drawClientItemSlot(graphics, x, y, 18, 18)) {
                graphics.fill(x, y, x + 18, y + 18, 0xFF58606A);
                graphics.fill(x + 1, y + 1, x + 17, y + 17, 0xFF171A20);
            }
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // These local coordinates are already inside the zoom matrix with the slots.
        DrmClientBridge.divide(graphics, 190, -26, 294, true);
        // Labels use the same offsets as slot.x and slot.y, not screen coordinates.
        DrmClientBridge.divide(graphics, 12, 118, 162, false); // player backpack block
        // Idle splits armor from curios; the weapon tab splits idle, combat and ranged sets.
        if (!weaponTab) DrmClientBridge.divide(graphics, 202, 108, 174, false);
        else { DrmClientBridge.divide(graphics, 202, 64, 174, false); DrmClientBridge.divide(graphics, 202, 132, 174, false); }
        graphics.text(font, Component.translatable("lorvifen_npc.inventory.storage"), 12, 6, 0xFFADCBC9, false);
        graphics.text(font, Component.translatable(weaponTab ? "lorvifen_npc.loadout.idle" : "lorvifen_npc.inventory.equipment"), 202, 6, 0xFFADCBC9, false);
        graphics.text(font, Component.translatable("lorvifen_npc.inventory.player"), 12, 128, 0xFFADCBC9, false);
        // The curio section appears only on the idle tab and only when the NPC has curio slots.
        if (!weaponTab && menu.curioNames.length > 0) {
            graphics.text(font, Component.literal("Curios"), 202, 116, 0xFFADCBC9, false);
            // At most eight curios are shown, starting at curioOffset, laid out in two-column
            // rows.
            for (int i = menu.curioOffset; i < Math.min(menu.curioNames.length, menu.curioOffset+8); i++) {
                Slot slot = menu.slots.get(87+i);
                NpcLabelUi.left(graphics, font, curioLabel(menu.curioNames[i]), slot.x + 20, slot.y + 1, 58, 0xFFBBC7D6);
            }
            // Curios pane scrollbar.
            int rows = (menu.curioNames.length + 1) / 2;
            // Rows are curios/2 rounded up, and the bar appears beyond four rows: with 14 curios
            // there are 7 rows, the thumb is max(12, 320/7) = 45, and at offset 6 (row 3) its top
            // is 130 + 35*3/3 = 165, so it touches the bottom of the 80-pixel track.
            if (rows > 4) { int thumb = Math.max(12, 320/rows); DrmClientBridge.scrollbar(graphics, 376, 130, 80, 130 + (80 - thumb) * (menu.curioOffset/2) / (rows - 4), thumb, curioDragging); }
        }
        if (!weaponTab) {
        for (int i = 0; i < 4; i++) NpcLabelUi.left(graphics, font, Component.translatable("lorvifen_npc.slot." + NpcInventoryMenu.EQUIPMENT[i].getName()), 223, 23 + i * 18, 102, 0xFFB8C4D2);
        } else {
            graphics.text(font, NpcEditorScreen.t("loadout.charge"), 202, 249, 0xFFB8C4D2, false);
            // The yy offsets match the pool button rows in buildPoolButtons minus four, so each
            // label lines up with its slot and button.
            String[] keys={"idle_main","idle_off","combat_main","combat_off","ranged","ammo"}; graphics.text(font,NpcEditorScreen.t("loadout.combat"),202,74,0xFFADCBC9,false); int[] yy={26,46,94,114,146,166};
            for(int i=0;i<6;i++) NpcLabelUi.left(graphics,font,NpcEditorScreen.t("loadout."+keys[i]),224,yy[i]-3,100,0xFFB8C4D2);
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The editor draws first and unscaled, then this panel draws over it inside the zoom
        // matrix.
        if (editor != null) editor.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix(); graphics.pose().scale(zoom, zoom);
        // Mounted mode draws its own slot frames here because extractBackground does nothing when
        // an editor exists.
        try { if (editor != null) renderBg(graphics, partialTick, (int)(mouseX/zoom), (int)(mouseY/zoom));
              super.extractRenderState(graphics, (int)(mouseX/zoom), (int)(mouseY/zoom), partialTick);
              DrmClientBridge.divide(graphics, leftPos + 12, topPos + 268, 364, false); // above the item browser
              int mx=(int)(mouseX/zoom), my=(int)(mouseY/zoom);
              if (browser != null && equipmentPool == null) browser.render(graphics, mx, my);
            // The last flag lets hover help stand aside while the flyout is open.
            DrmClientBridge.hoverRender(hover, graphics, font, mx, my, (int)(width/zoom), (int)(height/zoom), equipmentPool != null);
            // The pool flyout renders on top of every source label.
            if (equipmentPool != null) equipmentPool.render(graphics, mx, my, Math.round(width/zoom), Math.round(height/zoom));
            graphics.nextStratum(); }
        finally { graphics.pose().popMatrix(); }
        // Tooltips are drawn after the zoom is removed, with raw mouse coordinates, and never
        // while the flyout is open.
        if (equipmentPool == null) extractTooltip(graphics, mouseX, mouseY);
    }

    // Translated curio slot name, keeping the trailing slot number.
    private String curioLabel(String raw) {
        // For "ring 2", id is "ring" and suffix is " 2" with its leading space, which is added
        // back after translation; a name without a space has no suffix.
        int divider = raw.lastIndexOf(' '); String id = divider < 0 ? raw : raw.substring(0, divider); String suffix = divider < 0 ? "" : raw.substring(divider);
        // The lookup tries the lorvifen_npc key first, then the curios identifier key, and otherwise
        // falls back to the raw id.
        String key = "lorvifen_npc.curios." + id; if (!Language.getInstance().has(key)) key = "curios.identifier." + id;
        return (Language.getInstance().has(key) ? Component.translatable(key).getString() : id) + suffix;
    }
    private void curioHover() {
        // Hover regions are rebuilt from scratch, starting with the capacity field, then one 82x18
        // region per visible curio.
        DrmClientBridge.hoverClear(hover);
        if (capacity != null) DrmClientBridge.hoverAdd(hover, leftPos + 12, topPos, 162, 18, NpcEditorScreen.t("inventorySlots").getString());
        for (int i = menu.curioOffset; i < Math.min(menu.curioNames.length, menu.curioOffset+8); i++) {
            Slot slot = menu.slots.get(87+i);
            DrmClientBridge.hoverAdd(hover, leftPos + slot.x, topPos + slot.y, 82, 18, Component.translatable("lorvifen_npc.curios.help", curioLabel(menu.curioNames[i]), menu.curioNames[i]).getString());
        }
    }
    private void dragCurios(double screenY) {
        int rows = (menu.curioNames.length + 1) / 2;
        // The scaled mouse position along the 80-pixel track sets the first visible row: with 7
        // rows, a point 40 pixels down gives 0.5 * 3 = 1.5, rounded to row 2.
        menu.scrollCurios((int) Math.round(((screenY/zoom - topPos - 130) / 80.0) * Math.max(0, rows - 4)));
        // Scrolling moves the visible curio slots, so the hover regions and pool buttons are
        // rebuilt.
        curioHover(); buildPoolButtons();
    }

    @Override protected boolean hasClickedOutside(double x, double y, int left, int top) {
        // Inside the editor, the mounted panel's own bounds decide what counts as outside.
        if (editor != null) return x < leftPos - 12 || x >= leftPos + 400 || y < 60 || y >= Math.round(height / zoom) - 12;
        return super.hasClickedOutside(x, y, left, top);
    }
    @Override public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        NpcInput.doubleClick = doubled;
        double mx=click.x(), my=click.y(); int button=NpcInput.legacyButton(click.button());
        // An open flyout consumes every click, including clicks outside it.
        if (equipmentPool != null) return equipmentPool.click(mx/zoom, my/zoom, button);
        // A click on an editor category is swallowed here whatever the returned value is.
        if (editor != null) { Boolean category = editor.inventoryCategoryAt(mx, my); if (category != null) return true; }
        // Curio scrollbar drag.
        if (!weaponTab && button==0 && menu.curioNames.length>8 && mx/zoom>=leftPos+372&&mx/zoom<leftPos+386&&my/zoom>=topPos+130&&my/zoom<topPos+210) { curioDragging=true; dragCurios(my); return true; }
        if (editor != null && editor.previewInput(mx, my)) { editorPreviewInput=true; return editor.mouseClicked(NpcInput.click(mx,my,button), NpcInput.doubleClick); }
        // A click on the editor outside the panel first leaves the inventory, then replays the
        // click with raw coordinates as the action that returnWith hands over.
        if (editor != null && (mx/zoom < leftPos - 12 || my/zoom < 60)) { returnWith(() -> editor.mouseClicked(NpcInput.click(mx,my,button), NpcInput.doubleClick)); return true; }
        if (browser != null && browser.click(mx/zoom, my/zoom, button)) return true;
        // The container's own slot logic gets the click in the scaled space that its slot
        // positions use.
        return super.mouseClicked(NpcInput.click(mx/zoom,my/zoom,button), NpcInput.doubleClick);
    }
    @Override public boolean keyPressed(KeyEvent event) {
        int key=NpcInput.legacyKey(event.key()), scan=event.keycode(), modifiers=NpcInput.legacyModifiers(event.modifiers());
        if (equipmentPool != null) { equipmentPool.key(key, scan, modifiers); return true; }
        // Ctrl+S works only when mounted; it leaves the inventory and passes saveInventoryDraft
        // along as the follow-up action.
        if (key==GLFW.GLFW_KEY_S && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && editor != null) { returnWith(editor::saveInventoryDraft); return true; }
        // Focused text fields take keys before generic forwarding.
        if (capacity != null && capacity.isFocused() && key != GLFW.GLFW_KEY_ESCAPE) return capacity.keyPressed(NpcInput.keyEvent(key,scan,modifiers));
        if (browser != null && (browser.search.isFocused() || browser.count.isFocused()) && key != GLFW.GLFW_KEY_ESCAPE) return browser.search.isFocused() ? browser.search.keyPressed(NpcInput.keyEvent(key,scan,modifiers)) : browser.count.keyPressed(NpcInput.keyEvent(key,scan,modifiers));
        return super.keyPressed(NpcInput.keyEvent(key,scan,modifiers));
    }
    /**
     * Releasing always ends a curio scrollbar drag; a press that began on the preview is released
     * in the editor with raw coordinates, and the flag is reset first.
     */
    @Override public boolean mouseReleased(MouseButtonEvent click) { double mx=click.x(), my=click.y(); int button=NpcInput.legacyButton(click.button()); if (equipmentPool != null) { equipmentPool.release(); return true; } curioDragging=false; if (editorPreviewInput) { editorPreviewInput=false; return editor.mouseReleased(NpcInput.click(mx,my,button)); } if (browser != null) browser.release(); return super.mouseReleased(NpcInput.click(mx/zoom,my/zoom,button)); }
    @Override public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        double mx=click.x(), my=click.y(); int button=NpcInput.legacyButton(click.button());
        if (equipmentPool != null) { equipmentPool.drag(my/zoom); return true; }
        // Drags follow whichever target took the press; otherwise the browser sees the drag and
        // slot handling gets deltas scaled like the position.
        if (editorPreviewInput) return editor.mouseDragged(NpcInput.click(mx,my,button), dx, dy);
        if (curioDragging) { dragCurios(my); return true; }
        if (browser != null) browser.drag(my/zoom); return super.mouseDragged(NpcInput.click(mx/zoom,my/zoom,button), dx/zoom, dy/zoom);
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (equipmentPool != null) { equipmentPool.scroll(x / zoom, y / zoom, vertical); return true; }
        // Wheel input over the curio pane scrolls it only when there are more than eight curios; a
        // positive vertical value moves one row up.
        if (!weaponTab && x / zoom >= leftPos + 200 && y / zoom >= topPos + 116 && y / zoom < topPos + 210 && menu.curioNames.length > 8) {
            menu.scrollCurios(menu.curioOffset / 2 - (int) Math.signum(vertical)); curioHover(); buildPoolButtons(); return true; }
        // Everything below topPos + 274 belongs to the item browser.
        if (browser != null && y / zoom >= topPos + 274) { browser.scroll(x / zoom, y / zoom, vertical); return true; }
        return super.mouseScrolled(x / zoom, y / zoom, horizontal, vertical);
    }
    /**
     * The flyout receives characters with modifiers fixed at zero, and other screens get a rebuilt
     * event carrying only the codepoint.
     */
    @Override public boolean charTyped(CharacterEvent event) { int c=event.codepoint(), mods=0; if (equipmentPool != null) { equipmentPool.character(c,mods); return true; } return super.charTyped(new CharacterEvent(c)); }

    private void returnWith(Runnable action) {
        // An unparsable capacity turns the field red and cancels the whole return, so the screen
        // stays open and the action does not run.
        if (editor != null && capacity != null) try { editor.storageCapacity(Integer.parseInt(capacity.getValue())); }
            catch (RuntimeException invalid) { capacity.setTextColor(0xFFFF7777); return; }
        // The NPC is looked up before anything closes, so its id and UUID can go into the resume
        // request.
        Entity npc = minecraft.level.getEntity(menu.entityId);
        if (editor != null) editor.inventoryView(false);
        minecraft.player.connection.send(new ServerboundContainerClosePacket(menu.containerId));
        // Resetting containerMenu on the client matches the close packet sent to the server.
        minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        if (editor != null) { editor.beginInventoryResume(); minecraft.gui.setScreen(editor); }
        if (npc instanceof LorvifenNpcEntity live && live.isAlive()) {
            // The action is handed over only when the NPC exists and is alive, together with a
            // request that is "resume" when mounted and "open" when standalone.
            LorvifenNpcClient.returningEditor = editor; LorvifenNpcClient.returningAction = action;
            NpcNetwork.sendToServer(new NpcNetwork.Request(editor == null ? "open" : "resume", live.getId(), live.getUUID(), 0, ""));
        }
    }

    /**
     * Both paths clear the editor's inventory flag; closing here also closes the editor itself.
     */
    @Override public void onClose() { super.onClose(); if (editor != null) { editor.inventoryView(false); editor.onClose(); } }
    @Override public void removed() { if (editor != null) editor.inventoryView(false); super.removed(); }
}
