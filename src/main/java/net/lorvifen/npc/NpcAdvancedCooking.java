/*
 * Runs one NPC through an advanced cooking job at a single station. A per-station claim in
 * NpcCookingClaims records who owns the station and how far the batch has got. Each tick() checks
 * the station block and the recipe, then adopts, clears or creates the claim. It moves at most one
 * ingredient, tool or fuel item per call from the source container, and collects finished items
 * into the output container. It then hands the station to NpcCookingDevices, passing itself in.
 * The only instance state is the action timer of at(), which reset() clears.
 */
package net.lorvifen.npc;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.lorvifen.npc.core.NpcCookingOperations;
import net.lorvifen.npc.core.NpcCookingPlanner;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;

final class NpcAdvancedCooking {
    private final NpcCookingTask parent;
    /**
     * Together with delayUntil, this is the timer of at(): the key names the action and station
     * position being waited on. An empty key means no wait is running.
     */
    private String delayKey = "";
    private long delayUntil;

    NpcAdvancedCooking(NpcCookingTask parent) {
        this.parent = parent;
    }

    void reset() {
        delayKey = "";
        delayUntil = 0;
    }

    /**
     * Output goes to the point stored in the claim when it has one, and otherwise to the entry's
     * current output point, so a claim keeps delivering where it started.
     */
    boolean cargo(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingClaims.Claim c, ItemStack stack) {
        return parent.addCargo(npc, e, stack, c.output.set ? c.output : e.cooking.output);
    }

    void pause(LorvifenNpcEntity npc, String code) {
        parent.stop(npc, code);
    }

    static BlockPos pos(NpcCookingSettings.Point p) {
        return new BlockPos(p.x, p.y, p.z);
    }

    static String block(ServerLevel level, BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
    }

    /**
     * Returns the station name for the recipe kind, or an empty string when the block at p can't
     * serve it. tick() and recover() treat the empty string as a changed or missing station. A
     * pizza worktop needs air or a farmerspizzeria block, with no block entity, standing on a
     * block whose top face is sturdy.
     */
    static String station(ServerLevel level, BlockPos p, String kind) {
        String id = block(level, p);
        return switch (kind) {
            case "cut" -> id.equals("farmersdelight:cutting_board") ? "cutting_board" : "";
            case "smoke" -> id.equals("minecraft:smoker") ? "smoker" : "";
            case "bake" -> id.equals("minecraft:furnace") ? "furnace" : "";
            case "pizza" -> NpcCookingWorkflows.pizzaReady()
                    && (level.getBlockState(p).isAir() || id.startsWith("farmerspizzeria:"))
                    && level.getBlockEntity(p) == null
                    && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                    ? "pizza_worktop"
                    : "";
            case "cheese" -> NpcCookingWorkflows.cheeseReady() && NpcCookingOperations.cheeseFamily(id)
                    ? "cheese_mold"
                    : "";
            default -> "";
        };
    }

    static boolean empty(ServerLevel level, BlockPos p, String kind) {
        try {
            return switch (kind) {
                case "cut" -> ((ItemStack) NpcCookingRecipes.call(level.getBlockEntity(p), "getStoredItem"))
                        .isEmpty();
                // Only input slot 0 and result slot 2 count here, so fuel in slot 1 may stay;
                // tick() tops up fuel separately.
                case "smoke", "bake" -> level.getBlockEntity(p) instanceof Container c
                        && c.getItem(0).isEmpty()
                        && c.getItem(2).isEmpty();
                case "pizza" -> level.getBlockState(p).isAir();
                case "cheese" -> block(level, p).equals("frenchdelight:round_cheese_mold");
                default -> false;
            };
        } catch (ReflectiveOperationException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Walks to p, plays the action pose, and returns true once the NPC has stayed there for ticks
     * game ticks; a new action or position restarts the wait. For example, if first called at game
     * time 100 with ticks 40, it sets delayUntil to 140 and returns false through 139. At 140 it
     * returns true and clears the timer. Losing the approach also clears the timer, so the wait
     * starts over on arrival.
     */
    boolean at(LorvifenNpcEntity npc, BlockPos p, String action, ItemStack shown, int ticks) {
        if (!parent.approach(npc, p)) {
            reset();
            return false;
        }
        NpcCookingTools.pose(npc, action, shown, npc.dayEntryInternal() == null
                ? 20
                : npc.dayEntryInternal().job.interval);
        String key = action + ":" + p.asLong();
        if (!key.equals(delayKey)) {
            delayKey = key;
            delayUntil = npc.level().getGameTime() + ticks;
        }
        if (npc.level().getGameTime() < delayUntil) {
            return false;
        }
        reset();
        return true;
    }

    void fail(LorvifenNpcEntity npc, NpcCookingClaims.Claim c, String code) {
        NpcCookingClaims.get((ServerLevel) npc.level()).fault(c, code, false);
        parent.stop(npc, code);
    }

    int slot(LorvifenNpcEntity npc, Ingredient ingredient) {
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (ingredient.test(npc.inventory().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true only when a matching item is already carried. Otherwise it moves at most one
     * matching item from the source container and still returns false, so the caller retries next
     * tick and then finds the item. A missing source, a full inventory or no match stops the job.
     */
    boolean obtain(LorvifenNpcEntity npc, NpcDayCycle.Entry e, Ingredient wanted) {
        if (slot(npc, wanted) >= 0) {
            return true;
        }
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = pos(e.cooking.source);
        NpcContainerAccess.Access source = NpcContainerAccess.find(level, p, npc);
        if (source == null) {
            parent.stop(npc, "ingredients");
            return false;
        }
        for (int i = 0; i < source.size() && i < 512; i++) {
            ItemStack offered = source.preview(i, 1);
            if (!offered.isEmpty() && wanted.test(offered)) {
                // Inventory room is checked before presenting, so a full inventory stops the job
                // before any item leaves the source.
                if (NpcJobInventory.plan(npc, java.util.List.of(offered), null) == null) {
                    parent.stop(npc, "inventory_full");
                    return false;
                }
                if (!parent.present(npc, p, "cook_take", offered, e.job.interval, true, "advanced_source_" + i)) {
                    return false;
                }
                ItemStack taken = source.extract(i, 1);
                if (taken.isEmpty()) {
                    return false;
                }
                // The plan is rebuilt from the stack actually extracted. If that stack no longer
                // fits, it goes back into the same slot, and a partial reinsert throws
                // IllegalStateException.
                List<ItemStack> plan = NpcJobInventory.plan(npc, List.of(taken), null);
                if (plan != null) {
                    NpcJobInventory.commit(npc, plan);
                } else if (source.insert(i, taken) != taken.getCount()) {
                    throw new IllegalStateException("Native source changed during extraction");
                }
                return false;
            }
        }
        parent.stop(npc, "ingredients");
        return false;
    }

    /**
     * Checks whether the carried items cover one of each recipe row at once, with each carried
     * item serving at most one row. On success it records in c.inputs a one-count copy of the item
     * chosen for each row, and returns true. Otherwise it returns false.
     */
    boolean ingredients(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) {
        int rows = r.ingredients().size();
        int size = npc.inventorySlots();
        boolean[][] accepts = new boolean[rows][size];
        int[] counts = new int[size];
        int[] need = new int[rows];
        Arrays.fill(need, 1);
        for (int i = 0; i < size; i++) {
            counts[i] = npc.inventory().getItem(i).getCount();
        }
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < size; i++) {
                accepts[row][i] = r.ingredients().get(row).test(npc.inventory().getItem(i));
            }
        }
        int[][] allocation = NpcCookingPlanner.allocate(accepts, need, counts);
        if (allocation == null) {
            // Greedy pass in row order over a copy of the counts. If two rows both accept only
            // slot 3, which holds one item, row 0 takes it and row 1 finds none, so row 1's
            // ingredient is fetched. If the greedy pass fills every row, nothing is fetched.
            int[] available = counts.clone();
            for (int row = 0; row < rows; row++) {
                int found = -1;
                for (int i = 0; i < size; i++) {
                    if (available[i] > 0 && accepts[row][i]) {
                        found = i;
                        available[i]--;
                        break;
                    }
                }
                if (found < 0) {
                    obtainMissing(npc, e, r.ingredients().get(row));
                    return false;
                }
            }
            return false;
        }
        for (int row = 0; row < rows; row++) {
            for (int i = 0; i < size; i++) {
                if (allocation[row][i] > 0) {
                    c.inputs.set(
                            row,
                            NpcStackData.encode(
                                    npc.inventory().getItem(i).copyWithCount(1), npc.registryAccess()));
                    break;
                }
            }
        }
        return true;
    }

    private void obtainMissing(LorvifenNpcEntity npc, NpcDayCycle.Entry e, Ingredient wanted) {
        NpcContainerAccess.Access source = NpcContainerAccess.find((ServerLevel) npc.level(), pos(e.cooking.source), npc);
        if (source == null) {
            parent.stop(npc, "ingredients");
            return;
        }
        for (int i = 0; i < source.size() && i < 512; i++) {
            ItemStack preview = source.preview(i, 1);
            if (!preview.isEmpty() && wanted.test(preview)) {
                if (NpcJobInventory.plan(npc, java.util.List.of(preview), null) == null) {
                    parent.stop(npc, "inventory_full");
                    return;
                }
                if (!parent.present(npc, pos(e.cooking.source), "cook_take", preview,
                        e.job.interval, true, "advanced_material_" + i)) {
                    return;
                }
                ItemStack taken = source.extract(i, 1);
                if (taken.isEmpty()) {
                    return;
                }
                List<ItemStack> plan = NpcJobInventory.plan(npc, List.of(taken), null);
                if (plan != null) {
                    NpcJobInventory.commit(npc, plan);
                } else if (source.insert(i, taken) != taken.getCount()) {
                    throw new IllegalStateException("Native source changed during extraction");
                }
                return;
            }
        }
        parent.stop(npc, "ingredients");
    }

    ItemStack input(LorvifenNpcEntity npc, NpcCookingClaims.Claim c, int row) {
        return NpcStackData.decode(c.inputs.get(row), npc.registryAccess());
    }

    int inputSlot(LorvifenNpcEntity npc, NpcCookingClaims.Claim c, int row) {
        ItemStack expected = input(npc, c, row);
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (ItemStack.isSameItemSameComponents(expected, npc.inventory().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles at most one dropped item per call: the first live item entity within three blocks of
     * the station that NpcCookingOutputs assigns to this claim. It returns true whenever it acted
     * or stopped the job, so tick() does nothing else that tick. An item whose type is not among
     * the workflow results faults the claim. The entity is discarded only after its whole stack is
     * stored.
     */
    boolean collect(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingRecipes.Recipe r, NpcCookingClaims.Claim c) {
        ServerLevel level = (ServerLevel) npc.level();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos(e.cooking.station)).inflate(3))) {
            if (item.isAlive() && NpcCookingOutputs.own(npc, item, c)) {
                ItemStack stack = item.getItem();
                if (r.workflow().results().stream().noneMatch(s -> s.getItem() == stack.getItem())) {
                    fail(npc, c, "output_changed");
                    return true;
                }
                if (!parent.present(npc, item.blockPosition(), "cook_take", stack,
                        e.job.interval, false, "advanced_output_" + item.getUUID())) {
                    return true;
                }
                int count = stack.getCount();
                if (cargo(npc, e, c, stack.copy())) {
                    c.collected += count;
                    item.discard();
                    npc.inventoryChanged();
                    NpcCookingClaims.get(level).changed();
                } else {
                    parent.stop(npc, "inventory_full");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The order of steps matters. Station and recipe checks run before any claim is touched, and
     * the claim is settled before output is collected. Output is collected before completion is
     * judged. Ingredients, tool and fuel are all gathered before the phase turns to WAIT and the
     * device logic runs.
     */
    void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingRecipes.Recipe r) throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = pos(e.cooking.station);
        NpcCookingClaims store = NpcCookingClaims.get(level);
        NpcCookingClaims.Claim c = store.at(p, level.getGameTime());
        String kind = station(level, p, r.kind());
        boolean owned = c != null && c.owner.equals(npc.getUUID().toString()) && c.job.equals(e.workSite.id);
        if (kind.isEmpty()) {
            if (owned) {
                store.fault(c, "station_changed", true);
            }
            parent.stop(npc, "station_changed");
            return;
        }
        if (!r.definition().equals(e.cooking.definition)) {
            parent.stop(npc, "recipe_changed");
            return;
        }
        // Drops a claim this NPC left under another job, once the station is empty and the claim
        // is either detached in FAULT or, by releasedContents, owes nothing more.
        if (c != null && !owned && c.owner.equals(npc.getUUID().toString()) && empty(level, p, r.kind())
                && ((c.detached && c.phase.equals("FAULT"))
                || NpcCookingOperations.releasedContents(c.loaded, c.produced, c.total, c.collected))) {
            store.remove(p);
            c = null;
        }
        if (c != null && !owned && NpcCookingClaims.busy(c)) {
            parent.stop(npc, "station_busy");
            return;
        }
        if (owned && (!r.id().equals(c.recipe) || !r.definition().equals(c.definition))) {
            store.fault(c, "recipe_changed", false);
        }
        // A faulted claim holds the NPC on its fault code until the station is empty. The claim is
        // then discarded and a fresh one is created below.
        if (owned && c.phase.equals("FAULT")) {
            if (!empty(level, p, r.kind())) {
                parent.stop(npc, c.fault);
                return;
            }
            store.remove(p);
            c = null;
            owned = false;
        }
        if (!owned) {
            if (!empty(level, p, r.kind())) {
                parent.stop(npc, "station_busy");
                return;
            }
            c = new NpcCookingClaims.Claim();
            c.owner = npc.getUUID().toString();
            c.job = e.workSite.id;
            c.recipe = r.id();
            c.kind = kind;
            c.result = NpcStackData.encode(r.result().copyWithCount(1), npc.registryAccess());
            c.definition = r.definition();
            c.batch = UUID.randomUUID().toString();
            c.batches = e.cooking.batch;
            c.expires = level.getGameTime() + NpcDayCyclePolicy.DAY_TICKS;
            c.progress = level.getGameTime();
            // The Gson round trip gives the claim its own Point objects, so later edits to the
            // entry's points don't move a running claim.
            c.source = NpcSettings.GSON.fromJson(
                    NpcSettings.GSON.toJson(e.cooking.source), NpcCookingSettings.Point.class);
            c.output = NpcSettings.GSON.fromJson(
                    NpcSettings.GSON.toJson(e.cooking.output), NpcCookingSettings.Point.class);
            if (!store.reserve(p, c, level.getGameTime())) {
                parent.stop(npc, "station_busy");
                return;
            }
        }
        c.expires = level.getGameTime() + NpcDayCyclePolicy.DAY_TICKS;
        if (collect(npc, e, r, c)) {
            return;
        }
        // All units are done and every produced item is collected. With repeat off, the claim is
        // kept and the status is complete. With repeat on, the claim is removed so the next tick
        // starts a new one.
        if (c.unitDone >= c.batches && c.collected >= c.total) {
            NpcCookingTools.clear(npc);
            npc.getNavigation().stop();
            npc.activity("");
            if (!e.cooking.repeat) {
                npc.cookingStatus("complete");
                return;
            }
            store.remove(p);
            return;
        }
        // The current unit's output is fully collected, so it is counted as done and the per-unit
        // fields are reset. For example, with batches 3, after the second unit unitDone becomes 2
        // and the phase returns to FILL; after the third it becomes WAIT.
        if (c.unitReady && c.collected >= c.total) {
            c.unitDone++;
            c.unitReady = false;
            c.stage = 0;
            c.loaded = 0;
            c.expectedBlock = "";
            c.phase = c.unitDone >= c.batches ? "WAIT" : "FILL";
            Collections.fill(c.inputs, "");
            store.changed();
            return;
        }
        if (c.unitReady) {
            // The output is ready but not fully collected. The claim faults once no progress has
            // been recorded for longer than stallTicks of the recipe time.
            if (level.getGameTime() - c.progress > NpcCookingRecipeView.stallTicks(r.time())) {
                fail(npc, c, "output_changed");
            }
            return;
        }
        if (c.phase.equals("FILL")) {
            if (!ingredients(npc, e, r, c)) {
                return;
            }
            // The tool and fuel are fetched only after the ingredients are settled. Each obtain()
            // moves at most one item, so this stage can span several ticks.
            if (r.workflow() != null && !r.workflow().tool().isEmpty() && !obtain(npc, e, r.workflow().tool())) {
                return;
            }
            if ((r.kind().equals("smoke") || r.kind().equals("bake"))
                    && level.getBlockEntity(p) instanceof Container oven
                    && oven.getItem(1).isEmpty()
                    && !obtain(npc, e, Ingredient.of(Items.COAL, Items.CHARCOAL))) {
                return;
            }
            c.phase = "WAIT";
            c.progress = level.getGameTime();
            store.changed();
        }
        npc.cookingStatus("cooking");
        npc.workBlocked("");
        NpcCookingDevices.tick(this, npc, e, r, c);
    }

    /**
     * Reports what blocks a fresh start at the station, checked in order: a wrong block gives
     * setup, leftover contents give clear_station, and another owner or job gives station_busy.
     * When it returns ready, it has also removed this NPC's own claim for the job.
     */
    static String recover(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingRecipes.Recipe r) {
        ServerLevel level = (ServerLevel) npc.level();
        BlockPos p = pos(e.cooking.station);
        if (station(level, p, r.kind()).isEmpty()) {
            return "setup";
        }
        if (!empty(level, p, r.kind())) {
            return "clear_station";
        }
        NpcCookingClaims store = NpcCookingClaims.get(level);
        NpcCookingClaims.Claim c = store.at(p, level.getGameTime());
        if (c != null && (!c.owner.equals(npc.getUUID().toString()) || !c.job.equals(e.workSite.id))) {
            return "station_busy";
        }
        if (c != null) {
            store.remove(p);
        }
        return "ready";
    }
}
