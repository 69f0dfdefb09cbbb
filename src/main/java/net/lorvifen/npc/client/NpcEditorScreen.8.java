package net.lorvifen.npc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.lorvifen.npc.NpcActionFilter;
import net.lorvifen.npc.NpcCreateJobsController;
import net.lorvifen.npc.NpcDayCycle;
import net.lorvifen.npc.NpcKineticWorkController;
import net.lorvifen.npc.NpcMotion;
import net.lorvifen.npc.NpcTransferSettings;
import net.lorvifen.npc.NpcWorkSiteSettings;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class NpcEditorScreen extends Screen {
    private enum Category { ADDONS, IDENTITY, APPEARANCE, PART_SCALES, HITBOX, ANIMATION, INVENTORY, DROPS, MOVEMENT, COMBAT, STATS, RESIDENCE, DAY_CYCLE, DRM, RELATIONS, TACTICS, RESPAWN }
    /**
     * The three-argument form sets maxWidth to 0.
     */
    private record Label(int x, int y, String key, int maxWidth) { Label(int x, int y, String key) { this(x, y, key, 0); } }
    private record ToggleSpec(String key, BooleanSupplier value, Runnable action) {}
    private record CookingRecipeText(int x, int y, int width, Component text, ItemStack item) {}

    private final List<CookingRecipeText> cookingRecipeText = new ArrayList<>();
    private boolean inspectorActive;
    private int inspectorScroll;
    private int inspectorMax;
    private Object inspectorEntry;
    private NpcDayCycle.Work inspectorWork;
    /**
     * Identity-based sets, because Label is a record: two labels with the same position and key
     * are equal by value and would merge into one entry in an ordinary hash set.
     */
    private final Set<Label> inspectorLabels = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<AbstractWidget> inspectorWidgets = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean transferFilterPage;
    private boolean workPage;
    private Category category = Category.IDENTITY;
    /** Which catalogue the work picker lists: "blocks" or "tool". */
    private String workCatalog = "blocks";
    private final List<Label> labels = new ArrayList<>();
    // Vertical positions of the rules that separate a page into titled sections.
    private final List<Integer> sectionDividers = new ArrayList<>();
    private Object hover;
    private int logicalW = 960, logicalH = 540;
    private String createJobStatus = "create_job.status.idle";
    private boolean worldMobGriefing = true;
    private int coordinateEnd;

    /**
     * Builds the inspector for one day-cycle entry, picking its controls by work type and tracking
     * its widgets for scrolling. Each button calls capture() first and changes the entry or page
     * only when that returns true.
     */
    private void buildWorkAction(int x, NpcDayCycle.Entry e) {
        // A different entry or work type starts the inspector at the top again.
        if (inspectorEntry != e || inspectorWork != e.work) {
            inspectorEntry = e;
            inspectorWork = e.work;
            inspectorScroll = 0;
        }
        inspectorActive = true;
        // Record the child and label counts before building, so the loop at the end tags only what
        // this call adds.
        int first = children().size();
        int firstLabel = labels.size();
        // Every row is placed in scrolled coordinates, so a scroll of 40 puts the first row at 72,
        // above the viewport.
        int y = 112 - inspectorScroll;
        // The banner appears only when the world disables mob griefing, the entry obeys that rule,
        // and the work is MINE, FARM or LUMBER. Its button turns the obedience off for this entry.
        if (!worldMobGriefing && e.respectMobGriefing && (e.work == NpcDayCycle.Work.MINE
                || e.work == NpcDayCycle.Work.FARM || e.work == NpcDayCycle.Work.LUMBER)) {
            labels.add(new Label(x, y + 6, "cycle.blocked_griefing", 248));
            add(t("work.allow"), b -> {
                if (capture()) {
                    e.respectMobGriefing = false;
                    saveDraft();
                    rebuild();
                }
            }, x + 260, y, 114);
            y += 36;
        }
        // Cleared after the banner, so dividers from a previous build never carry over into this
        // layout.
        sectionDividers.clear();
        inlineField("cycle.action.name", x, y, 100, 156, e.name, 40, v -> e.name = v);
        // Chance takes at most 7 characters and is parsed as a double.
        field("greetings.chance", x + 282, y, 82, "" + e.chance, 7, v -> e.chance = Double.parseDouble(v));
        labels.add(new Label(x, y + 34, "activity"));
        scheduleActionControl(x + 100, y + 28, 154, e);
        sectionDividers.add(y + 56);
        y += 68;
        // Cooking and controller-driven jobs have no position, radius or work-site section.
        if (e.work != NpcDayCycle.Work.COOK && !NpcKineticWorkController.handles(e)
                && !NpcCreateJobsController.handles(e)) {
            // Absolute coordinates only make sense when the entry is not relative to the NPC.
            if (!e.relativeToNpc) {
                coordinates("cycle", x, y, e.x, e.y, e.z, (axis, v) -> {
                    if (axis == 0) {
                        e.x = v;
                    } else if (axis == 1) {
                        e.y = v;
                    } else {
                        e.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        locate(e);
                        rebuild();
                    }
                }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
                y += 28;
            }
            inlineField("cycle.radius", x, y, 100, 48, "" + e.radius, 2, v -> e.radius = Integer.parseInt(v));
            centerChoice(x + 174, y, e);
            y += 28;
            sectionDividers.add(y - 6);
            labels.add(new Label(x, y + 6, "work_site.title"));
            y += 28;
            labels.add(new Label(x, y + 6, "work_site.origin"));
            select(t("work_site.origin." + key(e.workSite.origin)),
                    b -> enumPicker("work_site.origin", NpcWorkSiteSettings.Origin.values(), v -> {
                e.workSite.origin = v;
                // Switching to CUSTOM seeds the point and dimension from the player, so the fields
                // below start with a real location.
                if (v == NpcWorkSiteSettings.Origin.CUSTOM) {
                    BlockPos pos = minecraft.player.blockPosition();
                    e.workSite.point.x = pos.getX();
                    e.workSite.point.y = pos.getY();
                    e.workSite.point.z = pos.getZ();
                    e.workSite.dimension = minecraft.level.dimension().identifier().toString();
                }
            }), x + 120, y, Math.max(120, font.width(t("work_site.origin." + key(e.workSite.origin))) + 22));
            y += 30;
            if (e.workSite.origin == NpcWorkSiteSettings.Origin.CUSTOM) {
                coordinates("work_site", x, y, e.workSite.point.x, e.workSite.point.y, e.workSite.point.z,
                        (axis, v) -> {
                    if (axis == 0) {
                        e.workSite.point.x = v;
                    } else if (axis == 1) {
                        e.workSite.point.y = v;
                    } else {
                        e.workSite.point.z = v;
                    }
                });
                add(t("cycle.here"), b -> {
                    if (capture()) {
                        BlockPos pos = minecraft.player.blockPosition();
                        e.workSite.point.x = pos.getX();
                        e.workSite.point.y = pos.getY();
                        e.workSite.point.z = pos.getZ();
                        e.workSite.dimension = minecraft.level.dimension().identifier().toString();
                        rebuild();
                    }
                }, coordinateEnd, y, logicalW - 28 - coordinateEnd);
                y += 40;
                field("work_site.dimension", x, y, 300, e.workSite.dimension, 128, v -> e.workSite.dimension = v);
                y += 36;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work_site.return", () -> e.workSite.returnToStart,
                    () -> e.workSite.returnToStart = !e.workSite.returnToStart));
            // The hover area covers the 30 units above y, which is the toggle row just added.
            DrmClientBridge.hoverAdd(hover, x, y - 30, 380, 30, t("help.work_site.origin").getString());
            y += 10;
        }
        sectionDividers.add(y - 6);
        labels.add(new Label(x, y + 6, "job.settings"));
        y += 28;
        // Create jobs are tested before kinetic work and cooking, so an entry claimed by both
        // controllers gets the Create form.
        if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcCreateJobsController.handles(e)) {
            y = new NpcCreateJobForm(this, font, b -> addRenderableWidget(b), this::createJobField,
                    (text, xx, yy, width) -> cookingText(xx, yy, width, text), this::capture, this::rebuild)
                    .build(x, y, Math.max(180, logicalW - x - 40), e, createJobStatus);
        } else if (NpcKineticWorkController.handles(e)) {
            y = buildKinetics(x, y, e);
        } else if (e.work == NpcDayCycle.Work.COOK) {
            y = buildCooking(x, y, e);
        } else if (NpcNatureWorkSettings.handles(e.work.name())) {
            int available = Math.max(180, logicalW - x - 40);
            // Any nature work other than BEEKEEPER gets the fishing hint and the wait fields.
            String hint = e.work == NpcDayCycle.Work.BEEKEEPER ? "nature.bee.hint" : "nature.fish.hint";
            labels.add(new Label(x, y + 4, hint, available));
            y += NpcLabelUi.height(font, t(hint), available) + 14;
            if (e.work == NpcDayCycle.Work.BEEKEEPER) {
                labels.add(new Label(x, y + 5, "nature.product"));
                y += 18;
                select(t("nature.product." + key(e.nature.honeyProduct)),
                        b -> enumDropdown(b, "nature.product", NpcNatureWorkSettings.HoneyProduct.values(),
                        e.nature.honeyProduct, v -> e.nature.honeyProduct = v), x, y,
                        Math.max(180, font.width(t("nature.product.honey_bottle")) + 32));
                y += 30;
                y = toggleGrid(x, y,
                        new ToggleSpec("nature.require_smoke", () -> e.nature.requireSmoke,
                        () -> e.nature.requireSmoke = !e.nature.requireSmoke));
                y = toggleGrid(x, y,
                        new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> e.respectMobGriefing = !e.respectMobGriefing));
            } else {
                inlineField("nature.wait_min", x, y, 230, 80, "" + e.nature.fishingMinTicks, 5,
                        v -> e.nature.fishingMinTicks = Integer.parseInt(v));
                y += 30;
                inlineField("nature.wait_max", x, y, 230, 80, "" + e.nature.fishingMaxTicks, 5,
                        v -> e.nature.fishingMaxTicks = Integer.parseInt(v));
                y += 30;
            }
            inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                    v -> e.job.interval = Integer.parseInt(v));
            y += 30;
            y = inlineDelivery(x, y, e);
        } else if (e.work != NpcDayCycle.Work.MINE && e.work != NpcDayCycle.Work.LUMBER) {
            if (e.work == NpcDayCycle.Work.HUNT) {
                labels.add(new Label(x, y + 6, "hunt.targets"));
                addFind(t("hunt.targets"), b -> {
                    if (capture()) {
                        // The picker's result is copied into a new list rather than kept as given.
                        minecraft.gui.setScreen(new NpcHuntTargetsScreen(this, e.job.huntTargets,
                                ids -> e.job.huntTargets = new ArrayList<>(ids)));
                    }
                }, x + font.width(t("hunt.targets")) + 10, y, 24);
                y += 32;
                Component hint = t("hunt.help");
                labels.add(new Label(x, y + 6, "hunt.help", Math.max(180, logicalW - x - 40)));
                int size = font.split(hint, Math.max(180, logicalW - x - 40)).size();
                // The help text reserves at least 40 units. Three wrapped lines at a line height
                // of 9 need 3 * 9 + 18 = 45.
                y += Math.max(40, size * font.lineHeight + 18);
            } else if (e.work == NpcDayCycle.Work.FARM) {
                labels.add(new Label(x, y + 6, "job.crop"));
                // The namespace is dropped, so "minecraft:wheat" becomes "job.crop.wheat". With no
                // colon, indexOf gives -1 and the whole id is kept.
                select(t("job.crop." + e.job.crop.substring(e.job.crop.indexOf(':') + 1)), b -> cropPicker(e), x + 100,
                        y, 154);
                y += 28;
                y = toggleGrid(x, y, new ToggleSpec("job.till", () -> e.job.till, () -> e.job.till = !e.job.till),
                        new ToggleSpec("job.plant", () -> e.job.plant, () -> e.job.plant = !e.job.plant),
                        new ToggleSpec("job.harvest", () -> e.job.harvest, () -> e.job.harvest = !e.job.harvest),
                        new ToggleSpec("job.replant", () -> e.job.replant, () -> e.job.replant = !e.job.replant));
                inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                        v -> e.job.interval = Integer.parseInt(v));
                y += 28;
                y = toggleGrid(x, y,
                        new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                        () -> e.respectMobGriefing = !e.respectMobGriefing));
                y = inlineDelivery(x, y, e);
            } else if (e.work != NpcDayCycle.Work.GATHER && e.work != NpcDayCycle.Work.HAUL) {
                if (e.work == NpcDayCycle.Work.PATROL) {
                    add(t("patrol.add"), b -> {
                        // The patrol holds at most 16 points, and further clicks do nothing.
                        if (capture() && e.patrol.size() < 16) {
                            BlockPos pos = minecraft.player.blockPosition();
                            NpcDayCycle.Point added = new NpcDayCycle.Point();
                            added.x = pos.getX();
                            added.y = pos.getY();
                            added.z = pos.getZ();
                            e.patrol.add(added);
                            rebuild();
                        }
                    }, x, y, 180);
                    y += 28;
                    for (int i = 0; i < e.patrol.size(); i++) {
                        // The index is captured per row. Removing a point shifts the later ones,
                        // and rebuild() recreates the buttons with fresh indices.
                        int index = i;
                        NpcDayCycle.Point point = e.patrol.get(i);
                        coordinates("patrol." + i, x, y, point.x, point.y, point.z, (axis, v) -> {
                            if (axis == 0) {
                                point.x = v;
                            } else if (axis == 1) {
                                point.y = v;
                            } else {
                                point.z = v;
                            }
                        });
                        add(t("cycle.remove"), b -> {
                            if (capture()) {
                                e.patrol.remove(index);
                                rebuild();
                            }
                        }, coordinateEnd, y, 76);
                        y += 28;
                    }
                }
            } else {
                Button itemFilter = select(t("filter." + key(e.transfer.filter.mode)),
                        b -> enumPicker("filter", NpcActionFilter.Mode.values(), v -> e.transfer.filter.mode = v), x, y,
                        190);
                add(t("transfer.choose"), b -> {
                    if (capture()) {
                        transferFilterPage = true;
                        rebuild();
                    }
                }, NpcControls.after(itemFilter), y, 174);
                y += 28;
                inlineField("transfer.count", x, y, 190, 64, "" + e.transfer.count, 4,
                        v -> e.transfer.count = Integer.parseInt(v));
                y += 28;
                // Only HAUL has a kinds limit and a delivery section.
                if (e.work == NpcDayCycle.Work.HAUL) {
                    inlineField("transfer.kinds", x, y, 190, 64, "" + e.transfer.kinds, 2,
                            v -> e.transfer.kinds = Integer.parseInt(v));
                    y += 28;
                }
                inlineField("transfer.interval", x, y, 190, 64, "" + e.transfer.interval, 4,
                        v -> e.transfer.interval = Integer.parseInt(v));
                y += 28;
                select(t("amount." + key(e.transfer.amount)),
                        b -> enumPicker("amount", NpcTransferSettings.Amount.values(), v -> e.transfer.amount = v), x,
                        y, 200);
                y += 28;
                select(t("hand." + key(e.transfer.hand)),
                        b -> enumPicker("hand", NpcTransferSettings.Hand.values(), v -> e.transfer.hand = v), x, y, 160);
                y += 28;
                if (e.work == NpcDayCycle.Work.HAUL) {
                    y = inlineDelivery(x, y, e);
                }
            }
        } else {
            // LUMBER with no chosen blocks shows the all-logs label instead of the filter mode.
            Button filter = select(e.work == NpcDayCycle.Work.LUMBER && e.blocks.isEmpty() ? t("work.all_logs")
                    : t("blockFilter." + key(e.blockFilter)),
                    b -> enumPicker("blockFilter", NpcDayCycle.Filter.values(), v -> e.blockFilter = v), x, y, 190);
            // The chosen-block count is part of the button text, so it only updates on rebuild.
            Button blocks = add(t("work.choose_blocks").copy().append(" (" + e.blocks.size() + ")"), b -> {
                if (capture()) {
                    workPage = true;
                    workCatalog = "blocks";
                    rebuild();
                }
            }, NpcControls.after(filter), y, 100);
            add(t("work.choose_tool"), b -> {
                if (capture()) {
                    workPage = true;
                    workCatalog = "tool";
                    rebuild();
                }
            }, NpcControls.after(blocks), y, 78);
            y += 28;
            if (e.work == NpcDayCycle.Work.MINE) {
                inlineField("work.miningHeight", x, y, 190, 48, "" + e.miningHeight, 1,
                        v -> e.miningHeight = Integer.parseInt(v));
                DrmClientBridge.hoverAdd(hover, x, y, 248, 20, t("help.work.miningHeight").getString());
                y += 28;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work.correctTool", () -> e.correctTool, () -> e.correctTool = !e.correctTool));
            if (e.work == NpcDayCycle.Work.LUMBER) {
                inlineField("job.interval", x, y, 190, 64, "" + e.job.interval, 4,
                        v -> e.job.interval = Integer.parseInt(v));
                y += 28;
            }
            y = toggleGrid(x, y,
                    new ToggleSpec("work.pickupDrops", () -> e.pickupDrops, () -> e.pickupDrops = !e.pickupDrops));
            y = toggleGrid(x, y,
                    new ToggleSpec("work.respectMobGriefing", () -> e.respectMobGriefing,
                    () -> e.respectMobGriefing = !e.respectMobGriefing));
            if (e.work == NpcDayCycle.Work.LUMBER) {
                // The hover area reaches 76 units up, over the toggle rows added above.
                DrmClientBridge.hoverAdd(hover, x, y - 76, 374, 76, t("job.lumber.hint").getString());
                y = inlineDelivery(x, y, e);
            }
        }
        sectionDividers.add(y + 2);
        y += 14;
        y = toggleGrid(x, y,
                new ToggleSpec("cycle.pause", () -> e.pauseForInteraction,
                () -> e.pauseForInteraction = !e.pauseForInteraction));
        labels.add(new Label(x, y + 6, "cycle.pose"));
        // An empty pose means inherit. An id with no matching motion is shown as the raw id.
        NpcMotion pose = NpcGlobalClient.settings.motions.get(e.pose);
        select(e.pose.isEmpty() ? t("global.inherit")
                : pose == null ? Component.literal(e.pose) : NpcPoseName.label(pose), this::cyclePosePicker, x + 100, y,
                180);
        y += 28;
        // Adding inspectorScroll back gives the unscrolled bottom of the content, and logicalH -
        // 52 is the bottom of the viewport. For example, logicalH 540, scroll 40 and a final y of
        // 560 give 600 - 488 = 112. Short content clamps to 0.
        inspectorMax = Math.max(0, y + inspectorScroll - (logicalH - 52));
        // Labels added by this build become inspector labels, in line with the widgets below.
        inspectorLabels.addAll(labels.subList(firstLabel, labels.size()));
        // Only widgets lying fully inside the inspector viewport are shown.
        for (int i = first; i < children().size(); i++) {
            if (children().get(i) instanceof AbstractWidget widget) {
                inspectorWidgets.add(widget);
                // The viewport runs from 96 to logicalH - 52 (488 at the default 540). A widget
                // that is even partly outside it is hidden rather than clipped.
                widget.visible = widget.getY() >= 96 && widget.getY() + widget.getHeight() <= logicalH - 52;
            }
        }
    }

    void cookingRequest(String action, String data) {
        send(action, data);
    }

    void cookingRecipesChanged() {
        // Recipe data only triggers a rebuild while the day-cycle page is open and capture()
        // succeeds.
        if (category == Category.DAY_CYCLE && capture()) {
            rebuild();
        }
    }

    private void cookingRecipePicker(NpcDayCycle.Entry entry) {
        if (!capture()) {
            return;
        }
        // The id and definition are stored together, so a later change to the recipe can be
        // detected against the saved definition.
        minecraft.gui.setScreen(new NpcCookingRecipeScreen(this, entry.cooking.recipe, detail -> {
            entry.cooking.recipe = detail.id;
            entry.cooking.definition = detail.definition;
        }));
    }

    private int cookingText(int x, int y, int width, Component value) {
        return cookingText(x, y, width, value, ItemStack.EMPTY);
    }

    private int cookingText(int x, int y, int width, Component value, ItemStack item) {
        int h = NpcCookingItemUi.height(font, value, width, item);
        cookingRecipeText.add(new CookingRecipeText(x, y, width, value, item));
        // Returns the next y: the text height plus a 12-unit gap.
        return y + h + 12;
    }

    private int cookingRecipeFields(int x, int y, NpcDayCycle.Entry entry) {
        int available = Math.max(180, logicalW - x - 40);
        sectionDividers.add(y - 4);
        labels.add(new Label(x, y + 6, "cook.recipe"));
        Button find = addFind(t("cook.choose_recipe"), b -> cookingRecipePicker(entry),
                x + font.width(t("cook.recipe")) + 12, y, 24);
        // Clear is offered only for a set recipe, and it resets the definition too, so no stale
        // change warning remains.
        if (!entry.cooking.recipe.isEmpty()) {
            add(t("clear"), b -> {
                if (capture()) {
                    entry.cooking.recipe = "";
                    entry.cooking.definition = "";
                    rebuild();
                }
            }, NpcControls.after(find), y, 70);
        }
        y += 30;
        // The checks run in order: no recipe, still loading (null detail), then an error reported
        // by the detail.
        if (entry.cooking.recipe.isEmpty()) {
            return cookingText(x, y, available, t("cook.recipe_required"));
        }
        NpcCookingRecipeView.Detail detail = NpcCookingRecipeClient.detail(this, entry.cooking.recipe);
        if (detail == null) {
            return cookingText(x, y, available, t("loading"));
        }
        if (!detail.error.isEmpty()) {
            return cookingText(x, y, available, t("cook.status." + detail.error));
        }
        y = cookingText(x, y, available,
                NpcCookingRecipeClient.name(detail.result).copy().append(" \u00d7 " + detail.count),
                NpcCookingRecipeClient.stack(detail.result));
        y = cookingText(x, y, available,
                Component.translatable("lorvifen_npc.cook.uses_block", t("cook.kind." + detail.kind)));
        // A definition that differs from the one saved with the entry means the recipe changed
        // since it was picked.
        if (!detail.definition.equals(entry.cooking.definition)) {
            y = cookingText(x, y, available, t("cook.status.recipe_changed"));
        }
        if (detail.containers > 0) {
            y = cookingText(x, y, available,
                    Component.translatable("lorvifen_npc.cook.serving",
                    NpcCookingRecipeClient.name(detail.container), detail.containers),
                    NpcCookingRecipeClient.stack(detail.container));
        }
        for (NpcCookingRecipeView.Ingredient group : detail.ingredients) {
            y = cookingText(x, y, available,
                    Component.translatable("lorvifen_npc.cook.ingredient_count", group.count));
            for (int i = 0; i < group.examples.size(); i++) {
                String item = group.examples.get(i);
                y = cookingText(x, y, available,
                        Component.literal(i == 0 ? "" : "/ ").append(NpcCookingRecipeClient.name(item)),
                        NpcCookingRecipeClient.stack(item));
            }
            // The variant count is shown only when more items match than are listed as examples.
            if (group.total > group.examples.size()) {
                y = cookingText(x, y, available,
                        Component.translatable("lorvifen_npc.cook.show_variants", group.total));
            }
        }
        return y;
    }
}
