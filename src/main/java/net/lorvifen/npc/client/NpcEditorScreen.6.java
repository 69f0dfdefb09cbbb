package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcActionFilter;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcHouse;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.NpcTransferSettings;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;

/**
 * Editor screen that works on a settings draft. The page flags pick which panel the build methods
 * lay out, and each rebuild() recreates the widgets from the current state.
 */
public final class NpcEditorScreen extends Screen {
    private NpcMappingList houseList;
    private NpcSettings draft;
    private final Set<Integer> expandedTimes = new HashSet<>();
    private int cycleRowCount;
    private int cycleMaxScroll;
    private int cycleVisibleRows = 10;
    private int cycleScroll;
    private boolean drmActionPage;
    /**
     * Keyed by object identity, so two entries with equal contents are still checked one by one.
     */
    private final Set<NpcDayCycle.Entry> checkedActions = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NpcDayCycle.Entry> checkedTimes = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean transferFilterPage;
    private boolean workPage;
    private boolean actionPage;
    private int actionIndex;
    private NpcItemBrowser dropBrowser;
    /**
     * Checked houses are tracked by house id, not by position, so the checks survive reordering
     * and are pruned against the list on each build.
     */
    private final Set<String> checkedHouses = new HashSet<>();
    private int cycleIndex;
    private int houseIndex;
    private int houseScroll;
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private float zoom = 1.0F;
    private int logicalW = 960;
    private NpcChoiceFlyout choice;
    private int coordinateEnd;

    private record Label(int x, int y, String key, int maxWidth) {
        Label(int x, int y, String key) { this(x, y, key, 0); }
    }
    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}

    private void buildTransfer(int x, int y, NpcDayCycle.Entry e) {
        NpcTransferSettings policy = e.transfer;
        // A block move starts out targeting its own source position.
        if (e.activity == NpcDayCycle.Activity.MOVE_BLOCK && !policy.destinationSet) {
            policy.destination.x = e.x; policy.destination.y = e.y; policy.destination.z = e.z;
            policy.destinationSet = true;
        }
        if (!e.relativeToNpc) coordinates("cycle", x, y + 116, e.x, e.y, e.z,
                (axis, value) -> { NpcDayCycle.Entry a = cycleAction();
                    if (axis == 0) a.x = value; else if (axis == 1) a.y = value; else a.z = value; });
        if (e.relativeToNpc) labels.add(new Label(x, y + 122, "cycle.npc_center"));
        else add(t("cycle.here"), button -> { if (capture()) {
                locate(cycleAction()); rebuild(); } }, coordinateEnd, y + 116, logicalW - 28 - coordinateEnd);

        // Choosing "npc" also sets area to true. Only "block" clears area.
        select(t(e.relativeToNpc ? "cycle.npc_center" : policy.area ? "transfer.fixed_area" : "transfer.fixed_block"),
                button -> { if (!capture()) return;
                choice = new NpcChoiceFlyout(t("cycle.center"), List.of(new NpcChoiceFlyout.Choice("block", t("transfer.fixed_block")),
                        new NpcChoiceFlyout.Choice("area", t("transfer.fixed_area")), new NpcChoiceFlyout.Choice("npc", t("cycle.npc_center"))),
                        id -> { e.relativeToNpc = id.equals("npc"); policy.area = !id.equals("block"); rebuild(); },
                        () -> choice = null); },
                x, y + 146, 176);
        // The radius field takes at most two characters.
        inlineField("cycle.radius", x + 188, y + 146, 98, 48, e.radius + "", 2,
                value -> cycleAction().radius = Integer.parseInt(value));
        int row = y + 178;
        if (e.activity == NpcDayCycle.Activity.MOVE_BLOCK) {
            coordinates("destination", x, row, policy.destination.x, policy.destination.y, policy.destination.z,
                    (axis, value) -> { NpcTransferSettings p = cycleAction().transfer; p.destinationSet = true;
                        if (axis == 0) p.destination.x = value; else if (axis == 1) p.destination.y = value; else p.destination.z = value; });
            add(t("cycle.here"), button -> { if (capture()) {
                    BlockPos pos = minecraft.player.blockPosition();
                    policy.destination.x = pos.getX(); policy.destination.y = pos.getY(); policy.destination.z = pos.getZ();
                    policy.destinationSet = true; rebuild(); } }, coordinateEnd, row, logicalW - 28 - coordinateEnd);
            row += 32;
        } else {
            labels.add(new Label(x, row + 6, "transfer.amount"));
            select(t("amount." + key(policy.amount)), button -> enumPicker("amount",
                    NpcTransferSettings.Amount.values(),
                    v -> cycleAction().transfer.amount = v),
                    x + 80, row, 280);
            row += 32;
            // Kinds and count only apply to the BATCH amount, so they are laid out only then.
            if (policy.amount == NpcTransferSettings.Amount.BATCH) {
                inlineField("transfer.kinds", x, row, 94, 48, policy.kinds + "", 2,
                        value -> cycleAction().transfer.kinds = Integer.parseInt(value));
                inlineField("transfer.count", x + 180, row, 124, 48, policy.count + "", 4,
                        value -> cycleAction().transfer.count = Integer.parseInt(value));
                row += 32;
            }
        }
        labels.add(new Label(x, row + 6, "transfer.filter"));
        Button transferFilter = select(t("filter." + key(policy.filter.mode)), button -> enumPicker("filter",
                NpcActionFilter.Mode.values(), value -> cycleAction().transfer.filter.mode = value),
                x + 80, row, 150);
        add(t(e.activity == NpcDayCycle.Activity.MOVE_BLOCK ? "work.choose_blocks" : "transfer.choose"),
                button -> { if (capture()) { transferFilterPage = true; rebuild(); } },
                NpcControls.after(transferFilter), row, logicalW - 28 - NpcControls.after(transferFilter));
        row += 32;

        labels.add(new Label(x, row + 6, "transfer.hand"));
        select(t("hand." + key(policy.hand)), button -> enumPicker("hand",
                NpcTransferSettings.Hand.values(), value -> cycleAction().transfer.hand = value),
                x + 80, row, 150);
        inlineField("transfer.interval", x + 240, row, 80, 54, policy.interval + "", 4,
                value -> cycleAction().transfer.interval = Integer.parseInt(value));
        row += 30; sectionDividers.add(row);

        toggleGrid(x, row + 12, new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> cycleAction().pauseForInteraction = !cycleAction().pauseForInteraction));
        labels.add(new Label(x, row + 46, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        // An empty pose shows "inherit". A pose name with no matching motion is shown literally.
        Component poseLabel = e.pose.isEmpty() ? t("global.inherit") : pose == null
                ? Component.literal(e.pose) : NpcPoseName.label(pose);
        select(poseLabel, this::cyclePosePicker, x + 110, row + 40, 220);
        // The help area starts at the coordinate row and spans 52 units, covering the center and
        // radius row below it too.
        DrmClientBridge.hoverAdd(hover, x, y + 116, 370, 52,
                t("transfer.search.help").getString());
    }

    private void buildTransferFilter(int x, int y, NpcDayCycle.Entry e) {
        NpcActionFilter filter = e.transfer.filter;
        boolean blocks = e.activity == NpcDayCycle.Activity.MOVE_BLOCK;
        Button overview = add(t("cycle.overview"), b -> { if (capture()) {
                transferFilterPage = false; rebuild(); } }, x, y + 44, 150);
        select(t("filter." + key(filter.mode)), button -> enumPicker("filter",
                NpcActionFilter.Mode.values(), value -> cycleAction().transfer.filter.mode = value),
                NpcControls.after(overview), y + 44, 204);
        // Comma-separated ids are trimmed and blanks are dropped, so " a, ,b " stores [a, b].
        // Typed input is not held to the 64-id cap that the browser applies.
        inlineField("transfer.ids", x, y + 82, 64, 306, String.join(",", filter.ids), 8192,
                value -> cycleAction().transfer.filter.ids = value.isBlank() ? new ArrayList<>()
                        : new ArrayList<>(Arrays.stream(value.split(",")).map(String::trim)
                        .filter(id -> !id.isEmpty()).toList()));
        dropBrowser = new NpcItemBrowser(x, y + 116,
                stack -> { if (!capture()) return;
                    // The BlockItem cast relies on the browser's filter, which lists only
                    // BlockItem stacks in block mode.
                    String id = blocks ? BuiltInRegistries.BLOCK.getKey(((BlockItem) stack.getItem()).getBlock()).toString()
                            : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    // Clicking toggles the id. It is removed if present, and otherwise added only
                    // while fewer than 64 ids are stored.
                    if (!filter.ids.remove(id) && filter.ids.size() < 64) filter.ids.add(id);
                    rebuild(); })
                .title(blocks ? "work.choose_blocks" : "transfer.choose")
                .filter(stack -> !blocks || stack.getItem() instanceof BlockItem)
                .marked(stack -> filter.ids.contains(blocks ? BuiltInRegistries.BLOCK
                        .getKey(((BlockItem) stack.getItem()).getBlock()).toString()
                        : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        // The browser's search and count widgets must be registered to receive input.
        addRenderableWidget(dropBrowser.search); addRenderableWidget(dropBrowser.count);
    }

    private void buildDrmAction(int x, int y, NpcDayCycle.Entry e) {
        String[] domains = {"dialogue", "shop", "teleporter"};
        // Index-aligned with domains. Rows are 48 units apart, so the divider at y + 140 falls
        // below the third row at y + 96.
        String[] values = {e.drm.dialogue, e.drm.shop, e.drm.teleporter};
        for (int i = 0; i < 3; i++) {
            String domain = domains[i];
            int yy = y + i * 48;
            // Each edit writes to the action selected when it fires. Unknown domains fall to
            // teleporter.
            inlineField("drm." + domain, x, yy, 90, 204, values[i], 256, value -> {
                switch (domain) {
                    case "dialogue" -> cycleAction().drm.dialogue = value;
                    case "shop" -> cycleAction().drm.shop = value;
                    default -> cycleAction().drm.teleporter = value;
                }
            });
            addFind(t("find"), button -> { if (capture()) pickDrmBinding(domain, e.drm); }, x + 302, yy, 80);
        }
        sectionDividers.add(y + 140);
        labels.add(new Label(x, y + 162, "cycle.pose"));
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        Component poseLabel = e.pose.isEmpty() ? t("global.inherit") : pose == null
                ? Component.literal(e.pose) : NpcPoseName.label(pose);
        select(poseLabel, this::cyclePosePicker, x + 110, y + 156, 220);
    }

    private void buildHouses(int x, int y) {
        // Clamps after deletions. An empty list gives index 0, and the detail section below is
        // then skipped.
        houseIndex = Math.min(houseIndex, Math.max(0, draft.houses.size() - 1));
        // At most 16 houses. A new house is numbered size + 1, so the third one gets " 3" appended
        // to the default name.
        Button addHouse = add(t("houses.add"), button -> { if (capture() && draft.houses.size() < 16) {
                BlockPos p = minecraft.player.blockPosition();
                NpcHouse h = new NpcHouse(); h.name = t("houses.default_name").getString() + " " + (draft.houses.size() + 1);
                h.x = p.getX(); h.y = p.getY(); h.z = p.getZ(); h.dimension = minecraft.level.dimension().identifier().toString();
                draft.houses.add(h); houseIndex = draft.houses.size() - 1;
                // Scrolls so the new house sits four rows below the top, e.g. index 7 gives scroll
                // 3.
                houseScroll = Math.max(0, houseIndex - 4); rebuild(); } }, x, y, 90);
        add(t("houses.delete"), button -> { if (capture() && !draft.houses.isEmpty()) {
                draft.houses.removeIf(h -> checkedHouses.contains(h.id)); checkedHouses.clear();
                // Once no house is left, the home no longer counts as configured.
                if (draft.houses.isEmpty()) draft.homeConfigured = false; rebuild(); } }, NpcControls.after(addHouse), y, 90)
                .active = !checkedHouses.isEmpty();
        // Drops checks for ids no longer in the list.
        checkedHouses.retainAll(draft.houses.stream().map(h -> h.id).toList());
        List<String> houseIds = draft.houses.stream().map(h -> h.id).toList();
        houseList = NpcMappingList.poses(this.font, x + 24, y + 30, 334, 120, this.zoom,
                houseScroll, houseIds, id -> {
                    // The id comes from houseIds, built from this same list, so a match is
                    // expected.
                    NpcHouse a = draft.houses.stream().filter(v -> v.id.equals(id)).findFirst().orElseThrow();
                    return a.name.isBlank() ? t("houses.default_name") : Component.literal(a.name);
                }, () -> draft.houses.isEmpty() ? "" : draft.houses.get(houseIndex).id, id -> { if (capture()) {
                // Selects the last house whose id matches.
                for (int a = 0; a < draft.houses.size(); a++) if (draft.houses.get(a).id.equals(id)) houseIndex = a;
                rebuild(); } }, this::addRenderableWidget);
        // The list may clamp the scroll it was given, so the clamped value is read back.
        houseScroll = houseList.scroll;
        houseList.checks(x, checkedHouses, id -> { if (!checkedHouses.remove(id)) checkedHouses.add(id); rebuild(); }, this::addRenderableWidget);
        if (draft.houses.isEmpty()) return;
        NpcHouse h = draft.houses.get(houseIndex); sectionDividers.add(y + 154);
        // Edits look up the house by houseIndex when they fire rather than using h.
        inlineField("houses.name", x, y + 166, 66, 292, h.name, 40,
                value -> draft.houses.get(houseIndex).name = value);
        coordinates("home", x, y + 200, h.x, h.y, h.z, (axis, value) -> { NpcHouse a = draft.houses.get(houseIndex);
                if (axis == 0) a.x = value; else if (axis == 1) a.y = value; else a.z = value; });
        add(t("cycle.here"), button -> { if (capture()) {
                NpcHouse a = draft.houses.get(houseIndex);
                BlockPos p = minecraft.player.blockPosition();
                a.x = p.getX(); a.y = p.getY(); a.z = p.getZ();
                a.dimension = minecraft.level.dimension().identifier().toString();
                rebuild(); } }, coordinateEnd, y + 200, logicalW - 28 - coordinateEnd);
        sectionDividers.add(y + 230);
        Button bind = add(t("houses.bed_assign"), button -> { if (capture()) send("bind_bed", draftJson()); },
                x, y + 242, 140);
        // A bed can only be bound while the player stands in the house's dimension.
        bind.active = h.dimension.equals(minecraft.level.dimension().identifier().toString());
        add(t("houses.bed_clear"), button -> { if (capture()) { h.bedAssigned = false; rebuild(); } },
                NpcControls.after(bind), y + 242, 120).active = h.bedAssigned;
        labels.add(new Label(x, y + 270, h.bedAssigned ? "houses.has_bed" : "bed.none"));
        toggleGrid(x, y + 292,
                new ToggleSpec("sleepOpenDoors", () -> draft.sleepOpenDoors,
                        () -> draft.sleepOpenDoors = !draft.sleepOpenDoors),
                new ToggleSpec("sleepEmptyHands", () -> draft.sleepEmptyHands,
                        () -> draft.sleepEmptyHands = !draft.sleepEmptyHands));
    }

    private void buildTimeTree() {
        // While picking work blocks, the block selection replaces the tree.
        if (workPage && pickingWork() && !draft.dayCycle.entries.isEmpty()) { buildBlockSelection(); return; }
        // One tree row: a time entry (action == -1) or one of its actions.
        record Row(int time, int action) {}
        ArrayList<Row> rows = new ArrayList<>();
        for (int i = 0; i < draft.dayCycle.entries.size(); i++) {
            rows.add(new Row(i, -1));
            if (!expandedTimes.contains(i)) continue;
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(i);
            // A time with no actions that has never had actions defined still shows one row,
            // standing for the time entry itself. Once actionsDefined is set, an empty list shows
            // none.
            for (int a = 0; a < (root.actionsDefined ? root.actions.size() : Math.max(1, root.actions.size())); a++)
                rows.add(new Row(i, a));
        }
        cycleRowCount = rows.size();
        List<Integer> heights = new ArrayList<>();
        int w = middleWidth();
        for (Row row : rows) {
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(row.time());
            NpcDayCycle.Entry item = row.action() < 0 ? root : root.actions.isEmpty() ? root : root.actions.get(row.action());
            Component label = row.action() < 0
                    ? (root.name.isBlank() ? t("cycle.unnamed") : Component.literal(root.name))
                    : Component.literal((root.selection == NpcDayCycle.Selection.RANDOM
                    ? String.format(Locale.ROOT, "%.2f%% \u00b7 ", item.chance == null ? 100 : item.chance) : "") + actionName(item));
            // Time rows are 110 narrower, leaving room for the three icon buttons at the right.
            heights.add(NpcControls.textRowHeight(row.action() < 0 ? w - 110 : w - 46, label, row.action() < 0 ? 98 : 14));
        }
        // Counts from the bottom how many rows fit in 260 units, always at least one, so scrolling
        // fully down fills the last page. With 15 rows of height 20 (26 with gaps), 10 fit and the
        // max scroll is 5.
        int maximumRows = 0, used = 0;
        for (int i = heights.size() - 1; i >= 0; i--) { int next = heights.get(i) + 6;
            if (maximumRows > 0 && used + next > 260) break; used += next; maximumRows++; }
        cycleMaxScroll = Math.max(0, cycleRowCount - maximumRows);
        cycleScroll = Math.max(0, Math.min(cycleScroll, cycleMaxScroll));
        // Rows are laid out from 140 and stop before one would pass 400, the same 260-unit span,
        // but at least one row is always placed.
        cycleVisibleRows = 0; int yy = 140;
        for (int row_index = cycleScroll; row_index < rows.size(); row_index++) {
            Row row = rows.get(row_index); int yyy = yy, rowHeight = heights.get(row_index); if (cycleVisibleRows > 0 && yyy + rowHeight > 400) break;
            yy += rowHeight + 6; cycleVisibleRows++;
            NpcDayCycle.Entry root = draft.dayCycle.entries.get(row.time());
            if (row.action() == -1) {
                addRenderableWidget(NpcControls.expand(middleLeft(), yyy, () -> expandedTimes.contains(row.time()), button -> { if (capture()) {
                        if (!expandedTimes.remove(row.time())) expandedTimes.add(row.time()); rebuild(); } }));
                addRenderableWidget(NpcControls.checkbox(middleLeft() + 22, yyy, t("cycle.check_time"),
                        () -> checkedTimes.contains(root), b -> { if (capture()) {
                            // Unchecking a time clears its actions' checks too, including the time
                            // itself when it stands in as its own action.
                            if (checkedTimes.remove(root)) {
                                checkedActions.remove(root); checkedActions.removeAll(root.actions);
                            } else { checkedTimes.add(root);
                                // Checking a time checks all its actions, or the time itself when
                                // it has only the placeholder row.
                                if (root.actions.isEmpty() && !root.actionsDefined) checkedActions.add(root);
                                else checkedActions.addAll(root.actions); } rebuild(); } }));
                addRenderableWidget(NpcControls.schedule(middleLeft() + 44, yyy, w - 110,
                        root.start + "\u2013" + root.end,
                        () -> root.name.isBlank() ? t("cycle.unnamed") : Component.literal(root.name),
                        () -> cycleIndex == row.time() && !actionPage, b -> { if (capture()) {
                            cycleIndex = row.time(); actionPage = false; workPage = false; drmActionPage = false;
                            rebuild(); } }));
                int icons = middleLeft() + w - 64;
                addRenderableWidget(NpcControls.quiet(icons, yyy, 20, Component.literal("+"), b -> addCycleAction(row.time(), b)));
                Button trash = addRenderableWidget(NpcControls.trash(icons + 22, yyy, t("cycle.delete_checked"), b -> { if (capture()) {
                            // Deleting a checked time clears its actions but keeps the time.
                            // Setting actionsDefined keeps the placeholder row from coming back.
                            if (checkedTimes.remove(root)) { root.actions.clear(); root.actionsDefined = true; }
                            else { root.actions.removeIf(checkedActions::contains); if (checkedActions.remove(root)) root.actionsDefined = true; }
                            // Action indices may now be stale, so the action and sub-pages are
                            // reset.
                            checkedActions.clear(); actionPage = false; workPage = false; drmActionPage = false;
                            actionIndex = 0; rebuild(); } }));
                // Enabled only when this time, or one of its actions, is checked.
                trash.active = checkedTimes.contains(root) || checkedActions.contains(root)
                        || root.actions.stream().anyMatch(checkedActions::contains);
                addRenderableWidget(NpcControls.quiet(icons + 44, yyy, 20, Component.literal("✎"), b -> { if (capture()) {
                            cycleIndex = row.time(); actionPage = false; workPage = false; drmActionPage = false;
                            // The field is fetched after rebuild() because rebuilding replaces the
                            // fields.
                            rebuild(); EditBox field = fields.get("cycle.name"); setFocused(field); field.setFocused(true); } }));
                DrmClientBridge.hoverAdd(hover, icons, yyy, 20, 20, t("cycle.action.add").getString());
                DrmClientBridge.hoverAdd(hover, icons + 22, yyy, 20, 20, t("cycle.delete_checked").getString());
                DrmClientBridge.hoverAdd(hover, icons + 44, yyy, 20, 20, t("cycle.rename").getString());
            } else {
                // For the placeholder row the time entry acts as its own action.
                NpcDayCycle.Entry item = root.actions.isEmpty() ? root : root.actions.get(row.action());
                addRenderableWidget(NpcControls.checkbox(middleLeft() + 24, yyy, t("cycle.delete_checked"), () -> checkedActions.contains(item), b -> {
                            // Unchecking an action also unchecks its time, since the time is no
                            // longer fully checked. Checking an action does not re-check the time.
                            if (capture()) { if (!checkedActions.remove(item)) checkedActions.add(item); else checkedTimes.remove(root); rebuild(); } }));
                addRenderableWidget(NpcControls.wrappedTab(middleLeft() + 46, yyy, w - 46,
                        () -> Component.literal((root.selection == NpcDayCycle.Selection.RANDOM
                        ? String.format(Locale.ROOT, "%.2f%% \u00b7 ", item.chance == null ? 100 : item.chance) : "") + actionName(item)),
                        () -> cycleIndex == row.time() && actionIndex == row.action() && actionPage,
                        b -> { if (capture()) { cycleIndex = row.time(); actionIndex = row.action(); actionPage = true;
                                transferFilterPage = false; workPage = false; drmActionPage = false; rebuild(); } }));
            }
        }
    }

}
