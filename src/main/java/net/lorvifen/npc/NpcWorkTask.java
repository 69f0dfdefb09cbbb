/*
 * Runs one tick of an NPC's scheduled work. Cooking, nature, station, gather and job work go to
 * helper objects, while mining and patrol are handled here. Mining searches for a block by
 * alternating between a small cube around the NPC and the entry's configured area. It then walks
 * to the block, adds break progress each tick and breaks the block once a permit allows it.
 * Progress can be saved on the NPC and picked up again only if the entry, dimension, block, tool
 * and background stamp all still match. Targets that cannot be reached are skipped for a while.
 */
package net.lorvifen.npc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.npc.core.NpcAiLimits;
import net.lorvifen.npc.core.NpcMiningProgress;
import net.lorvifen.npc.core.NpcWorkSearch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.EventHooks;

final class NpcWorkTask {
    private final NpcNatureWork nature = new NpcNatureWork();
    private final NpcCookingTask cooking = new NpcCookingTask();
    private final NpcJobTask jobs = new NpcJobTask();
    private final NpcGroundItems ground = new NpcGroundItems();
    /**
     * Separate from ground: this instance only collects drops while mining has no target, and
     * ground serves gather work and the pickup that follows an empty near scan.
     */
    private final NpcGroundItems nearby = new NpcGroundItems();
    private final NpcMiningAccess contact = new NpcMiningAccess();
    private final NpcWorkSearch.FairTurn searchTurn = new NpcWorkSearch.FairTurn();
    private final NpcWorkSearch.EmptyPass miningSearch = new NpcWorkSearch.EmptyPass();
    private NpcActionFilter miningFilter;
    /**
     * Maps each unreachable position to the game time until which candidate skips it.
     */
    private final Map<BlockPos, Long> rejected = new HashMap<>();
    /**
     * Cursor over 125 offsets around nearCenter; it restarts whenever the NPC's block position
     * changes.
     */
    private int nearScan;
    private BlockPos nearCenter;
    /**
     * Set once the near cursor wraps without finding a target, and cleared when a target is found.
     */
    private boolean nearEmpty;
    /**
     * Hash of the entry's JSON, so saved progress only resumes under an identical entry.
     */
    private String miningDefinition = "";
    private BlockState miningState;
    /**
     * animateUntil keeps the activity and idle state from being cleared right after a swing;
     * scanAt pauses the area search until that game time.
     */
    private long animateUntil, scanAt;
    private BlockPos target;
    private int scan, delay, patrolIndex, stuck;
    private float progress;
    /**
     * Entry whose mining setup is current, compared by identity; null forces the setup to run
     * again.
     */
    private NpcDayCycle.Entry previous;
    private final NpcWorkRoutine routine = new NpcWorkRoutine();

    /**
     * Leaves previous null through clearMining, so the next mining tick rebuilds the definition
     * hash, filter and scan cursors.
     */
    void reset(LorvifenNpcEntity npc) {
        clearMining(npc);
        cooking.reset();
        this.nature.reset(npc);
        this.jobs.reset(npc);
        this.ground.reset();
        this.nearby.reset();
        this.routine.reset();
        rejected.clear();
        scanAt = 0L;
        nearScan = 0;
        nearCenter = null;
        nearEmpty = false;
    }

    /**
     * Sending -1 to destroyBlockProgress removes the crack overlay on the old target. Callers that
     * want to keep the current setup set previous back to the entry afterwards.
     */
    private void clearMining(LorvifenNpcEntity npc) {
        searchTurn.reset();
        animateUntil = 0;
        contact.reset();
        miningSearch.reset();
        scanAt = 0L;
        if (target != null) {
            npc.level().destroyBlockProgress(npc.getId(), target, -1);
        }
        target = null;
        miningState = null;
        progress = 0;
        stuck = 0;
        previous = null;
    }

    /** Runs one tick of the work described by the current schedule entry. */
    void tick(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        // A new schedule entry drops all state from the old one before the routine starts.
        if (routine.changed(entry)) {
            reset(npc);
            routine.begin(npc, entry);
        }
        if (entry.work == NpcDayCycle.Work.COOK) {
            cooking.tick(npc, entry);
            return;
        }
        // While cooking inputs or cargo are held, every non-cook work type waits.
        if (npc.workCargo().hasInputs() || npc.cookingCargo().present()) {
            npc.getNavigation().stop();
            npc.workBlocked("cooking_inputs_reserved");
            return;
        }
        if (!routine.arrive(npc)) return;
        if (NpcNatureWork.handles(entry.work)) {
            nature.tick(npc, entry);
            if (nature.idle()) routine.idle(npc, entry);
            return;
        }
        if (entry.work == NpcDayCycle.Work.STATION) {
            npc.getNavigation().stop();
            npc.workAnimation(entry.job.interval);
            return;
        }
        if (entry.work == NpcDayCycle.Work.GATHER) {
            // Gather only goes idle when no ground item was handled and the last work animation
            // has ended.
            if (!ground.tick(npc, entry, true) && npc.level().getGameTime() >= npc.workAnimationUntil()) {
                routine.idle(npc, entry);
            }
            return;
        }
        if (NpcJobTask.handles(entry.work)) {
            jobs.tick(npc, entry);
            if (jobs.idle(npc)) routine.idle(npc, entry);
            return;
        }
        // Only runs when the entry object changes, not on every tick.
        if (previous != entry) {
            clearMining(npc);
            previous = entry;
            miningDefinition = NpcWorkExecution.hash(
                    NpcSettings.GSON.toJson(entry));
            scan = 0;
            patrolIndex = 0;
            delay = 0;
            rejected.clear();
            miningFilter = new NpcActionFilter();
            miningFilter.mode = entry.blockFilter == NpcDayCycle.Filter.ALLOW
                    ? NpcActionFilter.Mode.INCLUDE : NpcActionFilter.Mode.EXCLUDE;
            miningFilter.ids = entry.blocks;
        }
        // Before mining picks a target, nearby drops are collected first; if one was handled, this
        // tick ends.
        if (entry.work == NpcDayCycle.Work.MINE && entry.pickupDrops
                && target == null && nearby.tick(npc, entry, false, true)) {
            return;
        }
        if (entry.work == NpcDayCycle.Work.PATROL) {
            patrol(npc, entry);
            return;
        }
        if (!(npc.level() instanceof ServerLevel level)) return;
        // The reason string repeats the griefing check so the message names the condition that
        // failed.
        if ((entry.respectMobGriefing && !EventHooks.canEntityGrief(level, npc))
                || !tool(npc, entry)) {
            npc.workBlocked(entry.respectMobGriefing
                    && !EventHooks.canEntityGrief(level, npc)
                    ? "mobGriefing=false" : "required tool missing");
            clearMining(npc);
            npc.getNavigation().stop();
            npc.activity("");
            return;
        }
        npc.workBlocked("");
        // A held target can stop qualifying, for example if the block changed or the tool was
        // swapped; clearing keeps the setup but drops the target.
        if (target != null && !allowed(npc, entry, target)) {
            clearMining(npc);
            previous = entry;
        }
        // Resuming needs every saved field to match; otherwise the saved progress is discarded.
        if (target == null && npc.miningProgress().present()) {
            NpcMiningProgress saved = npc.miningProgress();
            BlockPos point = new BlockPos(saved.x, saved.y, saved.z);
            String dimension = npc.level().dimension().identifier().toString();
            if (saved.definition.equals(miningDefinition)
                    && saved.dimension.equals(dimension)
                    && level.hasChunkAt(point)
                    && candidate(npc, entry, point)
                    && saved.block.equals(NpcWorkExecution.hash(
                    level.getBlockState(point).toString()))
                    && saved.tool.equals(NpcWorkExecution.item(
                    npc, npc.getMainHandItem()))
                    && saved.stamp == NpcWorldData.backgroundStamp(
                    npc.level().getServer(), NpcBackgroundDefinition.cellKey(
                            dimension, Math.floorDiv(point.getX(), 16),
                            Math.floorDiv(point.getZ(), 16)))) {
                target = point;
                miningState = level.getBlockState(target);
                progress = saved.progress;
            } else saved.clear();
        }
        if (target == null) {
            if (level.getGameTime() >= animateUntil) npc.activity("");
            if (!npc.blockPosition().equals(nearCenter)) {
                nearCenter = npc.blockPosition();
                nearScan = 0;
                nearEmpty = false;
            }
            // Vertical reach is the radius for NPC-relative entries and 4 otherwise, which matches
            // the ±4 box in candidate.
            int r = entry.radius, h = entry.relativeToNpc ? r : 4;
            int total = NpcWorkSearch.size(r, h);
            // Tests at most 96 positions per tick, and fewer if the shared search budget runs out.
            for (int i = 0; i < 96 && target == null; i++) {
                var source = searchTurn.next(false, true,
                        level.getGameTime() >= scanAt);
                if (source == NpcWorkSearch.Source.NONE
                        || !NpcActionBudget.search(level, npc.getId())) {
                    break;
                }
                BlockPos pos;
                if (source == NpcWorkSearch.Source.NEAR) {
                    int offset = NpcWorkSearch.offset(nearScan, 2, 2);
                    nearScan = (nearScan + 1) % 125;
                    pos = nearCenter
                            .offset(NpcWorkSearch.x(offset),
                                    NpcWorkSearch.y(offset),
                                    NpcWorkSearch.z(offset));
                    // The cursor has wrapped, so all 125 near offsets were tried without a hit.
                    if (nearScan == 0) nearEmpty = true;
                } else {
                    int offset = NpcWorkSearch.offset(scan, r, h);
                    scan = (scan + 1) % total;
                    pos = entry.center(npc).offset(NpcWorkSearch.x(offset),
                            NpcWorkSearch.y(offset), NpcWorkSearch.z(offset));
                }
                if (candidate(npc, entry, pos)) {
                    target = pos;
                    miningSearch.reset();
                    scanAt = 0L;
                    nearEmpty = false;
                } else if (source == NpcWorkSearch.Source.AREA
                        && miningSearch.miss(total)) {
                    scanAt = level.getGameTime() + Math.min(
                            entry.job.interval, NpcAiLimits.EMPTY_WORK_PAUSE);
                }
            }
            if (target == null) {
                // Ground pickup is only tried once the near cube is known to be empty.
                if (nearEmpty && entry.pickupDrops
                        && ground.tick(npc, entry, false)) return;
                if (miningSearch.empty()
                        && level.getGameTime() >= animateUntil) {
                    routine.idle(npc, entry);
                }
                return;
            }
        }
        BlockState currentState = level.getBlockState(target);
        // Block states are shared instances, so a reference comparison detects any change.
        // Progress resets only when an earlier state existed, which lets restored progress
        // survive.
        if (miningState != currentState) {
            if (miningState != null) {
                progress = 0.0F;
                npc.miningProgress().clear();
                contact.reset();
                level.destroyBlockProgress(npc.getId(), target, -1);
            }
            miningState = currentState;
        }
        NpcBlockWork.Access access = contact.approach(
                npc, target, entry.miningHeight);
        // An unreachable target is put on the rejected pause; any other non-ready result means the
        // NPC is still approaching.
        if (access == NpcBlockWork.Access.FAILED) {
            reject(npc, entry);
            return;
        }
        if (access != NpcBlockWork.Access.READY) return;
        npc.workAnimation(entry.job.interval);
        animateUntil = level.getGameTime() + 20L;
        BlockState state = level.getBlockState(target);
        ItemStack stack = npc.getMainHandItem();
        float hardness = state.getDestroySpeed(level, target);
        // Each tick adds tool speed (at least 1) / hardness / 30. Hardness 1.5 with speed 1 adds
        // about 0.022, so the block breaks in roughly 45 ticks. Hardness 0 breaks it at once, and
        // negative hardness never reaches here because allowed rejects it.
        progress += hardness == 0 ? 1 : Math.max(1, stack.getDestroySpeed(state)) / hardness / 30F;
        // The crack stage is progress times ten, capped at 9; progress 0.55 shows stage 5.
        level.destroyBlockProgress(npc.getId(), target, Math.min(9, (int) (progress * 10)));
        // Identity fields are rewritten only when the target or definition changes; otherwise only
        // the clamped progress is updated.
        if (npc.backgroundEnabled()) {
            NpcMiningProgress saved = npc.miningProgress();
            String dimension = npc.level().dimension().identifier().toString();
            if (!saved.present() || saved.x != target.getX()
                    || saved.y != target.getY()
                    || saved.z != target.getZ()
                    || !saved.definition.equals(miningDefinition)) {
                saved.definition = miningDefinition;
                saved.dimension = dimension;
                saved.x = target.getX();
                saved.y = target.getY();
                saved.z = target.getZ();
                saved.block = NpcWorkExecution.hash(state.toString());
                saved.tool = NpcWorkExecution.item(npc, stack);
                saved.stamp = NpcWorldData.backgroundStamp(npc.level().getServer(),
                        NpcBackgroundDefinition.cellKey(dimension,
                                Math.floorDiv(target.getX(), 16),
                                Math.floorDiv(target.getZ(), 16)));
            }
            saved.progress = Math.max(0F, Math.min(1F, progress));
        }
        if (progress < 1f) return;
        NpcWorkExecution.Permit permit = NpcWorkExecution.blockPermit(
                npc, entry, target, "block_mine");
        // With progress still at 1 or more, the break is retried every tick until the permit is no
        // longer WAITING.
        if (permit == NpcWorkExecution.Permit.WAITING) return;
        boolean tracked = permit == NpcWorkExecution.Permit.READY;
        try {
            // Drops are computed before destroyBlock, while the block state is still present. The
            // false argument suppresses the built-in drops so NpcWorkDrops places them.
            List<ItemStack> drops = Block.getDrops(
                    state, level, target, null, npc, stack);
            boolean changed = level.destroyBlock(target, false, npc);
            if (changed) {
                for (ItemStack drop : drops) NpcWorkDrops.drop(npc, target, drop);
                npc.loadoutChanged();
                // The tool takes one point of damage only when the block was actually removed.
                stack.hurtAndBreak(1, npc, EquipmentSlot.MAINHAND);
            }
            if (changed) npc.miningProgress().clear();
            if (tracked) NpcWorkExecution.blockCompleted(
                    npc, target, target,
                    state.getFluidState().createLegacyBlock(), changed);
        } catch (RuntimeException failure) {
            // Untracked failures propagate; tracked ones are reported through the execution
            // record.
            if (!tracked) throw failure;
            NpcWorkExecution.failed(npc, failure);
        }
        // Runs whether or not the block changed. It keeps the entry setup but restarts the near
        // scan around the NPC's current position.
        npc.loadoutChanged();
        level.destroyBlockProgress(npc.getId(), target, -1);
        contact.reset();
        target = null;
        miningState = null;
        progress = 0;
        stuck = 0;
        previous = entry;
        miningSearch.reset();
        scanAt = 0L;
        nearScan = 0;
        nearEmpty = false;
    }

    /** Temporarily ignores the current target after it could not be reached. */
    private void reject(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        BlockPos failed = target;
        clearMining(npc);
        previous = entry;
        npc.getNavigation().stop();
        // Expired entries are purged first; if 64 live entries remain, the whole map is cleared
        // before the new one is added.
        rejected.entrySet().removeIf(
                entry_ -> entry_.getValue() <= npc.level().getGameTime());
        if (rejected.size() >= 64) rejected.clear();
        if (failed != null) rejected.put(failed, npc.level().getGameTime() + NpcAiLimits.FAILED_TARGET_PAUSE);
    }

    /**
     * Non-relative entries use a box of radius horizontally and ±4 vertically; relative entries
     * get a spherical bound inside allowed. A position that was never rejected defaults to 0 and
     * passes the pause check.
     */
    private boolean candidate(
            LorvifenNpcEntity npc, NpcDayCycle.Entry entry, BlockPos pos) {
        BlockPos center = entry.center(npc);
        return (entry.relativeToNpc
                || (Math.abs(pos.getX() - center.getX()) <= entry.radius
                && Math.abs(pos.getZ() - center.getZ()) <= entry.radius
                && Math.abs(pos.getY() - center.getY()) <= 4))
                && allowed(npc, entry, pos)
                && rejected.getOrDefault(pos, 0L) <= npc.level().getGameTime()
                && exposed(npc, pos);
    }

    /** True when a loaded neighbouring block has no collision shape. */
    private boolean exposed(LorvifenNpcEntity npc, BlockPos pos) {
        // Neighbours in unloaded chunks never count as open.
        for (var side : Direction.values()) {
            BlockPos adjacent = pos.relative(side);
            if (npc.level().hasChunkAt(adjacent) && npc.level().getBlockState(adjacent)
                    .getCollisionShape(npc.level(), adjacent).isEmpty()) return true;
        }
        return false;
    }

    private static int centered(int index) {
        return index == 0 ? 0 : ((index + 1) / 2) * ((index % 2) == 1 ? 1 : -1);
    }

    /**
     * Uses the default air state so the tool check does not depend on a particular block; tick
     * calls it before any target exists.
     */
    static boolean tool(LorvifenNpcEntity npc, NpcDayCycle.Entry e) {
        return NpcBlockWork.tool(npc, e, Blocks.AIR.defaultBlockState());
    }

    private boolean allowed(LorvifenNpcEntity npc, NpcDayCycle.Entry e, BlockPos pos) {
        Level level = npc.level();
        // For relative entries the squared distance is compared with radius²: at radius 5, an
        // offset of (3, 4, 0) gives 25 and passes.
        if (e.relativeToNpc && pos.distSqr(e.center(npc)) > (double) e.radius * e.radius) {
            return false;
        }
        if (!level.hasChunkAt(pos) || !NpcActionRange.allows(npc, pos)
                || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // Air, block entities, fluid-holding blocks and unbreakable blocks (negative destroy
        // speed) are never mined.
        if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(level, pos) < 0) {
            return false;
        }
        // The block directly under the NPC's feet is excluded, so the NPC never digs out its own
        // footing.
        if (pos.equals(npc.blockPosition().below())) return false;
        // Unlike tool, this checks the tool against the real block state.
        if (!NpcBlockWork.tool(npc, e, state)) return false;
        return miningFilter.accepts(state);
    }

    private void patrol(LorvifenNpcEntity npc, NpcDayCycle.Entry e) {
        npc.activity("");
        if (e.patrol.isEmpty()) {
            npc.getNavigation().stop();
            return;
        }
        // Wrapping the index keeps it valid if the patrol list has shrunk.
        patrolIndex %= e.patrol.size();
        BlockPos pos = e.patrol.get(patrolIndex).position();
        // An unusable point stops movement without advancing, so the NPC waits at the same index.
        if (!NpcActionRange.allows(npc, pos) || !npc.level().hasChunkAt(pos)
                || !npc.level().getWorldBorder().isWithinBounds(pos)) {
            npc.getNavigation().stop();
            return;
        }
        if (NpcActionRange.arrived(npc, pos)) {
            patrolIndex = (patrolIndex + 1) % e.patrol.size();
            npc.getNavigation().stop();
            // Resetting delay lets navigation to the next point start on the following tick.
            delay = 0;
            return;
        }
        // Navigation is reissued only when the countdown runs out; retryTicks sets the next wait,
        // starting from 20.
        if (--delay <= 0) {
            delay = 20;
            NpcActionRange.navigateExact(npc, pos, 0.8);
            delay = NpcActionRange.retryTicks(npc, delay);
        }
    }
}
