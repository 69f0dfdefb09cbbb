package net.lorvifen.npc.client;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcActionFilter;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDeathDrops;
import net.lorvifen.npc.NpcRelations;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcTransferSettings;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {
    private NpcMappingList relationList;
    private final List<CookingRecipeText> cookingRecipeText = new ArrayList<>();
    private NpcSettings draft;
    private int relationScroll;
    private int dropIndex;
    private int dropScroll;
    /**
     * Compared by identity, so two rules with equal fields are still checked and removed one at a
     * time.
     */
    private final Set<NpcDeathDrops.Rule> checkedDrops = Collections.newSetFromMap(new IdentityHashMap<>());
    private NpcDropInventoryGrid dropGrid;
    private NpcMappingList dropList;
    private int inspectorScroll;
    private int inspectorMax;
    private boolean transferFilterPage;
    private NpcItemBrowser dropBrowser;
    private JsonArray dropInventory = new JsonArray();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private float zoom = 1F;
    private int logicalW = 960;
    private int logicalH = 540;
    private String cookingStatus = "idle";
    private String status = "";
    private NpcChoiceFlyout choice;
    private int coordinateEnd;

    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {}

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) {
            this(x, y, key, 0);
        }
    }

    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}

    /**
     * Draws the wrapped cooking recipe rows clipped to the inspector band from y 96 to logicalH -
     * 52, and shows a tooltip for the row under the mouse.
     */
    private void drawCookingRecipeText(GuiGraphicsExtractor g, int mx, int my) {
        if (cookingRecipeText.isEmpty()) return;
        NpcCookingItemUi.clip(g, zoom, inspectorX(), 96, logicalW - 32, logicalH - 52);
        ItemStack hovered = ItemStack.EMPTY;
        try {
            for (CookingRecipeText row : cookingRecipeText) {
                int h = NpcCookingItemUi.height(font, row.text, row.width, row.item);
                // Only rows overlapping the visible inspector area are drawn or hoverable.
                if (row.y < logicalH - 52 && row.y + h > 96) NpcCookingItemUi.draw(g, font, row.text, row.item, row.x, row.y, row.width);
                // Hover uses only the visible part of the row, so a row scrolled half out of the
                // band cannot be hovered outside it.
                if (mx >= row.x && mx < row.x + row.width && my >= Math.max(96, row.y) && my < Math.min(logicalH - 52, row.y + h)) hovered = row.item;
            }
        } finally {
            NpcCookingItemUi.unclip(g);
        }
        // No item tooltip while a modal is open.
        if (!modalOpen()) NpcCookingItemUi.tooltip(g, font, hovered, mx, my);
    }

    /**
     * Sends a heartbeat before rebuilding, so the server hears from the editor as soon as the
     * block picker hands control back.
     */
    void cookingPickerReturned() {
        send("heartbeat", "");
        rebuild();
    }

    private void cookingPick(NpcCookingSettings.Point point, boolean station) {
        if (!capture()) return;
        NpcCookingBlockPicker.start(this, station, pos -> {
            point.set = true;
            point.x = pos.getX(); point.y = pos.getY(); point.z = pos.getZ();
            // Stores the dimension the player is in at pick time, not the dimension the block was
            // chosen from elsewhere.
            point.dimension = minecraft.level.dimension().identifier().toString();
        });
    }

    /**
     * Lays out one cooking point and returns the y where the next section starts. Editing any
     * coordinate or the dimension marks the point as set.
     */
    private int cookingPoint(int x, int y, String role, NpcCookingSettings.Point point) {
        sectionDividers.add(y - 4);
        labels.add(new Label(x, y + 6, "cook." + role));
        addFind(t("cook.pick." + role), b -> cookingPick(point, role.equals("station")),
                x + font.width(t("cook." + role)) + 12, y, 24);
        y += 28;
        if (!point.set) {
            // The wrap width has a floor of 180. With logicalW 960 and x 500 it is 420.
            int available = Math.max(180, logicalW - x - 40);
            labels.add(new Label(x, y + 6, "cook.unset", available));
            // Adds the wrapped hint's height plus 14. Two lines at a line height of 9 add 32.
            y += font.split(t("cook.unset"), available).size() * font.lineHeight + 14;
        }
        coordinates("cook." + role, x, y, point.x, point.y, point.z, (axis, v) -> {
            if (axis == 0) point.x = v; else if (axis == 1) point.y = v; else point.z = v;
            point.set = true;
        });
        y += 28;
        inlineField("cook." + role + ".dimension", x, y, 110, 228, point.dimension, 128,
                v -> { point.dimension = v; point.set = true; });
        return y + 38;
    }

    /**
     * Returns the y below the last field so the caller can continue the layout.
     */
    private int buildCooking(int x, int y, NpcDayCycle.Entry entry) {
        y = cookingRecipeFields(x, y, entry);
        int available = Math.max(180, logicalW - x - 40);
        y = cookingText(x, y, available, t("cook.hint"));
        y = cookingText(x, y, available, t("cook.status." + cookingStatus));
        y = cookingPoint(x, y, "source", entry.cooking.source);
        y = cookingPoint(x, y, "station", entry.cooking.station);
        y = cookingPoint(x, y, "output", entry.cooking.output);
        // The field takes at most two characters, so the batch typed here is at most 99.
        inlineField("cook.batch", x, y, 190, 64, "" + entry.cooking.batch, 2,
                v -> entry.cooking.batch = Integer.parseInt(v)); y += 28;
        inlineField("job.interval", x, y, 190, 64, "" + entry.job.interval, 4,
                v -> entry.job.interval = Integer.parseInt(v));
        return y + 32;
    }

    private void cropPicker(NpcDayCycle.Entry e) {
        if (!capture()) return;
        // Crop ids are stored with the minecraft: namespace, for example minecraft:wheat.
        choice = new NpcChoiceFlyout(t("job.crop"), List.of("wheat", "carrots", "potatoes", "beetroots").stream()
                .map(id -> new NpcChoiceFlyout.Choice("minecraft:" + id, t("job.crop." + id))).toList(), id -> {
            e.job.crop = id;
            rebuild();
        }, () -> choice = null);
    }

    /**
     * Returns the y below the delivery block. A non-haul job with delivery off stops right after
     * its toggle.
     */
    private int inlineDelivery(int x, int y, NpcDayCycle.Entry e) {
        sectionDividers.add(y + 2);
        labels.add(new Label(x, y + 12, "job.delivery")); y += 30;
        // Haul jobs always deliver, so they get no deliver toggle.
        if (e.work != NpcDayCycle.Work.HAUL) {
            y = toggleGrid(x, y, new ToggleSpec("job.deliver", () -> e.job.deliver, () -> { e.job.deliver = !e.job.deliver; rebuild(); }));
            if (!e.job.deliver) return y;
        }
        // Typing coordinates leaves outputSet as it is. Only the here button and the toggle change
        // it.
        coordinates("job.output", x, y, e.job.output.x, e.job.output.y, e.job.output.z,
                (axis, v) -> { if (axis == 0) e.job.output.x = v; else if (axis == 1) e.job.output.y = v; else e.job.output.z = v; });
        add(t("cycle.here"), b -> {
            if (capture()) {
                BlockPos pos = minecraft.player.blockPosition();
                e.job.output.x = pos.getX(); e.job.output.y = pos.getY(); e.job.output.z = pos.getZ();
                e.job.dimension = minecraft.level.dimension().identifier().toString(); e.job.outputSet = true; rebuild();
            }
        }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
        y += 28;
        y = toggleGrid(x, y, new ToggleSpec("job.outputSet", () -> e.job.outputSet,
                () -> { e.job.outputSet = !e.job.outputSet; if (e.job.outputSet) e.job.dimension = minecraft.level.dimension().identifier().toString(); }));
        if (e.work == NpcDayCycle.Work.HAUL) {
            inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                    v -> e.job.interval = Integer.parseInt(v)); y += 28;
        } else {
            Button itemFilter = select(t("filter." + key(e.transfer.filter.mode)), b -> enumPicker("filter", NpcActionFilter.Mode.values(),
                    v -> e.transfer.filter.mode = v), x, y, 190);
            add(t("transfer.choose"), b -> {
                if (capture()) { transferFilterPage = true; rebuild(); }
            }, NpcControls.after(itemFilter), y, 174); y += 28;
            select(t("hand." + key(e.transfer.hand)), b -> enumPicker("hand", NpcTransferSettings.Hand.values(),
                    v -> e.transfer.hand = v), x, y, 160); y += 28;
            inlineField("job.batch", x, y, 190, 64, "" + e.job.batch, 4, v -> e.job.batch = Integer.parseInt(v)); y += 28;
        }
        if (e.work == NpcDayCycle.Work.FARM) {
            inlineField("job.reserve", x, y, 190, 64, "" + e.job.reserve, 2, v -> e.job.reserve = Integer.parseInt(v)); y += 28;
        }
        return y;
    }

    /**
     * Clamped to 0 through inspectorMax before rebuilding.
     */
    private void scrollInspector(int value) { if (capture()) { inspectorScroll = Math.max(0, Math.min(inspectorMax, value)); rebuild(); } }

    /**
     * Maps a drag position on the track to a scroll value. The track starts at y 96 and is
     * logicalH - 148 tall, with a floor of 1 against division by zero. With logicalH 540 the track
     * is 392, so y 292 gives half of inspectorMax.
     */
    private void dragInspector(double y) { scrollInspector((int) ((y - 96D) / Math.max(1, logicalH - 148) * inspectorMax)); }

    private void buildRelations(int x, int y) {
        labels.add(new Label(x, y - 12, "relations.group"));
        Button relationGroup = (Button) addRenderableWidget(NpcControls.choice(x, y, 240,
                draft.relations.group.isEmpty() ? t("global.no_faction") : Component.literal(draft.relations.group),
                b -> relationGroupPicker(b)));
        add(t("relations.manage"), b -> { if (capture()) NpcGlobalClient.openRelations(); }, NpcControls.after(relationGroup), y, 130);
        sectionDividers.add(y + 32);
        buildRelationshipPenalty(x, y + 56);
        y += 54;
        // The empty name stands for no faction. A group that no longer exists is appended so the
        // current selection stays visible.
        ArrayList<String> names = new ArrayList<>(); names.add(""); names.addAll(NpcGlobalClient.settings.factions.keySet());
        if (!names.contains(draft.relations.group)) names.add(draft.relations.group);
        relationList = NpcMappingList.poses(font, middleLeft(), 110, middleWidth() - 20, logicalH - 184, zoom, relationScroll, names,
                name -> name.isEmpty() ? t("global.no_faction") : Component.literal(name), () -> draft.relations.group,
                name -> { if (capture()) { draft.relations.group = name; rebuild(); } }, w -> addRenderableWidget(w));
        // The list may clamp the scroll, so the clamped value is kept for the next rebuild.
        relationScroll = relationList.scroll;
        select(t("relations.players").copy().append(": ").append(t("attitude." + key(draft.relations.players))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.players, v -> draft.relations.players = v),
                x, y + 72, 186);
        select(t("relations.monsters").copy().append(": ").append(t("attitude." + key(draft.relations.monsters))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.monsters, v -> draft.relations.monsters = v),
                x + 196, y + 72, 186);
        select(t("relations.others").copy().append(": ").append(t("attitude." + key(draft.relations.others))),
                b -> enumDropdown(b, "attitude", NpcRelations.Attitude.values(), draft.relations.others, v -> draft.relations.others = v),
                x, y + 106, 186);
        sectionDividers.add(y + 148);
        int end = toggleGrid(x, y + 172, new ToggleSpec("relations.protect", () -> draft.relations.protectFriends,
                () -> draft.relations.protectFriends = !draft.relations.protectFriends), new ToggleSpec("relations.help",
                () -> draft.relations.helpFriends, () -> draft.relations.helpFriends = !draft.relations.helpFriends));
        sectionDividers.add(end + 20);
        // Old per-rule overrides only get a hint and a clear button when some exist. Clearing asks
        // for confirmation first.
        if (!draft.relations.rules.isEmpty()) {
            labels.add(new Label(x, end + 44, "relations.legacy.hint"));
            add(t("relations.clear_overrides"), b -> choice = new NpcChoiceFlyout(t("relations.clear_overrides"),
                    List.of(new NpcChoiceFlyout.Choice("cancel", t("cancel")), new NpcChoiceFlyout.Choice("clear", t("confirm"))), id -> {
                        if (id.equals("clear")) { draft.relations.rules.clear(); rebuild(); }
                    }, () -> choice = null).actions(), x, end + 68, 240);
        }
    }

    /** Death penalty mode selector, plus an amount field when the mode is custom. */
    private void buildRelationshipPenalty(int x, int y) {
        NpcRelations relations = draft.relations;
        NpcRelationScorePolicy.PenaltyMode[] modes = NpcRelationScorePolicy.PenaltyMode.values();
        String modeKey = "relations.death_penalty";
        // Width clamped to 150 through 244. With logicalW 960 and x 500 the raw 320 becomes 244.
        int choiceWidth = Math.max(150, Math.min(244, logicalW - x - 140));
        labels.add(new Label(x, y - 12, modeKey));
        select(t(modeKey + "." + key(relations.deathPenaltyMode)), b -> enumDropdown(b, modeKey, modes,
                relations.deathPenaltyMode, value -> relations.deathPenaltyMode = value), x, y, choiceWidth);
        if (relations.deathPenaltyMode == NpcRelationScorePolicy.PenaltyMode.CUSTOM) {
            field("global.score.death_amount", x + choiceWidth + 12, y, 90, Integer.toString(relations.deathPenalty),
                    7, value -> {
                        int amount = Integer.parseInt(value);
                        // The amount passes through the policy before it is stored. If that call
                        // throws, the draft keeps its old penalty.
                        NpcRelationScorePolicy.deathPenalty(true, amount);
                        relations.deathPenalty = amount;
                    });
        }
    }

    /** Dropdown of the known factions, plus the current group if it is no longer defined. */
    private void relationGroupPicker(Button anchor) {
        if (!capture()) return;
        ArrayList<NpcChoiceFlyout.Choice> options = new ArrayList<>();
        options.add(new NpcChoiceFlyout.Choice("", t("global.no_faction")));
        NpcGlobalClient.settings.factions.keySet().forEach(name -> options.add(new NpcChoiceFlyout.Choice(name, Component.literal(name))));
        if (!draft.relations.group.isEmpty() && !NpcGlobalClient.settings.factions.containsKey(draft.relations.group)) {
            options.add(new NpcChoiceFlyout.Choice(draft.relations.group, Component.literal(draft.relations.group)));
        }
        choice = new NpcChoiceFlyout(t("global.factions"), options, id -> { draft.relations.group = id; rebuild(); }, () -> choice = null).dropdown(anchor, draft.relations.group);
    }

    private void buildDrops(int x, int y) {
        Button addDropButton = add(t("drops.add"), b -> { if (capture()) addDrop(new NpcDeathDrops.Rule()); }, middleLeft(), 100, 140);
        add(t("cycle.remove"), b -> {
            // After removal the index is clamped to the new last rule, or to 0 when the list is
            // empty.
            if (capture()) { draft.deathDrops.rules.removeIf(checkedDrops::contains); checkedDrops.clear(); dropIndex = Math.min(dropIndex, Math.max(0, draft.deathDrops.rules.size() - 1)); rebuild(); }
        }, NpcControls.after(addDropButton), 100, 100).active = !checkedDrops.isEmpty();
        HashMap<String, ItemStack> icons = new HashMap<>();
        // List ids are rule indices as strings. They shift after any removal, which is why every
        // change rebuilds.
        ArrayList<String> ids = new ArrayList<>(); HashSet<String> checked = new HashSet<>();
        for (int i = 0; i < draft.deathDrops.rules.size(); i++) {
            ids.add("" + i); icons.put("" + i, dropStack(draft.deathDrops.rules.get(i)));
            if (checkedDrops.contains(draft.deathDrops.rules.get(i))) checked.add("" + i);
        }
        addRenderableWidget(NpcControls.checkbox(middleLeft(), 132, t("list.select_all"),
                () -> !ids.isEmpty() && checked.size() == ids.size(), b -> {
                    if (capture()) { if (checked.size() == ids.size()) checkedDrops.clear(); else checkedDrops.addAll(draft.deathDrops.rules); rebuild(); }
                }));
        labels.add(new Label(middleLeft() + 26, 138, "equipment.candidate"));
        dropList = NpcMappingList.items(font, middleLeft() + 26, 158, middleWidth() - 44, logicalH - 220, zoom, dropScroll, ids,
                id -> { NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(Integer.parseInt(id));
                    ItemStack stack = icons.get(id); var label = stack.isEmpty() ? t("equipment.empty") : stack.getHoverName().copy();
                    // Slots are shown starting at 1 while the rule stores them starting at 0.
                    if (rule.source == NpcDeathDrops.Source.INVENTORY) label = label.copy().append(" · ").append(t("drops.slot")).append(" " + (rule.slot + 1));
                    return label.copy().append(" ×" + rule.count); }, icons::get, () -> "" + dropIndex,
                id -> { if (capture()) { dropIndex = Integer.parseInt(id); rebuild(); } }, w -> addRenderableWidget(w));
        dropScroll = dropList.scroll;
        dropList.checks(middleLeft(), checked, id -> { if (capture()) { NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(Integer.parseInt(id)); if (!checkedDrops.remove(rule)) checkedDrops.add(rule); rebuild(); } }, w -> addRenderableWidget(w));
        if (draft.deathDrops.rules.isEmpty()) { labels.add(new Label(x, y + 20, "drops.empty.hint")); return; }
        // The list is non-empty here, so the index ends up between 0 and the last rule.
        dropIndex = Math.min(dropIndex, draft.deathDrops.rules.size() - 1);
        NpcDeathDrops.Rule rule = draft.deathDrops.rules.get(dropIndex);
        int formWidth = logicalW - x - 40;
        // Row height is at least 24 and grows with the label wrapped to the width left of the 90
        // px field.
        int countHeight = Math.max(24, font.split(t("drops.count"), formWidth - 112).size() * font.lineHeight + 12);
        int chanceHeight = Math.max(24, font.split(t("drops.chance"), formWidth - 112).size() * font.lineHeight + 12);
        // Looks up the rule by dropIndex at edit time and does not hold the rule captured at build
        // time.
        field("drops.count", x + formWidth - 90, y + (countHeight - 20) / 2, 90, "" + rule.count, 2, v -> draft.deathDrops.rules.get(dropIndex).count = Integer.parseInt(v));
        // Replaces the last label, the one added with the field, with a wrapped label centered on
        // the row.
        labels.remove(labels.size() - 1); labels.add(new Label(x, y + (countHeight - font.split(t("drops.count"), formWidth - 112).size() * font.lineHeight) / 2, "drops.count", formWidth - 112));
        // Chance is edited as a percent and stored as a fraction, so 0.25 shows as 25.0.
        field("drops.chance", x + formWidth - 90, y + countHeight + 8 + (chanceHeight - 20) / 2, 90, "" + rule.chance * 100.0, 6,
                v -> draft.deathDrops.rules.get(dropIndex).chance = Double.parseDouble(v) / 100.0);
        labels.remove(labels.size() - 1); labels.add(new Label(x, y + countHeight + 8 + (chanceHeight - font.split(t("drops.chance"), formWidth - 112).size() * font.lineHeight) / 2, "drops.chance", formWidth - 112));
        sectionDividers.add(y + countHeight + chanceHeight + 18);
        NpcDeathDrops.Rule selected = draft.deathDrops.rules.get(dropIndex);
        labels.add(new Label(x, y + 88, "drops.source"));
        select(t(selected.source == NpcDeathDrops.Source.ITEM ? "drops.source.item" : "drops.source.inventory"),
                b -> { if (capture()) choice = new NpcChoiceFlyout(t("drops.source"), List.of(
                        new NpcChoiceFlyout.Choice("ITEM", t("drops.source.item")), new NpcChoiceFlyout.Choice("INVENTORY", t("drops.source.inventory"))), id -> {
                            NpcDeathDrops.Rule drop = draft.deathDrops.rules.get(dropIndex);
                            if (id.equals("INVENTORY")) {
                                // Picks the lowest slot that no other inventory rule uses. If
                                // every slot is taken, it sets a status and leaves the source
                                // unchanged.
                                int free = -1;
                                for (int slot = 0; slot < draft.inventorySlots; slot++) { int candidate = slot;
                                    if (draft.deathDrops.rules.stream().noneMatch(r -> r != drop && r.source == NpcDeathDrops.Source.INVENTORY && r.slot == candidate)) { free = slot; break; } }
                                if (free < 0) { status = t("drops.full").getString(); return; }
                                drop.slot = free;
                            }
                            // The choice ids match the enum constant names, which valueOf
                            // requires.
                            drop.source = NpcDeathDrops.Source.valueOf(id); rebuild();
                        }, () -> choice = null); }, x + 100, y + 82, 240);
        if (selected.source == NpcDeathDrops.Source.INVENTORY) {
            labels.add(new Label(x, y + 112, "drops.inventory_grid"));
            dropGrid = new NpcDropInventoryGrid(x, y + 130, draft.inventorySlots, dropInventory,
                    slot -> draft.deathDrops.rules.stream().noneMatch(r -> r != selected && r.source == NpcDeathDrops.Source.INVENTORY && r.slot == slot),
                    () -> selected.slot, slot -> { if (capture()) { selected.slot = slot; rebuild(); } });
            // The grid has 9 slots per row at 22 px each. With 27 slots that is 3 rows, so the
            // hint sits at y + 208.
            labels.add(new Label(x, y + 142 + 22 * ((draft.inventorySlots + 8) / 9), "drops.inventory.hint"));
        } else {
            sectionDividers.add(y + 150);
            dropBrowser = new NpcItemBrowser(x, y + 174, stack -> {
                // The drop count is taken from the browser stack along with the item.
                if (capture()) { NpcDeathDrops.Rule drop = draft.deathDrops.rules.get(dropIndex); drop.item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); drop.count = stack.getCount(); rebuild(); }
            });
            addRenderableWidget(dropBrowser.search); addRenderableWidget(dropBrowser.count);
        }
    }

    private ItemStack dropStack(NpcDeathDrops.Rule rule) {
        // Inventory drops show whatever the cached inventory holds in that slot.
        if (rule.source == NpcDeathDrops.Source.INVENTORY) return NpcDropInventoryGrid.stack(dropInventory, rule.slot);
        Identifier id = Identifier.tryParse(rule.item);
        // An item id that cannot be parsed gives an empty icon.
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(id));
    }

}
