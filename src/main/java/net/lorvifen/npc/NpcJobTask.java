/*
 * Runs one NPC's farming, lumber and hauling work one tick at a time, driven by the day-cycle
 * entry passed to tick. Each tick first resets per-entry state if the entry has changed. It then
 * applies its gates: AI ownership, combat target, dimension, mob griefing, tool and delay. After
 * that it hands off to delivery, hauling, block search, tree discovery, felling or farming. Block
 * search draws up to 96 positions per tick from three sources: queued log changes from
 * refreshTrees, a 125-position sweep around the NPC, and a sweep of the whole work area. A lumber
 * target becomes a tree root that discover expands into a log queue, fell breaks those logs one
 * per step, and restore resumes saved plans.
 */
package net.lorvifen.npc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcLumberRecovery;
import net.lorvifen.npc.core.NpcTreePolicy;
import net.lorvifen.npc.core.NpcWorkArea;
import net.lorvifen.npc.core.NpcWorkSearch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public final class NpcJobTask {
    /**
     * Built from the entry's block list and filter mode when a new entry is first ticked;
     * treeLogAllowed consults it only when that list is non-empty.
     */
    private final NpcActionFilter treeFilter = new NpcActionFilter();
    private final NpcBlockWork contact = new NpcBlockWork();
    private final NpcMiningAccess lumberContact = new NpcMiningAccess();
    /**
     * Saved lumber plan for the tree being felled, obtained from lumberPlans().begin or restore;
     * logs are removed from it as they are broken or found changed.
     */
    private NpcLumberRecovery.Tree recovery;
    private final NpcWorkSearch.FairTurn searchTurn = new NpcWorkSearch.FairTurn();
    /**
     * Position to game time before which it is not offered again; farm candidates and tree roots
     * both check it.
     */
    private final Map<BlockPos, Long> skippedTrees = new HashMap<>();
    /**
     * Candidate tree roots derived from logged block changes, consumed before the other search
     * sources; queuedRoots mirrors it so a position is queued at most once.
     */
    private final ArrayDeque<BlockPos> changedRoots = new ArrayDeque<>();
    private final Set<BlockPos> queuedRoots = new HashSet<>();
    /**
     * Version of the last change batch read by refreshTrees; -1 makes the next refresh read
     * NpcLumberChanges.since(level, -1).
     */
    private long changeVersion = -1;
    /**
     * Logs of the current tree whose approach failed; fell rotates them to the back of the queue
     * until every remaining log has failed.
     */
    private final Set<BlockPos> failedLogs = new HashSet<>();
    /**
     * previous is the entry last ticked, used to detect a switch; pickup is a JSON-copied variant
     * of it, turned into an area TAKE_ITEMS transfer for hauling.
     */
    private NpcDayCycle.Entry previous, pickup;
    private BlockPos target, treeRoot, nearCenter;
    /**
     * scan indexes the area sweep (0 to size-1), nearScan the 125-step near sweep; delay is the
     * number of ticks to wait before the next work step.
     */
    private int scan, delay, nearScan;
    /**
     * animateUntil keeps the activity label until the work animation ends; scanAt is the game time
     * before which the area sweep stays paused.
     */
    private long animateUntil, scanAt;
    private boolean nearEmpty, deliveryReady, hauling;
    private Block treeType;
    private NpcTreePolicy tree;
    /**
     * Logs still to fell, nearest first at discovery; fell always works on the head of the queue.
     */
    private final ArrayDeque<BlockPos> felling = new ArrayDeque<>();
    /**
     * State of each known log at discovery or when added, compared in fell so a log that changed
     * since then is dropped, not broken.
     */
    private final Map<BlockPos, BlockState> treeStates = new HashMap<>();
    /**
     * nearby is polled before block search begins; ground is polled only after the near sweep came
     * up empty.
     */
    private final NpcGroundItems ground = new NpcGroundItems(), nearby = new NpcGroundItems();
    private boolean collecting;
    private final NpcTransferTask take = new NpcTransferTask();
    private final NpcDeliveryTask delivery = new NpcDeliveryTask();

    public static boolean handles(NpcDayCycle.Work work) {
        return work == NpcDayCycle.Work.FARM || work == NpcDayCycle.Work.LUMBER || work == NpcDayCycle.Work.HAUL;
    }

    /**
     * Stops movement and the work animation but keeps all task state, so the next ungated tick
     * resumes where it left off.
     */
    public void pause(LorvifenNpcEntity npc) {
        animateUntil = 0;
        npc.getNavigation().stop();
        npc.clearItemCarry();
        npc.activity("");
    }

    /**
     * Forgets the current tree, its plan and approach state; target is left to the caller, which
     * usually clears it too.
     */
    private void clearTree() {
        recovery = null;
        lumberContact.reset();
        contact.reset();
        tree = null;
        treeStates.clear();
        felling.clear();
        treeRoot = null;
        treeType = null;
        failedLogs.clear();
    }

    /**
     * Returns every field to its starting state, including the transfer task, which needs the NPC.
     */
    public void reset(LorvifenNpcEntity npc) {
        searchTurn.reset();
        hauling = false;
        previous = null;
        pickup = null;
        changedRoots.clear();
        queuedRoots.clear();
        changeVersion = -1;
        skippedTrees.clear();
        ground.reset();
        nearby.reset();
        collecting = false;
        animateUntil = 0;
        target = null;
        clearTree();
        nearScan = 0;
        delay = 0;
        scan = 0;
        scanAt = 0;
        nearCenter = null;
        nearEmpty = false;
        deliveryReady = false;
        delivery.reset();
        take.reset(npc);
    }

    /**
     * True only when nothing is under way: no hauling, collecting, pending target, tree search,
     * queued logs, pending delivery or running animation.
     */
    public boolean idle(LorvifenNpcEntity npc) {
        return !hauling && !collecting
                && npc.level().getGameTime() >= npc.workAnimationUntil()
                && target == null && (tree == null || tree.result() != NpcTreePolicy.Result.SEARCHING)
                && felling.isEmpty() && !deliveryReady
                && npc.level().getGameTime() >= animateUntil;
    }

    public void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        if (!(npc.level() instanceof ServerLevel level) || !handles(entry.work)) return;
        // A different entry instance counts as a new job: all state is reset and the filter and
        // pickup copy are rebuilt from it.
        if (previous != entry) { reset(npc); skippedTrees.clear();
            previous = entry;
            treeFilter.mode = entry.blockFilter == NpcDayCycle.Filter.ALLOW
                    ? NpcActionFilter.Mode.INCLUDE : NpcActionFilter.Mode.EXCLUDE;
            treeFilter.ids = entry.blocks;
            // Round-tripping through JSON gives an independent copy, so setting the activity and
            // area flag does not alter the caller's entry.
            pickup = NpcSettings.GSON.fromJson(NpcSettings.GSON.toJson(entry), NpcDayCycle.Entry.class);
            pickup.activity = NpcDayCycle.Activity.TAKE_ITEMS; pickup.transfer.area = true; }
        // Change tracking and plan restore run before the pause gates, so world changes are
        // consumed even while the NPC is paused.
        if (entry.work == NpcDayCycle.Work.LUMBER) {
            refreshTrees(npc, entry, level);
            if (felling.isEmpty() && tree == null) restore(npc, entry, level);
        }
        if (!npc.ownsAi() || npc.getTarget() != null || npc.interactionPaused()) { pause(npc); return; }
        if (!entry.relativeToNpc
                && (!entry.located || !level.dimension().identifier().toString().equals(entry.dimension))) { pause(npc); return; }
        // Carried cargo is delivered before any other work, whatever the job.
        if (npc.workCargo().present()) { hauling = true; delivery.tick(npc, entry); return; }
        // Hauling delivers counted goods while there are any, otherwise takes items using the
        // pickup copy; with no usable output in this dimension it pauses.
        if (entry.work == NpcDayCycle.Work.HAUL) {
            hauling = NpcDeliveryTask.count(npc, entry) > 0;
            if (entry.job.outputSet && level.dimension().identifier().toString()
                    .equals(entry.job.dimension)
                    && NpcActionRange.route(npc, entry.center(npc),
                    entry.job.output.position())) {
                if (NpcDeliveryTask.count(npc, entry) > 0) delivery.tick(npc, entry);
                else { take.tick(npc, pickup); hauling = take.busy(); }
                return;
            }
            pause(npc); return;
        }
        collecting = false;
        int goods = NpcDeliveryTask.count(npc, entry);
        // A delivery run starts once goods reach the batch size or a step flagged deliveryReady; a
        // true result from delivery.tick, or having no goods, ends it and points target back at
        // the tree root.
        if (entry.job.deliver && entry.job.outputSet && (deliveryReady || goods >= entry.job.batch)) {
            if (goods == 0 || delivery.tick(npc, entry)) { deliveryReady = false; target = treeRoot; npc.clearItemCarry(); }
            return;
        }
        if (entry.respectMobGriefing && !level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            npc.workBlocked("mobGriefing=false"); pause(npc); return; }
        npc.workBlocked("");
        // The delay counts down before the drop pickup and facing below, so both still run on
        // waiting ticks.
        if (delay > 0) delay--;
        if (entry.pickupDrops && target == null
                && nearby.tick(npc, entry, false, true)) { collecting = true; return; }
        if (target != null && (entry.work != NpcDayCycle.Work.LUMBER || NpcBlockWork.touching(npc, target))) npc.faceWork(Vec3.atCenterOf(target));
        if (delay > 0) { if (level.getGameTime() >= animateUntil && target == null) npc.activity(""); return; }
        // AIR stands in as the block so this checks only that some required tool is held; fell
        // later checks against the actual log.
        if (entry.work == NpcDayCycle.Work.LUMBER
                && !NpcBlockWork.tool(npc, entry, Blocks.AIR.defaultBlockState())) {
            npc.workBlocked("required tool missing");
            // Retries the tool check every 20 ticks instead of every tick.
            pause(npc); delay = 20; return;
        }
        if (entry.work == NpcDayCycle.Work.LUMBER && !felling.isEmpty()) {
            fell(npc, entry, level); return;
        } else if (entry.work == NpcDayCycle.Work.LUMBER
                && tree != null && tree.result() == NpcTreePolicy.Result.SEARCHING) {
            discover(npc, entry, level); return;
        } else if (target != null && !inArea(npc, entry, target)) {
            target = null; clearTree();
        }
        if (target == null) {
            // No new tree is looked for while the NPC's lumber plan store is full.
            if (entry.work == NpcDayCycle.Work.LUMBER && npc.lumberPlans().full()) return;
            // The near sweep restarts whenever the NPC stands on a different block.
            if (!npc.blockPosition().equals(nearCenter)) { nearCenter = npc.blockPosition(); nearScan = 0; nearEmpty = false; }
            int total = NpcWorkSearch.size(entry.radius, entry.radius);
            // At most 96 positions per tick, each also needing a search budget grant; the fair
            // turn picks the source among those that still have work.
            for (int i = 0; i < 96 && target == null; i++) {
                NpcWorkSearch.Source source = searchTurn.next(
                        !changedRoots.isEmpty(), !nearEmpty, level.getGameTime() >= scanAt);
                if (source == NpcWorkSearch.Source.NONE
                        || !NpcActionBudget.search(level, npc.getId())) break;
                BlockPos p;
                if (source == NpcWorkSearch.Source.CHANGED) {
                    p = changedRoots.removeFirst(); queuedRoots.remove(p);
                } else if (source == NpcWorkSearch.Source.NEAR) {
                    int offset = NpcWorkSearch.offset(nearScan, 2, 2);
                    // Wraps after 125 offsets; a full pass with no hit sets nearEmpty, which holds
                    // until the NPC moves or a target is found.
                    nearScan = (nearScan + 1) % 125;
                    p = nearCenter.offset(NpcWorkSearch.x(offset),
                            NpcWorkSearch.y(offset), NpcWorkSearch.z(offset));
                    if (nearScan == 0) nearEmpty = true;
                } else {
                    int offset = NpcWorkSearch.offset(scan, entry.radius, entry.radius);
                    scan = (scan + 1) % total;
                    p = entry.center(npc).offset(NpcWorkSearch.x(offset), NpcWorkSearch.y(offset), NpcWorkSearch.z(offset));
                }
                if (candidate(npc, entry, level, p)) { target = p; nearEmpty = false; }
                else if (source == NpcWorkSearch.Source.AREA && scan == 0) {
                    scanAt = level.getGameTime() + Math.min(entry.job.interval, NpcAiLimits.EMPTY_WORK_PAUSE);
                    deliveryReady = goods > 0;
                }
            }
            if (target == null) {
                // With nothing to work nearby, loose items on the ground are collected before
                // going idle.
                if (nearEmpty && entry.pickupDrops && ground.tick(npc, entry, false)) {
                    collecting = true; return; }
                if (level.getGameTime() >= animateUntil) npc.activity(""); return;
            }
        }
        // A lumber target becomes the root of a new tree; discovery starts on the next tick
        // through the SEARCHING result.
        if (entry.work == NpcDayCycle.Work.LUMBER) {
            if (!treeCandidate(npc, entry, level, target)) { abandon(level); return; }
            treeRoot = target; treeType = level.getBlockState(target).getBlock();
            tree = new NpcTreePolicy(point(target)); return;
        }
        NpcBlockWork.Access access = contact.approach(npc, target);
        if (access != NpcBlockWork.Access.READY) {
            // A failed approach puts the block on the 400-tick skip list and waits 5 ticks before
            // searching again.
            if (access == NpcBlockWork.Access.FAILED) {
                skipTree(level, target);
                target = null;
                clearTree();
                delay = 5;
            }
            return;
        }
        if (entry.work == NpcDayCycle.Work.FARM) {
            farm(npc, entry, level, target);
            // The same block stays targeted while it still qualifies; for example, dirt just
            // tilled into farmland is planted next if seeds are held.
            if (!farmCandidate(npc, entry, level, target)) target = null;
            delay = entry.job.interval;
        }
    }

    /**
     * Farm positions must also be off the skip list; tree roots check it inside treeCandidate.
     */
    private boolean candidate(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level, BlockPos p) {
        return inArea(npc, entry, p) && (entry.work == NpcDayCycle.Work.FARM
                ? skippedTrees.getOrDefault(p, 0L) <= level.getGameTime() && farmCandidate(npc, entry, level, p)
                : treeCandidate(npc, entry, level, p));
    }

    private static int centered(int i) { return i == 0 ? 0 : (i + 1) / 2 * (i % 2 == 1 ? 1 : -1); }

    /**
     * Lumber uses the NpcWorkArea.lumber shape around the center; farming uses a sphere of the
     * entry radius and excludes the block under the NPC's feet.
     */
    private boolean inArea(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos p) {
        BlockPos c = entry.center(npc);
        return npc.level().hasChunkAt(p) && NpcActionRange.allows(npc, p) && (entry.work == NpcDayCycle.Work.LUMBER
                ? NpcWorkArea.lumber(entry.radius, c.getX(), c.getY(), c.getZ(), p.getX(), p.getY(), p.getZ())
                : p.distSqr(c) <= (double) entry.radius * entry.radius && !p.equals(npc.blockPosition().below()));
    }

    /**
     * Expired entries are pruned first; if 64 still remain the whole list is cleared, then the
     * position is skipped for 400 ticks.
     */
    private void skipTree(ServerLevel level, BlockPos pos) {
        skippedTrees.entrySet().removeIf(e -> e.getValue() <= level.getGameTime());
        if (skippedTrees.size() >= 64) skippedTrees.clear();
        skippedTrees.put(pos, level.getGameTime() + 400);
    }

    /**
     * Yields whatever the registry returns for the configured id; farmCandidate rejects anything
     * that is not a CropBlock.
     */
    private Block crop(NpcDayCycle.Entry entry) { return BuiltInRegistries.BLOCK.getValue(Identifier.tryParse(entry.job.crop)); }

    /**
     * Checked in order: a crop block is harvestable at max age; otherwise the block above must be
     * loaded and empty, farmland is plantable with seeds if the crop can survive there, and dirt,
     * grass or path can be tilled with a hoe.
     */
    private boolean farmCandidate(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level, BlockPos p) {
        Block crop = crop(entry); if (!(crop instanceof CropBlock c)) return false;
        BlockState soil = level.getBlockState(p);
        if (soil.is(crop)) return entry.job.harvest && c.isMaxAge(soil);
        if (!level.hasChunkAt(p.above()) || !level.isEmptyBlock(p.above())) return false;
        if (soil.is(Blocks.FARMLAND)) return entry.job.plant && NpcJobInventory.seeds(npc, crop) > 0
                && c.defaultBlockState().canSurvive(level, p.above());
        return entry.job.till && npc.getMainHandItem().is(ItemTags.HOES)
                && (soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK) || soil.is(Blocks.DIRT_PATH));
    }

    /**
     * Re-checks the candidate, then picks one action from the current block: harvest and
     * optionally replant, plant above farmland, or till.
     */
    private void farm(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level, BlockPos pos) {
        if (!farmCandidate(npc, entry, level, pos)) return;
        BlockState before = level.getBlockState(pos); CropBlock crop = (CropBlock) crop(entry);
        List<ItemStack> plan = null; BlockPos after = pos; boolean tilled = false;
        NpcWorkExecution.Permit admitted = NpcWorkExecution.blockPermit(
                npc, entry, pos, "block_farm");
        // WAITING defers the step; READY means the change is observed and reported, any other
        // permit runs it unobserved.
        if (admitted == NpcWorkExecution.Permit.WAITING) return;
        boolean observed = admitted == NpcWorkExecution.Permit.READY;
        try {
            BlockState next;
            if (before.is(crop)) {
                // The drop plan includes the crop for replanting when enabled; no plan means the
                // step is skipped and a delivery run is flagged.
                plan = NpcJobInventory.plan(npc, Block.getDrops(before, level, pos, null, npc, npc.getMainHandItem()),
                        entry.job.replant ? crop : null);
                if (plan == null) {
                    deliveryReady = true;
                    if (observed) NpcWorkExecution.completed(npc,
                            NpcWorkExecution.blockEvidence(npc, pos), 0);
                    return;
                }
                next = entry.job.replant ? crop.getStateForAge(0) : Blocks.AIR.defaultBlockState();
            } else if (before.is(Blocks.FARMLAND)) {
                plan = NpcJobInventory.plan(npc, List.of(), crop);
                if (plan == null) {
                    if (observed) NpcWorkExecution.completed(npc,
                            NpcWorkExecution.blockEvidence(npc, pos), 0);
                    return;
                }
                after = pos.above();
                next = crop.getStateForAge(0);
            } else {
                next = Blocks.FARMLAND.defaultBlockState();
                tilled = true;
            }
            String inventoryBefore = observed ? NpcWorkExecution.inventory(npc) : "";
            // Flag 3 notifies neighbours and sends the change to clients.
            boolean changed = level.setBlock(after, next, 3);
            if (changed) {
                // An observed step must not change the inventory through the block change itself;
                // such a change is thrown and reported as a failure.
                if (observed && !inventoryBefore.equals(NpcWorkExecution.inventory(npc))) {
                    throw new IllegalStateException("native_block_inventory_changed");
                }
                // Inventory changes are committed only after the block really changed, so a
                // refused setBlock consumes no seeds or drops.
                if (plan != null) NpcJobInventory.commit(npc, plan);
                if (tilled) damageTool(npc);
                level.gameEvent(npc, GameEvent.BLOCK_CHANGE, after);
                npc.workAnimation(entry.job.interval);
                animateUntil = level.getGameTime() + entry.job.interval + 20;
                if (before.is(crop)) level.levelEvent(2001, pos, Block.getId(before));
            }
            if (observed) NpcWorkExecution.blockCompleted(
                    npc, pos, after, next, changed);
        } catch (RuntimeException exception) {
            // Exceptions from unobserved steps propagate; observed ones are reported to
            // NpcWorkExecution instead.
            if (!observed) throw exception;
            NpcWorkExecution.failed(npc, exception);
        }
    }

    private static NpcTreePolicy.Pos point(BlockPos pos) {
        return new NpcTreePolicy.Pos(pos.getX(), pos.getY(), pos.getZ());
    }

    private boolean harvestable(LorvifenNpcEntity npc, NpcDayCycle.Entry entry,
                                ServerLevel level, BlockPos pos, BlockState state) {
        return inArea(npc, entry, pos) && treeLogAllowed(entry, level, pos, state);
    }

    /**
     * Also applies the optional block filter, which is consulted only when the entry lists blocks.
     */
    private boolean treeLogAllowed(NpcDayCycle.Entry entry, ServerLevel level,
                                   BlockPos pos, BlockState state) {
        // Unbreakable blocks, whose destroy speed is negative, and blocks with block entities are
        // never felled, nor, with naturalTreesOnly, a log that a player placed.
        return NpcTreeBlocks.log(state)
                && (entry.blocks.isEmpty() || treeFilter.accepts(state))
                && !state.hasBlockEntity() && state.getDestroySpeed(level, pos) >= 0
                && (!entry.job.naturalTreesOnly || !NpcPlacedLogs.get(level).contains(pos));
    }

    /**
     * A tree root must be a harvestable vertical log standing on ground, in a loaded chunk, and
     * not on the skip list.
     */
    private boolean treeCandidate(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level, BlockPos pos) {
        if (skippedTrees.getOrDefault(pos, 0L) > level.getGameTime()) return false;
        BlockState state = level.getBlockState(pos);
        return harvestable(npc, entry, level, pos, state) && NpcTreeBlocks.vertical(state)
                && level.hasChunkAt(pos.below())
                && NpcTreeBlocks.ground(level.getBlockState(pos.below()));
    }

    private void discover(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level) {
        // Expands the tree by up to 32 cells per tick, each needing a search budget grant.
        // Unloaded or out-of-range cells report as unknown, and logs matching the root's block are
        // recorded with their state. The ground flag is set only for the root.
        for (int i = 0; i < 32 && tree.result() == NpcTreePolicy.Result.SEARCHING && NpcActionBudget.search(level, npc.getId()); i++) tree.step(p -> {
            BlockPos pos = new BlockPos(p.x(), p.y(), p.z());
            if (!level.hasChunkAt(pos) || !NpcActionRange.allows(npc, pos)) return new NpcTreePolicy.Cell(false, false, false, false, false, false);
            BlockState state = level.getBlockState(pos);
            boolean log = state.is(treeType);
            if (log) treeStates.put(pos, state);
            return new NpcTreePolicy.Cell(true, log, NpcTreeBlocks.vertical(state), NpcTreeBlocks.leaf(state, treeType),
                    pos.equals(treeRoot) && level.hasChunkAt(pos.below())
                            && NpcTreeBlocks.ground(level.getBlockState(pos.below())),
                    !log || treeLogAllowed(entry, level, pos, state));
        });
        if (tree.result() == NpcTreePolicy.Result.REJECTED) { abandon(level); return; }
        // Accepted logs outside the area are dropped and the rest are sorted nearest to the NPC's
        // eyes first, so felling starts close by.
        if (tree.result() != NpcTreePolicy.Result.ACCEPTED) return;
        List<BlockPos> logs = tree.logs().stream().map(p -> new BlockPos(p.x(), p.y(), p.z()))
                .filter(pos -> inArea(npc, entry, pos))
                .sorted(Comparator.comparingDouble(p -> npc.getEyePosition().distanceToSqr(Vec3.atCenterOf(p)))).toList();
        recovery = npc.lumberPlans().begin(npc, entry, treeRoot, treeType, treeStates, logs);
        // A refused plan clears the tree without putting the root on the skip list.
        if (recovery == null) { target = null; clearTree(); return; }
        felling.addAll(logs); if (felling.isEmpty()) abandon(level);
    }

    /**
     * Consumes block changes newer than changeVersion within radius + 4 of the center. Any such
     * change lifts all skips and restarts the area and near sweeps.
     */
    private void refreshTrees(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level) {
        long latest = NpcLumberChanges.version(level);
        if (latest == changeVersion) return;
        BlockPos center = entry.center(npc);
        for (NpcLumberChanges.Change change : NpcLumberChanges.since(level, changeVersion)) {
            BlockPos pos = change.position();
            if (pos.distSqr(center) > (entry.radius + 4.0) * (entry.radius + 4.0)) continue;
            skippedTrees.clear(); failedLogs.clear(); scanAt = 0; nearEmpty = false; nearScan = 0;
            if (change.log() && level.hasChunkAt(pos)) {
                BlockState state = level.getBlockState(pos);
                // A new log joins the accepted tree if it matches the tree's block, is
                // harvestable, is not queued, and is known or touches a known log (all axes within
                // 1) while the tree is below MAX_LOGS.
                if (tree != null && tree.result() == NpcTreePolicy.Result.ACCEPTED
                        && (treeStates.containsKey(pos) || treeStates.size() < NpcTreePolicy.MAX_LOGS)
                        && !felling.contains(pos) && state.is(treeType)
                        && harvestable(npc, entry, level, pos, state)
                        && (treeStates.containsKey(pos) || treeStates.keySet().stream()
                        .anyMatch(root -> Math.abs(root.getX() - pos.getX()) <= 1
                                && Math.abs(root.getY() - pos.getY()) <= 1
                                && Math.abs(root.getZ() - pos.getZ()) <= 1))) {
                    treeStates.put(pos, state);
                    felling.addLast(pos);
                    npc.lumberPlans().add(recovery, pos, state);
                }
                // Every block from the change down to min(32, 2 × radius) below is queued as a
                // possible root; with radius 10 that is 21 positions, and the queue holds at most
                // 256.
                for (int offset = 0; offset <= Math.min(32, entry.radius * 2); offset++) {
                    BlockPos root = pos.below(offset);
                    if (changedRoots.size() < 256 && queuedRoots.add(root)) changedRoots.addLast(root);
                }
            }
        }
        changeVersion = latest;
    }

    /**
     * Resumes the first due saved plan that still has harvestable logs; a plan with an unknown
     * species or no such logs is retried after RETRY_TICKS.
     */
    private void restore(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level) {
        for (NpcLumberRecovery.Tree saved : npc.lumberPlans().due(npc, entry)) {
            Identifier id = Identifier.tryParse(saved.species);
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                saved.retryAt = level.getGameTime() + NpcLumberRecovery.RETRY_TICKS;
                continue;
            }
            ArrayList<BlockPos> logs = new ArrayList<>();
            HashMap<BlockPos, BlockState> states = new HashMap<>();
            // Iterates a copy because remove is called on this same plan inside the loop; logs in
            // unloaded chunks are kept but not queued.
            for (NpcLumberRecovery.Log record : new ArrayList<>(saved.logs)) {
                BlockPos pos = new BlockPos(record.x, record.y, record.z);
                if (!level.hasChunkAt(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // A log whose state differs from the recorded one is removed from the plan for
                // good.
                if (!NpcLumberPlans.state(state).equals(record.state)) {
                    npc.lumberPlans().remove(saved, pos);
                } else if (harvestable(npc, entry, level, pos, state)) {
                    logs.add(pos); states.put(pos, state);
                }
            }
            if (logs.isEmpty()) { saved.retryAt = level.getGameTime() + NpcLumberRecovery.RETRY_TICKS; continue; }
            logs.sort(Comparator.comparingDouble(pos -> npc.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos))));
            recovery = saved;
            treeRoot = new BlockPos(saved.x, saved.y, saved.z);
            treeType = BuiltInRegistries.BLOCK.getValue(id);
            treeStates.putAll(states);
            felling.addAll(logs);
            target = felling.peekFirst();
            failedLogs.clear();
            lumberContact.reset();
            return;
        }
    }

    /**
     * Skips the root for 400 ticks, forgets the tree and waits 5 ticks.
     */
    private void abandon(ServerLevel level) { if (treeRoot != null) skipTree(level, treeRoot); target = null; clearTree(); delay = 5; }

    /**
     * Breaks the head log of the queue. Logs that left the area or changed are dropped, and failed
     * approaches rotate the log to the back. When every queued log has failed, the plan is retried
     * later and the tree abandoned.
     */
    private void fell(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, ServerLevel level) {
        if (treeRoot == null || felling.isEmpty()
                || felling.stream().allMatch(failedLogs::contains)) {
            npc.getNavigation().stop(); npc.activity(""); if (recovery != null) recovery.retryAt = level.getGameTime() + NpcLumberRecovery.RETRY_TICKS; target = null; clearTree(); delay = 1; return;
        }
        while (failedLogs.contains(felling.peekFirst())) felling.addLast(felling.removeFirst());
        BlockPos pos = felling.peekFirst(); target = pos;
        if (!inArea(npc, entry, pos)) {
            felling.removeFirst(); lumberContact.reset();
            if (felling.isEmpty()) { target = null; clearTree(); }
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Compared against the state recorded at discovery, so a log replaced or altered since
        // then is dropped from both queue and plan.
        if (!state.equals(treeStates.get(pos)) || !harvestable(npc, entry, level, pos, state)) {
            npc.lumberPlans().remove(recovery, pos); felling.removeFirst(); lumberContact.reset();
            if (felling.isEmpty()) { target = null; clearTree(); }
            return;
        }
        if (!NpcBlockWork.tool(npc, entry, state)) { pause(npc); return; }
        NpcBlockWork.Access access = lumberContact.approach(npc, pos, 0);
        if (access != NpcBlockWork.Access.READY) {
            if (access == NpcBlockWork.Access.FAILED) {
                failedLogs.add(pos); felling.addLast(felling.removeFirst());
                lumberContact.reset(); target = null; delay = 1;
                if (felling.stream().allMatch(failedLogs::contains)) {
                    if (recovery != null) recovery.retryAt = level.getGameTime() + NpcLumberRecovery.RETRY_TICKS;
                    npc.getNavigation().stop(); npc.activity(""); abandon(level); }
            }
            return;
        }
        // Re-checked after the approach reports READY, right before breaking.
        if (!level.getBlockState(pos).equals(state) || !harvestable(npc, entry, level, pos, state)) {
            abandon(level); return;
        }
        NpcWorkExecution.Permit admitted = NpcWorkExecution.blockPermit(
                npc, entry, pos, "block_lumber");
        if (admitted == NpcWorkExecution.Permit.WAITING) return;
        boolean observed = admitted == NpcWorkExecution.Permit.READY;
        try {
            // Drops are computed before the block is destroyed, because destroyBlock is told not
            // to drop items itself.
            List<ItemStack> drops = Block.getDrops(state, level, pos, null, npc, npc.getMainHandItem());
            List<ItemStack> plan = entry.pickupDrops ? NpcJobInventory.plan(npc, drops, null) : List.of();
            // No plan means the drops cannot be taken in: a delivery run is flagged and felling
            // waits 20 ticks.
            if (plan == null) {
                deliveryReady = true;
                delay = 20;
                if (observed) NpcWorkExecution.completed(npc,
                        NpcWorkExecution.blockEvidence(npc, pos), 0);
                return;
            }
            String before = observed ? NpcWorkExecution.inventory(npc) : "";
            boolean changed = level.destroyBlock(pos, false, npc);
            if (changed) {
                if (observed && !before.equals(NpcWorkExecution.inventory(npc))) {
                    throw new IllegalStateException("native_block_inventory_changed");
                }
                // With pickup on, the planned items go into the inventory; otherwise each drop is
                // placed in the world at the log.
                if (entry.pickupDrops) NpcJobInventory.commit(npc, plan);
                else for (ItemStack drop : drops) NpcWorkDrops.drop(npc, pos, drop);
                npc.faceWork(Vec3.atCenterOf(pos)); damageTool(npc);
                npc.workAnimation(entry.job.interval);
                animateUntil = level.getGameTime() + entry.job.interval + 20;
                npc.lumberPlans().remove(recovery, pos);
                // Breaking a log clears the failed set, since the tree's shape changed and earlier
                // failed logs may now be reachable.
                felling.removeFirst(); failedLogs.clear(); lumberContact.reset();
            }
            // Reports the fluid's block as the result, so a waterlogged log is recorded as leaving
            // water.
            if (observed) NpcWorkExecution.blockCompleted(npc, pos, pos,
                    state.getFluidState().createLegacyBlock(), changed);
        } catch (RuntimeException exception) {
            if (!observed) throw exception;
            NpcWorkExecution.failed(npc, exception);
        }
        // Runs even when the block did not change or the step failed, spacing attempts by the job
        // interval.
        delay = entry.job.interval; nearScan = 0; nearEmpty = false;
        if (felling.isEmpty()) { target = null; clearTree(); }
    }

    /**
     * One durability point per tilled block or felled log; loadoutChanged lets the NPC react to a
     * tool that broke.
     */
    private static void damageTool(LorvifenNpcEntity npc) {
        npc.getMainHandItem().hurtAndBreak(1, npc, EquipmentSlot.MAINHAND);
        npc.loadoutChanged();
    }
}
