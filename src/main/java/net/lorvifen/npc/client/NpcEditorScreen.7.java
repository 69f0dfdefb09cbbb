package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcDrmBindings;
import net.lorvifen.npc.NpcSettings;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/** Edit surface laid out at a 960x540 logical size. */
public final class NpcEditorScreen extends Screen {
	private enum Category {
		ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT,
		COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN
	}

	private record Label(int x, int y, String key, int maxWidth) {
		Label(int x, int y, String key) {
			this(x, y, key, 0);
		}
	}

	private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}

	private NpcSettings draft;
	private int cycleIndex;
	private int actionIndex;
	private int cycleScroll;
	private int patrolIndex;
	private int patrolScroll;
	private boolean drmActionPage;
	private boolean openDrmAfterSave;
	private boolean workPage;
	private String drmDomain = "";
	private NpcDrmBindings drmPickerTarget;
	private String drmPickerKind = "";
	private int blockScroll;
	private String blockInput = "";
	private String workCatalog = "blocks";
	private final Set<String> checkedBlocks = new HashSet<>();
	private final Set<String> pickerOriginal = new HashSet<>();
	private final LinkedHashSet<String> pickerRows = new LinkedHashSet<>();
	private NpcMappingList workList;
	private NpcItemBrowser dropBrowser;
	private boolean requestPending;
	private final List<Label> labels = new ArrayList<>();
	private final List<Integer> sectionDividers = new ArrayList<>();
	private Object hover;
	private float zoom = 1.0F;
	private int logicalW = 960;
	private int logicalH = 540;
	private String status = "";
	private NpcChoiceFlyout choice;

	private Category category = Category.IDENTITY;

	/**
	 * An entry without sub-actions acts as its own single action. Otherwise actionIndex is clamped
	 * to the last sub-action and written back. cycleIndex must already be a valid entry index.
	 */
	private NpcDayCycle.Entry cycleAction() {
		NpcDayCycle.Entry action = draft.dayCycle.entries.get(cycleIndex);
		if (action.actions.isEmpty()) return action;
		actionIndex = Math.min(actionIndex, action.actions.size() - 1);
		return action.actions.get(actionIndex);
	}
	private String actionName(NpcDayCycle.Entry action) {
		// A blank name falls back to a translated label, and SLEEP uses REST's label.
		return action.name.isBlank() ? t(action.activity == NpcDayCycle.Activity.WORK
				? "work." + key(action.work) : "activity." + key(
						action.activity == NpcDayCycle.Activity.SLEEP ? NpcDayCycle.Activity.REST : action.activity))
				.getString() : action.name;
	}
	private void cycleActionPicker() {
		if (!capture()) return;
		NpcDayCycle.Entry entry = draft.dayCycle.entries.get(cycleIndex);
		// Mirrors cycleAction: an entry without sub-actions is offered as one choice with id "0".
		List<NpcDayCycle.Entry> actions = entry.actions.isEmpty() ? List.of(entry) : entry.actions;
		var choices = new ArrayList<NpcChoiceFlyout.Choice>();
		for (int i = 0; i < actions.size(); i++) choices.add(new NpcChoiceFlyout.Choice(
				String.valueOf(i), Component.literal((i + 1) + ". " + actionName(actions.get(i)))));
		choice = new NpcChoiceFlyout(t("cycle.actions"), choices, id -> {
			// Ids are the list indexes built above, so parsing cannot fail.
			actionIndex = Integer.parseInt(id); rebuild();
		}, () -> choice = null).dataRows();
	}
	private void cyclePosePicker(Button anchor) {
		if (!capture()) return;
		NpcDayCycle.Entry action = cycleAction();
		choice = NpcChoiceFlyout.animations(t("cycle.pose"), anchor, action.pose,
				NpcGlobalClient.settings.motions, id -> { action.pose = id; rebuild(); }, () -> choice = null,
				logicalW, logicalH);
	}
	private void pickDrmBinding(String domain, NpcDrmBindings target) {
		drmDomain = domain;
		drmPickerTarget = target;
		// Any domain other than "dialogue" or "shop" maps to the teleporter kind.
		drmPickerKind = switch (domain) {
			case "dialogue" -> "dialogue_set"; case "shop" -> "npc_shop"; default -> "teleporter_set";
		};
		send("drm_sources", drmPickerKind);
	}
	/**
	 * Bindings are matched by identity, not content, so this is false once the picker's target
	 * object is no longer in the always-slot or in any entry or sub-action of the draft.
	 */
	private boolean drmPickerAttached() {
		return drmPickerTarget != null && (draft.drmAlways == drmPickerTarget
				|| draft.dayCycle.entries.stream().anyMatch(entry -> entry.drm == drmPickerTarget
						|| entry.actions.stream().anyMatch(action -> action.drm == drmPickerTarget)));
	}
	private NpcDrmBindings drmBindings(boolean dayCycle) {
		return dayCycle ? cycleAction().drm : draft.drmAlways;
	}
	private void buildDrm(int x, int y, boolean dayCycle) {
		if (!dayCycle) {
			// Ignored while a request is pending. The flag is set before the save starts.
			Button apply = add(t("drm.native_apply"), button -> { if (!requestPending && capture()) {
				openDrmAfterSave = true; saveDraft();
			} }, x, y, 382);
			apply.active = DrmCapabilities.ui();
			DrmClientBridge.hoverAdd(hover, x, y, 382, 20,
					t("drm.native_apply").getString() + ": " + t("drm.native_apply_help").getString());
			labels.add(new Label(x, y + 34, DrmCapabilities.ui() ? "drm.native_apply.hint" : "drm.missing.hint"));
			sectionDividers.add(y + 98);
			toggle(x, y + 118, "drmScheduled", () -> draft.drmScheduled,
					() -> draft.drmScheduled = !draft.drmScheduled);
			labels.add(new Label(x, y + 152, "drm.priority"));
			// Shown only when at least one always-binding field is non-empty.
			if (!draft.drmAlways.dialogue.isEmpty() || !draft.drmAlways.shop.isEmpty()
					|| !draft.drmAlways.teleporter.isEmpty()) add(t("drm.legacy_bindings"), button -> {
				if (capture()) { drmActionPage = true; rebuild(); }
			}, x, y + 240, 210);
			return;
		}
		toggle(x, y, "drmScheduled", () -> draft.drmScheduled, () -> draft.drmScheduled = !draft.drmScheduled);
		labels.add(new Label(x, y + 42, category == Category.DAY_CYCLE ? "drm.action" : "drm.always"));
		sectionDividers.add(y + 66);
		NpcDrmBindings target = drmBindings(category == Category.DAY_CYCLE);
		String[] domains = { "dialogue", "shop", "teleporter" };
		String[] values = { target.dialogue, target.shop, target.teleporter };
		for (int i = 0; i < 3; i++) {
			String domain = domains[i];
			int rowY = y + 98 + i * 56;
			field("drm." + domain, x, rowY, 276, values[i], 256, value -> {
				// The target is looked up again when the edit happens rather than captured, so the
				// write goes to whichever bindings are current then. The values array above only
				// seeds the initial text.
				NpcDrmBindings current = drmBindings(category == Category.DAY_CYCLE);
				switch (domain) { case "dialogue" -> current.dialogue = value; case "shop" -> current.shop = value;
					default -> current.teleporter = value; }
			});
			addFind(t("find"), button -> { if (capture()) pickDrmBinding(domain, drmBindings(category == Category.DAY_CYCLE)); },
					x + 286, rowY, 96);
		}
		labels.add(new Label(x, y + 262, "drm.priority"));
		if (dayCycle) add(t("cycle.overview"), button -> { if (capture()) { drmActionPage = false; rebuild(); } },
				x, y + 324, 180);
	}
	private void locate(NpcDayCycle.Entry entry) {
		// Requires a player and a level. The position is the player's block position.
		BlockPos pos = minecraft.player.blockPosition();
		entry.x = pos.getX(); entry.y = pos.getY(); entry.z = pos.getZ();
		entry.dimension = minecraft.level.dimension().identifier().toString(); entry.located = true;
	}
	private void buildWork(int cx, int top, NpcDayCycle.Entry entry) {
		Button back = add(t("cycle.overview"), button -> { if (capture()) { workPage = false; rebuild(); } },
				cx, top + 44, 150);
		scheduleActionControl(NpcControls.after(back), top + 44, 190, entry);
		if (entry.work == NpcDayCycle.Work.MINE || entry.work == NpcDayCycle.Work.LUMBER) {
			addRenderableWidget(NpcControls.tab(cx, top + 82, 180, t("work.choose_blocks"), () -> !toolList(),
					button -> { if (capture()) { workCatalog = "blocks"; blockScroll = 0; checkedBlocks.clear();
						rebuild(); } }));
			addRenderableWidget(NpcControls.tab(cx + 190, top + 82, 180, t("work.choose_tool"),
					() -> toolList(), button -> { if (capture()) { workCatalog = "tool"; blockScroll = 0;
						checkedBlocks.clear(); rebuild(); } }));
			List<String> ids = workIds();
			if (!pickingWork()) {
				// Drops checks for ids no longer in the list, so the remove button is enabled only
				// for entries that still exist.
				checkedBlocks.retainAll(ids);
				Button add = add(t("add"), button -> {
					if (!capture()) return;
					workCatalog = toolList() ? "tool_picker" : "block_picker"; blockInput = "";
					// Snapshot of the list when the picker opens. pickerRows keeps insertion
					// order.
					pickerOriginal.clear(); pickerOriginal.addAll(ids); pickerRows.clear(); pickerRows.addAll(ids);
					cycleScroll = 0; rebuild();
				}, cx, top + 120, 70);
				Button remove = add(t("cycle.remove"), button -> { if (capture()) {
					ids.removeIf(checkedBlocks::contains); checkedBlocks.clear(); rebuild();
				} }, NpcControls.after(add), top + 120, 76);
				remove.active = !checkedBlocks.isEmpty();
				if (!toolList()) select(t("blockFilter." + key(entry.blockFilter)), button ->
						enumPicker("blockFilter", NpcDayCycle.Filter.values(),
								value -> cycleAction().blockFilter = value),
						NpcControls.after(remove), top + 120, 190);
				if (ids.isEmpty()) labels.add(new Label(cx, top + 164,
						toolList() ? "work.tools.empty" : "work.blocks.empty"));
				workList = NpcMappingList.items(font, cx + 24, top + 154, 340, 120, zoom, blockScroll, ids,
						this::workLabel, this::workIcon, () -> blockInput, id -> { if (capture()) {
							// Clicking toggles the check, because remove returns false when the id
							// was not checked.
							blockInput = id; if (!checkedBlocks.remove(id)) checkedBlocks.add(id); rebuild(); } },
						widget -> addRenderableWidget(widget));
				// Stores the scroll the list ends up with, so it is kept across rebuilds.
				blockScroll = workList.scroll;
				workList.checks(cx, checkedBlocks, id -> { if (capture()) {
					blockInput = id; if (!checkedBlocks.remove(id)) checkedBlocks.add(id); rebuild(); } },
						widget -> addRenderableWidget(widget));
			} else {
				inlineField("work.block_id", cx, top + 120, 76, 216, blockInput, 128, value -> blockInput = value.trim());
				add(t("add"), button -> { if (capture()) {
					String value = blockInput;
					// A leading "#" is stripped only for validation, so a tag such as
					// "#minecraft:logs" passes, while the stored value keeps the "#".
					if (Identifier.tryParse(value.startsWith("#") ? value.substring(1) : value) == null) {
						status = t("error.invalid").getString(); return;
					}
					// Duplicates and additions past 1024 are skipped, yet the value is still added
					// to pickerRows.
					if (!ids.contains(value) && ids.size() < 1024) ids.add(value);
					pickerRows.add(value); rebuild();
				} }, cx + 302, top + 120, 68);
				dropBrowser = new NpcItemBrowser(cx, top + 152, stack -> { if (!capture()) return;
					// Toggles membership. Adding is refused once the list holds 1024 ids.
					String id = workId(stack); blockInput = id; pickerRows.add(id); if (!ids.remove(id)
							&& ids.size() < 1024) ids.add(id); rebuild(); })
						.title(toolList() ? "work.choose_tool" : "work.choose_blocks").selectionOnly()
						.filter(stack -> toolList() || stack.getItem() instanceof BlockItem)
						.marked(stack -> ids.contains(workId(stack)));
				addRenderableWidget(dropBrowser.search);
				Button addMatching = add(t("work.add_matching"), button -> { if (capture()) {
					for (ItemStack stack : dropBrowser.matching()) {
						String id = workId(stack); if (ids.contains(id)) continue;
						// Stops at the cap. Items added before it stay.
						if (ids.size() >= 1024) { status = t("work.blocks.limit").getString(); break; }
						ids.add(id); pickerRows.add(id);
					} rebuild();
				} }, cx, top + 300, 210);
				add(t("work.done"), button -> { if (capture()) { workCatalog = toolList() ? "tool" : "blocks";
					rebuild(); } }, NpcControls.after(addMatching), top + 300, 90);
			}
			// Picker mode places these rows 18 lower than list mode.
			toggleGrid(cx, top + (pickingWork() ? 334 : 316), new ToggleSpec("work.correctTool",
					() -> entry.correctTool, () -> cycleAction().correctTool = !cycleAction().correctTool));
			toggleGrid(cx, top + (pickingWork() ? 366 : 348), new ToggleSpec("work.respectMobGriefing",
					() -> entry.respectMobGriefing, () -> { entry.respectMobGriefing = !entry.respectMobGriefing;
						rebuild(); }));
		} else if (entry.work == NpcDayCycle.Work.PATROL) {
			// At most 16 points. The new point is selected, and the scroll shows it as the last of
			// five rows. For example, with 8 points the index is 7 and the scroll is 3, so rows 3
			// to 7 are shown.
			add(t("patrol.add"), button -> { if (capture() && entry.patrol.size() < 16) {
				BlockPos pos = minecraft.player.blockPosition();
				var point = new NpcDayCycle.Point(); point.x = pos.getX(); point.y = pos.getY(); point.z = pos.getZ();
				cycleAction().patrol.add(point); patrolIndex = entry.patrol.size() - 1;
				patrolScroll = Math.max(0, patrolIndex - 4); rebuild();
			} }, cx, top + 82, 180);
			// Clamps the scroll into [0, size - 5], so 3 points give 0 and 9 points allow at most
			// 4.
			patrolScroll = Math.max(0, Math.min(patrolScroll, Math.max(0, entry.patrol.size() - 5)));
			// Five visible rows, 26 apart.
			for (int i = patrolScroll; i < Math.min(entry.patrol.size(), patrolScroll + 5); i++) {
				final int index = i; var point = entry.patrol.get(i); int rowY = top + 116 + (i - patrolScroll) * 26;
				addRenderableWidget(NpcControls.tab(cx, rowY, 280, Component.literal((i + 1) + ". " +
						point.position().toShortString()), () -> patrolIndex == index,
						button -> { if (capture()) { patrolIndex = index; rebuild(); } }));
				// Removes by the index captured at build time. The rebuild then re-clamps the
				// scroll and selection.
				add(t("cycle.remove"), button -> { if (capture()) { cycleAction().patrol.remove(index); rebuild(); } },
						cx + 294, rowY, 80);
			}
			if (!entry.patrol.isEmpty()) {
				// Re-clamps the selection after removals. This runs only when points exist, since
				// size - 1 would be -1.
				patrolIndex = Math.min(patrolIndex, entry.patrol.size() - 1);
				var point = entry.patrol.get(patrolIndex);
				coordinates("patrol", cx, top + 264, point.x, point.y, point.z, (axis, value) -> {
					// Reads patrolIndex when the edit happens, so the write goes to the currently
					// selected point.
					var target = cycleAction().patrol.get(patrolIndex);
					if (axis == 0) target.x = value; else if (axis == 1) target.y = value; else target.z = value;
				});
			}
			labels.add(new Label(cx, top + 308, "patrol.hint"));
		} else labels.add(new Label(cx, top + 100, "work.station.hint"));
	}
}
