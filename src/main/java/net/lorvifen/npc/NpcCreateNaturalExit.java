/*
 * Decides whether a server-side NPC riding a stopped train seat may walk off through a door, and
 * drives that exit. attempt builds a fresh intent, runs inspect's ordered checks (ownership,
 * permission, native hooks, AI idleness, station, seat, door, dwell window, floor, door
 * reservation) and, when they pass, asks NpcCreateLiveExit to start the exit. During that exit a
 * Completion kept per thread lets allowDetach re-inspect and approve one detach, and lets
 * nativeLocation then replace the vanilla dismount position with the approved standing point. A
 * door reservation taken during inspection is released whenever a later step refuses.
 */
package net.lorvifen.npc;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateDwellAccess;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainAlightClaim;
import net.lorvifen.npc.core.NpcTrainDwellPolicy;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class NpcCreateNaturalExit {
    /**
     * READY is internal to inspect; attempt turns READY into ENTERING, and every other value means
     * the exit is postponed.
     */
    public enum Status {
        READY, WAIT_PERMISSION, WAIT_OWNER, WAIT_NATIVE, WAIT_AI, WAIT_STATION, WAIT_DOOR,
        WAIT_FLOOR, WAIT_WINDOW, WAIT_RESERVATION, ENTERING
    }

    /**
     * ownership is non-null only for ENTERING, where it is the future from
     * NpcCreateLiveExit.requestNatural.
     */
    public record Attempt(Status status, CompletableFuture<NpcActorAuthorityPolicy.State> ownership) {}

    /**
     * Snapshot taken when the detach is approved: the stopped train frame, the global standing
     * point and the prepared trip data, all later compared against the live state.
     */
    private record Witness(NpcCreateWalkAccess.Frame frame, Vec3 standing,
                           NpcTrainTripController.PreparedExit trip) {
    }

    private record Inspection(Status status, Witness witness) {
    }

    // True only when both injected guard fields are present on the entity class and set to 1.
    private static final ClassValue<Boolean> HOOKS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // getInt(null) reads static fields, so an instance field, a missing field or any other
            // reflective failure yields false; ClassValue caches the result once per entity class.
            try {
                return type.getField("dnpc$naturalDetachGuard").getInt(null) == 1
                        && type.getField("dnpc$naturalLocationGuard").getInt(null) == 1;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return false;
            }
        }
    };
    /**
     * Innermost Completion on this thread; nested completions form a stack through their previous
     * field.
     */
    private static final ThreadLocal<Completion> COMPLETING = new ThreadLocal<>();

    // Thread-scoped context for an exit in progress, consulted by the detach and location hooks.
    static final class Completion implements AutoCloseable {
        final LorvifenNpcEntity npc;
        final NpcCreateLiveExitPolicy.Intent intent;
        final Completion previous;
        Witness approved;
        boolean locationConsumed;

        /**
         * The constructor pushes this context and close pops it back to the previous one, so
         * callers pair construction with try-with-resources to keep it from leaking into later
         * hooks on the thread.
         */
        Completion(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
            this.npc = npc;
            this.intent = intent;
            previous = COMPLETING.get();
            COMPLETING.set(this);
        }

        /**
         * Confirms the native exit really happened: the detach was approved, the location hook
         * ran, the NPC is no longer riding, and it stands within 1.0E-4 blocks of the approved
         * point (squared distance below 1.0E-8).
         */
        boolean applied() {
            return approved != null && locationConsumed && !npc.isPassenger()
                    && npc.position().distanceToSqr(approved.standing) < 1.0E-8D;
        }

        /**
         * The trip metadata is written only when applied() holds, so a refused or moved exit
         * leaves the ride state untouched.
         */
        void applyTripMetadata() {
            if (applied()) {
                npc.ride().applyTrainExit(approved.trip);
            }
        }

        @Override
        public void close() {
            if (previous == null) {
                COMPLETING.remove();
            } else {
                COMPLETING.set(previous);
            }
        }
    }

    private NpcCreateNaturalExit() {
    }

    static Completion completion(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
        return new Completion(npc, intent);
    }

    /**
     * The owner is built from the actor, epoch and journey, so the permit request in inspect and
     * release both refer to the same reservation.
     */
    private static NpcTrainReservations.Owner owner(NpcCreateLiveExitPolicy.Intent intent) {
        return new NpcTrainReservations.Owner(intent.source().actor(), intent.source().epoch(),
                intent.natural().journey());
    }

    private static BlockPos door(NpcCreateLiveExitPolicy.Intent intent) {
        NpcCreatePassengerPolicy.Point point = intent.natural().door();
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * Off the server thread, or with no readable passenger receipt, or a claim that is not near
     * the receipt's seat, the result is WAIT_OWNER before anything is reserved.
     */
    public static Attempt attempt(LorvifenNpcEntity npc, NpcTrainAlightClaim claim) {
        if (npc == null || claim == null || !(npc.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return new Attempt(Status.WAIT_OWNER, null);
        }
        NpcCreatePassengerPolicy.Receipt receipt = NpcCreatePassengerService.receipt(npc.createPassengerReceipt());
        if (receipt == null || !claim.near(receipt.seat())) {
            return new Attempt(Status.WAIT_OWNER, null);
        }
        try {
            // Each call makes a new intent with a random id, bound to the NPC's current revision
            // and this claim.
            NpcCreateLiveExitPolicy.Intent intent = new NpcCreateLiveExitPolicy.Intent(UUID.randomUUID(), receipt,
                    NpcCreateLiveExitPolicy.Reason.NATURAL, npc.revision(), claim);
            Inspection checked = inspect(npc, intent);
            if (checked.status != Status.READY) {
                return new Attempt(checked.status, null);
            }
            // inspect may already hold a door reservation at this point, so a refusal here
            // releases it; a frozen NPC skips this permission check.
            if (!NpcCreateLiveExit.frozen(npc) && !NpcWorldAccessBroker.canStart(npc)) {
                release(npc, intent);
                return new Attempt(Status.WAIT_PERMISSION, null);
            }
            return new Attempt(Status.ENTERING, NpcCreateLiveExit.requestNatural(npc, claim));
        } catch (RuntimeException | LinkageError unavailable) {
            return new Attempt(Status.WAIT_NATIVE, null);
        }
    }

    static boolean ready(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
        return inspect(npc, intent).status == Status.READY;
    }

    /**
     * Only natural intents carry a journey, so other intents have no door reservation to release.
     */
    static void release(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
        if (intent.natural() != null) {
            NpcTrainReservationService.release(npc, owner(intent));
        }
    }

    private static Inspection wait(Status status) {
        return new Inspection(status, null);
    }

    /**
     * Checks run cheapest first and stop at the first failure; the door reservation is requested
     * near the end, so earlier failures never hold one. Any exception turns into WAIT_NATIVE.
     */
    private static Inspection inspect(LorvifenNpcEntity npc, NpcCreateLiveExitPolicy.Intent intent) {
        if (intent == null || intent.natural() == null || intent.reason() != NpcCreateLiveExitPolicy.Reason.NATURAL
                || npc == null || !(npc.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return wait(Status.WAIT_OWNER);
        }
        if (!NpcWorldAccessBroker.canAct(npc)) {
            return wait(Status.WAIT_PERMISSION);
        }
        try {
            NpcCreatePassengerPolicy.Receipt receipt = intent.source();
            NpcActorAuthorityStore store = NpcActorAuthorityService.store(level.getServer());
            NpcActorAuthorityPolicy.State state = store.state(npc.getUUID());
            // initial covers a first attempt, where the stored receipt still owns the actor;
            // pending covers a resumed exit whose marker matches this intent and is either
            // recoverable or already owned by the exit runtime.
            boolean initial = NpcCreatePassengerPolicy.owns(receipt, state)
                    && receipt.epoch() == npc.actorAuthorityEpoch()
                    && receipt.encode().equals(npc.createPassengerReceipt());
            boolean pending = intent.encode().equals(npc.createLiveExitMarker())
                    && (NpcCreateLiveExitPolicy.recoverable(intent, state, npc.getUUID(),
                    npc.actorAuthorityEpoch(), npc.createPassengerReceipt())
                    || NpcTrainExitRuntime.naturalOwner(npc, intent));
            if (!store.available() || !store.durable(npc.getUUID())
                    || NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) != npc
                    || !receipt.actor().equals(npc.getUUID()) || npc.revision() != intent.revision()
                    || (!initial && !pending)) {
                return wait(Status.WAIT_OWNER);
            }
            if (!HOOKS.get(npc.getClass()) || !NpcCreatePassengerRestoreGate.hooksReady(npc.getVehicle())) {
                return wait(Status.WAIT_NATIVE);
            }
            if (!npc.isAlive() || npc.isRemoved() || npc.isNoAi() || npc.isVehicle() || npc.isSleeping()
                    || npc.editorHeld() || npc.interactionPaused() || NpcInventoryMenu.viewing(npc)
                    || npc.getTarget() != null || npc.getLeashHolder() != null
                    || NpcAiOwnership.external(npc) || !npc.getNavigation().isDone()
                    || npc.ride().trainWalk().active() || npc.getMoveControl().hasWanted()) {
                return wait(Status.WAIT_AI);
            }
            // A frame is returned only for a carrier stopped at the intent's station; the NPC must
            // ride that carrier in the receipt's seat.
            NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(level.getServer(), receipt.seat(),
                    intent.natural().station());
            if (frame == null || frame.carrier().level() != level || npc.getVehicle() != frame.carrier()
                    || !receipt.seat().equals(NpcCreateTrainAccess.current(npc, true))) {
                return wait(Status.WAIT_STATION);
            }
            if (!NpcCreateTrainAccess.seatUncontested(frame.model(), receipt.seat().index(), npc.getUUID())
                    || NpcCreateTrainAccess.stored(frame.model(), receipt.seat().index()) != null) {
                return wait(Status.WAIT_NATIVE);
            }
            BlockPos entrance = door(intent);
            NpcCreateWalkAccess.Door opened = NpcCreateWalkAccess.door(frame, entrance);
            if (!opened.valid() || !opened.open()) {
                return wait(Status.WAIT_DOOR);
            }
            if (!NpcTrainDwellPolicy.enough(NpcCreateDwellAccess.remaining(frame), 40L, 20L)) {
                return wait(Status.WAIT_WINDOW);
            }
            NpcTrainWalkGeometry.Vec point = intent.natural().standing();
            // The standing point is stored relative to the train and converted to world
            // coordinates through the frame.
            Vec3 standing = NpcCreateWalkAccess.toGlobal(frame, new Vec3(point.x(), point.y(), point.z()));
            if (standing == null
                    || NpcTrainWalkRoute.standing(npc, receipt.seat(), intent.natural().station(), entrance,
                    standing) != NpcTrainWalkRoute.Check.READY
                    || !NpcCreateWalkAccess.seatContact(frame,
                    npc.getBoundingBox().move(standing.subtract(npc.position())))) {
                return wait(Status.WAIT_FLOOR);
            }
            // Both a GRANTED permit and a second ownership check for that permit are required
            // before proceeding.
            NpcTrainReservations.View permit = NpcTrainReservationService.door(npc, owner(intent), receipt.seat(),
                    intent.natural().station(), entrance, NpcTrainReservations.Direction.ALIGHT);
            if (permit == null || permit.status() != NpcTrainReservations.Status.GRANTED
                    || !NpcTrainReservationService.ownsDoor(npc, owner(intent), receipt.seat(),
                    intent.natural().station(), entrance, NpcTrainReservations.Direction.ALIGHT, permit.permit())) {
                return wait(Status.WAIT_RESERVATION);
            }
            // Rechecked after the reservation so a train that began moving meanwhile is caught
            // before the witness is built.
            if (!NpcCreateWalkAccess.stillStopped(frame)) {
                return wait(Status.WAIT_STATION);
            }
            return new Inspection(Status.READY, new Witness(frame, standing, npc.ride().prepareTrainExit(npc, intent,
                    frame)));
        } catch (RuntimeException | LinkageError unavailable) {
            return wait(Status.WAIT_NATIVE);
        }
    }

    /**
     * Within this NPC's Completion, only the first detach is considered; it is re-inspected, and a
     * failed inspection vetoes the detach and releases the reservation. Other passengers go
     * straight to the native scope.
     */
    public static boolean allowDetach(Object passenger) {
        Completion context = COMPLETING.get();
        if (context != null && context.npc == passenger) {
            if (context.approved != null || context.locationConsumed) {
                return false;
            }
            Inspection checked = inspect(context.npc, context.intent);
            if (checked.status != Status.READY) {
                NpcTrainExitNativeScope.vetoBeforeDetach(passenger);
                release(context.npc, context.intent);
                return false;
            }
            if (!NpcTrainExitNativeScope.allowDetach(passenger)) {
                return false;
            }
            context.approved = checked.witness;
            return true;
        }
        return NpcTrainExitNativeScope.allowDetach(passenger);
    }

    public static Object nativeLocation(Object original, Object passenger, Object vehicle) {
        Completion context = COMPLETING.get();
        if (context != null && context.npc == passenger) {
            if (context.approved == null || context.locationConsumed
                    || context.approved.frame.carrier() != vehicle) {
                throw new IllegalStateException("natural_exit_native_location_scope");
            }
            // Marked consumed before the recheck, so a failed recheck still uses up this
            // Completion and cannot be retried.
            context.locationConsumed = true;
            if (!NpcCreateWalkAccess.stillStopped(context.approved.frame)
                    || NpcTrainWalkRoute.standing(context.npc, context.intent.source().seat(),
                    context.intent.natural().station(), door(context.intent), context.approved.standing)
                    != NpcTrainWalkRoute.Check.READY) {
                throw new IllegalStateException("natural_exit_native_location_changed");
            }
            return NpcTrainExitNativeScope.location(context.approved.standing, passenger, vehicle);
        }
        return NpcTrainExitNativeScope.location(original, passenger, vehicle);
    }
}
