/*
 * Drives one NPC's Create work each server tick: sanding items at a workplace, carrying addressed
 * parcels from a source container to another container or another NPC (and back when delivery
 * keeps failing), and sitting at a seat tied to a stock ticker. tick checks shared gates first,
 * then always finishes a pending output or carried parcel before new work, passes factory work to
 * a separate controller, and otherwise dispatches on the entry's work type. Lasting progress lives
 * in NpcCreateJobState, which save writes as JSON together with the factory state, while cursors,
 * timers, the owned path and the facing yaw are transient bookkeeping. afterTick relies on the
 * facing yaw that tick sets, so it must run after tick.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.lorvifen.npc.compat.NpcCreateJobs;
import net.lorvifen.npc.compat.NpcCreateSeats;
import net.lorvifen.npc.core.NpcCreateFactorySettings;
import net.lorvifen.npc.core.NpcCreateFactoryState;
import net.lorvifen.npc.core.NpcCreateJobSettings;
import net.lorvifen.npc.core.NpcCreateJobState;
import net.lorvifen.npc.core.NpcCreateParcelState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Runs an NPC's Create work: polishing, parcel delivery and stock keeping. */
public final class NpcCreateJobsController {
    /**
     * Persisted job progress; load replaces the whole object and save serializes it.
     */
    private NpcCreateJobState state = new NpcCreateJobState();
    /**
     * Non-null only when load failed or quarantine was called; it then holds the text that save
     * returns in place of the serialized state.
     */
    private String invalidState;

    /** Whether the loaded state was unreadable and is kept unchanged. */
    public boolean quarantined() {
        return invalidState != null;
    }

    /**
     * Marks the controller quarantined without loaded text, so every later tick pauses and save
     * returns the held string instead of the live state.
     */
    void quarantine() {
        invalidState = "";
    }

    /**
     * Runs factory-type work; its state is copied into state.factory by save and restored from it
     * by load.
     */
    private final NpcCreateFactoryController factory = new NpcCreateFactoryController();
    /** Path started by this controller; only this path is stopped by it. */
    private Path ownedPath;
    /**
     * Yaw held while polishing; cleared at the start of every tick and set only once the NPC
     * stands exactly on the workplace.
     */
    private Float facingYaw;
    /**
     * True while this controller claims the NPC's position this tick; reset at each tick start,
     * and also set by leaveSeat when a dismount fails so the hold is retried.
     */
    private boolean placement;
    /**
     * Game time before which approach and keeper make no new path attempt; fetch also pushes it 20
     * ticks ahead after a fruitless scan.
     */
    private long retry;
    /**
     * Game time before which a source container is not scanned again: 20 ticks after each scan, or
     * 1 tick when the search budget ran out.
     */
    private long poll;
    /**
     * Compared by identity, so a different entry object, even with equal settings, rebuilds the
     * cached signature and resets the cursors.
     */
    private NpcDayCycle.Entry signatureEntry;
    private String signatureCache = "";
    /**
     * Slot index where the next source scan resumes, so a large container is scanned in windows
     * over several polls.
     */
    private int sourceCursor;
    /**
     * Shared slot index for output, destination and return inserts and for capacity checks, so
     * each of them advances it.
     */
    private int outputCursor;
    /**
     * Rotates the starting candidate among recipient stops across retries; it only grows, with
     * floorMod keeping the index in range.
     */
    private int recipientCursor;
    /**
     * Always a translation key; pause builds it from a reason, e.g. "target" gives
     * "create_job.status.target".
     */
    private String status = "create_job.status.idle";

    /**
     * A null entry, a non-WORK activity or a work name the settings do not accept all give false.
     */
    public static boolean handles(NpcDayCycle.Entry e) {
        return e != null && e.activity == NpcDayCycle.Activity.WORK
                && NpcCreateJobSettings.handles(e.work.name());
    }

    public boolean releasesPlacement() {
        return placement;
    }

    public String status() {
        return status;
    }

    /**
     * Own and factory counts added; the own count is capped at 64 by every code path here that
     * raises it.
     */
    public int completedWork() {
        return state.completed + factory.state().completed;
    }

    NpcCreateFactoryState factoryState() {
        return factory.state();
    }

    NpcCreateJobState jobState() {
        return state;
    }

    /** Whether placement, a carried item, a held seat or the factory still occupies the NPC. */
    public boolean handoffBusy() {
        // && binds tighter than ||, so a carried parcel counts only when it is not managed; a
        // managed parcel alone does not keep the NPC busy here.
        return placement || state.parcelSlot >= 0 && !state.parcel.managed
                || state.outputSlot >= 0 || !state.keeperSeat.isEmpty()
                || factory.handoffBusy();
    }

    /** Whether a picked-up parcel is still being carried. */
    public boolean pendingParcel() {
        return state.parcelSlot >= 0;
    }

    private static BlockPos pos(NpcCreateJobSettings.Point p) {
        return new BlockPos(p.x, p.y, p.z);
    }

    /**
     * A point is usable only when set, in the NPC's own dimension (compared as identifier
     * strings), in a loaded chunk and inside the NPC's action range.
     */
    private static boolean point(LorvifenNpcEntity npc, NpcCreateJobSettings.Point p) {
        return p.set && p.dimension.equals(npc.level().dimension().identifier().toString())
                && npc.level().hasChunkAt(pos(p)) && NpcActionRange.allows(npc, pos(p));
    }

    /**
     * Navigation is stopped only when the current path is the one this controller started, so
     * paths from other behaviour keep running; the owned reference is always forgotten.
     */
    private void stop(LorvifenNpcEntity npc) {
        Path current = npc.getNavigation().getPath();
        if (ownedPath != null && current == ownedPath) {
            npc.getNavigation().stop();
        }
        ownedPath = null;
    }

    /**
     * Clears both polishing hand items; the activity is reset only if it begins with
     * "create_polish", so other activities survive.
     */
    private void hands(LorvifenNpcEntity npc) {
        npc.polishingHands(ItemStack.EMPTY, ItemStack.EMPTY);
        if (npc.activity().startsWith("create_polish")) {
            npc.activity("");
        }
    }

    /**
     * Full release of movement, hands, factory and seat; placement ends false unless leaveSeat
     * fails to dismount and sets it again.
     */
    public void release(LorvifenNpcEntity npc) {
        stop(npc);
        hands(npc);
        factory.release(npc);
        placement = false;
        leaveSeat(npc);
    }

    /**
     * When the NPC is not riding the held vehicle (matched by UUID string) or is not on a seat,
     * the hold is dropped without dismounting; a failed dismount keeps the hold and sets placement
     * so a later call tries again.
     */
    private void leaveSeat(LorvifenNpcEntity npc) {
        if (state.keeperSeat.isEmpty()) {
            return;
        }
        Entity vehicle = npc.getVehicle();
        if (vehicle == null || !vehicle.getUUID().toString().equals(state.keeperSeat)
                || NpcCreateSeats.current(npc) == null) {
            state.keeperSeat = "";
            return;
        }
        if (!NpcCreateSeats.dismount(npc)) {
            placement = true;
        } else {
            state.keeperSeat = "";
        }
    }

    /**
     * Stops activity but keeps all job progress, so the next tick can resume where it left off.
     */
    private void pause(LorvifenNpcEntity npc, String reason) {
        stop(npc);
        hands(npc);
        factory.pause(npc);
        status = "create_job.status." + reason;
    }

    /**
     * Gates run in order: server side, quarantine and shared services, NPC condition, job kind,
     * then priority work, then the per-work handler.
     */
    public void tick(LorvifenNpcEntity npc) {
        // Client-side copies do nothing, so state only changes on the server.
        if (!(npc.level() instanceof ServerLevel level)) {
            return;
        }
        placement = false;
        facingYaw = null;
        NpcDayCycle.Entry e = npc.dayEntryInternal();
        // These gates pause without touching the seat, so a stock keeper stays seated while they
        // hold.
        if (quarantined() || !NpcNativeWorkService.canRun(npc)
                || !NpcActorAuthorityService.canAffect(npc)
                || !NpcWorldAccessBroker.canAct(npc)) {
            pause(npc, "paused");
            return;
        }
        // The seat is left only when the entry is no longer a Create job, the NPC died or it lost
        // AI ownership; e.g. a keeper paused by a player interaction stays seated.
        if (!npc.isAlive() || !npc.ownsAi() || npc.isNoAi() || npc.editorHeld()
                || npc.isSleeping() || npc.getTarget() != null || npc.interactionPaused()) {
            pause(npc, "paused");
            if (!handles(e) || !npc.isAlive() || !npc.ownsAi()) {
                leaveSeat(npc);
            }
            return;
        }
        // Any other activity releases everything so nothing stays reserved.
        if (!handles(e)) {
            release(npc);
            status = "create_job.status.idle";
            return;
        }
        NpcCreateJobSettings p = e.createJob;
        // From here on the controller claims the NPC's position, including every pause below.
        placement = true;
        // Only stock keepers stay seated.
        if (e.work != NpcDayCycle.Work.CREATE_STOCK_KEEPER) {
            leaveSeat(npc);
            // Still riding after leaveSeat means the NPC sits on something this controller does
            // not hold.
            if (npc.isPassenger()) { pause(npc, "occupied"); return; }
        }
        // A finished output is delivered before anything else.
        if (state.outputSlot >= 0) { hands(npc); deliverOutput(npc); return; }
        // A carried parcel is delivered before new work starts.
        if (state.parcelSlot >= 0) { hands(npc); deliverParcel(npc, p); return; }
        // Factory work is run by its own controller.
        if (NpcCreateFactorySettings.handles(e.work.name())) {
            hands(npc);
            status = factory.tick(npc, e);
            return;
        }
        // Non-factory work must not leave factory resources held.
        factory.release(npc);
        // The cursors are reset because the new entry may point at different containers.
        if (signatureEntry != e) {
            signatureEntry = e;
            signatureCache = e.work.name() + p.signature();
            outputCursor = 0;
            sourceCursor = 0;
        }
        String signature = signatureCache;
        // A new occurrence or changed settings start the job afresh.
        long occurrence = npc.scheduleOccurrence(e);
        if (!state.job.equals(e.workSite.id) || state.occurrence != occurrence
                || !state.signature.equals(signature)) {
            release(npc);
            placement = true;
            // Starts fresh progress for this site, occurrence and signature; retry is cleared so
            // the first path attempt happens at once.
            state.newOccurrence(e.workSite.id, occurrence, signature);
            retry = 0L;
        }
        if (e.work != NpcDayCycle.Work.CREATE_STOCK_KEEPER) leaveSeat(npc);
        // Only polishing may keep the polishing hand items; every other job clears them each tick.
        if (e.work != NpcDayCycle.Work.CREATE_POLISH) hands(npc);
        switch (e.work) {
            case CREATE_POLISH -> polish(npc, p);
            case CREATE_PACKAGE_DELIVERY -> collectParcel(npc, p);
            case CREATE_STOCK_KEEPER -> keeper(npc, p);
            // Other work values do nothing here after the setup above.
            default -> {
            }
        }
    }

    /**
     * The default reach 6.25 is a squared distance, i.e. 2.5 blocks.
     */
    private boolean approach(LorvifenNpcEntity npc, BlockPos at, boolean exact) {
        return approach(npc, at, exact, 6.25D);
    }

    /**
     * Returns true only on arrival, after stopping and looking at the block; otherwise it issues a
     * path at most every 20 ticks, records a successful path as owned and reports approaching.
     */
    private boolean approach(LorvifenNpcEntity npc, BlockPos at, boolean exact, double reach) {
        // An unloaded or out-of-range target stops movement and reports the target status.
        if (!npc.level().hasChunkAt(at) || !NpcActionRange.allows(npc, at)) {
            status = "create_job.status.target";
            stop(npc);
            return false;
        }
        // The ternary binds loosest: exact needs the feet within 0.4 blocks (0.16 squared) of the
        // block's bottom center; otherwise the position must be within reach of the block center
        // and the block visible from the eyes, e.g. standing 2 blocks away at the same height
        // gives 4 + 0.25 = 4.25, within 6.25.
        boolean reached = exact
                ? npc.position().distanceToSqr(Vec3.atBottomCenterOf(at)) < .16D
                : npc.distanceToSqr(Vec3.atCenterOf(at)) <= reach
                && NpcBlockWork.visible(npc, at, npc.getEyePosition());
        if (reached) {
            stop(npc);
            npc.getLookControl().setLookAt(at.getX() + .5D, at.getY() + .5D, at.getZ() + .5D);
            return true;
        }
        long now = npc.level().getGameTime();
        if (now >= retry) {
            retry = now + 20L;
            boolean moved = exact
                    ? NpcActionRange.navigateExact(npc, at, .8D)
                    : NpcActionRange.navigate(npc, at, .8D);
            // Only a path this call started is recorded, so stop never cuts another behaviour's
            // path.
            if (moved) ownedPath = npc.getNavigation().getPath();
            // Budget shortage is temporary, but not a real path attempt.
            if (NpcActionRange.deferred(npc)) retry = now + 1L;
        }
        status = "create_job.status.approaching";
        return false;
    }

    /**
     * Registry key as text, used to check that a slot still holds the recorded output.
     */
    private static String id(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Index of the first empty inventory slot, or -1 when none is free.
     */
    private static int empty(LorvifenNpcEntity npc) {
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (npc.inventory().getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first slot whose stack passes the test, or -1.
     */
    private static int find(LorvifenNpcEntity npc, Predicate<ItemStack> test) {
        for (int i = 0; i < npc.inventorySlots(); i++) {
            if (test.test(npc.inventory().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks to the source, then scans up to 32 slots from sourceCursor and moves the first passing
     * stack (at most amount) into a free slot; true only when something was moved. E.g. 54 slots
     * with cursor 50 give a window of 4, scanning 50 to 53, after which the cursor wraps to 0.
     */
    private boolean fetch(LorvifenNpcEntity npc, NpcCreateJobSettings.Point source,
                Predicate<ItemStack> test, int amount) {
        if (!point(npc, source)) { pause(npc, "target"); return false; }
        if (!approach(npc, pos(source), false)) {
            return false;
        }
        // Arrival alone does not rescan; scans are spaced by the poll timer.
        if (npc.level().getGameTime() < poll) return false;
        poll = npc.level().getGameTime() + 20L;
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(source), npc);
        // A free slot is required before extraction, since the taken stack is placed whole into
        // it.
        int destination = empty(npc);
        if (access == null || destination < 0) {
            pause(npc, destination < 0 ? "inventory_full" : "target");
            return false;
        }
        int total = Math.min(8192, access.size());
        // The window stops at the container's end so one poll never wraps past slot 0; an empty
        // container gives 0 and ends in the materials pause.
        int remaining = total == 0 ? 0 : Math.min(32, total - sourceCursor % total);
        for (int n = 0; n < remaining; n++) {
            // Budget exhausted: the scan resumes next tick instead of waiting the full 20.
            if (!NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) {
                poll = npc.level().getGameTime() + 1L;
                break;
            }
            int i = sourceCursor % total;
            ItemStack probe = access.preview(i, amount);
            // The size is re-read after the preview; if the container shrank below the index, the
            // cursor restarts at 0.
            int known = Math.min(8192, access.size());
            if (i >= known) { sourceCursor = 0; break; }
            sourceCursor = (i + 1) % known;
            // Once the cursor wraps, this becomes the last iteration.
            if (sourceCursor == 0) remaining = n + 1;
            if (probe.isEmpty() || !test.test(probe)) continue;
            // The amount is limited by both the request and what the preview showed.
            ItemStack actual = access.extract(i, Math.min(amount, probe.getCount()));
            if (!actual.isEmpty()) {
                npc.inventory().setItem(destination, actual);
                npc.inventoryChanged();
                return true;
            }
        }
        // A whole window without a usable stack pauses and delays the next path attempt by 20
        // ticks.
        pause(npc, "materials");
        retry = npc.level().getGameTime() + 20L;
        return false;
    }

    /**
     * Order: availability, batch limit, targets, interval, sandpaper, material, a free output
     * slot, standing exactly on the workplace, turning to the yaw, then 32 ticks of sanding before
     * one result is made.
     */
    private void polish(LorvifenNpcEntity npc, NpcCreateJobSettings p) {
        if (!NpcCreateJobs.polishing()) { pause(npc, "unavailable"); return; }
        if (!p.repeat && state.completed >= p.batch) { pause(npc, "complete"); return; }
        if (!point(npc, p.output) || !point(npc, p.workplace)) { pause(npc, "target"); return; }
        if (npc.level().getGameTime() < state.readyAt) { pause(npc, "waiting"); return; }
        int tool = find(npc, NpcCreateJobs::paper);
        // Losing the sandpaper restarts the sanding count.
        if (tool < 0) { hands(npc); state.polishTicks = 0;
            fetch(npc, p.source, NpcCreateJobs::paper, 1); return; }
        int raw = find(npc, s -> NpcCreateJobs.canPolish(npc.level(), s));
        if (raw < 0) { hands(npc); state.polishTicks = 0;
            // Material is fetched in batch-sized amounts, at most 64 at once.
            fetch(npc, p.source, s -> NpcCreateJobs.canPolish(npc.level(), s),
                    Math.min(p.batch, 64)); return; }
        int output = empty(npc);
        // With a full inventory a lone material item can share its slot with the result, since
        // shrinking it leaves the slot empty.
        if (output < 0 && npc.inventory().getItem(raw).getCount() == 1) output = raw;
        if (output < 0) { pause(npc, "inventory_full"); return; }
        // Hands are cleared while walking so nothing is shown mid-route.
        if (!approach(npc, pos(p.workplace), true)) { hands(npc); return; }
        facingYaw = p.yaw;
        aim(npc);
        // Turning is limited to 20 degrees per aim call, run in tick and afterTick; e.g. 90
        // degrees off leaves 70, then 50, then 30, then 10, and the third tick reaches 0 and
        // proceeds.
        if (Math.abs(Mth.wrapDegrees(npc.getYRot() - p.yaw)) > 8.0F) {
            hands(npc); status = "create_job.status.approaching"; return;
        }
        ItemStack material = npc.inventory().getItem(raw);
        ItemStack paper = npc.inventory().getItem(tool);
        // A single-item copy is shown so the displayed stack does not reflect the material count.
        npc.polishingHands(paper, material.copyWithCount(1));
        npc.activity("create_polish");
        status = "create_job.status.polishing";
        // The sanding sound plays once when polishing starts.
        if (state.polishTicks == 0) NpcCreateWorkSounds.play(npc, "create:sanding_short",
                "minecraft:block.sand.break", .65F, 1.0F);
        // The count rises after the sound check, so the result comes on the 32nd sanding tick.
        if (++state.polishTicks < 32) return;
        ItemStack result = NpcCreateJobs.polish(npc.level(), npc.getEyePosition(), material, paper);
        state.polishTicks = 0;
        // An empty result means no recipe applied; nothing is consumed in that case.
        if (result.isEmpty()) { pause(npc, "recipe"); return; }
        material.shrink(1);
        damagePaper(npc, paper);
        npc.inventory().setItem(output, result);
        // The output slot may be the material's own slot.
        state.outputSlot = output;
        // Recorded so deliverOutput moves only this many, even if the slot later holds more of the
        // same item.
        state.outputCount = result.getCount();
        state.item = id(result);
        state.output = p.output.copy();
        state.completed = Math.min(64, state.completed + 1);
        // The next item is started no earlier than interval ticks from now.
        state.readyAt = npc.level().getGameTime() + p.interval;
        npc.inventoryChanged();
        hands(npc);
    }

    /**
     * One point of damage, with no player and an empty break callback.
     */
    private static void damagePaper(LorvifenNpcEntity npc, ItemStack paper) {
        paper.hurtAndBreak(1, (ServerLevel) npc.level(), null, ignored -> { });
    }

    /**
     * Drops the record when the slot is gone or no longer holds the recorded item id; otherwise
     * carries it to the output and inserts into up to 32 slots per tick from outputCursor, keeping
     * the record until the owed count or the stack runs out.
     */
    private void deliverOutput(LorvifenNpcEntity npc) {
        int slot = state.outputSlot;
        if (slot >= npc.inventorySlots()) { state.clearOutput(); return; }
        ItemStack stack = npc.inventory().getItem(slot);
        if (stack.isEmpty() || !id(stack).equals(state.item)) {
            state.clearOutput(); return;
        }
        npc.itemCarry(slot, NpcTransferSettings.Hand.MAIN);
        if (!point(npc, state.output)) { pause(npc, "target"); return; }
        if (!approach(npc, pos(state.output), false)) return;
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(state.output), npc, true);
        if (access == null) { pause(npc, "target"); return; }
        int total = Math.min(8192, access.size());
        // A container of size 0 runs no iteration and the output stays pending as full.
        for (int n = 0; n < Math.min(32, total)
                && state.outputCount > 0 && !stack.isEmpty(); n++) {
            int i = outputCursor % total;
            outputCursor = (i + 1) % total;
            int count = Math.min(stack.getCount(), state.outputCount);
            int moved = access.insert(i, stack.copyWithCount(count), slot);
            // Clamp whatever the container reports as moved.
            moved = Math.max(0, Math.min(count, moved));
            stack.shrink(moved);
            state.outputCount -= moved;
        }
        npc.inventoryChanged();
        // The record stays while both an owed count and items remain; e.g. owing 1 with 1 moved
        // gives 0 and completes.
        if (state.outputCount != 0 && !stack.isEmpty()) {
            status = "create_job.status.output_full";
        } else {
            state.clearOutput();
            npc.clearItemCarry();
            status = "create_job.status.delivered";
        }
    }

    /**
     * Returns the only route whose pattern matches the address; none, or two or more, give null.
     */
    private NpcCreateJobSettings.Route route(NpcCreateJobSettings p, String address) {
        NpcCreateJobSettings.Route result = null;
        for (NpcCreateJobSettings.Route r : p.routes) {
            if (!NpcCreateJobs.matches(address, r.address)) continue;
            // Duplicate patterns are ambiguous and must not choose an arbitrary recipient.
            if (result != null) return null;
            result = r;
        }
        return result;
    }

    /**
     * Finds a live NPC by UUID in the same dimension; a malformed UUID string makes
     * UUID.fromString throw, which is turned into null, as are self, dead, respawning, editor-held
     * or out-of-range targets.
     */
    private static LorvifenNpcEntity recipient(LorvifenNpcEntity npc, String uuid,
                String dimension) {
        if (!dimension.equals(npc.level().dimension().identifier().toString())) return null;
        try {
            Entity entity = ((ServerLevel) npc.level()).getEntity(UUID.fromString(uuid));
            return entity instanceof LorvifenNpcEntity target && target != npc && target.isAlive()
                    && !target.awaitingRespawn() && !target.editorHeld()
                    && NpcActionRange.allows(npc, target.blockPosition())
                    ? target : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Sums free room over up to 32 destination slots from outputCursor and returns true as soon as
     * it covers the stack; an empty slot counts the item's full stack size and a matching stack
     * its remaining room. E.g. a stack of 3 against a slot with room 2 and then an empty slot
     * succeeds at the second slot. Budget exhaustion gives false.
     */
    private boolean containerCapacity(LorvifenNpcEntity npc, NpcCreateJobSettings.Point destination,
                ItemStack stack) {
        if (!point(npc, destination)) return false;
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(destination), npc, true);
        if (access == null) return false;
        int capacity = 0;
        int total = Math.min(8192, access.size());
        int remaining = total == 0 ? 0 : Math.min(32, total - outputCursor % total);
        for (int n = 0; n < remaining; n++) {
            if (!NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) return false;
            int i = outputCursor % total;
            ItemStack old = access.peek(i);
            int known = Math.min(8192, access.size());
            if (i >= known) { outputCursor = 0; return false; }
            outputCursor = (i + 1) % known;
            if (outputCursor == 0) remaining = n + 1;
            if (old.isEmpty()) capacity += stack.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(old, stack)) {
                capacity += Math.max(0, old.getMaxStackSize() - old.getCount());
            }
            if (capacity >= stack.getCount()) return true;
        }
        return false;
    }

    private static boolean sameContainer(LorvifenNpcEntity npc, NpcCreateJobSettings.Point source,
                NpcCreateJobSettings.Point destination) {
        // Whether both points refer to the same storage.
        return NpcCreateStorageIdentity.same(npc.level(), source, destination);
    }

    /**
     * Scans the source like fetch, but for each addressed parcel requires a single matching route,
     * admission by NpcCreateParcelWork, and a reachable recipient with room, then extracts exactly
     * one inside a prepared effect; reason keeps the latest rejection so the final pause explains
     * why nothing was taken.
     */
    private void collectParcel(LorvifenNpcEntity npc, NpcCreateJobSettings p) {
        if (!NpcCreateJobs.packages()) { pause(npc, "unavailable"); return; }
        if (!p.repeat && state.completed >= p.batch) { pause(npc, "complete"); return; }
        if (npc.level().getGameTime() < state.readyAt) { pause(npc, "waiting"); return; }
        if (!point(npc, p.source) || !point(npc, p.returns)) {
            pause(npc, "target"); return;
        }
        if (!approach(npc, pos(p.source), false)) return;
        // Arrival alone does not rescan; scans are spaced by the poll timer.
        if (npc.level().getGameTime() < poll) return;
        poll = npc.level().getGameTime() + 20L;
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(p.source), npc);
        int destination = empty(npc);
        if (access == null || destination < 0) {
            pause(npc, destination < 0 ? "inventory_full" : "target"); return;
        }
        // Stays "unmatched" when no slot held an address with a unique route.
        String reason = "unmatched";
        int total = Math.min(8192, access.size());
        int remaining = total == 0 ? 0 : Math.min(32, total - sourceCursor % total);
        for (int n = 0; n < remaining; n++) {
            if (!NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) {
                poll = npc.level().getGameTime() + 1L;
                break;
            }
            int i = sourceCursor % total;
            ItemStack probe = access.preview(i, 1);
            int known = Math.min(8192, access.size());
            if (i >= known) { sourceCursor = 0; break; }
            sourceCursor = (i + 1) % known;
            if (sourceCursor == 0) remaining = n + 1;
            String address = NpcCreateJobs.address(probe);
            if (address == null) continue;
            NpcCreateJobSettings.Route route = route(p, address);
            if (route == null) continue;
            // A non-empty answer names why this parcel may not be taken.
            String admission = NpcCreateParcelWork.candidate(
                    npc, npc.dayEntryInternal(), state, p, route, probe);
            if (!admission.isEmpty()) { reason = admission; continue; }
            boolean container = "CONTAINER".equals(route.target);
            if (container) {
                // A route back into the source container can never be served.
                if (sameContainer(npc, p.source, route.destination)) {
                    reason = "target"; continue;
                }
                if (!point(npc, route.destination)) {
                    reason = "recipient_missing"; continue;
                }
                // Prove that the complete item fits before it leaves the container.
                if (!containerCapacity(npc, route.destination, probe)) {
                    reason = "recipient_full"; continue;
                }
            } else {
                // For NPC routes the recipient must exist now and have room for the whole stack.
                LorvifenNpcEntity target = recipient(npc, route.recipient, route.dimension);
                if (target == null) { reason = "recipient_missing"; continue; }
                if (NpcTransferTask.capacity(target, probe) < probe.getCount()) {
                    reason = "recipient_full"; continue;
                }
            }
            // The cursor is pinned to this slot so an effect that is not ready, or a failure,
            // retries the same slot later.
            sourceCursor = i;
            // try-with-resources closes the effect on every exit from this block.
            try (NpcFactoryWork.Effect effect = NpcFactoryWork.prepare(
                    npc, npc.dayEntryInternal(), "create_parcel_extract",
                    NpcWorkExecution.address(npc, pos(p.source), i),
                    NpcWorkExecution.address(npc, npc.blockPosition(), destination),
                    NpcWorkExecution.item(npc, probe), 1,
                    NpcCreateParcelWork.evidence(
                            npc, state, pos(p.source), access, i))) {
                if (!effect.ready()) { status = "create_job.status.waiting"; return; }
                ItemStack taken = access.extract(i, 1);
                // Nothing came out: the effect is finished with a count of 0 and the scan moves
                // on.
                if (taken.isEmpty()) {
                    effect.finish(NpcCreateParcelWork.evidence(npc, state, pos(p.source), access, i), 0);
                    sourceCursor = (i + 1) % known;
                    continue;
                }
                npc.inventory().setItem(destination, taken);
                // These fields form the carried-parcel record that deliverParcel reads on later
                // ticks.
                state.parcelSlot = destination;
                state.address = address;
                state.recipient = route.recipient;
                state.recipientDimension = route.dimension;
                state.parcelContainer = container;
                state.parcelDestination = route.destination.copy();
                state.parcelWait = p.recipientWait;
                state.parcelInterval = p.interval;
                state.returns = p.returns.copy();
                state.waited = 0;
                npc.inventoryChanged();
                // The taken item must be exactly one, carry the same address and match the
                // previewed item; otherwise the throw lands in the catch below.
                if (taken.getCount() != 1 || !Objects.equals(NpcCreateJobs.address(taken), address)
                        || !NpcWorkExecution.item(npc, taken).equals(NpcWorkExecution.item(npc, probe))) {
                    throw new IllegalStateException("parcel_native_result_changed");
                }
                NpcCreateParcelWork.picked(npc, state, destination);
                effect.finish(NpcCreateParcelWork.evidence(npc, state, pos(p.source), access, i), 1);
                sourceCursor = (i + 1) % known;
                NpcCreateWorkSounds.play(npc, "minecraft:block.wool.place",
                        "minecraft:block.wood.place", .65F, .85F);
                npc.itemCarry(destination, NpcTransferSettings.Hand.MAIN);
                status = "create_job.status.delivering";
                return;
            } catch (RuntimeException | LinkageError unknown) {
                NpcCreateParcelWork.fault(state);
                pause(npc, "paused"); return;
            }
        }
        // Reached after a full window or a budget stop without taking a parcel.
        pause(npc, reason);
    }

    /**
     * A block to path to and the exact feet position standing on it.
     */
    private record RecipientStop(BlockPos at, Vec3 feet) {
    }

    /**
     * Rounds the recipient's feet to the nearest whole height, e.g. 64.6 gives 65 and 64.4 gives
     * 64.
     */
    private static double recipientFloor(LorvifenNpcEntity target) {
        return Math.floor(target.getY() + .5D);
    }

    /**
     * Checks the remaining nodes within 3 blocks (9 squared) horizontally of the recipient and
     * rejects the path if any stands on collision whose top is above the floor by more than 0.51;
     * a null path is unsafe. E.g. with floor 64, a node over a full block at y 64 has top 65 and
     * fails.
     */
    private static boolean recipientPathSafe(LorvifenNpcEntity npc, LorvifenNpcEntity target, Path path) {
        if (path == null) return false;
        double floor = recipientFloor(target);
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            Node n = path.getNode(i);
            double dx = n.x + .5D - target.getX(), dz = n.z + .5D - target.getZ();
            if (dx * dx + dz * dz > 9.0D) continue;
            BlockPos below = new BlockPos(n.x, n.y - 1, n.z);
            VoxelShape shape = npc.level().getBlockState(below)
                    .getCollisionShape(npc.level(), below);
            if (!shape.isEmpty() && below.getY()
                    + shape.max(Direction.Axis.Y) > floor + .51D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Examines a 5 by 5 area around the recipient at heights floor - 1 and floor; the first
     * collision box under the central square of each block gives a feet height, kept if near the
     * floor, within 2 blocks of the recipient, inside range, clear for the NPC's box and with open
     * eye-to-eye sight.
     */
    private static List<RecipientStop> recipientStops(LorvifenNpcEntity npc,
                LorvifenNpcEntity target) {
        ArrayList<RecipientStop> stops = new ArrayList<>();
        Level level = npc.level();
        int floor = (int) recipientFloor(target);
        BlockPos center = target.blockPosition();
        for (int x = center.getX() - 2; x <= center.getX() + 2; x++) {
            for (int z = center.getZ() - 2; z <= center.getZ() + 2; z++) {
                for (int y = floor - 1; y <= floor; y++) {
                    BlockPos support = new BlockPos(x, y, z);
                    if (!level.hasChunkAt(support)) continue;
                    for (AABB box : level.getBlockState(support)
                            .getCollisionShape(level, support).toAabbs()) {
                        // The box must cover the central square from 0.21 to 0.79 so the NPC's
                        // center stands on it.
                        if (box.minX > .21D || box.maxX < .79D
                                || box.minZ > .21D || box.maxZ < .79D) continue;
                        Vec3 feet = new Vec3(x + .5D, y + box.maxY, z + .5D);
                        if (Math.abs(feet.y - floor) > .51D
                                || feet.distanceToSqr(target.position()) > 4.0D) continue;
                        // The path target is the block holding the feet, e.g. feet at 64.5 on a
                        // slab give 65.
                        BlockPos at = new BlockPos(x, (int) Math.ceil(feet.y), z);
                        if (!NpcActionRange.allows(npc, at)
                                || !level.noCollision(npc, npc.getBoundingBox()
                                .move(feet.subtract(npc.position())))) continue;
                        Vec3 eye = feet.add(0.0D, npc.getEyeHeight(), 0.0D);
                        BlockHitResult hit = level.clip(new ClipContext(eye, target.getEyePosition(),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
                        if (hit.getType() == HitResult.Type.MISS) {
                            stops.add(new RecipientStop(at, feet));
                        }
                        // After the first covering box passes the filters the support is done,
                        // whether or not sight was clear.
                        break;
                    }
                }
            }
        }
        // Nearest stops are tried first.
        stops.sort(Comparator.comparingDouble(
                p -> p.feet().distanceToSqr(npc.position())));
        return stops;
    }

    /**
     * Arrival needs ground contact, height within 0.51 of the recipient's floor, distance within 2
     * blocks and line of sight; otherwise, every 10 ticks, it either keeps a safe owned path
     * ending near the recipient or tries stops in rotation until one gives a safe path, and always
     * returns false.
     */
    private boolean approachRecipient(LorvifenNpcEntity npc, LorvifenNpcEntity target) {
        if (npc.onGround() && Math.abs(npc.getY() - recipientFloor(target)) <= .51D
                && npc.distanceToSqr(target) <= 4.0D && npc.hasLineOfSight(target)) {
            stop(npc);
            npc.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ());
            return true;
        }
        long now = npc.level().getGameTime();
        if (now >= retry) {
            retry = now + 10L;
            List<RecipientStop> choices = recipientStops(npc, target);
            // Keep a still-safe path that already ends near the recipient.
            if (ownedPath != null && npc.getNavigation().getPath() == ownedPath
                    && !ownedPath.isDone() && recipientPathSafe(npc, target, ownedPath)) {
                var end = ownedPath.getEndNode();
                if (end != null && Vec3.atBottomCenterOf(new BlockPos(end.x, end.y, end.z))
                        .distanceToSqr(target.position()) <= 4.0D) {
                    status = "create_job.status.delivering";
                    return false;
                }
            }
            // The old path is dropped before trying new stops.
            stop(npc);
            for (int attempt = 0; attempt < choices.size(); attempt++) {
                // floorMod keeps the index non-negative even after recipientCursor overflows, and
                // the rising cursor makes each retry start at another stop.
                RecipientStop choice = choices.get(Math.floorMod(
                        recipientCursor++, choices.size()));
                if (NpcActionRange.navigateExact(npc, choice.at(), .8D)) {
                    var path = npc.getNavigation().getPath();
                    if (recipientPathSafe(npc, target, path)) {
                        ownedPath = path;
                        break;
                    }
                    // A path that passes over raised ground near the recipient is abandoned and
                    // the next stop is tried.
                    npc.getNavigation().stop();
                }
                // A full budget ends this round early and retries next tick.
                if (NpcActionRange.deferred(npc)) {
                    retry = now + 1L;
                    break;
                }
            }
        }
        status = "create_job.status.delivering";
        return false;
    }

    /**
     * Unmanaged parcels wait for their destination or recipient, counting one wait per tick where
     * movement has ended or delivery failed; once the wait is used up the parcel is carried to the
     * returns point.
     */
    private void deliverParcel(LorvifenNpcEntity npc, NpcCreateJobSettings p) {
        if (!NpcCreateJobs.packages()) { pause(npc, "unavailable"); return; }
        if (state.parcel.managed) { deliverManagedParcel(npc); return; }
        // A hand-off to another NPC waits while tracked execution is busy or suspended.
        if (!state.parcelContainer && NpcWorkExecution.tracked(npc)
                && (!NpcCreateParcelWork.watched(npc) || NpcWorkExecution.handoffBusy(npc)
                || NpcWorkExecution.suspended(npc.level().getServer(), npc.getUUID()))) {
            pause(npc, "waiting"); return;
        }
        int slot = state.parcelSlot;
        // A slot beyond the current inventory drops the record.
        if (slot >= npc.inventorySlots()) { state.clearParcel(); return; }
        ItemStack stack = npc.inventory().getItem(slot);
        String address = NpcCreateJobs.address(stack);
        // A changed slot content drops the record and the carried-item display.
        if (address == null || !address.equals(state.address)) {
            state.clearParcel(); npc.clearItemCarry(); return;
        }
        npc.itemCarry(slot, NpcTransferSettings.Hand.MAIN);
        // Values recorded at pickup win; 0 falls back to the current settings.
        int wait = state.parcelWait > 0 ? state.parcelWait : p.recipientWait;
        int interval = state.parcelInterval > 0 ? state.parcelInterval : p.interval;
        if (state.parcelContainer) {
            if (state.waited < wait && point(npc, state.parcelDestination)) {
                if (!approach(npc, pos(state.parcelDestination), false)) {
                    // Waiting only counts once navigation has stopped.
                    if (npc.getNavigation().isDone()) state.waited++;
                    return;
                }
                NpcContainerAccess.Access destination = NpcContainerAccess.find(
                        (ServerLevel) npc.level(), pos(state.parcelDestination), npc, true);
                if (destination != null) {
                    int total = Math.min(8192, destination.size());
                    for (int n = 0; n < Math.min(32, total)
                            && !stack.isEmpty(); n++) {
                        int i = outputCursor % total;
                        outputCursor = (i + 1) % total;
                        // The whole stack is offered and the reported count is clamped before
                        // shrinking.
                        int moved = destination.insert(i, stack.copy(), slot);
                        stack.shrink(Math.max(0, Math.min(stack.getCount(), moved)));
                    }
                }
                npc.inventoryChanged();
                if (stack.isEmpty()) { deliveredParcel(npc, interval); return; }
            }
            // Post-increment: with wait 3, values 0, 1 and 2 pause with a reason, and 3 goes on to
            // return.
            if (state.waited++ < wait) {
                pause(npc, point(npc, state.parcelDestination) ? "recipient_full" : "recipient_missing"); return;
            }
            returnParcel(npc, stack, slot, interval); return;
        }
        LorvifenNpcEntity target = recipient(npc, state.recipient, state.recipientDimension);
        if (state.waited < wait && target != null
                && NpcTransferTask.capacity(target, stack) >= stack.getCount()) {
            if (!approachRecipient(npc, target)) {
                if (npc.getNavigation().isDone()) state.waited++;
                return;
            }
            // Waiting restarts once the NPC stands beside the recipient.
            state.waited = 0;
            NpcTransferTask.store(target, stack);
            target.inventoryChanged();
            npc.inventoryChanged();
            // If storing leaves items behind, the parcel stays and the next tick tries again.
            if (stack.isEmpty()) deliveredParcel(npc, interval);
            return;
        }
        if (state.waited++ < wait) {
            pause(npc, target == null ? "recipient_missing" : "recipient_full"); return;
        }
        returnParcel(npc, stack, slot, interval);
    }

    /**
     * Moves to the RETURN phase when waiting runs out or the destination no longer is its original
     * target; it then walks to the phase's target and inserts through NpcCreateParcelWork, where 1
     * means placed, -1 means wait and other negatives pause.
     */
    private void deliverManagedParcel(LorvifenNpcEntity npc) {
        if (!NpcCreateParcelWork.valid(npc, state)) { pause(npc, "paused"); return; }
        npc.itemCarry(state.parcelSlot, NpcTransferSettings.Hand.MAIN);
        NpcCreateParcelState parcel = state.parcel;
        boolean returning = parcel.phase.equals("RETURN");
        // && binds tighter than ||: return when the wait is used up, or when the destination is
        // valid but no longer the original.
        if (!returning && (state.waited >= state.parcelWait
                || point(npc, parcel.destination)
                && !NpcCreateParcelWork.originalTarget(npc, parcel, false))) {
            NpcCreateParcelWork.returning(state);
            returning = true;
            // The return scan starts at slot 0.
            outputCursor = 0;
        }
        NpcCreateJobSettings.Point target = returning ? parcel.returns : parcel.destination;
        if (point(npc, target) && !NpcCreateParcelWork.originalTarget(npc, parcel, returning)) {
            pause(npc, "target"); return;
        }
        if (!point(npc, target)
                || !approach(npc, pos(target), false)) {
            if (!returning && npc.getNavigation().isDone()) {
                // Waiting only counts during delivery with movement stopped, capped at 24000.
                state.waited = Math.min(24000, state.waited + 1);
            }
            status = "create_job.status." + (returning ? "returning" : "delivering");
            return;
        }
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(target), npc, true);
        if (access == null) { pause(npc, "target"); return; }
        try {
            // Only the first 128 slots are considered.
            int total = Math.min(128, access.size());
            for (int n = 0; n < Math.min(32, total); n++) {
                // Budget exhausted: the cursor stays on this slot for the next tick.
                if (!NpcActionBudget.search((ServerLevel) npc.level(), npc.getId())) return;
                int i = outputCursor % total;
                // Captured before insert, which is handed the state, and used once the parcel is
                // placed.
                int interval = state.parcelInterval;
                int moved = NpcCreateParcelWork.insert(
                        npc, state, access, i, returning);
                if (moved < 0) {
                    pause(npc, moved == -1 ? "waiting" : "paused"); return;
                }
                outputCursor = (i + 1) % total;
                if (moved == 1) {
                    if (returning) {
                        state.readyAt = npc.level().getGameTime() + interval;
                        status = "create_job.status.returned";
                    } else deliveredParcel(npc, interval);
                    return;
                }
                // With tracked execution only one slot is tried per tick.
                if (NpcWorkExecution.tracked(npc)) break;
            }
            // A failed round counts as waiting during delivery.
            if (!returning) state.waited = Math.min(24000, state.waited + 1);
            status = "create_job.status." + (returning ? "output_full" : "recipient_full");
        } catch (RuntimeException | LinkageError unknown) {
            NpcCreateParcelWork.fault(state);
            pause(npc, "paused");
        }
    }

    /**
     * Plays the delivery sound, clears the record, counts one completion capped at 64 and
     * schedules the next job after interval ticks.
     */
    private void deliveredParcel(LorvifenNpcEntity npc, int interval) {
        NpcCreateWorkSounds.play(npc, "create:package_pop",
                "minecraft:block.wool.place", .65F, 1.0F);
        state.clearParcel();
        state.completed = Math.min(64, state.completed + 1);
        state.readyAt = npc.level().getGameTime() + interval;
        npc.clearItemCarry();
        status = "create_job.status.delivered";
    }

    /**
     * Carries the parcel to the returns point and inserts it into up to 32 slots; success clears
     * the record and sets the interval but counts no completion, while leftovers report
     * output_full.
     */
    private void returnParcel(LorvifenNpcEntity npc, ItemStack stack, int slot, int interval) {
        // The post-increments in deliverParcel keep raising waited on each returning tick; this
        // caps it at 24000.
        state.waited = Math.min(24000, state.waited);
        if (!point(npc, state.returns) || !approach(npc, pos(state.returns), false)) {
            status = "create_job.status.returning"; return;
        }
        NpcContainerAccess.Access access = NpcContainerAccess.find(
                (ServerLevel) npc.level(), pos(state.returns), npc, true);
        if (access == null) { pause(npc, "target"); return; }
        int total = Math.min(8192, access.size());
        for (int n = 0; n < Math.min(32, total)
                && !stack.isEmpty(); n++) {
            int i = outputCursor % total;
            outputCursor = (i + 1) % total;
            int moved = access.insert(i, stack.copy(), slot);
            stack.shrink(Math.max(0, Math.min(stack.getCount(), moved)));
        }
        npc.inventoryChanged();
        if (stack.isEmpty()) {
            state.clearParcel();
            npc.clearItemCarry();
            status = "create_job.status.returned";
            state.readyAt = npc.level().getGameTime() + interval;
        } else status = "create_job.status.output_full";
    }

    /**
     * Keeps the NPC on the configured seat bound to the configured ticker: the seat hold is stored
     * as the vehicle's UUID only after a successful mount, a wrong seat or ticker is given back,
     * and otherwise the NPC walks to the seat with a path attempt at most every 10 ticks.
     */
    private void keeper(LorvifenNpcEntity npc, NpcCreateJobSettings p) {
        if (!NpcCreateJobs.stockkeeping()) { leaveSeat(npc); pause(npc, "unavailable"); return; }
        if (!point(npc, p.ticker) || !point(npc, p.seat)
                || !NpcCreateJobs.ticker(npc.level(), pos(p.ticker))
                || !NpcCreateSeats.isSeat(npc.level(), pos(p.seat))) {
            leaveSeat(npc); pause(npc, "target"); return;
        }
        NpcCreateSeats.Seat current = NpcCreateSeats.current(npc);
        if (current != null) {
            // Already on the held seat, bound to the configured ticker.
            if (!state.keeperSeat.isEmpty() && npc.getVehicle() != null
                    && npc.getVehicle().getUUID().toString().equals(state.keeperSeat)
                    && current.origin().equals(pos(p.seat))
                    && pos(p.ticker).equals(NpcCreateJobs.ticker(npc))) {
                npc.activity("create_stock_keeper");
                status = "create_job.status.attending";
                return;
            }
            if (!state.keeperSeat.isEmpty() && npc.getVehicle() != null
                    && npc.getVehicle().getUUID().toString().equals(state.keeperSeat)) {
                // On the held vehicle but at the wrong seat or ticker: leave and wait for the
                // exit.
                leaveSeat(npc); pause(npc, "exit_wait"); return;
            }
            // Seated on a seat this controller did not take.
            pause(npc, "occupied"); return;
        }
        // Riding something that is not a seat.
        if (npc.isPassenger()) { pause(npc, "occupied"); return; }
        // A seat description anchored at the configured block and centered on it.
        NpcCreateSeats.Seat seat = new NpcCreateSeats.Seat(
                pos(p.seat), null, -1, Vec3.atCenterOf(pos(p.seat)));
        if (!NpcCreateSeats.available(npc, seat)) { pause(npc, "occupied"); return; }
        if (NpcCreateSeats.mount(npc, seat) && npc.getVehicle() != null) {
            // The seat is held only once mounting succeeded.
            state.keeperSeat = npc.getVehicle().getUUID().toString();
            if (!pos(p.ticker).equals(NpcCreateJobs.ticker(npc))) {
                // The seat serves another ticker; give it back.
                leaveSeat(npc); pause(npc, "ticker_seat"); return;
            }
            npc.activity("create_stock_keeper");
            status = "create_job.status.attending";
        } else {
            long now = npc.level().getGameTime();
            if (now >= retry) {
                retry = now + 10L;
                if (NpcActionRange.navigate(npc, pos(p.seat), .8D)) {
                    ownedPath = npc.getNavigation().getPath();
                }
                // A full shared work budget is not a real failed approach.
                if (NpcActionRange.deferred(npc)) retry = now + 1L;
            }
            status = "create_job.status.approaching";
        }
    }

    /** Opens the stock ticker for a stock keeper that is attending its seat. */
    public boolean interact(LorvifenNpcEntity npc, Player player) {
        // Opening needs the latest tick to have reported attending, so a keeper still walking or
        // leaving cannot be opened.
        NpcDayCycle.Entry e = npc.dayEntryInternal();
        return handles(e) && e.work == NpcDayCycle.Work.CREATE_STOCK_KEEPER
                && status.equals("create_job.status.attending")
                && NpcCreateJobs.open(player, npc, pos(e.createJob.ticker));
    }

    /**
     * Turns at most 20 degrees per call toward the held yaw, matches body and head to it, and
     * looks one block along that heading at 1.2 above the feet; e.g. yaw 90 gives sin 1 and cos 0,
     * a point one block toward negative x.
     */
    private void aim(LorvifenNpcEntity npc) {
        if (facingYaw == null) return;
        float yaw = facingYaw;
        npc.setYRot(Mth.approachDegrees(npc.getYRot(), yaw, 20.0F));
        npc.yBodyRot = npc.yHeadRot = npc.getYRot();
        // Invert Minecraft's south=0 yaw convention to derive the look target.
        double angle = Math.toRadians(yaw);
        npc.getLookControl().setLookAt(
                npc.getX() - Math.sin(angle), npc.getY() + 1.2D,
                npc.getZ() + Math.cos(angle), 20.0F, 10.0F);
    }

    /**
     * Only polishing at the workplace sets the yaw, so this reapplies it after other per-tick
     * movement.
     */
    public void afterTick(LorvifenNpcEntity npc) {
        if (placement && facingYaw != null) aim(npc);
    }

    public String save() {
        // Unreadable loaded state is saved back unchanged.
        if (invalidState != null) return invalidState;
        // The factory's current state is copied in so one JSON text holds both.
        state.factory = factory.state();
        return NpcSettings.GSON.toJson(state);
    }

    public void load(String json) {
        try {
            // A null text is parsed as an empty string.
            state = NpcCreateJobsNbt.parse(json == null ? "" : json);
            invalidState = null;
            // If parsing succeeds but factory.load throws, state already holds the parsed value;
            // either failure quarantines the controller.
            factory.load(state.factory);
        } catch (RuntimeException invalid) {
            // Keep the unreadable data so that it is not lost.
            invalidState = json == null ? "" : json;
        }
    }
}
