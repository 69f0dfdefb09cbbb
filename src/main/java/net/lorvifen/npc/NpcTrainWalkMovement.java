/*
 * Drives one NPC's walk to a carriage-local point on a stopped Create train, one step per server
 * tick. request validates the NPC, then snapshots its actor id, authority epoch, day entry,
 * schedule occurrence, move-control revision and deadline, and creates a reservation owner. tick
 * compares that snapshot with the live entity every tick. It then checks budgets, the stopped
 * train frame, route geometry, the dwell window and the door reservation, and only if all pass
 * sends a target to the move control under its private token. cancel clears the claimed input and
 * releases the reservation, and result reports the outcome of the latest step.
 */
package net.lorvifen.npc;

import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateDwellAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainDwellPolicy;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Walks an NPC to a carriage-local point of a stopped Create train, guarded by a door reservation.
 * The frame, target and movement control are revalidated on every tick. */
public final class NpcTrainWalkMovement {
    /**
     * ARRIVED, TIMED_OUT and the PAUSED result from a snapshot mismatch end the walk. Every other
     * non-IDLE result keeps it active and is retried on the next tick.
     */
    public enum Result {
        IDLE, WALKING, SETTLING, ARRIVED, PAUSED, WAIT_TRAIN, WAIT_WINDOW, WAIT_GEOMETRY,
        WAIT_BUDGET, WAIT_RESERVATION, CONTROL_CHANGED, TIMED_OUT
    }

    /**
     * Identity used for every claim on the move control, so that clear, forget and wanted act only
     * on this instance's input.
     */
    private final Object token = new Object();
    private NpcCreatePassengerPolicy.Seat seat;
    private UUID station;
    private UUID actor;
    private BlockPos door;
    private NpcTrainWalkGeometry.Vec point;
    private NpcDayCycle.Entry entry;
    private NpcActionMoveControl control;
    private NpcTrainReservations.Owner reservation;
    private NpcTrainReservations.Direction direction = NpcTrainReservations.Direction.BOARD;
    private long epoch;
    private long occurrence;
    private long deadline;
    /**
     * A value of -1 means no movement target has been sent yet. It is set on the first tick that
     * reaches control.wanted.
     */
    private long started = -1L;
    private long externalRevision;
    private int maximumTicks;
    /**
     * request accepts values from 0.005 to 0.125; the default here matches the shorter request
     * overload.
     */
    private double arrivalRadius = 0.08;
    private boolean active;
    private boolean settling;
    /**
     * Raised once for each accepted request. request refuses at Long.MAX_VALUE, so the serial
     * cannot wrap.
     */
    private long requestSerial;
    private Result result = Result.IDLE;
    private NpcTrainWalkRoute.Check geometry =
            NpcTrainWalkRoute.Check.WAIT_UNKNOWN;

    public boolean active() { return active; }

    public long requestSerial() { return requestSerial; }

    public Result result() { return result; }

    public NpcTrainWalkRoute.Check geometry() { return geometry; }

    /**
     * All of these must hold: server thread, non-null arguments, maximumTicks from 20 to 2400
     * inclusive, an eligible NPC using an NpcActionMoveControl, and a selected day entry whose
     * activity is RIDE.
     */
    static boolean accepts(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference,
            UUID stop, BlockPos entrance, NpcTrainWalkGeometry.Vec local, int maximumTicks) {
        if (!(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread()
                || reference == null || stop == null || entrance == null || local == null
                || maximumTicks < 20
                || maximumTicks > 2400
                || !eligible(npc) || !(npc.getMoveControl() instanceof NpcActionMoveControl)) return false;
        NpcDayCycle.Entry selected = npc.dayEntryInternal();
        return selected != null && selected.activity == NpcDayCycle.Activity.RIDE;
    }

    boolean request(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference, UUID stop,
            BlockPos entrance,
            NpcTrainWalkGeometry.Vec local, int maximumTicks) {
        // Uses the default arrival radius of 0.08.
        return request(npc, reference, stop, entrance, local, maximumTicks,
                0.08);
    }

    boolean request(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference, UUID stop,
            BlockPos entrance,
            NpcTrainWalkGeometry.Vec local, int maximumTicks, double arrivalRadius) {
        // Uses the BOARD direction.
        return request(npc, reference, stop, entrance, local, maximumTicks, arrivalRadius,
                NpcTrainReservations.Direction.BOARD);
    }

    boolean request(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference, UUID stop,
            BlockPos entrance,
            NpcTrainWalkGeometry.Vec local, int maximumTicks, double arrivalRadius,
            NpcTrainReservations.Direction direction) {
        // Passes no journey, so a fresh random journey id is used.
        return request(npc, reference, stop, entrance, local, maximumTicks, arrivalRadius, direction, null);
    }

    boolean request(LorvifenNpcEntity npc, NpcCreatePassengerPolicy.Seat reference, UUID stop,
            BlockPos entrance,
            NpcTrainWalkGeometry.Vec local, int maximumTicks, double arrivalRadius,
            NpcTrainReservations.Direction direction, UUID journey) {
        if (direction == null || !Double.isFinite(arrivalRadius)
                || arrivalRadius < 0.005
                || arrivalRadius > 0.125
                || !accepts(npc, reference, stop, entrance, local, maximumTicks)
                || !npc.getNavigation().isDone()) return false;
        ServerLevel level = (ServerLevel) npc.level();
        NpcActionMoveControl nativeControl = (NpcActionMoveControl) npc.getMoveControl();
        NpcDayCycle.Entry selected = npc.dayEntryInternal();
        if (!nativeControl.canClaim(token) || requestSerial == Long.MAX_VALUE) return false;
        long now = level.getGameTime();
        // Keeps now + maximumTicks from overflowing. With 2400 ticks, now must be at most
        // Long.MAX_VALUE - 2400.
        if (now < 0L || now > Long.MAX_VALUE - maximumTicks) return false;
        // Must run before the fields are overwritten, because clearInput and releasePermits act on
        // the previous request's control and reservation.
        cancel(npc);
        seat = reference;
        station = stop;
        door = entrance.immutable();
        point = local;
        entry = selected;
        control = nativeControl;
        actor = npc.getUUID();
        epoch = npc.actorAuthorityEpoch();
        occurrence = npc.scheduleOccurrence(selected);
        externalRevision = control.externalRevision();
        deadline = now + maximumTicks;
        this.maximumTicks = maximumTicks;
        started = -1L;
        requestSerial += 1L;
        // Without a journey, each request gets a distinct owner even for the same actor and epoch.
        reservation = new NpcTrainReservations.Owner(actor, epoch,
                journey != null ? journey : UUID.randomUUID());
        this.arrivalRadius = arrivalRadius;
        this.direction = direction;
        active = true;
        settling = false;
        // No step has run yet, so PAUSED is reported until the first tick.
        result = Result.PAUSED;
        return true;
    }

    private static boolean eligible(LorvifenNpcEntity npc) {
        return NpcActorAuthorityService.canAffect(npc) && npc.ownsAi()
                && npc.isAlive() && !npc.isNoAi() && !npc.isPassenger() && !npc.isVehicle()
                && !npc.isSleeping() && !npc.editorHeld() && !npc.interactionPaused()
                && !NpcInventoryMenu.viewing(npc) && npc.getTarget() == null && npc.getLeashHolder() == null;
    }

    /**
     * If another control has replaced ours, the claim is forgotten instead of cleared on the
     * control the NPC no longer uses.
     */
    private void clearInput(LorvifenNpcEntity npc) {
        if (control == null) return;
        if (npc.getMoveControl() == control) control.clear(token);
        else control.forget(token);
    }

    private void releasePermits(LorvifenNpcEntity npc) {
        if (reservation != null) NpcTrainReservationService.release(npc, reservation);
    }

    public void cancel(LorvifenNpcEntity npc) {
        clearInput(npc);
        releasePermits(npc);
        reservation = null;
        active = false;
        result = Result.IDLE;
        control = null;
        entry = null;
    }

    /**
     * Returns false once the walk is inactive, cancelled or timed out. It returns true otherwise,
     * including on the tick that reports ARRIVED.
     */
    boolean tick(LorvifenNpcEntity npc) {
        if (!active) return false;
        // Off-thread calls change nothing and report the walk as still running.
        if (!(npc.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return true;
        long now = level.getGameTime();
        NpcDayCycle.Entry selected = npc.dayEntryInternal();
        // A different actor, epoch, day entry or occurrence means the request no longer applies,
        // so it is cancelled.
        if (!actor.equals(npc.getUUID()) || epoch != npc.actorAuthorityEpoch()
                || entry != selected || npc.scheduleOccurrence(entry) != occurrence) {
            cancel(npc);
            result = Result.PAUSED;
            return false;
        }
        // Before the walk starts the request deadline applies; afterwards the walk's own duration.
        if ((started < 0L ? now > deadline : now - started > maximumTicks)) {
            cancel(npc);
            result = Result.TIMED_OUT;
            return false;
        }
        // The walk stays active but gives up its door permit while the NPC is ineligible.
        if (!eligible(npc)) {
            clearInput(npc);
            releasePermits(npc);
            result = Result.PAUSED;
            return true;
        }
        if (npc.getMoveControl() != control
                || control.externalRevision() != externalRevision || !control.canClaim(token)
                || !npc.getNavigation().isDone()) {
            clearInput(npc);
            releasePermits(npc);
            result = Result.CONTROL_CHANGED;
            return true;
        }
        // Waits until horizontal speed squared is at most 1.0e-6, that is about 0.001 blocks per
        // tick.
        if (settling) {
            clearInput(npc);
            Vec3 motion = npc.getDeltaMovement();
            if (motion.x * motion.x + motion.z * motion.z > 1.0e-6) {
                result = Result.SETTLING;
                return true;
            }
            settling = false;
        }
        // Sent on every tick that gets this far, even when the budget check below then makes it
        // wait.
        NpcTrainReservationService.heartbeat(npc, reservation);
        // Both budgets must pass. Permits are kept while waiting for budget.
        if (!NpcActionBudget.trainWalk(level, npc.getId())
                || !NpcActionBudget.entities(level, npc.getId())) {
            clearInput(npc);
            result = Result.WAIT_BUDGET;
            return true;
        }
        NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(
                level.getServer(), seat, station);
        // A frame carried in another level cannot be walked to from here.
        if (frame == null || frame.carrier().level() != level) {
            clearInput(npc);
            releasePermits(npc);
            result = Result.WAIT_TRAIN;
            return true;
        }
        // The carriage-local point is converted to world coordinates through the stopped frame.
        Vec3 target = NpcCreateWalkAccess.toGlobal(frame,
                new Vec3(point.x(), point.y(), point.z()));
        if (target == null) {
            clearInput(npc);
            result = Result.WAIT_GEOMETRY;
            return true;
        }
        // Captured before the route check so the body can be compared again just before moving.
        AABB checkedBody = npc.getBoundingBox();
        geometry = NpcTrainWalkRoute.edge(npc, seat, station, door, target);
        if (geometry != NpcTrainWalkRoute.Check.READY) {
            clearInput(npc);
            result = Result.WAIT_GEOMETRY;
            return true;
        }
        // A full 3D distance check. A radius of 0.08 compares the squared distance against 0.0064.
        if (npc.position().distanceToSqr(target) <= arrivalRadius * arrivalRadius) {
            clearInput(npc);
            Vec3 motion = npc.getDeltaMovement();
            if (motion.x * motion.x + motion.z * motion.z > 1.0e-6) {
                settling = true;
                result = Result.SETTLING;
                return true;
            }
            releasePermits(npc);
            active = false;
            result = Result.ARRIVED;
            return true;
        }
        // Example: with 200 ticks, started at 1100 and now 1150, the required window is 150 ticks,
        // never less than 1. Before starting, the full 200 is required.
        long required = started < 0L
                ? maximumTicks
                : Math.max(1L, maximumTicks - (now - started));
        if (!NpcTrainDwellPolicy.enough(NpcCreateDwellAccess.remaining(frame),
                required, 20L)) {
            clearInput(npc);
            releasePermits(npc);
            result = Result.WAIT_WINDOW;
            return true;
        }
        // Only a GRANTED door permit lets the walk proceed; other states wait while keeping the
        // reservation.
        NpcTrainReservations.View permit = NpcTrainReservationService.door(
                npc, reservation, seat, station, door, direction);
        if (permit == null || permit.status() != NpcTrainReservations.Status.GRANTED) {
            clearInput(npc);
            result = Result.WAIT_RESERVATION;
            return true;
        }
        if (!NpcCreateWalkAccess.stillStopped(frame)) {
            clearInput(npc);
            result = Result.WAIT_TRAIN;
            return true;
        }
        // The body and target must be unchanged since the route check.
        if (!checkedBody.equals(npc.getBoundingBox())
                || !target.equals(NpcCreateWalkAccess.toGlobal(frame,
                        new Vec3(point.x(), point.y(), point.z())))) {
            clearInput(npc);
            result = Result.WAIT_GEOMETRY;
            return true;
        }
        // The snapshot and control checks from the start of the tick are repeated just before a
        // target is issued.
        if (!eligible(npc) || epoch != npc.actorAuthorityEpoch() || entry != npc.dayEntryInternal()
                || npc.getMoveControl() != control
                || control.externalRevision() != externalRevision || !control.canClaim(token)) {
            clearInput(npc);
            releasePermits(npc);
            result = Result.CONTROL_CHANGED;
            return true;
        }
        // Confirms that the granted permit still belongs to this reservation for this door and
        // direction.
        if (!NpcTrainReservationService.ownsDoor(npc, reservation, seat, station, door,
                direction, permit.permit())) {
            clearInput(npc);
            result = Result.WAIT_RESERVATION;
            return true;
        }
        // The walk's own duration counts from the first tick a target is sent, not from the
        // request.
        if (started < 0L) started = now;
        double horizontal = Math.hypot(target.x - npc.getX(), target.z - npc.getZ());
        // Converts the heading to Minecraft yaw, where 0 faces +z. For a target straight along +z,
        // atan2 gives 90 degrees, so desired is 0.
        float desired = (float) Math.toDegrees(Math.atan2(target.z - npc.getZ(),
                target.x - npc.getX())) - 90.0F;
        // More than 45 degrees off the heading means turning in place with zero speed.
        boolean turnOnly = Math.abs(Mth.wrapDegrees(desired - npc.getYRot())) > 45.0F;
        if (turnOnly) {
            // Turn in place first; stop any remaining horizontal motion before turning.
            clearInput(npc);
            Vec3 motion = npc.getDeltaMovement();
            if (motion.x * motion.x + motion.z * motion.z > 1.0e-6) {
                settling = true;
                result = Result.SETTLING;
                return true;
            }
        }
        // Speed comes from the horizontal distance alone; turn-only steps send the target with
        // zero speed so the NPC only rotates.
        control.wanted(token, target.x, target.y, target.z,
                turnOnly ? 0.0
                        : NpcTrainWalkGeometry.approachSpeed(horizontal));
        result = Result.WALKING;
        return true;
    }
}
