package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcProbability;
import net.lorvifen.npc.NpcRespawnSettings;
import net.lorvifen.npc.NpcSettings;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcEditorScreen extends Screen {
    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}

    private NpcGreetingFlyout greetings;
    private NpcMappingList pickerList;
    private NpcSettings draft;
    private final Set<Integer> expandedTimes = new HashSet<>();
    private int cycleRowCount, cycleScroll;
    private boolean drmActionPage;
    private final Set<NpcDayCycle.Entry> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());
    private int inspectorScroll;
    private Object inspectorEntry;
    private boolean transferFilterPage, workPage, actionPage;
    private int actionIndex, cycleIndex;
    private String workCatalog = "blocks", blockInput = "";
    private final Set<String> pickerOriginal = new HashSet<>();
    private final LinkedHashSet<String> pickerRows = new LinkedHashSet<>();
    private int coordinateEnd;

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) { this(x, y, key, 0); }
    }

    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private float zoom = 1F;
    private int logicalW = 960, logicalH = 540;
    private String status = "";
    private NpcChoiceFlyout choice;
    private boolean worldMobGriefing = true;

    private void buildGreetings(int x, int y) {
        int end = toggleGrid(x, y, new ToggleSpec("interaction.inherit",
                () -> draft.inheritInteraction, () -> { draft.inheritInteraction = !draft.inheritInteraction; rebuild(); }));
        // Local settings are locked only when this NPC inherits and the global interaction is
        // enabled.
        boolean shared = draft.inheritInteraction && NpcGlobalClient.settings.interaction.enabled;
        // The child count before the next toggles marks where the widgets to lock begin.
        int first = children().size();
        end = toggleGrid(x, end + 10, new ToggleSpec("interaction.options",
                () -> draft.chatInteraction, () -> draft.chatInteraction = !draft.chatInteraction)
                , new ToggleSpec("interaction.sound",
                () -> draft.interactionSound, () -> draft.interactionSound = !draft.interactionSound));
        // Local interaction toggles are locked while the global settings apply.
        for (int i = first; i < children().size(); i++) if (children().get(i) instanceof AbstractWidget w) w.active = !shared;
        Button edit = add(t("interaction.mapping"), b -> {
            // Saving replaces the whole greeting list and clears the single greeting text.
            if (capture()) greetings = new NpcGreetingFlyout(draft.greetings,
                    rows -> { draft.greetings = rows; draft.greeting = ""; rebuild(); }, () -> greetings = null);
        }, x, end + 20, Math.max(120, font.width(t("interaction.mapping")) + 22));
        edit.active = !shared;
        add(t("interaction.global_settings"), b -> {
            if (capture()) NpcGlobalClient.open();
        }, NpcControls.after(edit), end + 20, Math.max(100, font.width(t("interaction.global_settings")) + 22));
        labels.add(new Label(x, end + 58, shared ? "interaction.using_global" : "interaction.using_local", 380));
        labels.add(new Label(x, end + 96, "interaction.mapping_help", 380));
    }

    private ItemStack blockIcon(String id) {
        // A leading "#" marks a tag id, and the "#" is stripped before parsing. Ids that fail to
        // parse get an empty icon.
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id);
        if (key == null) return ItemStack.EMPTY;
        if (id.startsWith("#")) {
            net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, key);
            // The icon comes from the first block in the tag that has an item form.
            for (var holder : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTagOrEmpty(tag)) {
                ItemStack stack = holder.value().asItem().getDefaultInstance();
                if (!stack.isEmpty()) return stack;
            }
            // An empty tag, or one with no block that has an item, shows a name tag.
            return Items.NAME_TAG.getDefaultInstance();
        }
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(key).asItem().getDefaultInstance();
    }

    /**
     * The catalog name decides the registry: a "tool" prefix means items, anything else means
     * blocks.
     */
    private boolean toolList() { return workCatalog.startsWith("tool"); }
    private boolean pickingWork() { return workCatalog.endsWith("_picker"); }
    /**
     * The tools list is filled from toolFilters() on first use. The live list is returned, so
     * toggles change the entry directly.
     */
    private List<String> workIds() { var e = cycleAction(); if (e.tools == null) e.tools = new ArrayList<>(e.toolFilters()); return toolList() ? e.tools : e.blocks; }
    /**
     * In block mode the stack must hold a BlockItem, or the cast throws.
     */
    private String workId(ItemStack stack) { return toolList() ? net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString() : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(((net.minecraft.world.item.BlockItem) stack.getItem()).getBlock()).toString(); }
    private ItemStack workIcon(String id) {
        if (!toolList()) return blockIcon(id);
        net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id.startsWith("#") ? id.substring(1) : id);
        if (key == null) return ItemStack.EMPTY;
        // For item tags the first entry is used as it is. An empty tag falls through to the name
        // tag below.
        if (id.startsWith("#")) for (var holder : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, key))) return holder.value().getDefaultInstance();
        else return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key).getDefaultInstance();
        return Items.NAME_TAG.getDefaultInstance();
    }
    private Component workLabel(String id) { return !toolList() ? blockLabel(id) : id.startsWith("#") ? Component.literal(id) : Component.literal(workIcon(id).getHoverName().getString() + " · " + id); }

    private void buildBlockSelection() {
        List<String> ids = workIds();
        // pickerRows only grows, so an id unticked in this session stays listed and can be ticked
        // again. LinkedHashSet keeps first-seen order and drops duplicates.
        pickerRows.addAll(ids);
        java.util.ArrayList<String> rows = new java.util.ArrayList<>(pickerRows);
        cycleRowCount = rows.size();
        pickerList = NpcMappingList.items(font, middleLeft() + 24, 140, middleWidth() - 44, logicalH - 220, zoom, cycleScroll, rows, id -> t(pickerOriginal.contains(id) ? "work.existing" : "work.new").copy().append(" · ").append(workLabel(id)), this::workIcon,
                () -> blockInput, id -> { if (capture()) { blockInput = id; if (!ids.remove(id) && ids.size() < 1024) ids.add(id); rebuild(); } }, this::addRenderableWidget);
        // The list may adjust the scroll it was given, and the stored value is reused on the next
        // rebuild.
        cycleScroll = pickerList.scroll;
        // The ticks show a snapshot of the current ids, taken for this build.
        pickerList.checks(middleLeft(), new java.util.HashSet<>(ids), id -> {
            if (capture()) { blockInput = id; if (!ids.remove(id) && ids.size() < 1024) ids.add(id); rebuild(); }
        }, this::addRenderableWidget);
    }
    private Component blockLabel(String id) {
        if (id.startsWith("#")) return Component.literal(id);
        Identifier key = Identifier.tryParse(id);
        if (key == null) return Component.literal(id);
        var block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(key);
        return Component.literal(block.getName().getString() + " · " + id);
    }

    private void buildRespawn(int x, int y) {
        NpcRespawnSettings r = draft.respawn;
        toggleGrid(x, y, new ToggleSpec("respawn.enabled", () -> r.enabled, () -> { r.enabled = !r.enabled; rebuild(); }));
        labels.add(new Label(x, y + 32, r.enabled ? "respawn.active" : "respawn.inactive"));
        sectionDividers.add(y + 56);
        labels.add(new Label(x, y + 78, "respawn.timing"));
        inlineField("respawn.delaySeconds", x, y + 102, 180, 90, r.delaySeconds + "", 5, v -> r.delaySeconds = Integer.parseInt(v));
        labels.add(new Label(x, y + 142, "respawn.location"));
        select(t("respawn.location." + key(r.location)), b -> enumDropdown(b, "respawn.location",
                NpcRespawnSettings.Location.values(), draft.respawn.location,
                        v -> draft.respawn.location = v), x + 150, y + 136, 220);
        // bottom moves down when the custom point rows are shown, so the divider and hints follow
        // them.
        int bottom = y + 180;
        if (r.location == NpcRespawnSettings.Location.CUSTOM) {
            coordinates("respawn.point", x, y + 182, r.point.x, r.point.y, r.point.z, (axis, v) -> {
                if (axis == 0) r.point.x = v; else if (axis == 1) r.point.y = v; else r.point.z = v;
            });
            add(t("cycle.here"), b -> {
                if (capture()) { BlockPos p = minecraft.player.blockPosition();
                    // The current dimension is stored along with the block position, so the point
                    // refers to where the player stands.
                    r.point.x = p.getX(); r.point.y = p.getY(); r.point.z = p.getZ(); r.dimension = minecraft.level.dimension().identifier().toString(); rebuild(); }
            }, coordinateEnd, y + 182, logicalW - 28 - coordinateEnd);
            field("respawn.dimension", x, y + 228, 300, r.dimension, 128, v -> r.dimension = v);
            bottom = y + 262;
        }
        sectionDividers.add(bottom);
        labels.add(new Label(x, bottom + 22, "respawn.hint"));
        if (draft.invulnerable) labels.add(new Label(x, bottom + 86, "respawn.invulnerable"));
    }

    private int buildUnloadedExecution(int x, int y, int width) {
        // Room is left at the right for the toggle, and the width stays at least 1.
        int labelWidth = Math.max(1, width - 42);
        int top = y + 8;
        labels.add(new Label(x, top, "cycle.unloaded.enabled", labelWidth));
        // The row is at least 20 high to fit the toggle.
        int height = Math.max(20, NpcLabelUi.height(font, t("cycle.unloaded.enabled"), labelWidth));
        addRenderableWidget(NpcControls.standaloneToggle(x + width - 28, top,
                t("cycle.unloaded.enabled"), () -> draft.dayCycle.unloadedExecution.enabled,
                b -> { if (capture()) { draft.dayCycle.unloadedExecution.enabled
                        = !draft.dayCycle.unloadedExecution.enabled; rebuild(); } }));
        labels.add(new Label(x, top + height + 8, "cycle.unloaded.hint", width));
        // The result is the y just below the hint, where the rest of the page continues.
        return top + height + 16 + NpcLabelUi.height(font, t("cycle.unloaded.hint"), width);
    }

    private void buildDayCycle(int x, int y) {
        sectionDividers.add(y + 30);
        boolean picking = workPage && pickingWork();
        if (!picking) {
                addRenderableWidget(NpcControls.toggle(middleLeft() + 144, 100,
                        Math.min(160, middleWidth() - 144), t("cycle.enabled"), () -> draft.dayCycle.enabled,
                        b -> draft.dayCycle.enabled = !draft.dayCycle.enabled));
                // New entries take the first free 1000-tick slot of the day.
                add(t("cycle.add"), b -> { if (capture()) {
                    // At 12 times the button does nothing, and no status is shown.
                    if (draft.dayCycle.entries.size() >= 12) return;
                    var e = new net.lorvifen.npc.NpcDayCycle.Entry(); boolean free = false;
                    // Candidate starts are 0, 1000, … 23000. A slot is taken if an existing entry
                    // contains its first or last tick, or starts strictly inside it. With entries
                    // 0–1000 and 2000–3000, the first free slot is 1000, giving 1000–2000. The
                    // last slot wraps, so 23000 gives end 0.
                    for (int start = 0; start < 24_000; start += 1_000) {
                        boolean overlap = false;
                        for (var old : draft.dayCycle.entries) if (old.contains(start) || old.contains(start + 999)
                                || old.start > start && old.start < start + 1_000) { overlap = true; break; }
                        if (!overlap) { e.start = start; e.end = (start + 1_000) % 24_000; free = true; break; }
                    }
                    // All 24 slots overlap something, so nothing is added.
                    if (!free) { status = t("cycle.full").getString(); return; }
                    locate(e);
                    draft.dayCycle.entries.add(e); cycleIndex = draft.dayCycle.entries.size() - 1;
                    // actionsDefined keeps addCycleAction from copying this new time into a first
                    // sub-action.
                    e.activity = net.lorvifen.npc.NpcDayCycle.Activity.WAIT; e.actionsDefined = true;
                    // The new time is expanded and every sub-page is closed, so its own settings
                    // are shown.
                    expandedTimes.add(cycleIndex); actionPage = false; workPage = false; drmActionPage = false;
                    rebuild();
                } }, middleLeft(), 100, 76);
        }
        // The unloaded-execution block shows only on the time page, and it pushes the page content
        // down.
        if (!actionPage && !workPage && !drmActionPage) {
        y = buildUnloadedExecution(x, y, logicalW - 38 - x);
        }
        // Return before any index access when there are no times.
        if (draft.dayCycle.entries.isEmpty()) { labels.add(new Label(x, y + 48, "cycle.empty")); return; }
        // The list is non-empty here, but cycleIndex may point past its end after edits elsewhere.
        cycleIndex = Math.min(cycleIndex, draft.dayCycle.entries.size() - 1);
        var entry = draft.dayCycle.entries.get(cycleIndex);
        var e = cycleAction();
        // The warning shows only for MINE, FARM or LUMBER work that respects mob griefing while
        // the world rule is off. It is also suppressed on the plain action page.
        if ((!actionPage || workPage) && !worldMobGriefing && e.respectMobGriefing
                && e.activity == net.lorvifen.npc.NpcDayCycle.Activity.WORK
                && (e.work == net.lorvifen.npc.NpcDayCycle.Work.MINE
                || e.work == net.lorvifen.npc.NpcDayCycle.Work.FARM || e.work == net.lorvifen.npc.NpcDayCycle.Work.LUMBER)) {
            labels.add(new Label(x, y, "cycle.blocked_griefing"));
            add(t("work.allow"), b -> {
                if (capture()) { cycleAction().respectMobGriefing = false; saveDraft(); rebuild(); }
            }, x + 260, y - 6, 114);
        }
        // Time/sub-action tree first, then the selected settings page.
        buildTimeTree();
        if (!picking) {
        add(t("cycle.remove"), b -> removeCheckedTimes(), middleLeft() + Math.min(76, Math.max(40, font.width(t("cycle.add")) + 22)) + 6, 100, 80)
                .active = !checkedTimes.isEmpty();
        }
        // The transfer filter page applies only to these activities. For any other activity the
        // flag is ignored and the normal page is built.
        if (actionPage && transferFilterPage && (e.activity == net.lorvifen.npc.NpcDayCycle.Activity.TAKE_ITEMS
                || e.activity == net.lorvifen.npc.NpcDayCycle.Activity.MOVE_BLOCK
                || e.activity == net.lorvifen.npc.NpcDayCycle.Activity.WORK
                && (net.lorvifen.npc.NpcJobTask.handles(e.work)
                        || e.work == net.lorvifen.npc.NpcDayCycle.Work.GATHER))) { buildTransferFilter(x, y, e); return; }
        if (drmActionPage) { buildDrm(x, y, true); return; }
        if (workPage) { buildWork(x, y, e); return; }
        if (actionPage) { buildAction(x, y, e); return; }
        // The field callbacks look up the entry through cycleIndex when the value is written, not
        // through the captured entry.
        field("cycle.name", x, y + 48, 256, entry.name, 40, v -> draft.dayCycle.entries.get(cycleIndex).name = v);
        Button applyName = addRenderableWidget(NpcControls.icon(x + 262, y + 47, 20,
                Component.literal("✓"), t("cycle.name.apply"), b -> {
                    if (capture()) rebuild();
                }));
        DrmClientBridge.hoverAdd(hover, applyName.getX(), applyName.getY(), applyName.getWidth(), applyName.getHeight(), t("cycle.name.apply").getString());
        field("cycle.start", x, y + 90, 100, entry.start + "", 5, v -> draft.dayCycle.entries.get(cycleIndex).start = Integer.parseInt(v));
        field("cycle.end", x + 190, y + 90, 100, entry.end + "", 5, v -> draft.dayCycle.entries.get(cycleIndex).end = Integer.parseInt(v));
        int hintWidth = logicalW - 38 - x;
        labels.add(new Label(x, y + 118, "cycle.ticks.hint", hintWidth));
        int selectionY = y + 138 + NpcLabelUi.height(font, t("cycle.ticks.hint"), hintWidth);
        labels.add(new Label(x, selectionY, "cycle.selection"));
        select(t("cycle.selection." + key(entry.selection)), b -> enumPicker("cycle.selection", net.lorvifen.npc.NpcDayCycle.Selection.values(),
                v -> draft.dayCycle.entries.get(cycleIndex).selection = v), x + 128, selectionY - 6, 246);
        sectionDividers.add(selectionY + 24);
        labels.add(new Label(x, selectionY + 42, "cycle.tree.hint"));
        // Splitting evenly also switches selection to RANDOM, since equal chances only matter
        // there.
        add(t("probability.equal"), b -> { if (capture()) {
            NpcProbability.equal(entry.actions, (row, v) -> row.chance = v); entry.selection = net.lorvifen.npc.NpcDayCycle.Selection.RANDOM; rebuild(); } }, x, selectionY + 70, 180)
                .active = !entry.actions.isEmpty();
        labels.add(new Label(x, selectionY + 108, "cycle.probability.hint"));
    }

    private void removeCheckedTimes() {
        if (!capture()) return;
        // Expanded rows are remembered by entry so they stay open after indices shift.
        Set<net.lorvifen.npc.NpcDayCycle.Entry> expanded = Collections.newSetFromMap(new IdentityHashMap<>());
        // Stale indices past the end of the list are skipped.
        for (int i : expandedTimes) if (i < draft.dayCycle.entries.size()) expanded.add(draft.dayCycle.entries.get(i));
        // checkedTimes compares by identity, so only the exact checked Entry objects are removed,
        // even if others are equal.
        draft.dayCycle.entries.removeIf(checkedTimes::contains);
        checkedTimes.clear(); checkedActions.clear(); expandedTimes.clear();
        for (int i = 0; i < draft.dayCycle.entries.size(); i++) {
            if (expanded.contains(draft.dayCycle.entries.get(i))) expandedTimes.add(i);
        }
        // Math.max keeps cycleIndex at 0 when every time was removed.
        cycleIndex = Math.min(cycleIndex, Math.max(0, draft.dayCycle.entries.size() - 1));
        actionIndex = 0; actionPage = false; workPage = false; drmActionPage = false; rebuild();
    }

    private void addCycleAction(int index, net.minecraft.client.gui.components.Button anchor) {
        if (!capture()) return;
        cycleIndex = index;
        var root = draft.dayCycle.entries.get(index);
        // A time holds at most 16 sub-actions.
        if (root.actions.size() >= 16) return;
        List<NpcChoiceFlyout.Choice> options = scheduleActionChoices();
        choice = new NpcChoiceFlyout(t("activity"), options, id -> {
            // A time without sub-actions keeps its own settings as the first sub-action.
            if (root.actions.isEmpty() && !root.actionsDefined) {
                // The JSON round trip builds a separate Entry from the time's current settings.
                // Clearing the copy's actions and name then leaves the root untouched.
                var legacy = net.lorvifen.npc.NpcSettings.GSON.fromJson(
                        net.lorvifen.npc.NpcSettings.GSON.toJson(root), net.lorvifen.npc.NpcDayCycle.Entry.class);
                legacy.actions.clear(); legacy.name = ""; root.actions.add(legacy);
            }
            root.actionsDefined = true;
            var action = new net.lorvifen.npc.NpcDayCycle.Entry(); applyScheduleAction(action, id); locate(action);
            // The new sub-action gets whatever share of 100 is left, with null chances counted as
            // 0. Existing chances of 60 and 25 give 15. A total of 100 or more gives 0. A copied
            // legacy row counts toward the total too.
            action.chance = Math.max(0, 100 - root.actions.stream().mapToDouble(a -> a.chance == null ? 0 : a.chance).sum());
            // A sub-action added under a checked time is checked too, so the two checked sets stay
            // consistent.
            root.actions.add(action); if (checkedTimes.contains(root)) checkedActions.add(action); actionIndex = root.actions.size() - 1; expandedTimes.add(index); actionPage = true; transferFilterPage = false; workPage = false; drmActionPage = false;
            rebuild();
        }, () -> choice = null).schedule(anchor, "");
    }

    private List<net.lorvifen.npc.core.NpcScheduleActionTypes.Choice> scheduleActionTypes() {
        return net.lorvifen.npc.core.NpcScheduleActionTypes.choices(
                java.util.Arrays.stream(net.lorvifen.npc.NpcDayCycle.Activity.values()).map(Enum::name).toList(),
                java.util.Arrays.stream(net.lorvifen.npc.NpcDayCycle.Work.values()).map(Enum::name).toList());
    }
    private List<NpcChoiceFlyout.Choice> scheduleActionChoices() {
        return scheduleActionTypes().stream().map(v -> new NpcChoiceFlyout.Choice(v.id(), t(v.id()), true,
                v.work().equals("STATION") ? t("work.station.hint") : Component.empty())).toList();
    }
    private Component scheduleActionLabel(net.lorvifen.npc.NpcDayCycle.Entry entry) {
        return t(net.lorvifen.npc.core.NpcScheduleActionTypes.current(entry.activity.name(), entry.work.name()).id());
    }
    private void applyScheduleAction(net.lorvifen.npc.NpcDayCycle.Entry entry, String id) {
        // The id must be one of scheduleActionTypes(), or orElseThrow fails.
        var selected = scheduleActionTypes().stream().filter(v -> v.id().equals(id)).findFirst().orElseThrow();
        // Choosing REST on an entry that is already SLEEP keeps SLEEP. Every other choice
        // overwrites the activity.
        if (!selected.activity().equals("REST") || entry.activity != net.lorvifen.npc.NpcDayCycle.Activity.SLEEP)
            entry.activity = net.lorvifen.npc.NpcDayCycle.Activity.valueOf(selected.activity());
        // An empty work id leaves the entry's current work unchanged.
        if (!selected.work().isEmpty()) entry.work = net.lorvifen.npc.NpcDayCycle.Work.valueOf(selected.work());
    }
    private void scheduleActionPicker(net.lorvifen.npc.NpcDayCycle.Entry entry, net.minecraft.client.gui.components.Button anchor) {
        if (!capture()) return;
        choice = new NpcChoiceFlyout(t("activity"), scheduleActionChoices(), id -> {
            // Changing the action type resets the inspector, because its entry and scroll belong
            // to the previous type.
            applyScheduleAction(entry, id); actionPage = true; drmActionPage = false; transferFilterPage = false; workPage = false; inspectorEntry = null; inspectorScroll = 0;
            rebuild();
        }, () -> choice = null).schedule(anchor, net.lorvifen.npc.core.NpcScheduleActionTypes.current(entry.activity.name(), entry.work.name()).id());
    }
    private void scheduleActionControl(int x, int y, int minimum, net.lorvifen.npc.NpcDayCycle.Entry entry) {
        Component label = scheduleActionLabel(entry);
        // The width is at least the minimum or the label plus padding, but never past 28 px from
        // the right edge.
        select(label, b -> scheduleActionPicker(entry, b), x, y,
                Math.min(logicalW - x - 28, Math.max(minimum, font.width(label) + 28)));
    }

}
