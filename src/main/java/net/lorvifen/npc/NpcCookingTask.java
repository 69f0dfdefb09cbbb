/*
 * Runs an NPC's cooking job in small steps, one step per tick call. Each call first delivers
 * reserved work cargo or queued cooking deliveries. It then checks the configured source, station
 * and output points and the station's claim. With an owned claim it collects output, fills inputs
 * or waits for cooking; otherwise it scans ingredients, plans batches and reserves the station
 * with a new claim. Plan state (stock catalog, fetch queue, chosen recipe, batch count, cursors)
 * persists between ticks so that scans and refills can span several ticks within the search
 * budget, and clearPlan discards it whenever a check fails. Each physical step waits in present
 * for a fixed delay at its target, and each item move runs inside an NpcCookingWork.Effect that
 * must report ready before anything moves and is finished with the moved count.
 */
package net.lorvifen.npc;

import java.util.Comparator;

import net.lorvifen.npc.core.NpcCookingCargo;
import net.lorvifen.npc.core.NpcCookingPlanner;
import net.lorvifen.npc.core.NpcCookingRecipeView;
import net.lorvifen.npc.core.NpcCookingSettings;
import net.lorvifen.npc.core.NpcDayCyclePolicy;
import net.lorvifen.npc.core.NpcWorkCargo;
import net.lorvifen.npc.core.NpcWorkPolicy;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Mutable state carried between tick calls: planning data, scan and refill cursors, the pending
 * presentation key and the tick cooldown.
 */
final class NpcCookingTask {
    /**
     * Game ticks that present keeps the same action on screen before it reports the action done.
     */
    private static final long EVENT = 10;
    private final NpcCookingHandover handover = new NpcCookingHandover();
    /**
     * Kept only so that reset can reset it.
     */
    private final NpcDeliveryTask reservedDelivery = new NpcDeliveryTask();
    /**
     * Next source slot for replenish to preview; it is kept between ticks so a long container is
     * searched a few slots per tick.
     */
    private int refillCursor;
    /**
     * Source position plus the encoded one-item stack being refilled; when the wanted item or
     * source changes, the refill scan restarts at slot 0.
     */
    private String refillKey = "";

    /**
     * Clears handover, contact, insertion and planning state and sets cooldown to 0, so the next
     * tick call runs its body at once instead of waiting out the previous interval.
     */
    void reset() {
        handover.reset();
        reservedDelivery.reset();
        refillCursor = 0;
        refillKey = "";
        contact.reset();
        insertion.reset();
        potInputs.clear();
        pending = "";
        stock.clear();
        fetch.clear();
        recipe = null;
        deliveryCursor = 0;
        cooldown = 0;
        recipeCursor = 0;
        cursor = 0;
        batches = 0;
        scanned = false;
    }

    /**
     * Maps a free-text reason to a status code by substring tests, and the first test that matches
     * wins. For example "ingredient source has no extractable inventory" gives "ingredients",
     * "food destination full" gives "output_full", and "food destination rejects insertion"
     * matches nothing and falls through to "setup". Unlike stop, this leaves the current pose and
     * the pending presentation key in place.
     */
    private void blocked(LorvifenNpcEntity npc, String reason) {
        String code = reason.contains("destination full") ? "output_full"
                : reason.contains("inventory full") ? "inventory_full"
                : reason.contains("heat") ? "heat" : reason.contains("ingredient")
                || reason.contains("container") ? "ingredients"
                : reason.contains("path") ? "path"
                : reason.contains("API")
                || reason.contains("bridge") || reason.contains("Farmer") ? "integration"
                : reason.contains("station") ? "station_busy" : "setup";
        npc.cookingStatus(code);
        npc.getNavigation().stop();
        npc.activity("");
        npc.workBlocked("cooking: " + reason);
    }

    /**
     * Uses only the coordinates; the dimension is checked separately in valid.
     */
    private static BlockPos position(NpcCookingSettings.Point p) {
        return new BlockPos(p.x, p.y, p.z);
    }

    /**
     * True only for a set point in the NPC's own dimension, compared as the dimension identifier
     * string, whose chunk is loaded and which NpcActionRange allows for this NPC.
     */
    private static boolean valid(LorvifenNpcEntity npc, NpcCookingSettings.Point p) {
        return p.set && p.dimension.equals(npc.level().dimension().identifier().toString())
                && npc.level().hasChunkAt(position(p)) && NpcActionRange.allows(npc, position(p));
    }

    private final NpcCookingContact contact = new NpcCookingContact();
    private final NpcContainerInsertion insertion = new NpcContainerInsertion();
    /**
     * Callers treat true as close enough to act this tick and false as still on the way.
     */
    boolean approach(LorvifenNpcEntity npc, BlockPos pos) { return contact.approach(npc, pos); }

    /**
     * Key of the action currently being shown; empty means no timed action is in progress.
     */
    private String pending = "";
    /**
     * Game time at or after which the pending action counts as finished.
     */
    private long pendingUntil;
    /**
     * Returns true only after the NPC has stood at pos showing the same action, target and item
     * for EVENT ticks. For example, a first call at game time 100 sets pendingUntil to 110, calls
     * at 101 to 109 return false, and the call at 110 returns true. Any change of action,
     * position, suffix or item restarts the delay.
     */
    boolean present(
            LorvifenNpcEntity npc,
            net.minecraft.core.BlockPos pos,
            String action,
            ItemStack shown,
            int interval,
            boolean container,
            String suffix) {
        // While still walking, the timer is dropped so it starts fresh on arrival; a put action
        // shows the carry pose on the way.
        if (!approach(npc, pos)) {
            pending = "";
            if (action.equals("cook_put")) {
                NpcCookingTools.pose(npc, "cook_carry", shown, interval);
            } else {
                NpcCookingTools.clear(npc);
            }
            return false;
        }
        // For containers the lid must open, held for interval + 25 ticks; if it cannot, the NPC is
        // blocked and the delay is dropped.
        if (container && !NpcContainerLids.open(npc, pos, interval + 25)) {
            pending = "";
            blocked(npc, "container lid is blocked");
            return false;
        }
        // The suffix separates repeated actions on the same block and item, such as different
        // station slots, refill slots or feed counts, so each one gets its own delay.
        String key =
                action
                        + pos.asLong()
                        + suffix
                        + NpcStackData.encode(shown, npc.registryAccess());
        long now = npc.level().getGameTime();
        // Only a new key starts a delay; repeated calls with the same key keep counting toward the
        // original pendingUntil.
        if (!key.equals(pending)) {
            pending = key;
            pendingUntil = now + EVENT;
        }
        NpcCookingTools.pose(npc, action, shown, interval);
        if (now < pendingUntil) {
            return false;
        }
        // Clearing the key on success means the next call, even with an identical key, starts a
        // new EVENT delay.
        pending = "";
        return true;
    }

    /**
     * One stack of count 1 per ingredient row for a pot recipe, chosen in choose; a new claim
     * stores each one scaled to the batch count.
     */
    private final java.util.List<ItemStack> potInputs = new java.util.ArrayList<>();


    /**
     * One catalog entry: carried means slot is an NPC inventory slot, otherwise it is a source
     * container slot. stack holds the usable amount.
     */
    private record Stock(boolean carried, int slot, ItemStack stack) {
    }

    private final java.util.List<Stock> stock = new java.util.ArrayList<>();

    /**
     * Amount to take from one source slot for the chosen plan.
     */
    private record Need(int slot, ItemStack stack, int count) {
    }

    /**
     * Filled by choose from the allocation, in catalog order.
     */
    private final java.util.ArrayDeque<Need> fetch = new java.util.ArrayDeque<>();
    /**
     * The single ingredient stack chosen for a non-pot station; it stays empty for pots.
     */
    private ItemStack raw = ItemStack.EMPTY;
    private NpcCookingRecipes.Recipe recipe;
    private int batches;
    /**
     * cursor is the next source slot to preview in scan; recipeCursor is only reset here.
     */
    private int cursor, recipeCursor;
    /**
     * Number of tick calls still to skip before the body runs again.
     */
    private int cooldown;
    private int deliveryCursor;
    /**
     * Set once every source slot has been previewed, so later calls reuse the catalog without
     * rescanning.
     */
    private boolean scanned;

    /**
     * Discards everything derived from the current scan and plan, so the next attempt rescans from
     * the first slot. cooldown, batches, the delivery cursor and the helper objects are left as
     * they are.
     */
    private void clearPlan() {
        refillCursor = 0;
        refillKey = "";
        potInputs.clear();
        pending = "";
        raw = ItemStack.EMPTY;
        stock.clear();
        fetch.clear();
        recipe = null;
        scanned = false;
        recipeCursor = 0;
        cursor = 0;
    }

    /**
     * The status and the blocked message use the same code; unlike blocked, this also clears the
     * pose and drops any pending presentation.
     */
    void stop(LorvifenNpcEntity npc, String code) {
        pending = "";
        NpcCookingTools.clear(npc);
        npc.cookingStatus(code);
        npc.getNavigation().stop();
        npc.activity("");
        npc.workBlocked("cooking: " + code);
    }

    /**
     * Records code on the claim through the claim registry with the final flag false, then drops
     * the local plan and stops the NPC.
     */
    private void fault(
            LorvifenNpcEntity npc, NpcCookingStation station, NpcCookingClaims.Claim claim, String code) {
        NpcCookingClaims.get(station.level).fault(claim, code, false);
        clearPlan();
        stop(npc, code);
    }

    void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry e) {
        // Client-side levels, NPCs whose AI is not owned here, NPCs with a target and paused
        // interaction skip the tick entirely, and the cooldown is not consumed.
        if (!(npc.level() instanceof ServerLevel level)
                || !npc.ownsAi()
                || npc.getTarget() != null
                || npc.interactionPaused()) {
            return;
        }
        // Post-decrement pacing: with interval 20, cooldown is set to 19 after a run, the next 19
        // calls only count down, and the 20th call finds 0, drops it to -1 and runs. An interval
        // of 1 or less sets 0, so every call runs.
        if (cooldown-- > 0) {
            return;
        }
        cooldown = Math.max(0, e.job.interval - 1);
        // Reflection or linkage failures report "integration"; any other runtime exception,
        // including one thrown deliberately below, reports "setup". Both discard the plan.
        try {
            // Nothing else runs while the work cargo is quarantined or fails validation.
            if (npc.workCargo().quarantined || !NpcWorkExecution.cargoValid(npc)) {
                stop(npc, "reconciliation");
                return;
            }
            // Reserved work cargo with a destination is always delivered before any cooking step.
            if (npc.workCargo().destination() != null) {
                deliverReserved(npc, e, level);
                return;
            }
            // deliver returns false only when the cooking delivery queue is empty, so queued
            // output is stored before new cooking starts.
            if (deliver(npc, level)) {
                return;
            }
            NpcCookingClaims claims = NpcCookingClaims.get(level);
            if (claims.quarantined()) {
                clearPlan();
                stop(npc, "reconciliation");
                return;
            }
            NpcCookingSettings settings = e.cooking;
            // All three points must be usable before anything touches the station.
            if (!valid(npc, settings.source)
                    || !valid(npc, settings.station)
                    || !valid(npc, settings.output)) {
                clearPlan();
                stop(npc, "setup");
                return;
            }
            // The source and the output may share a block with each other, but neither may be the
            // station itself.
            if (position(settings.source).equals(position(settings.station))
                    || position(settings.output).equals(position(settings.station))) {
                clearPlan();
                stop(npc, "setup");
                return;
            }
            // Ownership needs both the NPC's UUID and this work site's job id to match, so the
            // same NPC's claim under another job is not treated as owned.
            NpcCookingClaims.Claim claim = claims.at(position(settings.station), level.getGameTime());
            boolean owned =
                    claim != null
                            && claim.owner.equals(npc.getUUID().toString())
                            && claim.job.equals(e.workSite.id);
            // A null station means the block is no longer a recognised station; an owned claim
            // there is faulted with the final flag true.
            NpcCookingStation station = NpcCookingStation.find(level, position(settings.station));
            if (station == null) {
                if (owned) {
                    claims.fault(claim, "station_changed", true);
                }
                clearPlan();
                stop(npc, "station_changed");
                return;
            }
            // The station must be hooked, and a non-pot station also needs the output bridge to be
            // ready.
            if (!station.hooked()
                    || !(station.pot() || NpcCookingOutputs.bridgeReady())) {
                clearPlan();
                stop(npc, "integration");
                return;
            }
            // Another owner's busy claim: the NPC walks to the station and tries a handover; if
            // that fails, it reports station_busy.
            if (claim != null && NpcCookingClaims.busy(claim) && !owned) {
                if (!approach(npc, station.position)) {
                    return;
                }
                if (handover.transfer(npc, e, station, claim)) {
                    clearPlan();
                    npc.cookingStatus("handover");
                    return;
                }
                clearPlan();
                stop(npc, "station_busy");
                return;
            }
            // A faulted own claim is recovered first; if recovery reports "ready", owned is
            // cleared and the code below plans a new claim in this same tick.
            if (owned && "FAULT".equals(claim.phase)) {
                clearPlan();
                if (!"ready".equals(NpcCookingRecipeService.recover(npc, e.workSite.id))) {
                    stop(npc, claim.fault);
                    return;
                }
                owned = false;
            }
            if (owned) {
                // From here the claim's recipe must still exist, match the configured recipe and
                // keep its stored definition.
                NpcCookingBackgroundService.bind(npc, e, claim);
                NpcCookingRecipes.Recipe current = NpcCookingRecipes.find(level, claim.recipe);
                if (current == null
                        || !settings.recipe.equals(claim.recipe)
                        || !claim.definition.equals(current.definition())) {
                    fault(npc, station, claim, "recipe_changed");
                    return;
                }
                // A pot claim still in FILL must have its input stacks recorded; if they cannot be
                // derived from inventory and station, the claim faults.
                if (station.pot()
                        && "FILL".equals(claim.phase)
                        && !preparePot(npc, station, current, claim)) {
                    fault(npc, station, claim, "input_changed");
                    return;
                }
                // An empty string means the safety inspection found no problem.
                String problem = NpcCookingSafety.inspect(station, claim, current);
                if (!problem.isEmpty()) {
                    fault(npc, station, claim, problem);
                    return;
                }
                NpcCookingRecipeGate.touch(station, claim);
                // Each tick on an owned claim pushes its expiry one day-cycle length past the
                // current time.
                claim.expires = level.getGameTime() + NpcDayCyclePolicy.DAY_TICKS;
                // collect returns true whenever it acted or stopped, so finished output is taken
                // before any more filling or waiting.
                if (collect(npc, e, station, claim)) {
                    return;
                }
                if (NpcCookingClaims.busy(claim)) {
                    // Without heat, only the progress time is refreshed and saved; the claim stays
                    // in its phase.
                    if (!station.heated()) {
                        claim.progress = level.getGameTime();
                        claims.changed();
                        stop(npc, "heat");
                        return;
                    }
                    if ("FILL".equals(claim.phase)) {
                        fill(npc, e, station, current, claim);
                        return;
                    }
                    // Checked only outside FILL, against the recipe's cooking time.
                    if (NpcCookingRecipeGate.stalled(claim, current.time())) {
                        fault(npc, station, claim, "stalled");
                        return;
                    }
                    // While waiting near the station the NPC shows the cooking pose and clears any
                    // blocked message.
                    if (approach(npc, station.position)) {
                        npc.cookingStatus("cooking");
                        npc.workBlocked("");
                        NpcCookingTools.cooking(npc, station, current, e.job.interval);
                    }
                    return;
                }
                // A claim that is no longer busy and has no repeat setting stays in place and the
                // NPC idles with status "complete".
                if (!e.cooking.repeat) {
                    NpcCookingTools.clear(npc);
                    npc.getNavigation().stop();
                    npc.activity("");
                    npc.cookingStatus("complete");
                    return;
                }
                // With repeat set, the finished claim is released and control falls through to
                // plan the next round in this same tick.
                claims.remove(station.position);
                NpcCookingTools.clear(npc);
            }
            if (settings.recipe.isEmpty()) {
                clearPlan();
                stop(npc, "recipe_required");
                return;
            }
            NpcCookingRecipes.Recipe selected =
                    NpcCookingRecipes.find(level, settings.recipe);
            if (selected == null) {
                clearPlan();
                stop(npc, "recipe_missing");
                return;
            }
            if (!selected.definition().equals(settings.definition)) {
                clearPlan();
                stop(npc, "recipe_changed");
                return;
            }
            if (!NpcCookingRecipeView.compatible(selected.kind(), station.kind)) {
                clearPlan();
                stop(npc, "recipe_station");
                return;
            }
            if (!station.empty()) {
                clearPlan();
                stop(npc, "station_busy");
                return;
            }
            if (!station.heated()) {
                clearPlan();
                stop(npc, "heat");
                return;
            }
            // A plan cached from earlier ticks is discarded if the selected recipe's id or
            // definition changed in the meantime.
            if (recipe != null
                    && (!recipe.id().equals(selected.id())
                            || !recipe.definition().equals(selected.definition()))) {
                clearPlan();
            }
            // scan and choose may each take several ticks; they return false while incomplete or
            // after reporting a block, and the cached recipe skips both once a plan exists.
            if (recipe == null) {
                if (!scan(npc, e, level)) {
                    return;
                }
                if (!choose(npc, e, station)) {
                    return;
                }
            }
            // Checked again because scanning can span ticks during which the station may have been
            // filled by something else.
            if (!station.empty()) {
                clearPlan();
                stop(npc, "station_busy");
                return;
            }
            NpcCookingClaims.Claim next = new NpcCookingClaims.Claim();
            next.owner = npc.getUUID().toString();
            next.job = e.workSite.id;
            next.recipe = recipe.id();
            next.kind = station.kind;
            next.batches = batches;
            // A fresh random id per claim.
            next.batch = java.util.UUID.randomUUID().toString();
            next.definition = recipe.definition();
            // raw is empty for pots, so a pot claim stores the encoded empty stack here.
            next.raw = NpcStackData.encode(raw.copyWithCount(1), npc.registryAccess());
            next.result =
                    NpcStackData.encode(recipe.result().copyWithCount(1), npc.registryAccess());
            next.container =
                    NpcStackData.encode(recipe.container(), npc.registryAccess());
            // For example, a result count of 2 with 3 batches gives total and remaining 6.
            next.total = next.remaining = recipe.result().getCount() * batches;
            next.expires = level.getGameTime() + NpcDayCyclePolicy.DAY_TICKS;
            next.progress = level.getGameTime();
            if (station.pot()) {
                // List.set replaces existing entries, so the new claim's inputs list must already
                // hold at least potInputs.size() entries.
                for (int i = 0; i < potInputs.size(); i++) {
                    next.inputs.set(
                            i,
                            NpcStackData.encode(
                                    potInputs.get(i).copyWithCount(batches), npc.registryAccess()));
                }
            }
            // A JSON round trip makes independent copies of the points, so later edits to the
            // settings do not change the claim.
            next.source =
                    NpcSettings.GSON.fromJson(
                            NpcSettings.GSON.toJson(settings.source), NpcCookingSettings.Point.class);
            next.output =
                    NpcSettings.GSON.fromJson(
                            NpcSettings.GSON.toJson(settings.output), NpcCookingSettings.Point.class);
            NpcCookingBackgroundService.bind(npc, e, next);
            // reserve can still lose to another claim, in which case nothing has been moved yet
            // and the NPC reports station_busy.
            if (!claims.reserve(station.position, next, level.getGameTime())) {
                clearPlan();
                stop(npc, "station_busy");
                return;
            }

            // Starts filling in the same tick; the local plan is cleared afterwards because the
            // claim now holds everything later ticks need.
            fill(npc, e, station, recipe, next);
            clearPlan();
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            clearPlan();
            stop(npc, "integration");
        } catch (RuntimeException invalid) {
            clearPlan();
            stop(npc, "setup");
        }
    }

    /**
     * Builds the stock catalog of carried items first, then source slots, and returns true once
     * the whole source has been previewed.
     */
    private boolean scan(LorvifenNpcEntity npc, NpcDayCycle.Entry e, ServerLevel level) {
        npc.cookingStatus("ingredients");
        if (scanned) {
            return true;
        }
        // Carried stock is read only at the start of a scan; each entry gets the slot's count
        // minus what the work cargo already reserves for that item, and entries with no free items
        // are skipped.
        if (cursor == 0) {
            stock.clear();
            for (int i = 0; i < npc.inventorySlots(); i++) {
                ItemStack stack = npc.inventory().getItem(i);
                if (!stack.isEmpty()) {
                    int free =
                            stack.getCount()
                                    - npc.workCargo()
                                            .reserved(i, NpcWorkExecution.item(npc, stack), null);
                    if (free > 0) {
                        stock.add(new Stock(true, i, stack.copyWithCount(free)));
                    }
                }
            }
        }
        NpcContainerAccess.Access source =
                NpcContainerAccess.find(level, position(e.cooking.source), npc);
        if (source == null) {
            blocked(npc, "ingredient source has no extractable inventory");
            return false;
        }
        // At most 32 source slots per call, and fewer if the search budget runs out. For example,
        // a 54-slot source takes 32 slots on one call and 22 on the next, and the second call
        // returns true.
        for (int i = 0; i < 32 && cursor < source.size() && NpcActionBudget.search(level, npc.getId()); i++, cursor++) {
            ItemStack value = source.preview(cursor, 64);
            if (!value.isEmpty()) {
                stock.add(new Stock(false, cursor, value.copy()));
            }
            // The limit counts carried and source entries together.
            if (stock.size() > 512) {
                clearPlan();
                blocked(npc, "ingredient catalog exceeds 512 occupied slots");
                return false;
            }
        }
        // When this is not reached, false is returned and cursor keeps its place for the next
        // call.
        if (cursor >= source.size()) {
            scanned = true;
            recipeCursor = 0;
            return true;
        }
        return false;
    }

    /**
     * Picks the batch count and the stacks to use for the recipe against the catalog, fills fetch
     * and sets recipe and batches; on failure it clears the plan and returns false.
     */
    private boolean choose(LorvifenNpcEntity npc, NpcDayCycle.Entry e, NpcCookingStation station)
            throws ReflectiveOperationException {
        NpcCookingRecipes.Recipe candidate =
                NpcCookingRecipes.find((ServerLevel) npc.level(), e.cooking.recipe);
        // A non-pot station accepts only single-ingredient recipes.
        if (candidate == null
                || !candidate.id().equals(e.cooking.recipe)
                || !(station.pot() || candidate.ingredients().size() == 1)) {
            clearPlan();
            return false;
        }
        {
            int batch = 1;
            raw = ItemStack.EMPTY;
            // For a non-pot station raw is the first matching catalog entry, so a carried stack
            // wins over a source stack. All entries of that same item are then summed.
            if (!station.pot()) {
                for (Stock s : stock) {
                    if (candidate.ingredients().get(0).test(s.stack())) {
                        raw = s.stack();
                        break;
                    }
                }
                if (raw.isEmpty()) {
                    clearPlan();
                    blocked(npc, "ingredients missing");
                    return false;
                }
                int count = 0;
                for (Stock s : stock) {
                    if (ItemStack.isSameItemSameComponents(raw, s.stack())) {
                        count += s.stack().getCount();
                    }
                }
                // Capped by the batch setting, by 6 on a "stove" and 64 on other stations, and by
                // the stock count. For example, a setting of 10 on a stove with 20 items gives 6.
                batch = Math.min(Math.min(e.cooking.batch, station.kind.equals("stove") ? 6 : 64), count);
            }
            // Pots with a serving container need one container per result item of a batch.
            int containers = station.pot() && !candidate.container().isEmpty() ? candidate.result().getCount() : 0;
            // One demand row per ingredient plus one row for containers when they are needed.
            int rows = candidate.ingredients().size() + (containers > 0 ? 1 : 0);
            boolean[][] accepts = new boolean[rows][stock.size()];
            int[] demands = new int[rows];
            int[] counts = new int[stock.size()];
            for (int i = 0; i < stock.size(); i++) counts[i] = stock.get(i).stack().getCount();
            for (int row = 0; row < candidate.ingredients().size(); row++) {
                // Pots are tested for one batch first; the real batch count comes from
                // NpcCookingPlanner.batches below. Non-pot rows need the whole batch and accept
                // only the raw item.
                demands[row] = station.pot() ? 1 : batch;
                for (int i = 0; i < stock.size(); i++)
                    accepts[row][i] = candidate.ingredients().get(row).test(stock.get(i).stack())
                            && (station.pot() || ItemStack.isSameItemSameComponents(raw, stock.get(i).stack()));
            }
            if (containers > 0) {
                demands[rows - 1] = containers;
                for (int i = 0; i < stock.size(); i++)
                    accepts[rows - 1][i] = ItemStack.isSameItemSameComponents(candidate.container(), stock.get(i).stack());
            }
            // A null allocation means the stock cannot cover one round; cooldown 39 replaces the
            // value tick just set, so the next attempt runs on the 40th following call.
            int[][] allocation = NpcCookingPlanner.allocate(accepts, demands, counts);
            if (allocation == null) {
                clearPlan();
                cooldown = 39;
                blocked(npc, "ingredients or serving containers missing");
                return false;
            }
            potInputs.clear();
            if (station.pot()) {
                // Pot batches are capped so that the total result fits in 64 items and the
                // containers fit in one stack. For example, a result count of 4 with a batch
                // setting of 20 gives 64 / 4 = 16, and containers of stack size 64 with 4 per
                // batch also allow 16.
                int limit = Math.min(e.cooking.batch, 64 / Math.max(1, candidate.result().getCount()));
                if (containers > 0) limit = Math.min(limit, candidate.container().getMaxStackSize() / containers);
                // Each row keeps the first stack allocated to it as its variant, the row's stack
                // size caps the limit, and the row is narrowed to that exact item so every batch
                // uses the same variant.
                for (int row = 0; row < candidate.ingredients().size(); row++) {
                    ItemStack selected = ItemStack.EMPTY;
                    for (int i = 0; i < stock.size(); i++)
                        if (allocation[row][i] > 0) {
                            selected = stock.get(i).stack().copyWithCount(1);
                            break;
                        }
                    potInputs.add(selected);
                    limit = Math.min(limit, selected.getMaxStackSize());
                    for (int i = 0; i < stock.size(); i++)
                        accepts[row][i] &= ItemStack.isSameItemSameComponents(selected, stock.get(i).stack());
                }
                // The batch search reuses the narrowed rows; null means even one batch no longer
                // fits after narrowing.
                NpcCookingPlanner.Batch plan = NpcCookingPlanner.batches(accepts, demands, counts, Math.max(1, limit));
                if (plan == null) {
                    clearPlan();
                    blocked(npc, "ingredients missing");
                    return false;
                }
                batch = plan.batches();
                allocation = plan.allocation();
            }
            recipe = candidate;
            batches = batch;
            fetch.clear();
            // Only source entries go into fetch, each with its allocation summed over all rows.
            for (int i = 0; i < stock.size(); i++) {
                if (!stock.get(i).carried()) {
                    int count = 0;
                    for (int[] row : allocation) count += row[i];
                    if (count > 0) fetch.addLast(new Need(stock.get(i).slot(), stock.get(i).stack(), count));
                }
            }
            npc.workBlocked("");
            return true;
        }
    }

    /**
     * Records the claim's input stacks if none are recorded yet; true means they are present,
     * false means no input could be chosen for some row.
     */
    private boolean preparePot(
            LorvifenNpcEntity npc,
            NpcCookingStation station,
            NpcCookingRecipes.Recipe recipe,
            NpcCookingClaims.Claim claim)
            throws ReflectiveOperationException {
        // True only when every recorded input is empty; one recorded input is enough to keep what
        // was recorded.
        boolean missing = true;
        for (String data : claim.inputs) {
            missing &= data.isEmpty();
        }
        if (!missing) {
            return true;
        }
        int rows = recipe.ingredients().size();
        // The allocation uses the NPC's inventory only, one column per slot.
        boolean[][] accepts = new boolean[rows][npc.inventorySlots()];
        int[] demand = new int[rows];
        int[] counts = new int[npc.inventorySlots()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = npc.inventory().getItem(i).getCount();
        }
        for (int row = 0; row < rows; row++) {
            // Each row still needs the batch count minus what the station slot for that row
            // already holds.
            demand[row] = claim.batches - station.get(row).getCount();
            for (int i = 0; i < counts.length; i++) {
                accepts[row][i] = recipe.ingredients().get(row).test(npc.inventory().getItem(i));
            }
        }
        int[][] plan = NpcCookingPlanner.allocate(accepts, demand, counts);
        if (plan == null) {
            return false;
        }
        for (int row = 0; row < rows; row++) {
            // Items already in the station slot define the row's variant; otherwise the first
            // inventory slot the allocation used is taken.
            ItemStack selected = station.get(row);
            if (selected.isEmpty()) {
                for (int i = 0; i < counts.length; i++) {
                    if (plan[row][i] > 0) {
                        selected = npc.inventory().getItem(i);
                        break;
                    }
                }
            }
            if (selected.isEmpty()) {
                return false;
            }
            // Each row is recorded at the full batch count, regardless of how much of it is
            // already in the station.
            claim.inputs.set(
                    row, NpcStackData.encode(selected.copyWithCount(claim.batches), npc.level().registryAccess()));
        }
        NpcCookingClaims.get(station.level).changed();
        return true;
    }

    /**
     * Performs the next fill step: it brings up missing items, puts one stack into the station, or
     * moves the claim to WAIT once everything is loaded.
     */
    private void fill(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            NpcCookingStation station,
            NpcCookingRecipes.Recipe recipe,
            NpcCookingClaims.Claim claim)
            throws ReflectiveOperationException {
        if (!station.heated()) {
            stop(npc, "heat");
            return;
        }
        // supplied returns false after starting a refill trip, so no station insert happens in
        // that tick.
        if (!supplied(npc, e, station, recipe, claim)) {
            return;
        }
        if (station.pot()) {
            // Reached also when supplied returned true because preparePot failed, so that failure
            // faults the claim here.
            if (!preparePot(npc, station, recipe, claim)) {
                fault(npc, station, claim, "input_changed");
                return;
            }
            int target = -1;
            int amount = 0;
            ItemStack expected = ItemStack.EMPTY;
            // Finds the first row below its requirement. The requirement is the planned count
            // minus the batches already produced; for example, planned 3 with result count 2 and
            // produced 2 gives 3 - 1 = 2 items still needed in the slot.
            for (int row = 0; row < recipe.ingredients().size(); row++) {
                ItemStack planned =
                        NpcStackData.decode(claim.inputs.get(row), npc.level().registryAccess());
                ItemStack current = station.get(row);
                int required = planned.getCount() - claim.produced / Math.max(1, recipe.result().getCount());
                if (current.getCount() < required) {
                    target = row;
                    amount = required - current.getCount();
                    expected = planned;
                    break;
                }
            }
            // Container slot 7 must cover the results not yet output to slot 8 or collected. For
            // example, total 6 with 2 in slot 8 and 2 collected needs 2 containers.
            if (target < 0 && !recipe.container().isEmpty()) {
                ItemStack current = station.get(7);
                int required = claim.total - station.get(8).getCount() - claim.collected;
                if (current.getCount() < required) {
                    target = 7;
                    amount = required - current.getCount();
                    expected = recipe.container();
                }
            }
            // Every row and the container slot are covered, so the claim waits for cooking.
            if (target < 0) {
                claim.phase = "WAIT";
                claim.progress = station.level.getGameTime();
                NpcCookingClaims.get(station.level).changed();
                return;
            }
            // Uses the first inventory slot holding the same item with items not reserved
            // elsewhere.
            int slot = -1;
            for (int i = 0; i < npc.inventorySlots(); i++) {
                if (ItemStack.isSameItemSameComponents(expected, npc.inventory().getItem(i))
                        && NpcCookingWork.available(npc, i, claim) > 0) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                replenish(npc, e, claim, expected, amount);
                return;
            }
            ItemStack carried = npc.inventory().getItem(slot);
            // Never offers more than the row still needs or the slot has available.
            ItemStack offered = carried.copyWithCount(Math.min(amount, NpcCookingWork.available(npc, slot, claim)));
            if (!present(npc, station.position, "cook_put", offered, e.job.interval, false, "slot" + target)) {
                return;
            }
            feed(npc, e, station, recipe, claim, slot, target, offered);
            return;
        }
        // Non-pot stations count progress in loaded: once loaded reaches batches, the claim moves
        // to WAIT.
        if (claim.loaded >= claim.batches) {
            claim.phase = "WAIT";
            claim.progress = station.level.getGameTime();
            NpcCookingClaims.get(station.level).changed();
            return;
        }
        ItemStack expected = NpcStackData.decode(claim.raw, npc.level().registryAccess());
        int slot = -1;
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (ItemStack.isSameItemSameComponents(expected, npc.inventory().getItem(i))
                    && NpcCookingWork.available(npc, i, claim) > 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            replenish(npc, e, claim, expected, claim.batches - claim.loaded);
            return;
        }
        ItemStack carried = npc.inventory().getItem(slot);
        ItemStack offered =
                carried.copyWithCount(Math.min(claim.batches - claim.loaded, NpcCookingWork.available(npc, slot, claim)));
        // The suffix includes the loaded count, so every fed portion gets its own presentation
        // delay.
        if (!present(npc, station.position, "cook_put", offered, e.job.interval, false, "feed" + claim.loaded)) {
            return;
        }
        feed(npc, e, station, recipe, claim, slot, -1, offered);
    }

    /**
     * Checks that the NPC carries enough of every item the remaining fill needs; at the first
     * shortfall it starts replenish for the difference and returns false.
     */
    private boolean supplied(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            NpcCookingStation station,
            NpcCookingRecipes.Recipe recipe,
            NpcCookingClaims.Claim claim)
            throws ReflectiveOperationException {
        java.util.LinkedHashMap<String, ItemStack> items = new java.util.LinkedHashMap<>();
        java.util.LinkedHashMap<String, Integer> missing = new java.util.LinkedHashMap<>();
        if (station.pot()) {
            // On failure this returns true on purpose, so fill's own preparePot call faults the
            // claim.
            if (!preparePot(npc, station, recipe, claim)) {
                return true;
            }
            for (int row = 0; row < recipe.ingredients().size(); row++) {
                ItemStack expected = NpcStackData.decode(claim.inputs.get(row), npc.level().registryAccess());
                // Same requirement as in fill, minus what the slot already holds, floored at 0.
                int needed = Math.max(0, expected.getCount() - claim.produced / Math.max(1, recipe.result().getCount()) - station.get(row).getCount());
                supply(items, missing, npc, expected, needed);
            }
            if (!recipe.container().isEmpty()) {
                // Containers still needed exclude those already in slot 7 as well as those covered
                // by output and collection.
                supply(items, missing, npc, recipe.container(), Math.max(0, claim.total - station.get(8).getCount() - claim.collected - station.get(7).getCount()));
            }
        } else {
            supply(items, missing, npc, NpcStackData.decode(claim.raw, npc.level().registryAccess()), Math.max(0, claim.batches - claim.loaded));
        }
        // Insertion order follows ingredient rows, then containers, so the earliest short item is
        // fetched first.
        for (java.util.Map.Entry<String, Integer> need : missing.entrySet()) {
            int carried = 0;
            for (int i = 0; i < npc.inventorySlots(); i++) {
                ItemStack stack = npc.inventory().getItem(i);
                if (!stack.isEmpty() && NpcWorkExecution.item(npc, stack).equals(need.getKey()))
                    carried += NpcCookingWork.available(npc, i, claim);
            }
            if (carried < need.getValue()) {
                replenish(npc, e, claim, items.get(need.getKey()), need.getValue() - carried);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds amount to the item's total need and keeps the first stack seen as that item's template;
     * Math.addExact throws on overflow, which tick reports as "setup".
     */
    private static void supply(java.util.Map<String, ItemStack> items, java.util.Map<String, Integer> missing, LorvifenNpcEntity npc, ItemStack expected, int amount) {
        if (expected.isEmpty() || amount <= 0) return;
        String item = NpcWorkExecution.item(npc, expected);
        items.putIfAbsent(item, expected);
        missing.merge(item, amount, Math::addExact);
    }

    /**
     * Moves offered from the NPC's slot into the station inside a work Effect; nothing moves
     * unless the Effect is ready.
     */
    private void feed(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            NpcCookingStation station,
            NpcCookingRecipes.Recipe recipe,
            NpcCookingClaims.Claim claim,
            int slot,
            int target,
            ItemStack offered)
            throws ReflectiveOperationException {
        String item = NpcWorkExecution.item(npc, offered);
        try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(
                npc,
                e,
                "cooking_feed",
                NpcWorkExecution.address(npc, npc.blockPosition(), slot),
                NpcWorkExecution.address(npc, station.position, target),
                item,
                offered.getCount(),
                NpcCookingWork.station(npc, station, claim))) {
            if (!effect.ready()) return;
            // A negative target feeds a non-pot station through station.feed; otherwise the stack
            // is inserted into that station slot.
            int moved = target < 0
                    ? station.feed(npc, recipe, offered)
                    : station.insert(target, offered);
            // A moved count outside 0..offered is rejected before any inventory change.
            if (moved < 0 || moved > offered.getCount()) {
                throw new IllegalStateException("cooking_feed_count");
            }
            if (moved > 0) {
                npc.inventory().getItem(slot).shrink(moved);
                NpcCookingWork.consumed(npc, slot, item, claim, moved);
                // loaded is advanced by the moved count for pots as well.
                claim.loaded += moved;
                npc.inventoryChanged();
                NpcCookingClaims.get(station.level).changed();
                NpcCookingTools.pose(npc, "cook_put", offered, e.job.interval);
            }
            // The Effect is finished with fresh station evidence even when nothing moved.
            effect.finish(NpcCookingWork.station(npc, station, claim), moved);
        }
    }

    /**
     * Fetches up to amount of expected from the source, scanning at most 32 slots per call and
     * resuming from refillCursor on later calls.
     */
    private void replenish(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            NpcCookingClaims.Claim claim,
            ItemStack expected,
            int amount) {
        npc.cookingStatus("ingredients");
        // The claim's copied source point is used when it is set, so a running claim keeps its
        // original source.
        NpcCookingSettings.Point point = claim.source.set ? claim.source : e.cooking.source;
        if (!valid(npc, point)) {
            stop(npc, "ingredients");
            return;
        }
        NpcContainerAccess.Access source =
                NpcContainerAccess.find(
                        (ServerLevel) npc.level(), position(point), npc);
        if (source == null) {
            stop(npc, "ingredients");
            return;
        }
        String key =
                position(point).asLong()
                        + NpcStackData.encode(
                                expected.copyWithCount(1), npc.level().registryAccess());
        if (!key.equals(refillKey)) {
            refillKey = key;
            refillCursor = 0;
            pending = "";
        }
        for (int visited = 0;
                visited < 32
                        && refillCursor < source.size()
                        && NpcActionBudget.search((ServerLevel) npc.level(), npc.getId());
                visited++, refillCursor++) {
            // The preview is capped at amount, so one extraction never takes more than is missing.
            ItemStack offered = source.preview(refillCursor, amount);
            if (offered.isEmpty()
                    || !ItemStack.isSameItemSameComponents(offered, expected)) {
                continue;
            }
            // The extraction only starts if the previewed stack would fit into the NPC's
            // inventory.
            if (NpcJobInventory.plan(npc, java.util.List.of(offered), null) == null) {
                stop(npc, "inventory_full");
                return;
            }
            // Returning before the loop increment leaves refillCursor on this slot, so the next
            // call presents the same slot again.
            if (!present(
                    npc,
                    position(point),
                    "cook_take",
                    offered,
                    e.job.interval,
                    true,
                    "refill" + refillCursor)) {
                return;
            }
            String item = NpcWorkExecution.item(npc, offered);
            int sourceSlot = refillCursor;
            try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(
                    npc,
                    e,
                    "cooking_extract",
                    NpcWorkExecution.address(npc, position(point), sourceSlot),
                    NpcWorkExecution.address(npc, position(e.cooking.station), -1),
                    item,
                    offered.getCount(),
                    NpcCookingWork.container(npc, position(point), source, sourceSlot, claim))) {
                if (!effect.ready()) return;
                // Counts before the move are recorded only for tracked Effects, where they are
                // needed to reserve the new input.
                int[] before = effect.tracked()
                        ? NpcWorkExecution.itemCounts(npc, item)
                        : null;
                ItemStack taken = source.extract(sourceSlot, offered.getCount());
                int moved = taken.getCount();
                // The result is valid when it is no larger than the preview and is the same item,
                // or nothing at all.
                boolean valid = moved <= offered.getCount()
                        && (taken.isEmpty()
                                || ItemStack.isSameItemSameComponents(taken, offered));
                if (!taken.isEmpty()) {
                    java.util.List<ItemStack> plan =
                            NpcJobInventory.plan(npc, java.util.List.of(taken), null);
                    // If the items no longer fit, they go back to the source, or to the ground,
                    // before the exception.
                    if (plan == null) {
                        returnToSource(npc, source, taken);
                        throw new IllegalStateException("cooking_extract_inventory_changed");
                    }
                    NpcJobInventory.commit(npc, plan);
                    // The reservation ties the fetched items to this claim, the station and the
                    // source slot.
                    if (effect.tracked() && valid) {
                        NpcCookingWork.reserveInput(npc, claim, position(e.cooking.station),
                                position(point), sourceSlot, item, before, moved);
                    }
                    npc.workBlocked("");
                    NpcCookingTools.pose(npc, "cook_carry", taken, e.job.interval);
                }
                // Thrown after the items were already stored, so an unexpected extraction result
                // still ends in the tick's "setup" handling.
                if (!valid) {
                    throw new IllegalStateException("cooking_extract_result_changed");
                }
                effect.finish(
                        NpcCookingWork.container(npc, position(point), source, sourceSlot, claim),
                        moved);
            }
            // After an extraction attempt the next refill scans from the first slot again.
            refillCursor = 0;
            return;
        }
        // A full pass without a match stops with "ingredients"; when the loop ended on the slot
        // limit or the budget instead, the cursor is kept for the next call.
        if (refillCursor >= source.size()) {
            refillCursor = 0;
            pending = "";
            stop(npc, "ingredients");
        }
    }

    /**
     * Puts stack into the NPC's inventory and records it in the cooking delivery queue for target;
     * false means nothing was added.
     */
    boolean addCargo(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            ItemStack stack,
            NpcCookingSettings.Point target) {
        if (stack.isEmpty()) return false;
        String encoded =
                NpcStackData.encode(stack.copyWithCount(1), npc.registryAccess());
        // Encoded stacks longer than 16384 characters are refused before anything moves.
        if (encoded.length() > 16384) {
            return false;
        }
        NpcCookingCargo cargo = npc.cookingCargo();
        // Entries merge only when the encoded stack, the job and every target coordinate and
        // dimension match.
        NpcCookingCargo.Delivery delivery =
                cargo.deliveries.stream()
                        .filter(
                                d ->
                                        d.stack.equals(encoded)
                                                && d.job.equals(e.workSite.id)
                                                && d.target.dimension.equals(target.dimension)
                                                && d.target.x == target.x
                                                && d.target.y == target.y
                                                && d.target.z == target.z)
                        .findFirst()
                        .orElse(null);
        // At most 32 distinct deliveries; extra items of an existing entry are still accepted.
        if (delivery == null && cargo.deliveries.size() >= 32) {
            return false;
        }
        java.util.List<ItemStack> plan =
                NpcJobInventory.plan(npc, java.util.List.of(stack), null);
        if (plan == null) {
            return false;
        }
        NpcJobInventory.commit(npc, plan);
        if (delivery == null) {
            delivery = new NpcCookingCargo.Delivery();
            delivery.stack = encoded;
            delivery.job = e.workSite.id;
            delivery.target =
                    NpcSettings.GSON.fromJson(
                            NpcSettings.GSON.toJson(target), NpcCookingSettings.Point.class);
            cargo.deliveries.add(delivery);
        }
        // The count grows only after the items were committed to inventory.
        delivery.count += stack.getCount();
        return true;
    }


    /**
     * Untracked Effects queue the output as cooking cargo; tracked ones store it and reserve it in
     * the work cargo for the target block, slot -1.
     */
    private boolean storeOutput(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            ItemStack stack,
            NpcCookingSettings.Point target,
            boolean tracked) {
        if (!tracked) return addCargo(npc, e, stack, target);
        if (stack.isEmpty()) return false;
        String item = NpcWorkExecution.item(npc, stack);
        // Counts taken before the commit let the reservation tell the new items apart from items
        // already carried.
        int[] before = NpcWorkExecution.itemCounts(npc, item);
        java.util.List<ItemStack> plan = NpcJobInventory.plan(npc, java.util.List.of(stack), null);
        if (plan == null) return false;
        NpcJobInventory.commit(npc, plan);
        NpcWorkExecution.reserve(
                npc,
                NpcWorkExecution.operation(npc),
                item,
                before,
                new NpcWorkPolicy.Address(
                        target.dimension,
                        target.x,
                        target.y,
                        target.z,
                        -1),
                stack.getCount());
        return true;
    }

    /**
     * Takes finished output into the NPC's inventory. Returns true when this tick was used or
     * stopped, and false only when there is nothing to collect, so tick goes on to the station
     * state.
     */
    private boolean collect(
            LorvifenNpcEntity npc,
            NpcDayCycle.Entry e,
            NpcCookingStation station,
            NpcCookingClaims.Claim claim)
            throws ReflectiveOperationException {
        if (station.pot()) {
            if (claim == null) return false;
            // Pot output sits in station slot 8, and collection stops once claim.remaining reaches
            // 0.
            ItemStack output = station.get(8);
            if (output.isEmpty() || claim.remaining <= 0) return false;
            npc.cookingStatus("collecting");
            if (!ItemStack.isSameItemSameComponents(
                    output, NpcStackData.decode(claim.result, npc.level().registryAccess()))) {
                fault(npc, station, claim, "output_changed");
                return true;
            }
            // A simulated extract first sizes the offer without changing the station.
            ItemStack offered =
                    station.extract(
                            8, Math.min(claim.remaining, output.getMaxStackSize()), true);
            if (offered.isEmpty()) return true;
            // Also refused at 32 queued deliveries, the same limit addCargo uses for new entries.
            if (NpcJobInventory.plan(npc, java.util.List.of(offered), null) == null
                    || npc.cookingCargo().deliveries.size() >= 32) {
                stop(npc, "inventory_full");
                return true;
            }
            if (!present(npc, station.position, "cook_take", offered, e.job.interval, false, "meal")) return true;
            NpcCookingSettings.Point target = claim.output.set ? claim.output : e.cooking.output;
            try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(
                    npc, e, "cooking_collect",
                    NpcWorkExecution.address(npc, station.position, 8),
                    new NpcWorkPolicy.Address(target.dimension, target.x, target.y, target.z, -1),
                    NpcWorkExecution.item(npc, offered), offered.getCount(),
                    NpcCookingWork.station(npc, station, claim))) {
                if (!effect.ready()) return true;
                ItemStack taken = station.extract(8, offered.getCount(), false);
                int moved = taken.getCount();
                boolean valid = moved <= offered.getCount() && (taken.isEmpty() || ItemStack.isSameItemSameComponents(taken, offered));
                if (!taken.isEmpty()) {
                    // When storing fails, the items are put back into slot 8 and any part that
                    // does not fit is dropped at the NPC before the exception.
                    if (!storeOutput(npc, e, taken, target, effect.tracked())) {
                        int restored = station.insert(8, taken);
                        if (restored < taken.getCount())
                            returnToSource(npc, null, taken.copyWithCount(taken.getCount() - restored));
                        throw new IllegalStateException("cooking_output_inventory_changed");
                    }
                    // remaining and collected move together, so their sum stays equal to the claim
                    // total.
                    claim.remaining -= moved;
                    claim.collected += moved;
                    claim.progress = station.level.getGameTime();
                    NpcCookingClaims.get(station.level).changed();
                    NpcCookingTools.pose(npc, "cook_carry", taken, e.job.interval);
                }
                if (!valid) throw new IllegalStateException("cooking_output_result_changed");
                effect.finish(NpcCookingWork.station(npc, station, claim), moved);
            }
            return true;
        }
        // Without entity-search budget this tick is spent waiting, and true is returned.
        if (!NpcActionBudget.entities(station.level, npc.getId())) return true;
        java.util.ArrayList<ItemEntity> items = new java.util.ArrayList<>();
        // Item entities within 3 blocks of the station count only if NpcCookingOutputs marks them
        // as this claim's output; at most 64 are gathered and the nearest one is handled.
        station.level.getEntities(
                EntityTypeTest.forClass(ItemEntity.class),
                new net.minecraft.world.phys.AABB(station.position).inflate(3),
                found -> found.isAlive() && claim != null && NpcCookingOutputs.own(npc, found, claim),
                items,
                64);
        if (items.isEmpty()) {
            return false;
        }
        ItemEntity item =
                items.stream().min(Comparator.comparingDouble(npc::distanceToSqr)).orElseThrow();
        npc.cookingStatus("collecting");
        // A different item, or more items than the claim still expects, faults the claim as
        // output_changed.
        if (!ItemStack.isSameItemSameComponents(
                        item.getItem(),
                        NpcStackData.decode(claim.result, npc.level().registryAccess())) || item.getItem().getCount() > claim.total - claim.collected) {
            fault(npc, station, claim, "output_changed");
            return true;
        }
        // Each item entity has its own presentation delay, keyed by its UUID.
        if (!present(npc, item.blockPosition(), "cook_take", item.getItem(), e.job.interval, false, item.getUUID().toString())) {
            return true;
        }
        ItemStack shown = item.getItem().copy();
        NpcCookingSettings.Point target = claim.output.set ? claim.output : e.cooking.output;
        if (NpcJobInventory.plan(npc, java.util.List.of(shown), null) == null) {
            stop(npc, "inventory_full");
            return true;
        }
        // Evidence hashes of the actor, the claim and the item entity are taken before and after
        // the pickup and given to the Effect.
        String before = NpcWorkExecution.hash(NpcCookingWork.actor(npc) + "|" + NpcCookingWork.claim(claim) + "|" + NpcWorkExecution.itemEvidence(npc, item));
        try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(npc, e, "cooking_pickup",
                NpcWorkExecution.address(npc, item.blockPosition(), -1),
                new NpcWorkPolicy.Address(target.dimension, target.x, target.y, target.z, -1),
                NpcWorkExecution.item(npc, shown), shown.getCount(), before)) {
            if (!effect.ready()) return true;
            if (!storeOutput(npc, e, shown, target, effect.tracked()))
                throw new IllegalStateException("cooking_pickup_inventory_changed");
            claim.collected += shown.getCount();
            claim.progress = station.level.getGameTime();
            NpcCookingClaims.get(station.level).changed();
            // The claim is updated before the entity is taken and discarded.
            npc.take(item, shown.getCount());
            item.discard();
            NpcCookingTools.pose(npc, "cook_carry", shown, e.job.interval);
            effect.finish(NpcWorkExecution.hash(NpcCookingWork.actor(npc) + "|" + NpcCookingWork.claim(claim) + "|" + NpcWorkExecution.itemEvidence(npc, item)), shown.getCount());
        }
        return true;
    }

    /**
     * Works on the first queued delivery; returns false only when the queue is empty after
     * zero-count entries are dropped.
     */
    private boolean deliver(LorvifenNpcEntity npc, ServerLevel level) {
        java.util.List<NpcCookingCargo.Delivery> all = npc.cookingCargo().deliveries;
        all.removeIf(queued -> queued.count <= 0);
        if (all.isEmpty()) {
            return false;
        }
        npc.cookingStatus("delivering");
        NpcCookingCargo.Delivery d = all.get(0);
        // An unusable target blocks the NPC but still returns true, so no cooking starts while
        // output is waiting to be stored.
        if (!valid(npc, d.target)) {
            blocked(npc, "food destination unloaded, out of range or in another dimension");
            return true;
        }
        ItemStack expected = NpcStackData.decode(d.stack, npc.level().registryAccess());
        int available = 0;
        int slot = -1;
        // Sums every matching slot but offers from the first one only. For example, 10 queued with
        // 6 and 8 in two slots offers 6 now, and the rest on later ticks.
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (ItemStack.isSameItemSameComponents(expected, npc.inventory().getItem(i))) {
                available += npc.inventory().getItem(i).getCount();
                if (slot < 0) slot = i;
            }
        }
        // Carrying fewer items than the queue records quarantines the work cargo, which halts
        // later ticks until cargoValid passes again.
        if (d.count > available) {
            npc.workCargo().quarantined = true;
            stop(npc, "reconciliation");
            return true;
        }
        if (d.count == 0) {
            all.remove(0);
            return true;
        }
        ItemStack carried = npc.inventory().getItem(slot);
        ItemStack offered = carried.copyWithCount(Math.min(d.count, carried.getCount()));
        if (!present(
                npc,
                position(d.target),
                "cook_put",
                offered,
                jobInterval(npc),
                true,
                "store")) {
            return true;
        }
        // Looked up with the insertion flag after the presentation delay, so the container state
        // is current when items move.
        NpcContainerAccess.Access destination =
                NpcContainerAccess.find(level, position(d.target), npc, true);
        if (destination == null) {
            blocked(npc, "food destination rejects insertion");
            return true;
        }
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
            try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(
                    npc, entry, "cooking_deliver", NpcWorkExecution.address(npc, npc.blockPosition(), slot),
                    NpcWorkExecution.address(npc, position(d.target), -1), NpcWorkExecution.item(npc, offered), offered.getCount(),
                    NpcCookingWork.container(npc, position(d.target), destination, -1, null))) {
                if (!effect.ready()) return true;
                // The insertion helper reports how many items went in; values outside 0..offered
                // are rejected.
                int moved = insertion.insert(
                        npc, position(d.target), destination, offered, effect.tracked());
                if (moved < 0 || moved > offered.getCount()) {
                    throw new IllegalStateException("cooking_delivery_count");
                }
                if (moved > 0) {
                    carried.shrink(moved);
                    d.count -= moved;
                    npc.inventoryChanged();
                    NpcCookingTools.pose(npc, "cook_put", offered, jobInterval(npc));
                }
                // A finished entry is removed; zero moved after the helper reports finished blocks
                // the NPC with the destination-full message.
                if (d.count <= 0) {
                    all.remove(0);
                    npc.workBlocked("");
                } else if (moved == 0 && insertion.finished()) {
                    blocked(npc, "food destination full");
                }
                effect.finish(
                        NpcCookingWork.container(npc, position(d.target), destination, -1, null),
                        moved);
            }
        return true;
    }

    /**
     * Delivers the first work cargo reservation whose purpose is "delivery"; orElseThrow raises a
     * runtime exception when there is none, which tick reports as "setup".
     */
    private void deliverReserved(
            LorvifenNpcEntity npc, NpcDayCycle.Entry e, ServerLevel level) {
        npc.cookingStatus("delivering");
        NpcWorkCargo cargo = npc.workCargo();
        NpcWorkCargo.Reservation reservation =
                cargo.reservations.stream()
                        .filter(r -> r.purpose.equals("delivery"))
                        .findFirst()
                        .orElseThrow();
        NpcWorkPolicy.Address target = reservation.destination;
        // The reserved address is turned into a Point so the same validity checks apply.
        NpcCookingSettings.Point point = new NpcCookingSettings.Point();
        point.set = true;
        point.dimension = target.dimension();
        point.x = target.x();
        point.y = target.y();
        point.z = target.z();
        if (!valid(npc, point)) {
            stop(npc, "setup");
            return;
        }
        ItemStack stored = npc.inventory().getItem(reservation.slot);
        // The offer is limited by the slot's stack and by what the cargo says is still deliverable
        // to this target.
        ItemStack offered =
                stored.copyWithCount(
                        Math.min(
                                stored.getCount(),
                                cargo.deliverable(reservation.slot, reservation.item, target)));
        if (!present(
                npc,
                position(point),
                "cook_put",
                offered,
                e.job.interval,
                true,
                "reserved-store")) {
            return;
        }
        NpcContainerAccess.Access destination =
                NpcContainerAccess.find(level, position(point), npc, true);
        if (destination == null) {
            stop(npc, "output_full");
            return;
        }
        try (NpcCookingWork.Effect effect = NpcCookingWork.prepare(npc, e, "cooking_deliver",
                NpcWorkExecution.address(npc, npc.blockPosition(), reservation.slot), target, reservation.item,
                offered.getCount(), NpcCookingWork.container(npc, position(point), destination, -1, null))) {
            if (!effect.ready()) return;
            int moved = insertion.insert(npc, position(point), destination, offered, effect.tracked());
            if (moved < 0 || moved > offered.getCount()) throw new IllegalStateException("cooking_delivery_count");
            if (moved > 0) {
                stored.shrink(moved);
                // The cargo records the moved count against the same slot, item and target it was
                // reserved for.
                cargo.delivered(reservation.slot, reservation.item, target, moved);
                npc.inventoryChanged();
                NpcCookingTools.pose(npc, "cook_put", offered, e.job.interval);
            }
            effect.finish(NpcCookingWork.container(npc, position(point), destination, -1, null), moved);
            // Checked after finishing the Effect, so the Effect is closed out before the stop.
            if (moved == 0 && insertion.finished()) stop(npc, "output_full");
        }
    }

    /**
     * Uses the NPC's current day entry, and falls back to 20 when there is none.
     */
    private static int jobInterval(LorvifenNpcEntity npc) {
        NpcDayCycle.Entry e = npc.dayEntryInternal();
        return e == null ? 20 : e.job.interval;
    }

    /**
     * Changes the passed stack: it tries each source slot in order, shrinks the stack by what each
     * one accepts, and drops any remainder as an item entity half a block above the NPC's
     * position.
     */
    private static void returnToSource(
            LorvifenNpcEntity npc, NpcContainerAccess.Access source, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (source != null) {
            for (int i = 0; i < source.size() && !stack.isEmpty(); i++) {
                stack.shrink(Math.min(stack.getCount(), source.insert(i, stack)));
            }
        }
        if (!stack.isEmpty()) {
            npc.level()
                    .addFreshEntity(
                            new ItemEntity(
                                    npc.level(),
                                    npc.getX(),
                                    npc.getY() + .5,
                                    npc.getZ(),
                                    stack.copy()));
        }
    }

}
