/*
 * Keeps one scheduled train ride for an NPC as an NpcTrainTripRuntime and moves it through its
 * phases: a walk to the train, boarding, riding, exit, and a walk away or back. worldTick drives
 * the walking phases. It calls motion to issue one waypoint request at a time, and it starts
 * boarding once the board walk has arrived. observe drives the BOARDING, RIDING and EXIT_PENDING
 * phases from passenger receipts and actor-authority roots. prepareExit followed by applyExit is a
 * two-step exit hook, and consumedExit ends the trip when the NPC has left the train. The trip
 * persists under one NBT key; data that cannot be taken over is kept verbatim as a dormant tag,
 * which blocks new trips.
 */
package net.lorvifen.npc;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.lorvifen.npc.compat.NpcCreateDwellAccess;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainDwellPolicy;
import net.lorvifen.npc.core.NpcTrainJourneyPlan;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainSourceRetirement;
import net.lorvifen.npc.core.NpcTrainTripRoute;
import net.lorvifen.npc.core.NpcTrainTripRuntime;
import net.lorvifen.npc.core.NpcTrainTripState;
import net.lorvifen.npc.core.NpcTrainWalkAnchor;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.lorvifen.npc.core.NpcTrainWalkTiming;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Holds at most one trip. Each state change reassigns runtime from the value returned by withTrip
 * or a similar call, so applyExit can detect by identity whether anything changed in between.
 */
public final class NpcTrainTripController {
    private NpcTrainTripRuntime runtime;
    /**
     * Raw copy of stored trip data that was not taken over at load. write puts it back unchanged,
     * and while it is non-null, begin and adoptable refuse to start a trip.
     */
    private Tag dormant;
    /**
     * Whole-day RIDE entry handed out by entry() while a trip is active. It is cleared whenever a
     * trip starts, loads or is consumed, so it gets rebuilt with the current action id.
     */
    private NpcDayCycle.Entry continuation;
    /**
     * requestSerial of the train-walk movement this controller issued, with 0 meaning none is
     * owned. drivingCursor is the waypoint index that request targets, or -1 when there is none.
     */
    private long drivingSerial;
    /**
     * Game time before which observe will not retry passenger entry during BOARDING. Each retry
     * pushes it 40 ticks ahead.
     */
    private long retryAt;
    /**
     * nextObservation throttles the RIDING and EXIT_PENDING checks to one every 10 ticks.
     * lastObservation lets observe notice when game time has gone backwards.
     */
    private long nextObservation;
    private long lastObservation;
    private int drivingCursor = -1;
    private String status = "ride.idle";
    /**
     * Pending asynchronous enrollment. While it is set, adoptPassenger, enrollAndAdoptPassenger
     * and begin all refuse, and cancel completes it with false.
     */
    private Adoption adoption;

    public NpcTrainTripRuntime state() {
        return runtime;
    }

    public String status() {
        return status;
    }

    /**
     * True even for a closed trip or for undecodable dormant data, because both are still written
     * back by write.
     */
    public boolean hasData() {
        return runtime != null || dormant != null;
    }

    /**
     * A trip that is COMPLETE, CANCELLED or INTERRUPTED is kept but no longer counts as active.
     */
    public boolean active() {
        return runtime != null && !closed(runtime.trip().phase());
    }

    public boolean awaitingEntry() {
        return runtime != null && runtime.trip().phase() == NpcTrainTripState.Phase.BOARDING;
    }

    private static boolean closed(NpcTrainTripState.Phase phase) {
        return phase == NpcTrainTripState.Phase.COMPLETE || phase == NpcTrainTripState.Phase.CANCELLED
                || phase == NpcTrainTripState.Phase.INTERRUPTED;
    }

    private static BlockPos door(NpcTrainTripState trip) {
        NpcCreatePassengerPolicy.Point point = trip.walk().door();
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * The epoch is part of the reservation identity. A holder captured before a transition that
     * changes the epoch is therefore needed to release the old reservation.
     */
    private static NpcTrainReservations.Owner owner(NpcTrainTripState trip) {
        return new NpcTrainReservations.Owner(trip.actor(), trip.epoch(), trip.journey());
    }

    /**
     * True only when the NPC's current scheduled entry is a RIDE whose work-site id is this trip's
     * action UUID string and whose occurrence equals the trip's. A schedule change or the next
     * occurrence of the same entry therefore deselects the trip.
     */
    private boolean selected(LorvifenNpcEntity npc) {
        if (runtime == null) return false;
        NpcDayCycle.Entry raw = npc.scheduledEntryInternal();
        NpcTrainTripState trip = runtime.trip();
        return raw != null && raw.activity == NpcDayCycle.Activity.RIDE
                && raw.workSite.id.equals(trip.action().toString())
                && npc.scheduleOccurrence(raw) == trip.occurrence();
    }

    /**
     * Because && binds tighter than ||, this claims the schedule in three cases. The first is an
     * active trip. The second is a finished trip that still matches the current selection and
     * revision, so the same entry is not ridden again. The third is dormant data while the current
     * entry is RIDE.
     */
    boolean handles(LorvifenNpcEntity npc) {
        return active()
                || runtime != null && runtime.trip().revision() == npc.revision() && selected(npc)
                || dormant != null && npc.scheduledEntryInternal() != null
                && npc.scheduledEntryInternal().activity == NpcDayCycle.Activity.RIDE;
    }

    /**
     * While a trip is active, the real entry is swapped for a RIDE entry covering start 0 to end
     * 23999. That way the schedule keeps yielding the ride until the trip closes.
     */
    NpcDayCycle.Entry entry(LorvifenNpcEntity npc, NpcDayCycle.Entry raw) {
        if (!active()) return raw;
        if (continuation == null) {
            continuation = new NpcDayCycle.Entry();
            continuation.activity = NpcDayCycle.Activity.RIDE;
            continuation.relativeToNpc = true;
            continuation.workSite.id = runtime.trip().action().toString();
            continuation.start = 0;
            continuation.end = 23999;
        }
        return continuation;
    }

    /**
     * A live runtime is stored as its encoded string. Otherwise dormant data is copied back
     * untouched. With neither, the key is removed so old trip data does not outlive the trip.
     */
    void write(CompoundTag tag) {
        if (runtime != null) tag.putString("LorvifenNpcTrainTrip", runtime.encode());
        else if (dormant != null) tag.put("LorvifenNpcTrainTrip", dormant.copy());
        else tag.remove("LorvifenNpcTrainTrip");
    }

    /**
     * Transient driving and timing fields are reset before decoding, so a loaded trip starts
     * without an owned walk request.
     */
    void load(LorvifenNpcEntity npc, CompoundTag tag) {
        Tag raw = tag.get("LorvifenNpcTrainTrip");
        runtime = null;
        dormant = raw == null ? null : raw.copy();
        continuation = null;
        drivingSerial = 0;
        drivingCursor = -1;
        nextObservation = 0;
        retryAt = 0;
        // Only a string tag is decoded; any other tag type stays dormant as loaded.
        if (!(raw instanceof StringTag)) return;
        try {
            NpcTrainTripRuntime decoded = NpcTrainTripRuntime.decode(tag.getStringOr("LorvifenNpcTrainTrip", ""));
            // A trip belonging to a different actor UUID is not adopted; its raw data stays
            // dormant instead.
            if (decoded.trip().actor().equals(npc.getUUID())) {
                runtime = decoded;
                dormant = null;
            }
        } catch (IllegalArgumentException malformed) {
            status = "ride.paused";
        }
    }

    /**
     * True only on the server thread, for a live entity that is the instance registered as the
     * original for its UUID. Any other entity sharing that UUID is rejected.
     */
    private static boolean original(LorvifenNpcEntity npc) {
        return npc.level() instanceof ServerLevel level
                && level.getServer().isSameThread()
                && !npc.isRemoved()
                && NpcActorAuthorityService.registeredOriginal(level.getServer(), npc.getUUID()) == npc;
    }

    /**
     * Every condition must hold: alive, AI enabled, carrying no rider, not sleeping, free of
     * editor, interaction, inventory-view, target, leash and external AI control.
     */
    private static boolean eligible(LorvifenNpcEntity npc) {
        return original(npc) && npc.isAlive() && !npc.isNoAi() && !npc.isVehicle() && !npc.isSleeping()
                && !npc.editorHeld() && !npc.interactionPaused() && !NpcInventoryMenu.viewing(npc)
                && npc.getTarget() == null && npc.getLeashHolder() == null
                && !NpcAiOwnership.external(npc);
    }

    /**
     * Snapshot taken when enrollment starts. It lets the asynchronous completion confirm that the
     * schedule selection and revision did not change while waiting.
     */
    private record Adoption(
            NpcTrainTripRoute route,
            UUID action,
            long occurrence,
            long revision,
            CompletableFuture<Boolean> result
    ) {
    }

    /**
     * Checks an NPC that is already seated on the route's train and returns its scheduled RIDE
     * entry, or null. It refuses when a trip or dormant data exists, when the NPC is busy moving,
     * or when the entry is already served by a trip at the current revision. The seat must also
     * match the route and be uncontested by other actors.
     */
    private NpcDayCycle.Entry adoptable(LorvifenNpcEntity npc, NpcTrainTripRoute route) {
        if (route == null || active() || dormant != null || !eligible(npc) || !npc.isPassenger()
                || NpcCreateLiveExit.frozen(npc) || npc.ride().trainWalk().active()
                || !npc.getNavigation().isDone() || npc.getMoveControl().hasWanted()) return null;
        NpcDayCycle.Entry raw = npc.scheduledEntryInternal();
        if (raw == null || raw.activity != NpcDayCycle.Activity.RIDE
                || runtime != null && selected(npc) && runtime.trip().revision() == npc.revision()) {
            return null;
        }
        // The work-site id becomes the trip's action UUID, so an id that does not parse as a UUID
        // rules out adoption.
        try {
            UUID.fromString(raw.workSite.id);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        ServerLevel level = (ServerLevel) npc.level();
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(
                level.getServer(), route.train(), route.carriage());
        NpcCreatePassengerPolicy.Seat seat = NpcCreateTrainAccess.current(npc, true);
        return model != null && route.matches(seat)
                && NpcCreateTrainAccess.seatUncontested(model, seat.index(), npc.getUUID())
                ? raw : null;
    }

    /**
     * Synchronous adoption for an NPC the passenger service already owns. The stored receipt must
     * name the seat the NPC occupies right now, and the authority store must hold a durable state
     * for it.
     */
    public boolean adoptPassenger(LorvifenNpcEntity npc, NpcTrainTripRoute route) {
        if (adoption != null) return false;
        NpcDayCycle.Entry raw = adoptable(npc, route);
        if (raw == null || !NpcCreatePassengerService.owns(npc)) return false;
        NpcCreatePassengerPolicy.Receipt receipt = NpcCreatePassengerService.receipt(npc.createPassengerReceipt());
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(npc.level().getServer());
        if (receipt == null || !store.available() || !store.durable(npc.getUUID())
                || !receipt.seat().equals(NpcCreateTrainAccess.current(npc, true))) return false;
        try {
            // If adopt throws, the assignment never happens, so a failed adoption leaves every
            // field as it was.
            runtime = NpcTrainTripRuntime.adopt(
                    npc.getUUID(),
                    UUID.randomUUID(),
                    UUID.fromString(raw.workSite.id),
                    npc.scheduleOccurrence(raw),
                    npc.revision(),
                    receipt,
                    store.state(npc.getUUID()),
                    route
            );
            continuation = null;
            drivingSerial = 0;
            drivingCursor = -1;
            nextObservation = 0;
            status = "ride.mounted";
            return true;
        } catch (IllegalArgumentException | IllegalStateException conflict) {
            return false;
        }
    }

    /**
     * Runs the direct path when the passenger service already owns the NPC. An existing receipt
     * without ownership, or an NPC that cannot be owned, yields false. Otherwise it enrolls the
     * NPC first and adopts once enrollment completes.
     */
    public CompletionStage<Boolean> enrollAndAdoptPassenger(
            LorvifenNpcEntity npc,
            NpcTrainTripRoute route
    ) {
        if (adoption != null) return CompletableFuture.completedStage(false);
        NpcDayCycle.Entry raw = adoptable(npc, route);
        if (raw == null) return CompletableFuture.completedStage(false);
        if (NpcCreatePassengerService.owns(npc)) {
            return CompletableFuture.completedStage(adoptPassenger(npc, route));
        }
        if (!npc.createPassengerReceipt().isEmpty() || !NpcActorAuthorityService.canOwn(npc)) {
            return CompletableFuture.completedStage(false);
        }
        MinecraftServer server = npc.level().getServer();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Adoption request = new Adoption(route, UUID.fromString(raw.workSite.id),
                npc.scheduleOccurrence(raw), npc.revision(), result);
        adoption = request;
        // The completion may arrive off the server thread, so the follow-up is posted to the
        // server executor before any entity state is read.
        NpcCreatePassengerService.enter(npc).whenComplete((root, error) -> server.execute(() -> {
            // A cancel, or a newer request, has replaced this one. cancel already completed the
            // result, so nothing more is done.
            if (adoption != request) return;
            adoption = null;
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            try {
                // Everything is checked again after the wait. The entry must still be adoptable
                // with the same revision, action and occurrence, and the store's current root must
                // equal the root that enrollment reported.
                NpcDayCycle.Entry selected = adoptable(npc, request.route());
                result.complete(selected != null
                        && request.revision() == npc.revision()
                        && request.action().toString().equals(selected.workSite.id)
                        && request.occurrence() == npc.scheduleOccurrence(selected)
                        && root.equals(NpcActorAuthorityService.store(server).state(npc.getUUID()))
                        && adoptPassenger(npc, request.route()));
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        }));
        // Callers get a minimal stage, so they cannot complete the future themselves and race the
        // server-thread completion.
        return result.minimalCompletionStage();
    }

    /**
     * Starts a trip for an NPC on foot, standing at the boarding platform. The seat is resolved
     * from the route at the current game time and must match the route.
     */
    public boolean begin(LorvifenNpcEntity npc, NpcTrainTripRoute route) {
        if (adoption != null || route == null || active() || dormant != null || !eligible(npc) || npc.isPassenger()
                || !NpcActorAuthorityService.canAffect(npc) || npc.ride().trainWalk().active()
                || !npc.getNavigation().isDone() || npc.getMoveControl().hasWanted()) return false;
        NpcDayCycle.Entry selected = npc.scheduledEntryInternal();
        if (selected == null || selected.activity != NpcDayCycle.Activity.RIDE) return false;
        if (runtime != null && selected(npc) && runtime.trip().revision() == npc.revision()) return false;
        ServerLevel level = (ServerLevel) npc.level();
        NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(
                level.getServer(), route.train(), route.carriage());
        if (model == null) return false;
        NpcCreatePassengerPolicy.Seat seat = NpcCreateTrainAccess.seat(
                model, route.seat(), route.dimension(), level.getGameTime(), true);
        if (!route.matches(seat)) return false;
        UUID journey = UUID.randomUUID();
        NpcTrainTripRoute.Stop stop = route.boarding();
        // The anchor is taken at the boarding stop's door and the first board-path point. The NPC
        // must already be proven at it before the trip is built.
        Optional<NpcTrainWalkAnchor> anchor = NpcTrainPlatformProof.captureCoordinates(
                npc, journey, npc.actorAuthorityEpoch(), npc.revision(),
                NpcTrainWalkAnchor.Role.BOARD_PLATFORM, seat, stop.station(), stop.door(),
                route.boardPath().get(0));
        if (anchor.isEmpty() || !NpcActionBudget.trainWalk(level, npc.getId())
                || !NpcActionBudget.entities(level, npc.getId())
                || !NpcTrainPlatformProof.at(npc, anchor.get())) return false;
        try {
            // The trip begins with waypoint 0 already marked as reached, because the NPC was just
            // proven to stand at that point.
            NpcTrainTripState trip = NpcTrainTripState.begin(
                    npc.getUUID(), journey, UUID.fromString(selected.workSite.id),
                    npc.scheduleOccurrence(selected), npc.revision(), npc.actorAuthorityEpoch(),
                    seat, route).walking().arrived(0);
            runtime = new NpcTrainTripRuntime(trip, anchor.get(), null);
            continuation = null;
            drivingSerial = 0;
            drivingCursor = -1;
            status = "ride.approaching";
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * A pending adoption is cancelled first and completes with false. Otherwise this only flags
     * the trip for cancellation; worldTick later turns that flag into a platform cancel or a
     * backtrack.
     */
    public boolean cancel(LorvifenNpcEntity npc) {
        if (adoption != null && original(npc)) {
            Adoption cancelled = adoption;
            adoption = null;
            cancelled.result().complete(false);
            return true;
        }
        // Requires a durable authority state, and either world authority over the NPC or ownership
        // by the passenger service. A frozen live exit blocks cancelling.
        if (!active() || !original(npc) || NpcCreateLiveExit.frozen(npc)
                || !(NpcActorAuthorityService.store(npc.level().getServer()).durable(npc.getUUID()))
                || !(NpcActorAuthorityService.canAffect(npc) || NpcCreatePassengerService.owns(npc))) return false;
        runtime = runtime.withTrip(runtime.trip().requestCancel());
        return true;
    }

    /**
     * Runs the on-train phases. EXIT_PENDING under world authority waits for proof that the native
     * exit was applied. BOARDING and RIDING stay here while the NPC is not back on foot under a
     * newer stable world root. Otherwise the trip is marked interrupted.
     */
    void observe(LorvifenNpcEntity npc) {
        if (!active() || !original(npc) || !npc.isAlive() || NpcCreateLiveExit.frozen(npc)) return;
        ServerLevel level = (ServerLevel) npc.level();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(level.getServer());
        if (!store.available() || !store.durable(npc.getUUID())) return;
        NpcTrainTripState trip = runtime.trip();
        NpcActorAuthorityPolicy.State root = store.state(npc.getUUID());
        try {
            if (trip.phase() == NpcTrainTripState.Phase.EXIT_PENDING
                    && NpcActorAuthorityService.canAffect(npc)) {
                // Without a verified root that carries a trip, the exit cannot be proven yet, so
                // the status stays on waiting.
                Optional<NpcTrainSourceCleanup.VerifiedRoot> proof =
                        NpcTrainSourceCleanup.verifiedRoot(level.getServer(), root);
                if (proof.isEmpty() || proof.get().trip() == null) {
                    status = "ride.exit_wait";
                    return;
                }
                // Each retirement certificate in the history is tried in turn, and the first one
                // nativeExitApplied accepts moves the trip on to its exit walk. If none fits, the
                // trip keeps waiting.
                for (NpcTrainSourceRetirement certificate : proof.get().history()) {
                    try {
                        runtime = runtime.nativeExitApplied(certificate, root,
                                proof.get().trip());
                        drivingSerial = 0;
                        drivingCursor = -1;
                        status = "ride.approaching";
                        return;
                    } catch (IllegalStateException wrongSource) {
                        // Certificate does not match; try the next one.
                    }
                }
                status = "ride.exit_wait";
                return;
            }
            if ((trip.phase() != NpcTrainTripState.Phase.BOARDING
                    && trip.phase() != NpcTrainTripState.Phase.RIDING)
                    || root == null || root.phase() != NpcActorAuthorityPolicy.Phase.STABLE
                    || root.token().owner() != NpcActorAuthorityPolicy.Owner.WORLD_ENTITY
                    || !root.execution().isEmpty() || root.token().epoch() <= trip.epoch()
                    || npc.actorAuthorityEpoch() != root.token().epoch()
                    || !NpcActorAuthorityService.canOwn(npc) || npc.isPassenger()
                    || !npc.createPassengerReceipt().isEmpty()) {
                NpcCreatePassengerPolicy.Receipt receipt =
                        NpcCreatePassengerService.receipt(npc.createPassengerReceipt());
                if (trip.phase() == NpcTrainTripState.Phase.BOARDING) {
                    if (receipt != null && NpcCreatePassengerService.owns(npc)) {
                        // The reservation owner is captured before boarded, which may change the
                        // trip's identity. The reservation taken during the board walk is then
                        // released under the identity it was granted to.
                        NpcTrainReservations.Owner before = owner(trip);
                        runtime = runtime.withTrip(trip.boarded(receipt, root));
                        NpcTrainReservationService.release(npc, before);
                        drivingSerial = 0;
                        drivingCursor = -1;
                        status = "ride.mounted";
                        return;
                    }
                    // The NPC is seated but has no receipt yet at the trip's epoch, so entry to
                    // the passenger service is retried. retryAt spaces attempts at least 40 ticks
                    // apart.
                    if (npc.isPassenger() && receipt == null
                            && npc.actorAuthorityEpoch() == trip.epoch()
                            && NpcActorAuthorityService.canOwn(npc)
                            && level.getGameTime() >= retryAt
                            && trip.seat().equals(NpcCreateTrainAccess.current(npc, true))) {
                        retryAt = level.getGameTime() + 40;
                        NpcCreatePassengerService.enter(npc);
                    }
                    return;
                }
                // Past this point only RIDING remains, or EXIT_PENDING when the NPC lacks world
                // authority.
                if (trip.phase() != NpcTrainTripState.Phase.RIDING
                        && trip.phase() != NpcTrainTripState.Phase.EXIT_PENDING) return;
                long now = level.getGameTime();
                // If game time moved backwards, for example from 1010 down to 500, nextObservation
                // is pulled down to 500. Otherwise the check would stall for 510 ticks.
                if (now < lastObservation) nextObservation = now;
                lastObservation = now;
                if (now < nextObservation) return;
                nextObservation = now + 10;
                if (receipt == null || !NpcCreatePassengerService.owns(npc)) return;
                if (trip.phase() == NpcTrainTripState.Phase.RIDING) {
                    // Each observation refreshes the riding state from the latest receipt, root
                    // and NPC revision.
                    runtime = runtime.withTrip(trip.ridingReceipt(receipt, root, npc.revision()));
                }
                trip = runtime.trip();
                NpcCreateTrainAccess.Model model = NpcCreateTrainAccess.find(
                        level.getServer(), trip.seat());
                NpcCreatePassengerPolicy.Observation observed = model == null ? null :
                        NpcCreateTrainAccess.observe(model, trip.seat(), now, false);
                // Departure is recorded once the train reports a finite nonzero speed, or stands
                // at a station other than the boarding one. A train still at the boarding station
                // at speed 0 is not yet departed.
                if (trip.phase() == NpcTrainTripState.Phase.RIDING && !trip.departed()
                        && observed != null && (Double.isFinite(observed.speed())
                        && observed.speed() != 0 || observed.presentStation() != null
                        && !observed.presentStation().equals(trip.route().boarding().station()))) {
                    runtime = runtime.withTrip(trip.departedNative());
                }
                trip = runtime.trip();
                if (!NpcWorldAccessBroker.canAct(npc)) return;
                // If the schedule no longer selects this trip, it is flagged for cancellation but
                // keeps riding until an exit is possible.
                if (!selected(npc)) runtime = runtime.withTrip(trip.requestCancel());
                trip = runtime.trip();
                if (!trip.departed() || !eligible(npc)
                        || !NpcActionBudget.trainWalk(level, npc.getId())
                        || !NpcActionBudget.entities(level, npc.getId())) return;
                NpcTrainTripRoute.Stop stop = trip.route().alighting();
                List<NpcTrainWalkGeometry.Vec> points = trip.route().exitPath();
                // The exit anchor is built from the alighting stop's door and the last point of
                // the exit path.
                Optional<NpcTrainWalkAnchor> anchor = NpcTrainPlatformProof.captureCoordinates(
                        npc, trip.journey(), trip.epoch(), trip.revision(),
                        NpcTrainWalkAnchor.Role.EXIT_PLATFORM, trip.seat(), stop.station(),
                        stop.door(), points.get(points.size() - 1));
                if (anchor.isEmpty()) return;
                // A RIDING trip switches to awaiting a native exit. An EXIT_PENDING trip only gets
                // a fresh anchor. In both cases a natural exit is then attempted under the trip's
                // claim.
                runtime = trip.phase() == NpcTrainTripState.Phase.RIDING
                        ? runtime.awaitingNativeExit(anchor.get())
                        : runtime.withExitAnchor(anchor.get());
                NpcCreateNaturalExit.attempt(npc, runtime.trip().claim());
                status = "ride.exit_wait";
                return;
            }
            // The NPC is back on foot under a stable world root with an epoch newer than the
            // trip's, and it holds no receipt. The ride ended outside this controller, so the trip
            // is interrupted.
            runtime = runtime.withTrip(trip.interrupted());
            status = "ride.interrupted";
        } catch (IllegalArgumentException | IllegalStateException unknown) {
            status = "ride.paused";
        }
    }

    /**
     * Returns false while a movement issued by someone else is running. The controller's own
     * movement is cancelled, and the result is true only when no movement is left active.
     */
    private boolean stopOwned(LorvifenNpcEntity npc) {
        NpcTrainWalkMovement movement = npc.ride().trainWalk();
        if (movement.active() && movement.requestSerial() != drivingSerial) return false;
        if (drivingSerial != 0 && movement.requestSerial() == drivingSerial) movement.cancel(npc);
        drivingSerial = 0;
        drivingCursor = -1;
        return !movement.active();
    }

    /**
     * Requires the NPC to be within 0.08 of the anchor location, with no walking of its own still
     * running. Both action budgets must admit it, and the platform proof must hold.
     */
    private boolean platform(LorvifenNpcEntity npc, NpcTrainWalkAnchor anchor) {
        if (anchor == null || !anchor.near(NpcActorAuthorityService.location(npc), 0.08)) return false;
        ServerLevel level = (ServerLevel) npc.level();
        return stopOwned(npc) && NpcActionBudget.trainWalk(level, npc.getId())
                && NpcActionBudget.entities(level, npc.getId())
                && NpcTrainPlatformProof.at(npc, anchor);
    }

    /**
     * First settles the previous request. An arrival at the expected cursor advances the walk, and
     * anything else pauses it, with a board-walk timeout also requesting cancel. If no other
     * movement is busy, it then plans the next leg in the stopped train's local frame. A leg is
     * issued only when the remaining dwell covers the planned route ticks.
     */
    private void motion(LorvifenNpcEntity npc) {
        NpcTrainTripState trip = runtime.trip();
        NpcTrainWalkMovement movement = npc.ride().trainWalk();
        if (drivingSerial != 0) {
            // A different serial means the request was replaced by someone else, so the walk is
            // paused rather than trusted.
            if (movement.requestSerial() != drivingSerial) {
                runtime = runtime.withTrip(trip.pauseWalking());
                drivingSerial = 0;
                drivingCursor = -1;
                status = "ride.paused";
                return;
            }
            if (movement.active()) {
                status = "ride.approaching";
                return;
            }
            // An arrival counts only if the walk is still WALKING toward the same cursor the
            // request was issued for. A result from an older leg cannot advance the walk.
            if (movement.result() == NpcTrainWalkMovement.Result.ARRIVED
                    && trip.walk().stage() == NpcTrainJourneyPlan.Stage.WALKING
                    && trip.walk().cursor() == drivingCursor) {
                runtime = runtime.withTrip(trip.arrived(drivingCursor));
            } else {
                runtime = runtime.withTrip(trip.pauseWalking());
                if (movement.result() == NpcTrainWalkMovement.Result.TIMED_OUT
                        && trip.phase() == NpcTrainTripState.Phase.BOARD_WALK) {
                    runtime = runtime.withTrip(runtime.trip().requestCancel());
                }
            }
            drivingSerial = 0;
            drivingCursor = -1;
            trip = runtime.trip();
        }
        if (trip.walk().stage() == NpcTrainJourneyPlan.Stage.ARRIVED) return;
        // Other movement or navigation still in progress would compete with a new waypoint, so the
        // walk waits.
        if (movement.active() || !npc.getNavigation().isDone()
                || npc.getMoveControl().hasWanted()) {
            status = "ride.paused";
            return;
        }
        // A WALKING stage without an owned request is set back to paused first, so the walking()
        // below starts from a paused state.
        if (trip.walk().stage() == NpcTrainJourneyPlan.Stage.WALKING) {
            runtime = runtime.withTrip(trip.pauseWalking());
            trip = runtime.trip();
        }
        ServerLevel level = (ServerLevel) npc.level();
        NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(
                level.getServer(), trip.seat(), trip.walk().station());
        Vec3 local = frame == null ? null : NpcCreateWalkAccess.toLocal(frame, npc.position());
        Optional<NpcTrainWalkTiming.Budget> timing = local == null ? Optional.empty()
                : NpcTrainWalkTiming.plan(
                new NpcTrainWalkGeometry.Vec(local.x, local.y, local.z), trip.walk().points(),
                trip.walk().cursor(), npc.getAttributeValue(Attributes.MOVEMENT_SPEED));
        if (timing.isEmpty() || !NpcTrainDwellPolicy.enough(
                NpcCreateDwellAccess.remaining(frame), timing.get().routeTicks(), 20)) {
            status = "ride.paused";
            return;
        }
        NpcTrainWalkGeometry.Vec target = trip.walk().points().get(trip.walk().cursor());
        NpcTrainReservations.Direction direction = trip.phase() == NpcTrainTripState.Phase.BOARD_WALK
                ? NpcTrainReservations.Direction.BOARD : NpcTrainReservations.Direction.ALIGHT;
        if (npc.ride().trainWaypoint(
                npc, trip.seat(), trip.walk().station(), door(trip), target,
                timing.get().edgeTicks(), 0.04, direction, trip.journey())) {
            runtime = runtime.withTrip(trip.walking());
            // The serial is read after trainWaypoint returns. Later ticks compare against that
            // value to tell whether this request still drives the movement.
            drivingSerial = movement.requestSerial();
            drivingCursor = trip.walk().cursor();
            status = "ride.approaching";
        } else {
            status = "ride.paused";
        }
    }

    /**
     * Drives the walking phases and defers on-train phases to observe. It syncs a newer NPC
     * revision into the trip and flags cancellation when the schedule changes. It then resolves
     * cancelled board walks, finishes return and exit walks on their platform, advances walking,
     * and starts boarding once the board walk has arrived.
     */
    void worldTick(LorvifenNpcEntity npc) {
        if (runtime != null && closed(runtime.trip().phase())) {
            status = runtime.trip().phase() == NpcTrainTripState.Phase.COMPLETE ? "ride.idle" : "ride.interrupted";
            return;
        }
        if (!active() || !eligible(npc) || !NpcActorAuthorityService.canAffect(npc)) {
            status = "ride.paused";
            return;
        }
        NpcTrainTripState trip = runtime.trip();
        try {
            if (trip.phase() == NpcTrainTripState.Phase.BOARDING
                    || trip.phase() == NpcTrainTripState.Phase.RIDING
                    || trip.phase() == NpcTrainTripState.Phase.EXIT_PENDING) {
                status = trip.phase() == NpcTrainTripState.Phase.EXIT_PENDING
                        ? "ride.exit_wait" : "ride.paused";
                return;
            }
            // A trip from another authority epoch, or one recorded at a revision ahead of the NPC,
            // is left alone until they agree.
            if (trip.epoch() != npc.actorAuthorityEpoch() || trip.revision() > npc.revision()) {
                status = "ride.paused";
                return;
            }
            if (npc.revision() > trip.revision()) {
                runtime = runtime.withTrip(trip.worldRevisionForCancel(npc.revision()));
            }
            trip = runtime.trip();
            if (!selected(npc) && !trip.cancelRequested()) {
                runtime = runtime.withTrip(trip.requestCancel());
            }
            trip = runtime.trip();
            if (trip.phase() == NpcTrainTripState.Phase.BOARD_WALK && trip.cancelRequested()) {
                // The owned walk must stop first. If another movement is running, the cancel is
                // handled on a later tick.
                if (!stopOwned(npc)) return;
                // At the boarding anchor the trip cancels in place; anywhere else it backtracks to
                // the platform.
                runtime = runtime.withTrip(platform(npc, runtime.board())
                        ? trip.cancelAtPlatform() : trip.cancelBacktrack());
                trip = runtime.trip();
            }
            if ((trip.phase() == NpcTrainTripState.Phase.RETURN_WALK
                    || trip.phase() == NpcTrainTripState.Phase.EXIT_WALK)
                    && trip.walk().cursor() >= trip.walk().points().size() - 1
                    && platform(npc, trip.phase() == NpcTrainTripState.Phase.RETURN_WALK
                    ? runtime.board() : runtime.exit())) {
                // These transitions move only the local trip from WAIT_STOP through WALKING to
                // ARRIVED. Just the final returned or completed state is stored.
                if (trip.walk().stage() == NpcTrainJourneyPlan.Stage.WAIT_STOP) trip = trip.walking();
                if (trip.walk().stage() == NpcTrainJourneyPlan.Stage.WALKING) {
                    trip = trip.arrived(trip.walk().cursor());
                }
                runtime = runtime.withTrip(trip.phase() == NpcTrainTripState.Phase.RETURN_WALK
                        ? trip.returnedToPlatform() : trip.completed());
                status = "ride.idle";
                return;
            }
            // A platform cancel above may already have closed the trip, so no further walking is
            // issued.
            if (closed(trip.phase())) {
                status = trip.phase() == NpcTrainTripState.Phase.COMPLETE ? "ride.idle" : "ride.interrupted";
                return;
            }
            motion(npc);
            trip = runtime.trip();
            if (trip.phase() != NpcTrainTripState.Phase.BOARD_WALK
                    || trip.walk().stage() != NpcTrainJourneyPlan.Stage.ARRIVED) return;
            ServerLevel level = (ServerLevel) npc.level();
            if (!NpcActionBudget.trainWalk(level, npc.getId())
                    || !NpcActionBudget.entities(level, npc.getId())) return;
            // A GRANTED seat reservation is needed before boarding. Any other answer reports the
            // seat as occupied and retries next tick.
            NpcTrainReservations.View claim = NpcTrainReservationService.seat(
                    npc, owner(trip), trip.seat(), trip.walk().station());
            if (claim == null || claim.status() != NpcTrainReservations.Status.GRANTED) {
                status = "ride.occupied";
                return;
            }
            // The BOARDING state is prepared up front but stored only if NpcTrainBoarding runs the
            // callback, so a failed attempt leaves the trip in its board walk.
            NpcTrainTripRuntime prepared = runtime.withTrip(trip.boarding());
            NpcTrainBoarding.Attempt attempt = NpcTrainBoarding.attempt(
                    npc, owner(trip), trip.seat(), trip.walk().station(), door(trip),
                    trip.walk().points().get(trip.walk().points().size() - 1),
                    claim.permit(), () -> runtime = prepared);
            status = attempt.status() == NpcTrainBoarding.Status.ENTERING ? "ride.mounted" : "ride.paused";
        } catch (IllegalArgumentException | IllegalStateException unknown) {
            status = "ride.paused";
        }
    }

    record PreparedExit(NpcTrainTripRuntime before, NpcTrainTripRuntime after) {
    }

    /**
     * Returns null when the trip is not EXIT_PENDING or the intent is not for this trip's claim.
     * It throws if the passenger source changed, or if no exit anchor can be captured while the
     * frame is still stopped. It never modifies runtime; it only pairs the current runtime with
     * the one carrying the anchor.
     */
    PreparedExit prepareExit(
            LorvifenNpcEntity npc,
            NpcCreateLiveExitPolicy.Intent intent,
            NpcCreateWalkAccess.Frame frame
    ) {
        if (runtime == null || runtime.trip().phase() != NpcTrainTripState.Phase.EXIT_PENDING
                || !runtime.trip().claim().equals(intent.natural())) return null;
        NpcTrainTripState trip = runtime.trip();
        if (trip.epoch() != intent.source().epoch()
                || trip.revision() != intent.revision()
                || !trip.passengerNonce().equals(intent.source().nonce())) {
            throw new IllegalStateException("trip_exit_source_changed");
        }
        NpcTrainWalkGeometry.Vec local = trip.route().exitPath().get(trip.route().exitPath().size() - 1);
        Optional<NpcTrainWalkAnchor> anchor = NpcTrainPlatformProof.captureCoordinates(
                npc, trip.journey(), trip.epoch(), trip.revision(),
                NpcTrainWalkAnchor.Role.EXIT_PLATFORM, trip.seat(),
                trip.route().alighting().station(), trip.route().alighting().door(), local);
        if (anchor.isEmpty() || !NpcCreateWalkAccess.stillStopped(frame)) {
            throw new IllegalStateException("trip_exit_anchor_unknown");
        }
        return new PreparedExit(runtime, runtime.withExitAnchor(anchor.get()));
    }

    /**
     * The prepared result applies only if runtime is still the exact instance prepareExit saw. Any
     * change in between discards it.
     */
    void applyExit(PreparedExit prepared) {
        if (prepared != null && runtime == prepared.before()) runtime = prepared.after();
    }

    /**
     * Must run inside the native exit scope with the NPC already off the train, or it throws. An
     * open trip then releases its reservation and is marked interrupted.
     */
    void consumedExit(LorvifenNpcEntity npc) {
        if (!NpcTrainExitNativeScope.active(npc) || npc.isPassenger()) {
            throw new IllegalStateException("train_trip_consumed_scope");
        }
        if (runtime == null || closed(runtime.trip().phase())) return;
        NpcTrainReservationService.release(npc, owner(runtime.trip()));
        runtime = runtime.withTrip(runtime.trip().interrupted());
        drivingSerial = 0;
        drivingCursor = -1;
        continuation = null;
        status = "ride.interrupted";
    }
}
