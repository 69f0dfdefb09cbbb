/*
 * Drives an NPC through a scheduled crank or valve job at one fixed device position, with tick
 * called each server tick and afterTick re-applying the facing. Each tick first settles any
 * pending valve operation against a live NpcCreateKinetics sample. It then holds a short device
 * lease through NpcKineticWorkLeases, walks to a standable operating point and turns the crank or
 * triggers the valve through NpcKineticWork. Progress lives in an NpcKineticWorkState run keyed by
 * work site, schedule occurrence and settings signature, and save and load persist it. Once a run
 * completes, finish walks a crank worker back toward its origin, and finishValve backs a valve
 * worker away while it keeps facing the device.
 */
package net.lorvifen.npc;

import java.util.ArrayList;
import java.util.Comparator;

import net.lorvifen.npc.compat.NpcCreateKinetics;
import net.lorvifen.npc.core.NpcKineticRetreat;
import net.lorvifen.npc.core.NpcKineticWorkSettings;
import net.lorvifen.npc.core.NpcKineticWorkState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Operates one fixed Create device (crank or valve) for an NPC's work entry. */
public final class NpcKineticWorkController {
    /** Saved state that could not be parsed; kept verbatim and saved back unchanged. */
    private String invalidState;
    /** True while the saved state is unusable; the controller then only pauses. */
    public boolean quarantined() { return invalidState != null; }
    /**
     * Marks the state unusable without keeping any text; tick then only pauses until load clears
     * the mark.
     */
    void quarantine() { this.invalidState = ""; }

    /**
     * Run bookkeeping persisted by save; state.active names the work site whose run is current, or
     * is empty.
     */
    private NpcKineticWorkState state = new NpcKineticWorkState();
    private final NpcKineticWork work = new NpcKineticWork();
    /**
     * Block the NPC last committed to stand on for operating; cleared when the run's configuration
     * changes or the spot stops being standable.
     */
    private BlockPos standing;
    /**
     * Game time before which approach and finish will not issue another navigation request.
     */
    private long retry;
    /**
     * Device object seen at the target on an earlier tick, compared by identity to notice that the
     * device was replaced.
     */
    private Object nativeEntity;
    /**
     * Last in-use count read from the pending device; the maximum start value makes the first
     * positive reading count as a decrease.
     */
    private int observedUse = Integer.MAX_VALUE;
    /** Navigation started by this controller; other paths are left running. */
    private Path ownedPath;
    /**
     * True on ticks where the NPC is at or heading for the device; tick resets it at the start,
     * and pause and release clear it.
     */
    private boolean placement;
    /**
     * Set when this controller drove the move control directly (a fine step or a backward strafe),
     * so stopNavigation also has to cancel that target.
     */
    private boolean fineMovement;
    /** Point the NPC keeps facing while it holds its placement. */
    private Vec3 look;
    /**
     * Translation key under kinetic.status describing the last decision tick made.
     */
    private String status = "kinetic.status.idle";

    /** True while the NPC holds its placement or a device operation is still pending. */
    public boolean handoffBusy() {
        // Checks every run, not just the active one, so a pending operation for another site still
        // counts as busy.
        return this.placement || this.state.runs.values().stream().anyMatch(r -> r.pending);
    }

    public String status() { return this.status; }

    /** True while this device intentionally owns the final body position. */
    public boolean releasesPlacement() { return this.placement; }

    /**
     * Only WORK entries whose work name the kinetic settings accept are driven here; a null entry
     * is never handled.
     */
    public static boolean handles(NpcDayCycle.Entry entry) {
        return entry != null && entry.activity == NpcDayCycle.Activity.WORK
                && NpcKineticWorkSettings.handles(entry.work.name());
    }

    /**
     * Parses the activity strings this controller writes, a prefix followed by the packed
     * BlockPos.asLong value; any other or malformed string yields null, which callers use to tell
     * whether the current activity belongs to this controller.
     */
    public static BlockPos target(String activity) {
        if (activity == null || (!activity.startsWith("create_crank:")
                && !activity.startsWith("create_valve:"))) return null;
        try {
            return BlockPos.of(Long.parseLong(activity.substring(activity.indexOf(':') + 1)));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Cancels only movement this controller started: a zero-speed wanted position replaces a fine
     * step, and navigation stops only if its current path is still the owned one.
     */
    private void stopNavigation(LorvifenNpcEntity npc) {
        if (this.fineMovement) {
            npc.getMoveControl().setWantedPosition(npc.getX(), npc.getY(), npc.getZ(), 0.0);
            this.fineMovement = false;
        }
        if (this.ownedPath != null && npc.getNavigation().getPath() == this.ownedPath) npc.getNavigation().stop();
        this.ownedPath = null;
    }

    /**
     * Fully drops the job: stops the worker, cancels both adapter kinds, releases every lease this
     * NPC holds and clears the activity only if it is a kinetic activity string.
     */
    public void release(LorvifenNpcEntity npc) {
        this.work.stop();
        NpcWorkExecution.cancelAdapter(npc, "create_crank", "control_session_stopped");
        NpcWorkExecution.cancelAdapter(npc, "create_valve", "control_session_stopped");
        stopNavigation(npc);
        NpcKineticWorkLeases.release(npc);
        this.placement = false;
        this.look = null;
        if (target(npc.activity()) != null) npc.activity("");
    }

    /** Keeps the lease of a pending operation; otherwise releases everything. */
    private void pause(LorvifenNpcEntity npc, String reason) {
        // A pending valve operation keeps its lease, so another NPC cannot start on the device
        // before it goes idle.
        NpcKineticWorkState.Run active = this.state.runs.get(this.state.active);
        if (active != null && active.pending) {
            stopNavigation(npc);
            this.placement = false;
            this.look = null;
            if (target(npc.activity()) != null) npc.activity("");
        } else release(npc);
        // For example the reason "occupied" produces the key kinetic.status.occupied.
        this.status = "kinetic.status." + reason;
    }

    /**
     * Runs on the server only; client levels return at once. The order is: settle the active run's
     * pending operation, check the day entry and run identity, check the NPC's own state, validate
     * the target and manual use, approach, and finally operate the crank or valve.
     */
    public void tick(LorvifenNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // A quarantined state pauses on every tick; only a later load can clear it.
        if (quarantined()) { pause(npc, "changed"); return; }
        // Placement and look are re-earned each tick; only branches that keep the NPC at the
        // device set them again.
        this.placement = false;
        this.look = null;
        NpcKineticWorkState.Run currentRun = this.state.runs.get(this.state.active);
        // A pending run recorded in another dimension cannot be observed from here, so it becomes
        // uncertain instead of staying pending forever.
        if (currentRun != null && currentRun.pending && !currentRun.dimension
                .equals(level.dimension().identifier().toString())) {
            currentRun.pending = false;
            currentRun.uncertain = true;
            this.nativeEntity = null;
        }
        // Confirms the pending operation against the live device: same block, same device object
        // and the same native action.
        if (currentRun != null && currentRun.pending) {
            BlockPos at = new BlockPos(currentRun.x, currentRun.y, currentRun.z);
            if (!currentRun.dimension.equals(level.dimension().identifier().toString())
                    || !level.hasChunkAt(at)) {
                this.nativeEntity = null; pause(npc, "unavailable"); return;
            }
            NpcCreateKinetics.Sample active = NpcCreateKinetics.sample(level, at, 0.0F);
            if (active == null || !currentRun.block.equals(active.block())
                    || this.nativeEntity != null && this.nativeEntity != active.entity()) {
                // A missing device or a different block or object means the outcome cannot be
                // confirmed, so the run is marked uncertain rather than counted as finished.
                currentRun.pending = false;
                currentRun.uncertain = true;
                pause(npc, "changed"); return;
            }
            // The lease is renewed every tick while pending; a lease lasts only three ticks, so
            // skipping ticks can let another NPC take the device.
            if (!NpcKineticWorkLeases.acquire(npc, at)) { pause(npc, "occupied"); return; }
            this.nativeEntity = active.entity();
            if (!currentRun.nativeAction.isEmpty() && !currentRun.nativeAction
                    .equals(NpcCreateKinetics.action(active))) {
                currentRun.pending = false;
                currentRun.uncertain = true;
                pause(npc, "changed"); return;
            }
            // Progress is reported only when the in-use count drops, for example 12 then 11; a
            // steady or rising count reports nothing.
            if (active.inUse() > 0 && active.inUse() < this.observedUse) NpcWorldAccessBroker.progress(npc);
            this.observedUse = active.inUse();
            // The device went idle: count the pending operation as finished.
            if (active.inUse() == 0) {
                currentRun.pending = false;
                currentRun.finished++;
                // The next repetition waits interval ticks: an operation finishing at game time
                // 1000 with interval 40 gives readyAt 1040.
                currentRun.readyAt = level.getGameTime() + currentRun.interval;
            }
        }
        // The worker is stopped before pausing; a pending operation still keeps its lease through
        // pause.
        if (!NpcNativeWorkService.canRun(npc)) { this.work.stop(); pause(npc, "paused"); return; }
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        if (!handles(entry)) {
            // The active site is kept while an operation is pending so the next tick can still
            // settle it.
            if (currentRun == null || !currentRun.pending) this.state.active = "";
            pause(npc, "idle");
            return;
        }
        NpcKineticWorkSettings settings = entry.kinetics;
        String dimension = level.dimension().identifier().toString();
        // Ties the run to the work kind and its settings, so editing the settings starts a fresh
        // run.
        String signature = entry.work.name() + ':' + settings.signature();
        long occurrence = npc.scheduleOccurrence(entry);
        // A pending operation from another site, occurrence or configuration
        // has to finish before a new run begins.
        if (currentRun != null && currentRun.pending && (!this.state.active.equals(entry.workSite.id)
                || currentRun.occurrence != occurrence || !currentRun.signature.equals(signature))) {
            // The new entry waits while the pending run, still holding its lease, is settled by
            // the code above.
            pause(npc, "finishing");
            return;
        }
        // Any change of site, occurrence or signature drops the standing spot, retry delay and
        // remembered device before begin creates or resumes the run.
        boolean configurationChanged = currentRun == null || !this.state.active.equals(entry.workSite.id)
                || currentRun.occurrence != occurrence || !currentRun.signature.equals(signature);
        if (configurationChanged) { release(npc); this.standing = null; this.retry = 0L; this.nativeEntity = null; }
        NpcKineticWorkState.Run run = this.state.begin(entry.workSite.id, occurrence, signature,
                settings.dimension, settings.x, settings.y, settings.z);
        // A null run from begin is treated as waiting.
        if (run == null) { pause(npc, "waiting"); return; }
        // An uncertain run is never resumed; the NPC stays paused with status changed.
        if (run.uncertain) { pause(npc, "changed"); return; }
        // The origin is recorded once per run, at the NPC's block on the first tick the run is
        // seen; finish later walks back toward it.
        if (!run.originSet) {
            BlockPos origin = npc.blockPosition(); run.originX = origin.getX();
            run.originY = origin.getY(); run.originZ = origin.getZ(); run.originSet = true;
        }
        // Valves stop after the configured number of repetitions.
        if (entry.work == NpcDayCycle.Work.CREATE_VALVE && run.finished >= settings.repetitions) run.completed = true;
        // While the NPC cannot act, movement stops and the activity is cleared, but the lease
        // survives if an operation is pending; placement stays false from the reset above.
        if (!npc.isAlive() || npc.isNoAi() || npc.editorHeld() || npc.isSleeping() || npc.getTarget() != null
                || npc.interactionPaused() || !npc.ownsAi() || npc.isPassenger()) {
            stopNavigation(npc);
            if (!run.pending) NpcKineticWorkLeases.release(npc);
            if (target(npc.activity()) != null) npc.activity("");
            this.status = "kinetic.status.paused";
            return;
        }
        // Completion is handled before the target checks, so the return or retreat still happens
        // when the device is gone.
        if (run.completed) { finish(npc, run); return; }
        if (!settings.targetSet || !settings.dimension.equals(dimension)) { pause(npc, "target"); return; }
        BlockPos position = new BlockPos(settings.x, settings.y, settings.z);
        // An unloaded target also forgets the remembered device, so the device seen after the
        // chunk loads again is not taken for a replacement.
        if (!level.hasChunkAt(position) || !NpcActionRange.allows(npc, position)) {
            if (!level.hasChunkAt(position)) this.nativeEntity = null;
            pause(npc, "unavailable");
            return;
        }
        NpcCreateKinetics.Sample sample = NpcCreateKinetics.sample(level, position, 0.0F);
        // Sample kind 1 is expected for crank work and 2 for valve work; any other kind, or no
        // device at all, pauses as unavailable.
        int expected = entry.work == NpcDayCycle.Work.CREATE_CRANK ? 1 : 2;
        if (sample == null || sample.kind() != expected) { pause(npc, "unavailable"); return; }
        // A different device object at the same coordinates ends this run.
        if (this.nativeEntity != null && this.nativeEntity != sample.entity()) {
            run.completed = true;
            pause(npc, "changed");
            return;
        }
        this.nativeEntity = sample.entity();
        // The lease is taken before placement is claimed, so an occupied device never pulls this
        // NPC into position.
        if (!NpcKineticWorkLeases.acquire(npc, position)) { pause(npc, "occupied"); return; }
        // From here the NPC owns its final position, so releasesPlacement reports true even in the
        // manual and approach branches below.
        this.placement = true;
        // A player's recent manual use of the device takes priority.
        if (NpcKineticWorkLeases.manualBusy(level, position)) {
            this.work.stop();
            NpcWorkExecution.cancelAdapter(npc, "create_crank", "manual_control_priority");
            NpcWorkExecution.cancelAdapter(npc, "create_valve", "manual_control_priority");
            stopNavigation(npc);
            if (target(npc.activity()) != null) npc.activity("");
            status = "kinetic.status.manual";
            return;
        }
        // approach returns true only once the NPC stands at the operating point and faces the
        // device within 8 degrees.
        if (!approach(npc, position, sample.facing(), settings)) {
            if (target(npc.activity()) != null) npc.activity("");
            status = "kinetic.status.approaching";
            return;
        }
        this.look = NpcCreateKinetics.center(position, sample.facing());
        aim(npc);
        // target parses this string back, e.g. create_crank: followed by the position's packed
        // long.
        String activity = (expected == 1 ? "create_crank:" : "create_valve:") + position.asLong();
        if (expected == 1) {
            // Timed cranking ends once elapsed reaches the duration; elapsed counts only ticks
            // where operate succeeded and is capped at 24000.
            if (settings.timed && run.elapsed >= settings.duration) { run.completed = true; finish(npc, run); return; }
            if (this.work.operate(npc, entry, run, sample, settings.reverse)) {
                run.elapsed = Math.min(24000, run.elapsed + 1);
                // Cranking sound every 10 ticks of work.
                if (run.elapsed % 10 == 1) NpcCreateWorkSounds.play(
                        npc, "create:cranking", "minecraft:block.wood.place", 0.45F, 1.0F);
                npc.activity(activity);
                // A crank that is worked but reports zero speed is shown as straining.
                this.status = sample.speed() == 0.0F ? "kinetic.status.straining" : "kinetic.status.working";
            } else {
                if (target(npc.activity()) != null) npc.activity("");
                this.status = "kinetic.status.waiting";
            }
        } else if (run.pending) {
            // While a valve operation is pending, the settling code at the top of tick decides
            // when it ends; here the NPC only keeps showing the activity.
            npc.activity(activity); this.status = "kinetic.status.working";
        } else if (sample.inUse() > 0 || sample.cooldown() > 0 || sample.speed() != 0.0F
                || level.getGameTime() < run.readyAt) {
            // Device busy, cooling down, still turning or not ready for the next repetition.
            if (run.finished > 0) npc.activity(activity);
            else if (target(npc.activity()) != null) npc.activity("");
            this.status = "kinetic.status.waiting";
        } else if (this.work.operate(npc, entry, run, sample, settings.reverse)) {
            // A valve operation started; it stays pending until the device is idle again.
            NpcCreateWorkSounds.play(npc, "minecraft:block.iron_trapdoor.open",
                    "minecraft:block.wood.place",
                    0.5F, 0.8F);
            // Pending flag, interval and block are recorded so the settling code can verify the
            // same device and set readyAt once it goes idle.
            run.pending = true;
            run.interval = settings.interval;
            run.block = sample.block();
            npc.activity(activity);
            this.status = "kinetic.status.working";
        } else {
            // operate declined the valve, so the NPC waits and retries next tick.
            this.status = "kinetic.status.waiting";
        }
    }

    /**
     * Crank completion frees the lease, then walks back toward the origin; returned is set on
     * arrival or when the origin is not a place to rest, and from then on each tick only pauses.
     */
    private void finish(LorvifenNpcEntity npc, NpcKineticWorkState.Run run) {
        if (npc.dayEntryInternal() != null && npc.dayEntryInternal().work == NpcDayCycle.Work.CREATE_VALVE) {
            finishValve(npc, run); return;
        }
        NpcKineticWorkLeases.release(npc);
        if (target(npc.activity()) != null) npc.activity("");
        this.status = "kinetic.status.complete";
        if (run.returned) { pause(npc, "complete"); return; }
        BlockPos origin = new BlockPos(run.originX, run.originY, run.originZ);
        BlockPos target = new BlockPos(run.x, run.y, run.z);
        // An origin less than two blocks from the device would leave the NPC beside it, so one
        // block further out from the standing side is used: standing one block east gives dx 1, dz
        // 0 and a point two blocks east of the device. A side straight above or below the device
        // steps south, dz 1.
        if (origin.distSqr(target) < 4.0) {
            BlockPos side = this.standing == null ? npc.blockPosition() : this.standing;
            int dx = Integer.signum(side.getX() - run.x), dz = Integer.signum(side.getZ() - run.z);
            if (dx == 0 && dz == 0) dz = 1;
            origin = side.offset(dx, 0, dz);
        }
        // A squared distance of 0.07 is about a quarter block.
        if (npc.position().distanceToSqr(Vec3.atBottomCenterOf(origin)) < 0.07) { run.returned = true; pause(npc, "complete"); return; }
        if (!restable(npc, origin)) { run.returned = true; pause(npc, "complete"); return; }
        this.placement = true;
        long gameTime = npc.level().getGameTime();
        // Navigation is requested at most once every 10 ticks.
        if (gameTime < this.retry) return;
        this.retry = gameTime + 10L;
        // Remembering the owned path lets stopNavigation cancel only this route.
        if (NpcActionRange.navigateExact(npc, origin, 0.75)) this.ownedPath = npc.getNavigation().getPath();
        // A deferred route is retried next tick instead of after the usual delay.
        else if (NpcActionRange.deferred(npc)) this.retry = gameTime + 1L;
    }

    /** After valve work, back away from the device while still facing it. */
    private void finishValve(LorvifenNpcEntity npc, NpcKineticWorkState.Run run) {
        NpcKineticWorkLeases.release(npc);
        if (target(npc.activity()) != null) npc.activity("");
        this.status = "kinetic.status.complete";
        BlockPos target = new BlockPos(run.x, run.y, run.z);
        // The retreat point is computed once per run from a side position: the standing spot, else
        // the configured position, else the block in front of the device along its facing, south
        // when the device cannot be sampled. NpcKineticRetreat.behind derives the point from that
        // side and the device's x and z.
        if (!run.retreatSet) {
            NpcKineticWorkSettings settings = npc.dayEntryInternal().kinetics;
            BlockPos side = this.standing;
            if (side == null && settings.positionSet) {
                side = new BlockPos(settings.positionX, settings.positionY, settings.positionZ);
            }
            if (side == null) {
                NpcCreateKinetics.Sample sample = NpcCreateKinetics.sample(npc.level(), target, 0.0F);
                Direction facing = sample == null ? Direction.SOUTH : sample.facing();
                side = new BlockPos(run.x + facing.getStepX(),
                        npc.blockPosition().getY(), run.z + facing.getStepZ());
            }
            NpcKineticRetreat.Point point = NpcKineticRetreat.behind(side.getX(),
                    side.getY(), side.getZ(), run.x, run.z);
            run.retreatX = point.x(); run.retreatY = point.y(); run.retreatZ = point.z();
            run.retreatSet = true;
            run.returned = false;
        }
        this.placement = true;
        // The look point is the device's block centre rather than the face centre used while
        // operating.
        this.look = Vec3.atCenterOf(target);
        aim(npc);
        BlockPos retreat = new BlockPos(run.retreatX, run.retreatY, run.retreatZ);
        // Once returned is set, later ticks only hold position and facing.
        if (run.returned || npc.position().distanceToSqr(Vec3.atBottomCenterOf(retreat)) < 0.07) {
            // Retreat point reached; keep facing the device.
            stopNavigation(npc); run.returned = true; return;
        }
        // An unusable retreat point just stops the NPC facing the device; returned stays false, so
        // the check repeats next tick.
        if (!restable(npc, retreat)) { stopNavigation(npc); return; }
        // Both the owned path and any other navigation are stopped so neither overrides the
        // strafe.
        stopNavigation(npc);
        npc.getNavigation().stop();
        // Step backwards while facing the device until the retreat point is reached.
        npc.getMoveControl().strafe(-0.5F, 0.0F);
        // A later stopNavigation replaces the strafe with a zero-speed move target.
        this.fineMovement = true;
    }

    /**
     * A rest spot needs loaded chunks at and below it, the permitted action range, no fluid, a
     * sturdy top face underneath and room for the NPC's bounding box moved there.
     */
    private static boolean restable(LorvifenNpcEntity npc, BlockPos position) {
        Level level = npc.level();
        if (!level.hasChunkAt(position) || !level.hasChunkAt(position.below())
                || !NpcActionRange.allows(npc, position) || !level.getFluidState(position).isEmpty()) return false;
        return level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)
                && level.noCollision(npc, npc.getBoundingBox().move(
                Vec3.atBottomCenterOf(position).subtract(npc.position())));
    }

    /**
     * Re-aims only while placed with a look point; tick clears both whenever the NPC is not at the
     * device.
     */
    public void afterTick(LorvifenNpcEntity npc) { if (this.placement && this.look != null) aim(npc); }

    /** Turns body and head toward the look point, at most 20 degrees of yaw per call. */
    private void aim(LorvifenNpcEntity npc) {
        if (this.look == null) return;
        double dx = this.look.x - npc.getX(), dz = this.look.z - npc.getZ();
        // atan2 measures from +X, and subtracting 90 converts to entity yaw: a point due south (dx
        // 0, dz positive) gives 90 minus 90, yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        npc.setYRot(Mth.approachDegrees(npc.getYRot(), yaw, 20.0F));
        npc.yBodyRot = npc.yHeadRot = npc.getYRot();
        npc.getLookControl().setLookAt(this.look.x, this.look.y, this.look.z, 20.0F, 10.0F);
    }

    /**
     * Returns false on every call until the NPC is at its operating point and facing the device. A
     * still-valid standing spot is finished with a direct fine step; otherwise, at most every 10
     * ticks, candidate spots are tested and the nearest that accepts a route becomes the standing
     * spot.
     */
    private boolean approach(LorvifenNpcEntity npc, BlockPos target, Direction facing, NpcKineticWorkSettings settings) {
        Vec3 safeLook = NpcCreateKinetics.center(target, facing);
        // A standing spot that stopped being standable is forgotten and a new one is searched for.
        if (this.standing != null && !standable(npc, this.standing, target, facing)) this.standing = null;
        if (this.standing != null) {
            Vec3 safe = operatingPoint(this.standing, target, settings.positionSet);
            // The squared distance is three-dimensional, and 0.02 means about 0.14 blocks.
            double horizontalDistance = npc.position().distanceToSqr(safe);
            if (horizontalDistance < 0.02 && reachable(npc, npc.position(), safeLook)) {
                // At the operating point: stop and turn to the device; ready once nearly facing it.
                stopNavigation(npc);
                npc.getNavigation().stop();
                this.look = safeLook;
                aim(npc);
                float desired = (float) (Math.toDegrees(Math.atan2(safeLook.z - npc.getZ(),
                        safeLook.x - npc.getX())) - 90.0);
                // Turning toward the device uses aim's 20-degree step, so a large turn takes
                // several ticks before this returns true.
                return Math.abs(Mth.wrapDegrees(desired - npc.getYRot())) < 8.0F;
            }
            // Within about 0.63 blocks of the standing block, on the ground and with room at the
            // operating point, the last stretch is a slow direct move instead of a path.
            if (npc.position().distanceToSqr(Vec3.atBottomCenterOf(this.standing)) < 0.4
                    && npc.onGround()
                    && npc.level().noCollision(npc, npc.getBoundingBox().move(
                    safe.subtract(npc.position())))) {
                stopNavigation(npc); npc.getNavigation().stop();
                // fineMovement makes a later stopNavigation clear this wanted position.
                npc.getMoveControl().setWantedPosition(safe.x, safe.y, safe.z, 0.4);
                this.fineMovement = true; return false;
            }
        }
        long gameTime = npc.level().getGameTime();
        if (gameTime < this.retry) return false;
        this.retry = gameTime + 10L;
        ArrayList<BlockPos> choices = new ArrayList<>();
        // A configured position is the only candidate; otherwise up to 16 spots are tested, four
        // sides at four heights.
        if (settings.positionSet) {
            BlockPos chosen = new BlockPos(settings.positionX, settings.positionY, settings.positionZ);
            if (standable(npc, chosen, target, facing)) choices.add(chosen);
        } else for (Direction side : Direction.Plane.HORIZONTAL) {
            // Try floors from two blocks below to one block above each side of the device.
            for (int dy = -2; dy <= 1; dy++) {
                BlockPos candidate = target.relative(side).offset(0, dy, 0);
                if (standable(npc, candidate, target, facing)) choices.add(candidate);
            }
        }
        // Candidates closest to the NPC's block are tried first.
        choices.sort(Comparator.comparingDouble(a -> a.distSqr(npc.blockPosition())));
        for (BlockPos candidate : choices) {
            // A deferred navigation is retried next tick instead of trying further candidates.
            if (NpcActionRange.navigateExact(npc, candidate, 0.75)) {
                // The first candidate with an accepted route becomes the standing spot.
                this.standing = candidate;
                this.ownedPath = npc.getNavigation().getPath();
                return false;
            }
            if (NpcActionRange.deferred(npc)) { this.retry = gameTime + 1L; return false; }
        }
        // No candidate accepted a route, so the spot is dropped and the NPC reports blocked work;
        // the 10-tick retry delay still applies.
        this.standing = null;
        stopNavigation(npc);
        npc.workBlocked("kinetic: no reachable operating position");
        return false;
    }

    /** Feet position shifted a quarter block horizontally toward the device. */
    private static Vec3 operatingPoint(BlockPos standing, BlockPos target, boolean fixed) {
        // Only the horizontal direction counts: a standing spot due west of the device shifts the
        // point 0.25 east, and a spot straight below or above keeps the block centre.
        Vec3 feet = Vec3.atBottomCenterOf(standing);
        Vec3 away = Vec3.atCenterOf(target).subtract(feet).multiply(1.0, 0.0, 1.0);
        if (away.lengthSqr() < 0.001) return feet;
        return feet.add(away.normalize().scale(0.25));
    }

    /** Whether the target is within reach from the given feet position, scaled by the NPC's size. */
    private static boolean reachable(LorvifenNpcEntity npc, Vec3 feet, Vec3 target) {
        // All limits scale with kineticScale; at scale 1 the target must be within 1.15 blocks
        // horizontally, 0.2 to 1.9 blocks above the feet, and within 1.65 blocks of a point 1.05
        // above the feet, 2.7225 being 1.65 squared. A scale of zero or less never reaches.
        double scale = npc.kineticScale();
        double dy = target.y - feet.y;
        return scale > 0.0 && Math.hypot(target.x - feet.x, target.z - feet.z) <= 1.15 * scale
                && dy >= 0.2 * scale && dy <= 1.9 * scale
                && target.distanceToSqr(feet.add(0.0, 1.05 * scale, 0.0))
                        <= 2.7224999999999997 * scale * scale;
    }

    /** Whether the NPC can stand at feet and reach and see the device from there. */
    private static boolean standable(LorvifenNpcEntity npc, BlockPos feet, BlockPos target, Direction facing) {
        // The front-side test projects the feet offset onto the facing and needs at least 1: a
        // device facing east (step x 1) only accepts feet one or more blocks east of it.
        Level level = npc.level();
        if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.above()) || !level.hasChunkAt(feet.below())
                || !NpcActionRange.allows(npc, feet) || !level.getFluidState(feet).isEmpty()) return false;
        // A horizontally facing device must be operated from its front side.
        if (facing.getAxis().isHorizontal() && (feet.getX() - target.getX()) * facing.getStepX()
                + (feet.getZ() - target.getZ()) * facing.getStepZ() < 1) return false;
        Vec3 feetCenter = Vec3.atBottomCenterOf(feet);
        // Collision uses the NPC's box moved to the feet centre, and visibility is checked from
        // eye height above that centre.
        return level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
                && reachable(npc, feetCenter, NpcCreateKinetics.center(target, facing))
                && level.noCollision(npc, npc.getBoundingBox().move(feetCenter.subtract(npc.position())))
                && NpcBlockWork.visible(npc, target, feetCenter.add(0.0, npc.getEyeHeight(), 0.0));
    }

    /**
     * While quarantined, the kept text is written back instead of the in-memory state.
     */
    public String save() { return this.invalidState == null ? NpcSettings.GSON.toJson(this.state) : this.invalidState; }

    public void load(String json) {
        this.invalidState = null;
        // Missing or empty text starts a fresh state.
        if (json == null || json.isEmpty()) { this.state = new NpcKineticWorkState(); return; }
        try {
            // On failure the previous state object stays in memory, but save writes the kept text
            // and tick only pauses.
            this.state = NpcKineticNbt.parse(json);
        } catch (RuntimeException invalid) {
            // Keep unparsable state verbatim so it is saved back unchanged.
            this.invalidState = json;
        }
    }
}
