package net.lorvifen.npc.client;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcText;
import net.lorvifen.npc.core.NpcFormFlow;
import net.lorvifen.npc.core.NpcPartScales;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {
    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {
    }

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) {
            this(x, y, key, 0);
        }
    }

    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {
    }

    private final List<CookingRecipeText> cookingRecipeText = new ArrayList<>();
    private final int entityId;
    private final UUID uuid;
    private NpcSettings draft;
    private boolean previewFollow = NpcPreviewPreferences.follow();
    private boolean previewHitbox = NpcPreviewPreferences.hitbox();
    private float previewYaw = 180, previewPitch;
    private boolean inspectorActive;
    private int inspectorScroll, inspectorMax;
    private Object inspectorEntry;
    private NpcDayCycle.Work inspectorWork;
    private final Set<Label> inspectorLabels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean actionPage;
    private boolean hitboxSide;

    private enum Category {
        ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT,
        STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
    }
    private Category category = Category.IDENTITY;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final Map<String, String> fieldInitialValues = new HashMap<>();
    private final Map<String, Consumer<String>> setters = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private int logicalW = 960, logicalH = 540;
    private boolean previewDirty = true;
    private NpcChoiceFlyout choice;
    private String identityPage = "info";
    private boolean requestPending;

    private void reflowFormLabels() {
        boolean rideInspector = category == Category.DAY_CYCLE && actionPage && !draft.dayCycle.entries.isEmpty()
                && cycleAction().activity == NpcDayCycle.Activity.RIDE;
        // When the ride inspector moves to a different day-cycle entry, any selected work is
        // dropped and scrolling starts again at the top.
        if (rideInspector && (inspectorEntry != cycleAction() || inspectorWork != null)) {
            inspectorEntry = cycleAction();
            inspectorWork = null;
            inspectorScroll = 0;
        }
        boolean existing = inspectorActive;
        if (!existing && (category == Category.ADDONS || category == Category.DAY_CYCLE && !rideInspector
                || category == Category.DROPS || category == Category.RESIDENCE
                || category == Category.IDENTITY && identityPage.equals("messages")))
            return;
        // Categories that build their own inspector layout skip this reflow until an inspector is
        // already active.
        ArrayList<AbstractWidget> widgets = new ArrayList<>();
        // On the first pass, inspector elements are picked by position: at or right of inspectorX
        // and at or below y 96. Later passes have moved them by scrolling, so the identity sets
        // recorded at the end of the previous pass are used instead.
        for (var child : children())
            if (child instanceof AbstractWidget w && (existing ? inspectorWidgets.contains(w)
                    : w.getX() >= inspectorX() && w.getY() >= 96))
                widgets.add(w);
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            var l = labels.get(i);
            if (existing ? inspectorLabels.contains(l) : l.x >= inspectorX() && l.y >= 96)
                indexes.add(i);
        }
        ArrayList<NpcFormFlow.Part> parts = new ArrayList<>();
        HashMap<Integer, Integer> widths = new HashMap<>();
        // Stored y values already have the scroll subtracted. Adding it back gives content
        // coordinates, so the layout does not depend on the current scroll.
        int unscroll = existing ? inspectorScroll : 0;
        for (int index : indexes) {
            var l = labels.get(index);
            // A label may run to the nearest label or widget on roughly its row (within 8 px) to
            // its right, less a 6 px gap, or else to 38 px from the right edge. E.g. logicalW 960,
            // label at x 500 and a field at x 700 on its row: right is 694 and width is 194.
            int right = logicalW - 38;
            for (var other : labels)
                if (other != l && Math.abs(other.y - l.y) <= 8 && other.x > l.x)
                    right = Math.min(right, other.x - 6);
            for (var w : widgets)
                if (Math.abs(w.getY() - l.y) <= 8 && w.getX() > l.x)
                    right = Math.min(right, w.getX() - 6);
            // Width is never below 1, and a positive maxWidth caps it.
            int width = Math.max(1, l.maxWidth > 0 ? Math.min(l.maxWidth, right - l.x) : right - l.x);
            widths.put(index, width);
            // Wrapped label height depends on this width, so narrowing a row pushes everything
            // below it down.
            parts.add(new NpcFormFlow.Part(index, l.y + unscroll, font.lineHeight, NpcLabelUi.height(font, t(l.key), width)));
        }
        // Flow keys must not collide: labels use their index (0 and up), widgets use -1, -2, … and
        // cooking rows use Integer.MIN_VALUE + i.
        for (int i = 0; i < widgets.size(); i++) {
            var w = widgets.get(i);
            // Buttons take a fixed 20-pixel row in the flow; other widgets use their own height.
            parts.add(new NpcFormFlow.Part(-i - 1, w.getY() + unscroll,
                    w instanceof Button ? 20 : w.getHeight(), w.getHeight()));
        }
        for (int i = 0; i < cookingRecipeText.size(); i++) {
            var row = cookingRecipeText.get(i);
            int height = NpcCookingItemUi.height(font, row.text, row.width, row.item);
            parts.add(new NpcFormFlow.Part(Integer.MIN_VALUE + i, row.y + unscroll, height, height));
        }
        var flow = NpcFormFlow.layout(parts);
        // The scroll range is the content bottom plus an 8 px margin, minus the visible band that
        // ends 52 px above the bottom. E.g. logicalH 540 and bottom 600 give 608 - 488 = 120.
        inspectorMax = Math.max(0, flow.bottom() + 8 - (logicalH - 52));
        // Keeps the scroll in range when the content shrinks.
        inspectorScroll = Math.min(inspectorScroll, inspectorMax);
        inspectorActive = true;
        inspectorLabels.clear();
        inspectorWidgets.clear();
        for (int index : indexes) {
            var old = labels.get(index);
            // Label is a record, so it is replaced rather than moved. The identity set keeps apart
            // labels whose fields are equal.
            var label = new Label(old.x, flow.tops().get(index) - inspectorScroll, old.key, widths.get(index));
            labels.set(index, label);
            inspectorLabels.add(label);
        }
        for (int i = 0; i < widgets.size(); i++) {
            var w = widgets.get(i);
            w.setY(flow.tops().get(-i - 1) - inspectorScroll);
            // Widgets wholly outside the band from y 96 to logicalH - 52 are hidden, so they
            // neither draw nor take clicks over the header or footer.
            w.visible = w.getY() + w.getHeight() > 96 && w.getY() < logicalH - 52;
            inspectorWidgets.add(w);
        }
        // Dividers above y 96 belong to the header and are left alone.
        for (int i = 0; i < sectionDividers.size(); i++)
            if (sectionDividers.get(i) + unscroll >= 96)
                sectionDividers.set(i, flow.at(sectionDividers.get(i) + unscroll) - inspectorScroll);
        for (int i = 0; i < cookingRecipeText.size(); i++) {
            var row = cookingRecipeText.get(i);
            cookingRecipeText.set(i, new CookingRecipeText(row.x, flow.tops().get(Integer.MIN_VALUE + i)
                    - inspectorScroll, row.width, row.text, row.item));
        }
        // Snapshot of this pass's scroll for the hover mapping below.
        int offset = inspectorScroll;
        DrmClientBridge.reflowHover(hover, inspectorX(), existing ? 96 - unscroll : 96,
                y -> flow.at(y + unscroll) - offset);
    }

    /**
     * Rows are 32 px apart, and the gaps at y + 124 and y + 330 hold the dividers between groups.
     * Each setter throws NumberFormatException on non-numeric text.
     */
    private void buildStats(int x, int y) {
        inlineField("health", x, y, 240, 82, "" + draft.health, 8, v -> draft.health = Double.parseDouble(v));
        inlineField("damage", x, y + 32, 240, 82, "" + draft.damage, 8, v -> draft.damage = Double.parseDouble(v));
        inlineField("traits.healthRegen", x, y + 64, 240, 82, "" + draft.traits.healthRegen, 4, v -> draft.traits.healthRegen = Integer.parseInt(v));
        inlineField("traits.combatRegen", x, y + 96, 240, 82, "" + draft.traits.combatRegen, 4, v -> draft.traits.combatRegen = Integer.parseInt(v));
        sectionDividers.add(y + 124);
        inlineField("traits.armor", x, y + 140, 240, 82, "" + draft.traits.armor, 8, v -> draft.traits.armor = Double.parseDouble(v));
        inlineField("traits.armorToughness", x, y + 172, 240, 82, "" + draft.traits.armorToughness, 8, v -> draft.traits.armorToughness = Double.parseDouble(v));
        inlineField("traits.knockbackResistance", x, y + 204, 240, 82, "" + draft.traits.knockbackResistance, 8, v -> draft.traits.knockbackResistance = Double.parseDouble(v));
        inlineField("traits.meleeResistance", x, y + 236, 240, 82, "" + draft.traits.meleeResistance, 8, v -> draft.traits.meleeResistance = Double.parseDouble(v));
        inlineField("traits.projectileResistance", x, y + 268, 240, 82, "" + draft.traits.projectileResistance, 8, v -> draft.traits.projectileResistance = Double.parseDouble(v));
        inlineField("traits.explosionResistance", x, y + 300, 240, 82, "" + draft.traits.explosionResistance, 8, v -> draft.traits.explosionResistance = Double.parseDouble(v));
        sectionDividers.add(y + 330);
        toggleGrid(x, y + 346,
                new ToggleSpec("traits.immuneToFire", () -> draft.traits.immuneToFire, () -> draft.traits.immuneToFire = !draft.traits.immuneToFire),
                new ToggleSpec("traits.potionImmune", () -> draft.traits.potionImmune, () -> draft.traits.potionImmune = !draft.traits.potionImmune),
                new ToggleSpec("traits.noFallDamage", () -> draft.traits.noFallDamage, () -> draft.traits.noFallDamage = !draft.traits.noFallDamage),
                new ToggleSpec("traits.canDrown", () -> draft.traits.canDrown, () -> draft.traits.canDrown = !draft.traits.canDrown));
    }

    /**
     * True when the preview faces straight on (pitch 0) at the side yaw 90 or the front yaw 180,
     * within 0.1 degrees.
     */
    private boolean hitboxAligned() {
        return Math.abs(previewPitch) < .1f && Math.abs(previewYaw - (hitboxSide ? 90 : 180)) < .1f;
    }

    private void alignHitbox() {
        // Follow is turned off so the fixed angle stays put, and the choice is persisted together
        // with the hitbox flag.
        previewFollow = false;
        previewYaw = hitboxSide ? 90f : 180f;
        previewPitch = 0;
        NpcPreviewPreferences.save(previewFollow, previewHitbox);
    }

    private void buildModelOffset(int x, int y) {
        int available = logicalW - x - 38;
        sectionDividers.add(y);
        labels.add(new Label(x, y + 10, "modelOffset", available));
        String[] axes = {"modelOffsetX", "modelOffsetY", "modelOffsetZ"};
        int labelWidth = 48;
        for (String axis : axes)
            labelWidth = Math.max(labelWidth, font.width(t(axis)) + 10);
        labelWidth = Math.min(labelWidth, available - 88);
        inlineField(axes[0], x, y + 32, labelWidth, 88, Double.toString(draft.modelOffsetX), 24, value -> draft.modelOffsetX = Double.parseDouble(value));
        inlineField(axes[1], x, y + 58, labelWidth, 88, Double.toString(draft.modelOffsetY), 24, value -> draft.modelOffsetY = Double.parseDouble(value));
        inlineField(axes[2], x, y + 84, labelWidth, 88, Double.toString(draft.modelOffsetZ), 24, value -> draft.modelOffsetZ = Double.parseDouble(value));
        // Only the field text is reset here; draft.modelOffset* changes when the field setters
        // run.
        add(t("reset"), button -> {
            for (String axis : axes)
                fields.get(axis).setValue("0.0");
        }, x, y + 110, buttonWidth(t("reset")));
        labels.add(new Label(x, y + 138, "modelOffset.hint", available));
    }


    private void buildPartScales(int x, int y) {
        // Modded models get a notice instead of the part scale grid.
        if (draft.modelKind == NpcSettings.ModelKind.MODDED) {
            labels.add(new Label(x, y, "part_scales.modded"));
            return;
        }
        int available = logicalW - 38 - x;
        int cell = 64, gap = 8, resetWidth;
        var resetGlyph = Component.literal("\u21ba");
        resetWidth = Math.max(20, font.width(resetGlyph) + 8);
        // Each axis column holds the 64 px field, a 6 px gap and the reset button. E.g. resetWidth
        // 20 gives column 90, and with available 400 the part label column is min(140, 400 - 3 *
        // 98) = 106.
        int column = cell + 6 + resetWidth;
        int labelWidth = Math.min(140, available - 3 * (column + gap));
        addRenderableWidget(NpcControls.icon(x + font.width(t("category.part_scales")) + 8, 70,
                buttonWidth(t("reset")), t("reset"), t("part_scales.reset"), b -> {
                    // Replaces the whole scale set and resets every partScales field to 1.0.
                    // Cursor and highlight go to 0 so the start of the text shows.
                    draft.partScales = new NpcPartScales();
                    fields.forEach((fieldId, fieldBox) -> {
                        if (fieldId.startsWith("partScales.")) {
                            fieldBox.setValue("1.0");
                            fieldBox.setCursorPosition(0);
                            fieldBox.setHighlightPos(0);
                        }
                    });
                    previewDirty = true;
                }));
        String[] axes = {"x", "y", "z"};
        int headerHeight = font.lineHeight;
        labels.add(new Label(x, y, "part_scales.part", labelWidth - gap));
        for (int axis = 0; axis < 3; axis++) {
            String key = "part_scales.axis." + axes[axis];
            headerHeight = Math.max(headerHeight, NpcLabelUi.height(font, t(key), column));
            labels.add(new Label(x + labelWidth + axis * (column + gap), y, key, column));
        }
        y += headerHeight + 12;
        for (String part : NpcPartScales.PARTS) {
            // Rows are at least 44 px so the field at y + 2 and the slider at y + 24 both fit. A
            // taller wrapped part name grows the row, and its label is centred vertically.
            int height = Math.max(44, NpcLabelUi.height(font, t("global.part." + part), labelWidth - gap) + 10);
            labels.add(new Label(x, y + (height - font.lineHeight) / 2, "global.part." + part, labelWidth - gap));
            for (int axis = 0; axis < 3; axis++) {
                // Copy of the loop index for the lambdas, which need an effectively final value.
                int component = axis;
                String id = "partScales." + part + "." + axes[axis];
                var narration = Component.translatable("lorvifen_npc.part_scales.narration",
                        t("global.part." + part), t("part_scales.axis." + axes[axis]));
                var box = new NpcTextField(font, x + labelWidth + axis * (column + gap), y + 2, cell, 18, narration);
                String value =
                        Double.toString(draft.partScales.value(part, axis));
                box.setMaxLength(12);
                box.setValue(value);
                // Dragging writes two decimals in Locale.ROOT, so the text always uses '.' and
                // parses back with Double.parseDouble.
                var slider = new NpcPartScaleSlider(x + labelWidth + axis * (column + gap), y + 24, column,
                        draft.partScales.value(part, axis), narration,
                        n -> box.setValue(String.format(Locale.ROOT, "%.2f", n)));
                // Every text change marks the preview dirty and moves the slider. Text that does
                // not parse, such as an empty box or a lone '-', leaves the slider where it is.
                box.setResponder(v -> {
                    previewDirty = true;
                    try { slider.display(Double.parseDouble(v)); } catch (NumberFormatException ignored) { }
                });
                addRenderableWidget(slider);
                var resetLabel = Component.translatable("lorvifen_npc.part_scales.reset_axis",
                        t("global.part." + part), t("part_scales.axis." + axes[axis]));
                // The per-axis reset updates the draft directly as well as the text.
                var reset = (Button)addRenderableWidget(NpcControls.resetIcon(x + labelWidth + axis * (column + gap) + cell + 6, y + 1,
                        resetWidth, resetGlyph, resetLabel, b -> {
                            box.setValue("1.0");
                            box.setCursorPosition(0);
                            box.setHighlightPos(0);
                            draft.partScales.set(part, component, 1.0);
                        }));
                DrmClientBridge.hoverAdd(hover, reset.getX(), reset.getY(), reset.getWidth(), reset.getHeight(), resetLabel.getString());
                fields.put(id, box);
                fieldInitialValues.put(id, value);
                setters.put(id, v -> draft.partScales.set(part, component, Double.parseDouble(v)));
                addRenderableWidget(box);
            }
            y += height + 4;
        }
        sectionDividers.add(y + 4);
        labels.add(new Label(x, y + 18, "part_scales.help", available));
    }

    private void buildIdentity(int x, int y) {
        String[] pages = {"info", "messages", "nameplate"};
        for (int i = 0; i < pages.length; i++) {
            String page = pages[i];
            addRenderableWidget(NpcControls.tab(x + i * 126, y, 120, t("identity." + page),
                    () -> identityPage.equals(page), b -> {
                        // Pages switch only if capture() succeeds, so input that fails to apply
                        // keeps the user on the current page.
                        if (capture()) {
                            identityPage = page;
                            rebuild();
                        }
                    }));
        }
        y += 36;
        if (identityPage.equals("messages")) {
            buildGreetings(x, y);
            return;
        }
        if (identityPage.equals("nameplate")) {
            int end = toggleGrid(x, y,
                    new ToggleSpec("show_name", () -> draft.showName, () -> draft.showName = !draft.showName),
                    new ToggleSpec("showNameWhileSleeping", () -> draft.showNameWhileSleeping, () -> draft.showNameWhileSleeping = !draft.showNameWhileSleeping),
                    new ToggleSpec("nameBackground", () -> draft.nameBackground, () -> draft.nameBackground = !draft.nameBackground),
                    new ToggleSpec("nameplateGlobal", () -> draft.nameplateGlobal, () -> draft.nameplateGlobal = !draft.nameplateGlobal));
            // The colour is parsed as hex with any '#' removed; 7 characters fit "#RRGGBB".
            field("nameColor", x, end + 24, 108, String.format("#%06X", draft.nameColor), 7,
                    v -> draft.nameColor = Integer.parseInt(v.replace("#", ""), 16));
            colorSwatch(x + 120, end + 24, "nameColor", () -> draft.nameColor, value -> draft.nameColor = value);
            field("nameDistance", x + 244, end + 24, 80, "" + draft.nameDistance, 3, v -> draft.nameDistance = Integer.parseInt(v));
            sectionDividers.add(end + 58);
            inlineField("nameOffsetX", x, end + 76, 110, 80, "" + draft.nameOffsetX, 8, v -> draft.nameOffsetX = Double.parseDouble(v));
            inlineField("nameOffsetY", x, end + 106, 110, 80, "" + draft.nameOffsetY, 8, v -> draft.nameOffsetY = Double.parseDouble(v));
            inlineField("nameOffsetZ", x, end + 136, 110, 80, "" + draft.nameOffsetZ, 8, v -> draft.nameOffsetZ = Double.parseDouble(v));
            // Capture first so other pending edits survive the rebuild that refreshes the offset
            // fields.
            add(t("reset"), b -> { if (capture()) { draft.nameOffsetX = draft.nameOffsetY = draft.nameOffsetZ = 0; rebuild(); } }, x + 212, end + 106, 80);
            labels.add(new Label(x, end + 174, "title.position"));
            select(t(draft.titleAbove ? "title.above" : "title.below"), b -> {
                if (!capture()) return;
                choice = new NpcChoiceFlyout(t("title.position"), List.of(new NpcChoiceFlyout.Choice("above", t("title.above")),
                        new NpcChoiceFlyout.Choice("below", t("title.below"))), id -> { draft.titleAbove = id.equals("above"); rebuild(); },
                        () -> choice = null).dropdown(b, draft.titleAbove ? "above" : "below");
            }, x + 110, end + 168, 150);
            labels.add(new Label(x, end + 210, "nameOffset.hint"));
            return;
        }
        var nameStyle = styledField("name", x, y, 296, draft.name, () -> draft.nameStyles, v -> {
            // Typing a different name turns off random naming. Style ranges are shifted to the
            // edited text before the name is stored.
            if (!v.equals(draft.name))
                draft.randomName.enabled = false;
            draft.nameStyles = NpcText.adjust(draft.nameStyles, draft.name, v);
            draft.name = v;
        }, v -> draft.nameStyles = v);
        addFind(NpcNamePoolScreen.text("pick"), b -> openNamePool(), NpcControls.after(nameStyle), y, 24);
        styledField("title", x, y + 40, 326, draft.title, () -> draft.titleStyles, v -> {
            draft.titleStyles = NpcText.adjust(draft.titleStyles, draft.title, v);
            draft.title = v;
        }, v -> draft.titleStyles = v);
        sectionDividers.add(y + 74);
        int end = toggleGrid(x, y + 88,
                new ToggleSpec("interaction.options", () -> draft.chatInteraction, () -> draft.chatInteraction = !draft.chatInteraction),
                new ToggleSpec("interaction.look", () -> draft.lookAtInteraction, () -> draft.lookAtInteraction = !draft.lookAtInteraction));
        sectionDividers.add(end + 16);
        toggleGrid(x, end + 30, new ToggleSpec("bossbar", () -> draft.bossbar, () -> draft.bossbar = !draft.bossbar));
        field("bossbarColor", x, end + 84, 108, String.format("#%06X", draft.bossbarColor), 7,
                v -> draft.bossbarColor = Integer.parseInt(v.replace("#", ""), 16));
        colorSwatch(x + 120, end + 84, "bossbarColor", () -> draft.bossbarColor, value -> draft.bossbarColor = value);
    }

    private void openNamePool() {
        // Ignored while a request or addon operation is in flight. capture() runs before leaving
        // the screen so current field edits are kept in the draft.
        if (requestPending || addonsBusy())
            return;
        if (!capture())
            return;
        String language = NpcGlobalClient.settings.nameSpawn.resolveLanguage(minecraft.options.languageCode);
        minecraft.gui.setScreen(NpcNamePoolScreen.pick(this, language, entityId, uuid, name -> {
            // Styles belong to the old text, so a different picked name starts unstyled.
            if (!name.equals(draft.name))
                draft.nameStyles = new JsonArray();
            draft.name = name;
            draft.randomName.enabled = false;
            previewDirty = true;
        }));
    }

}
