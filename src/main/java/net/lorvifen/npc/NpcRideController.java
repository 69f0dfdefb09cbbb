/*
 * Drives an NPC through a day-cycle RIDE entry on the server: each tick it finds a vehicle or a
 * createSeat seat block, navigates to it and mounts it. It keeps that mount while the schedule
 * entry stays the same and dismounts or carries the mount over when the entry changes. Train trips
 * and in-train walking go to a trip controller and an NpcTrainWalkMovement, which tick takes ahead
 * of normal riding. Ride progress lives in an NpcRideState that save() and load() move as JSON,
 * while the trip writes its own NBT under LorvifenNpcTrainTrip. The placement flag and status
 * string record each tick's outcome for releasesPlacement() and status().
 */
package net.lorvifen.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletionStage;

import net.lorvifen.npc.compat.NpcCreateSeats;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.compat.NpcVehicleSeats;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcRideState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NpcRideController {
    /** Train trip controller; created lazily on first use. */
    private NpcTrainTripController trip;

    public NpcTrainTripController trip() {
        if (trip == null) trip = new NpcTrainTripController();
        return trip;
    }
    public boolean startTrainTrip(LorvifenNpcEntity npc, net.lorvifen.npc.core.NpcTrainTripRoute route) {
        return trip().begin(npc, route);
    }
    public boolean adoptTrainTrip(LorvifenNpcEntity npc,
            net.lorvifen.npc.core.NpcTrainTripRoute route) {
        return trip().adoptPassenger(npc, route);
    }
    public CompletionStage<Boolean> enrollAndAdoptTrainTrip(
            LorvifenNpcEntity npc, net.lorvifen.npc.core.NpcTrainTripRoute route) {
        return trip().enrollAndAdoptPassenger(npc, route);
    }
    public boolean cancelTrainTrip(LorvifenNpcEntity npc) {
        // Returns false without creating a controller when no trip was ever started.
        return trip != null && trip.cancel(npc);
    }
    /**
     * These queries read the field directly, so asking about a trip never creates the controller.
     */
    boolean activeTrainTrip() { return trip != null && trip.active(); }
    boolean awaitingTrainEntry() { return trip != null && trip.awaitingEntry(); }
    void observeTrainTrip(LorvifenNpcEntity npc) { if (trip != null) trip.observe(npc); }
    /**
     * An existing trip may replace the scheduled entry; with no controller the selected entry
     * passes through unchanged.
     */
    NpcDayCycle.Entry entry(LorvifenNpcEntity npc, NpcDayCycle.Entry selected) {
        return trip == null ? selected : trip.entry(npc, selected);
    }
    /**
     * With no controller, any trip key already in the tag is removed rather than left stale.
     */
    void writeTrainTrip(net.minecraft.nbt.CompoundTag tag) {
        if (trip == null) tag.remove("LorvifenNpcTrainTrip");
        else trip.write(tag);
    }
    void readTrainTrip(LorvifenNpcEntity npc, net.minecraft.nbt.CompoundTag tag) {
        // An existing controller always gets the tag, even without the key; a new one is created
        // only when the tag carries trip data.
        if (trip != null || tag.contains("LorvifenNpcTrainTrip")) trip().load(npc, tag);
    }
    NpcTrainTripController.PreparedExit prepareTrainExit(LorvifenNpcEntity npc,
            NpcCreateLiveExitPolicy.Intent intent, NpcCreateWalkAccess.Frame frame) {
        // Returns null when no trip controller exists; applyTrainExit and consumedTrainExit do
        // nothing in that case.
        return trip == null ? null : trip.prepareExit(npc, intent, frame);
    }
    void applyTrainExit(NpcTrainTripController.PreparedExit prepared) {
        if (trip != null) trip.applyExit(prepared);
    }
    void consumedTrainExit(LorvifenNpcEntity npc) { if (trip != null) trip.consumedExit(npc); }
    /**
     * True only for a RIDE entry whose ride has a train configuration marked selected; tick sends
     * such entries to the binding execution instead of the normal vehicle search.
     */
    private static boolean trainSelected(NpcDayCycle.Entry entry) {
        return entry != null && entry.activity == NpcDayCycle.Activity.RIDE
                && entry.ride.train != null && entry.ride.train.selected;
    }

    private final NpcTrainWalkMovement trainWalk = new NpcTrainWalkMovement();

    public NpcTrainWalkMovement trainWalk() { return trainWalk; }

    /**
     * Uses a default arrival radius of 0.08 blocks and the BOARD direction.
     */
    public boolean trainWaypoint(LorvifenNpcEntity npc,
            NpcCreatePassengerPolicy.Seat seat, java.util.UUID station,
            net.minecraft.core.BlockPos door,
            net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec local, int maximumTicks) {
        return trainWaypoint(npc, seat, station, door, local, maximumTicks, 0.08);
    }

    public boolean trainWaypoint(LorvifenNpcEntity npc,
            NpcCreatePassengerPolicy.Seat seat, java.util.UUID station,
            net.minecraft.core.BlockPos door,
            net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec local, int maximumTicks,
            double arrivalRadius) {
        return trainWaypoint(npc, seat, station, door, local, maximumTicks, arrivalRadius,
                net.lorvifen.npc.core.NpcTrainReservations.Direction.BOARD);
    }

    /**
     * Rejects a null direction or an arrival radius that is not finite or lies outside
     * 0.005..0.125, so 0.2 returns false. Any path this controller started is stopped before the
     * walk request so the two movements do not run together.
     */
    public boolean trainWaypoint(LorvifenNpcEntity npc,
            NpcCreatePassengerPolicy.Seat seat, java.util.UUID station,
            net.minecraft.core.BlockPos door,
            net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec local, int maximumTicks,
            double arrivalRadius, net.lorvifen.npc.core.NpcTrainReservations.Direction direction) {
        if (direction == null || !Double.isFinite(arrivalRadius)
                || arrivalRadius < 0.005
                || arrivalRadius > 0.125) return false;
        if (!NpcTrainWalkMovement.accepts(npc, seat, station, door, local, maximumTicks)) return false;
        stop(npc);
        return trainWalk.request(npc, seat, station, door, local, maximumTicks, arrivalRadius,
                direction);
    }

    /**
     * Runs the same checks as the variant above and also requires a non-null journey id, which is
     * passed on to the walk request.
     */
    public boolean trainWaypoint(LorvifenNpcEntity npc,
            NpcCreatePassengerPolicy.Seat seat, java.util.UUID station,
            net.minecraft.core.BlockPos door,
            net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec local, int maximumTicks,
            double arrivalRadius, net.lorvifen.npc.core.NpcTrainReservations.Direction direction,
            java.util.UUID journey) {
        if (journey == null || direction == null || !Double.isFinite(arrivalRadius)
                || arrivalRadius < 0.005
                || arrivalRadius > 0.125) return false;
        if (!NpcTrainWalkMovement.accepts(npc, seat, station, door, local, maximumTicks)) return false;
        stop(npc);
        return trainWalk.request(npc, seat, station, door, local, maximumTicks, arrivalRadius,
                direction, journey);
    }

    private final NpcTrainBindingExecution binding = new NpcTrainBindingExecution();

    /**
     * Persisted ride progress; load() replaces it as a whole.
     */
    private NpcRideState state = new NpcRideState();
    /**
     * Game time before which mount, dismount and navigation attempts are skipped; usually set 10
     * ticks ahead, or 1 tick when a quick retry is wanted.
     */
    private long retry;
    /**
     * navigating and ownedPath record the path this controller started, so stop() cancels only
     * navigation it owns.
     */
    private boolean navigating;
    /**
     * Set by tick when this controller holds the NPC's position on this tick.
     */
    private boolean placement;
    /**
     * Counts consecutive ticks, capped at 5, in which the mounted createSeat point stayed within
     * 1e-4 blocks of the remembered one; dismounting waits until it reaches 5.
     */
    private int createSeatStableTicks;
    private net.minecraft.world.level.pathfinder.Path ownedPath;
    private String status = "ride.idle";

    public String status() { return status; }
    /**
     * True while tick holds placement or while a train walk or train trip is running.
     */
    public boolean releasesPlacement() { return placement || trainWalk.active() || activeTrainTrip(); }

    /**
     * Navigation is refused during train trips and walks, while riding anything, and when
     * NpcAiOwnership.external reports true.
     */
    public boolean allowsNavigation(LorvifenNpcEntity npc) {
        return !activeTrainTrip() && !trainWalk.active() && !npc.isPassenger()
                && !NpcAiOwnership.external(npc);
    }

    /**
     * Cancels the navigator only if its current path is still the one this controller started, so
     * paths set by other code are left alone; the ownership record is cleared either way.
     */
    private void stop(LorvifenNpcEntity npc) {
        if (navigating && npc.getNavigation().getPath() == ownedPath) npc.getNavigation().stop();
        navigating = false;
        ownedPath = null;
    }

    /**
     * Works in priority order: train trip, train walk, train binding, then ordinary riding; each
     * branch sets placement and status and returns early.
     */
    public void tick(LorvifenNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        // Binding state is dropped as soon as the current entry no longer selects a train.
        if (!trainSelected(npc.dayEntryInternal())) binding.clear(npc);
        // While the trip handles the NPC, the walk movement still ticks, but the trip decides
        // placement and status.
        if (trip != null && trip.handles(npc)) {
            trainWalk.tick(npc);
            trip.worldTick(npc);
            placement = trip.active();
            status = trip.status();
            return;
        }
        // A running walk holds placement and reports approaching while walking, paused otherwise.
        if (trainWalk.tick(npc)) {
            placement = true;
            status = trainWalk.result() == NpcTrainWalkMovement.Result.WALKING
                    ? "ride.approaching" : "ride.paused";
            return;
        }
        // Placement is reset here and set again by each branch that holds the NPC.
        placement = false;
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        boolean owns = entry != null && entry.activity == NpcDayCycle.Activity.RIDE;
        // A selected train entry goes to the binding execution only while the NPC is not mounted;
        // a mounted NPC first goes through the dismount logic below.
        if (trainSelected(entry) && !state.mounted) {
            stop(npc);
            placement = true;
            status = binding.tick(npc, entry);
            return;
        }
        // Nothing to do when the entry is not a ride and no mount is held from an earlier ride.
        if (!owns && !state.mounted) {
            stop(npc);
            status = "ride.idle";
            return;
        }
        String world = level.dimension().identifier().toString();
        // same means the stored state belongs to this entry: same work site, occurrence, signature
        // and dimension.
        boolean same = owns && state.matches(entry.workSite.id, npc.scheduleOccurrence(entry),
                signature(entry), world);
        Entity riding = npc.getVehicle();
        // A createSeat rider whose vehicle entity changed in the same dimension, as
        // NpcCreateSeats.transferred confirms, keeps its ride by recording the new vehicle UUID.
        if (state.mounted && state.createSeat && riding != null
                && world.equals(state.dimension)
                && !riding.getUUID().toString().equals(state.vehicle)
                && NpcCreateSeats.transferred(npc, state)) {
            state.boarded(riding.getUUID());
        }
        // owned means the NPC is still on the recorded vehicle in the recorded dimension.
        boolean owned = riding != null && riding.getUUID().toString().equals(state.vehicle)
                && world.equals(state.dimension) && state.mounted;
        if (owned && state.createSeat) {
            NpcCreateSeats.Seat sample = NpcCreateSeats.current(npc);
            // Counts as stable when the seat point lies within squared distance 1e-8 of the last
            // remembered point; after 5 steady ticks the counter stays at 5, and a jump or a
            // missing seat resets it to 0.
            createSeatStableTicks = sample != null && !(sample.point().distanceToSqr(
                    state.lastSeatX, state.lastSeatY, state.lastSeatZ) > 1e-08)
                    ? Math.min(5, createSeatStableTicks + 1) : 0;
            NpcCreateSeats.remember(npc, state);
        } else createSeatStableTicks = 0;
        // Riding ended outside this controller, because the vehicle is gone or changed or the
        // dimension differs, so the state is marked interrupted.
        if (state.mounted && !owned) {
            stop(npc);
            state.interrupted();
            status = "ride.interrupted";
        }
        // The entry changed or ended, so the current mount either carries over or must be left,
        // and a new ride may have to begin.
        if (!same) {
            stop(npc);
            // The mount carries over when the stored ride does not dismount at its end and either
            // no ride entry is active or the new entry asks for the same seat: the same createSeat
            // key, or for vehicles the same or no target and the same or any seat index (seat < 0
            // means any).
            if (owned && !trainSelected(entry) && !state.dismountAtEnd && (!owns || entry.ride.createSeat == state.createSeat
                    && (entry.ride.createSeat
                    ? entry.ride.seatKey().equals(state.seatSpec)
                    : (entry.ride.target.isEmpty() || entry.ride.target.equals(state.vehicle))
                    && (entry.ride.seat < 0 || entry.ride.seat == NpcVehicleSeats.currentSeat(npc))))) {
                placement = true;
                status = "ride.mounted";
                // For a new ride entry the state is restarted and at once marked boarded on the
                // current vehicle.
                if (owns) {
                    begin(npc, entry, world);
                    state.boarded(riding.getUUID());
                }
                return;
            }
            // Otherwise the NPC must get off: createSeat rides first wait for 5 stable ticks,
            // attempts are spaced 10 game ticks apart, and a failed dismount or unsafe exit is
            // retried later.
            if (owned) {
                placement = true;
                status = "ride.exit_wait";
                if (state.createSeat && createSeatStableTicks < 5) return;
                if (level.getGameTime() < retry) return;
                retry = level.getGameTime() + 10L;
                if (state.createSeat) {
                    if (!NpcCreateSeats.dismount(npc)) return;
                } else {
                    if (!safeExit(npc, riding)) return;
                    npc.stopRiding();
                }
                state.interrupted();
            }
            // Placement stays held only if the NPC was on its recorded mount at the start of this
            // tick and the stored ride does not dismount at its end.
            if (!owns) {
                placement = owned && !state.dismountAtEnd;
                status = placement ? "ride.mounted" : "ride.idle";
                return;
            }
            if (trainSelected(entry)) { placement = true; status = binding.tick(npc, entry); return; }
            // Starts fresh state for the new entry and clears retry so the first attempt can run
            // on this tick.
            begin(npc, entry, world);
            retry = 0L;
        }
        // Reaching here means a ride entry is active; a completed ride reports timeout when
        // elapsed reached the entry's timeout, else interruption, and waits for the entry to
        // change.
        if (state.completed) {
            status = state.elapsed >= entry.ride.timeout ? "ride.timeout" : "ride.interrupted";
            return;
        }
        if (owned && same) {
            stop(npc);
            placement = true;
            status = "ride.mounted";
            return;
        }
        // Riding something other than the recorded vehicle ends this ride as completed.
        if (npc.isPassenger()) {
            stop(npc);
            state.completed = true;
            status = "ride.other_vehicle";
            return;
        }
        // Pauses without counting elapsed time while the NPC is dead, asleep or has a target, when
        // editorHeld() or interactionPaused() report true, or when navigation is not allowed.
        if (!npc.isAlive() || npc.editorHeld() || npc.isSleeping()
                || npc.getTarget() != null || npc.interactionPaused() || !allowsNavigation(npc)) {
            stop(npc);
            status = "ride.paused";
            return;
        }
        placement = true;
        // An entry that is not relative to the NPC needs a known position in the current
        // dimension.
        if (!entry.relativeToNpc && (!entry.located || !entry.dimension.equals(world))) {
            stop(npc);
            status = "ride.location_blocked";
            return;
        }
        // Each active tick counts toward the timeout: with a timeout of 200, the 201st counted
        // tick clamps elapsed to 200 and completes the ride, so the completed-ride check later
        // reports timeout.
        if (++state.elapsed > entry.ride.timeout) {
            state.elapsed = entry.ride.timeout;
            state.completed = true;
            stop(npc);
            status = "ride.timeout";
            return;
        }
        long now = level.getGameTime();
        // The attempts below run at most once every 10 ticks, or on the next tick when a quick
        // retry is requested.
        if (now < retry) return;
        retry = now + 10L;
        if (entry.ride.createSeat) {
            // When the remembered block is no longer a seat, a search is needed and spends the
            // per-level entity budget; with no budget left it retries next tick.
            if (!NpcCreateSeats.isSeat(level, new BlockPos(state.createX, state.createY, state.createZ))
                    && !NpcActionBudget.entities(level, npc.getId())) { retry = now + 1L; return; }
            NpcCreateSeats.Seat seat = NpcCreateSeats.find(npc, entry, state);
            if (seat == null) {
                stop(npc);
                status = "ride.searching";
                return;
            }
            if (!NpcCreateSeats.available(npc, seat)) {
                stop(npc);
                status = "ride.occupied";
                return;
            }
            // Mounting is tried before navigating; on success the vehicle is recorded and the seat
            // remembered.
            if (NpcCreateSeats.mount(npc, seat)) {
                stop(npc);
                state.boarded(npc.getVehicle().getUUID());
                NpcCreateSeats.remember(npc, state);
                status = "ride.mounted";
                return;
            }
            status = "ride.approaching";
            // A path is recorded as owned only when navigation actually started, so stop() later
            // cancels only that path.
            if (NpcActionRange.navigate(npc, net.minecraft.core.BlockPos.containing(seat.point()), 0.9D)) {
                navigating = true;
                ownedPath = npc.getNavigation().getPath();
            }
            if (NpcActionRange.deferred(npc)) retry = now + 1L;
            return;
        }
        Entity target = find(npc, entry);
        if (target == null) {
            stop(npc);
            status = "ride.searching";
            return;
        }
        // Mounting needs the NPC's box, grown by 0.65 horizontally and 0.5 vertically, to touch
        // the target, and a distance of at most 4 blocks (squared 16).
        AABB touch = npc.getBoundingBox().inflate(0.65D, 0.5D, 0.65D);
        if (touch.intersects(target.getBoundingBox()) && npc.distanceToSqr(target) <= 16.0D) {
            stop(npc);
            // A rejected mount leaves the state unchanged, so the next attempt comes after the
            // 10-tick retry.
            if (NpcVehicleSeats.mount(npc, target, entry.ride.seat)) {
                state.boarded(target.getUUID());
                status = "ride.mounted";
            } else status = "ride.rejected";
            return;
        }
        status = "ride.approaching";
        if (NpcActionRange.navigate(npc, target.blockPosition(), 0.9D)) {
            navigating = true;
            ownedPath = npc.getNavigation().getPath();
        }
        if (NpcActionRange.deferred(npc)) retry = now + 1L;
    }

    /**
     * Keeps the stored createSeat block coordinates when the old and new entries use the same seat
     * key; otherwise it resets them to the entry's configured seat. The last-seat point becomes
     * the block centre, so block (10, 64, -3) gives (10.5, 64.5, -2.5).
     */
    private void begin(LorvifenNpcEntity npc, NpcDayCycle.Entry entry, String world) {
        boolean retain = state.createSeat && entry.ride.createSeat && state.seatSpec.equals(entry.ride.seatKey());
        state.begin(entry.workSite.id, npc.scheduleOccurrence(entry), signature(entry), world, entry.ride.dismountAtEnd);
        state.createSeat = entry.ride.createSeat;
        state.seatSpec = entry.ride.seatKey();
        if (!retain) {
            state.createX = entry.ride.seatX;
            state.createY = entry.ride.seatY;
            state.createZ = entry.ride.seatZ;
        }
        state.lastSeatX = state.createX + 0.5D;
        state.lastSeatY = state.createY + 0.5D;
        state.lastSeatZ = state.createZ + 0.5D;
    }

    /**
     * Joins the ride signature and the entry's location fields with ':'; a change in any of them
     * makes the stored state stop matching, which restarts the ride.
     */
    private static String signature(NpcDayCycle.Entry e) {
        return e.ride.signature() + ':' + e.relativeToNpc + ':' + e.located + ':' + e.x + ':' + e.y
                + ':' + e.z + ':' + e.dimension;
    }

    /**
     * With a target UUID only that entity is checked, and no entity budget is spent. Otherwise up
     * to 64 eligible entities in the radius box are collected and the nearest to the NPC is
     * returned. The centre is the NPC for relative entries, else the entry position; null when the
     * centre is out of range or unloaded, or the budget is used up.
     */
    private static Entity find(LorvifenNpcEntity npc, NpcDayCycle.Entry entry) {
        if (!(npc.level() instanceof ServerLevel level)) return null;
        BlockPos center = entry.relativeToNpc ? npc.blockPosition() : entry.position();
        if (!NpcActionRange.allows(npc, center) || !level.hasChunkAt(center)) return null;
        if (!entry.ride.target.isEmpty()) {
            Entity target = level.getEntity(java.util.UUID.fromString(entry.ride.target));
            return eligible(npc, target, entry, center) ? target : null;
        }
        if (!NpcActionBudget.entities(level, npc.getId())) return null;
        java.util.ArrayList<Entity> rows = new java.util.ArrayList<>();
        int radius = entry.ride.radius;
        level.getEntities(EntityTypeTest.forClass(Entity.class), new AABB(center).inflate(radius),
                e -> eligible(npc, e, entry, center), rows, 64);
        return rows.stream().min(Comparator.comparingDouble(npc::distanceToSqr)).orElse(null);
    }

    /**
     * Adds a sphere check around the centre block's middle to the box query, so radius 8 accepts
     * squared distances up to 64; passengers are excluded, and the requested seat index must be
     * free.
     */
    private static boolean eligible(LorvifenNpcEntity npc, Entity e, NpcDayCycle.Entry entry, BlockPos center) {
        return e != null && e != npc && e.isAlive() && !e.isRemoved() && e.level() == npc.level()
                && !e.isPassenger() && e.getRootVehicle() != npc
                && e.distanceToSqr(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D)
                <= (double) entry.ride.radius * entry.ride.radius
                && NpcActionRange.allows(npc, e.blockPosition())
                && npc.level().hasChunkAt(e.blockPosition())
                && NpcVehicleSeats.available(e, entry.ride.seat);
    }

    /**
     * Leaving a normal vehicle is allowed only when the seat is not moving (squared speed at most
     * 0.01) and the dismount spot is loaded, inside the build height and world border, dry and on
     * a sturdy top face. The spot must also leave the NPC's box free of collisions and have none
     * of the listed harmful blocks at floor, feet or head. Any exception or linkage error counts
     * as unsafe.
     */
    private static boolean safeExit(LorvifenNpcEntity npc, Entity vehicle) {
        if (NpcCreateSeats.current(npc) != null && NpcCreateSeats.moving(npc)
                || vehicle.getDeltaMovement().lengthSqr() > 0.01D) return false;
        try {
            Vec3 pos = vehicle.getDismountLocationForPassenger(npc);
            BlockPos feet = BlockPos.containing(pos);
            Level level = npc.level();
            if (!level.hasChunkAt(feet) || !level.hasChunkAt(feet.below()) || level.isOutsideBuildHeight(feet)
                    || !level.getWorldBorder().isWithinBounds(feet) || !level.getFluidState(feet).isEmpty()) return false;
            BlockState floor = level.getBlockState(feet.below());
            if (!floor.isFaceSturdy(level, feet.below(), Direction.UP)
                    || !level.noCollision(npc, npc.getBoundingBox().move(pos.subtract(npc.position())))) return false;
            for (BlockPos p : List.of(feet.below(), feet, feet.above())) {
                BlockState b = level.getBlockState(p);
                if (b.is(Blocks.FIRE) || b.is(Blocks.SOUL_FIRE) || b.is(Blocks.LAVA) || b.is(Blocks.CACTUS)
                        || b.is(Blocks.MAGMA_BLOCK) || b.is(Blocks.CAMPFIRE) || b.is(Blocks.SOUL_CAMPFIRE)
                        || b.is(Blocks.SWEET_BERRY_BUSH) || b.is(Blocks.POWDER_SNOW) || b.is(Blocks.WITHER_ROSE)) return false;
            }
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Serializes only the ride state; train trip data is saved separately through writeTrainTrip.
     */
    public String save() { return NpcSettings.GSON.toJson(state); }

    public void load(String json) {
        // Null, empty or over-2048-character input is ignored and the current state kept; JSON
        // that fails to parse or validate resets to a fresh state instead.
        if (json == null || json.isEmpty() || json.length() > 2048) return;
        try {
            NpcRideState loaded = NpcSettings.GSON.fromJson(json, NpcRideState.class);
            loaded.validate();
            state = loaded;
        } catch (RuntimeException ignored) {
            state = new NpcRideState();
        }
    }

    /**
     * Lists up to 64 supported, unridden, in-range entities within 32 blocks, sorted nearest
     * first, each with UUID, name cut to 160 characters, type id, rounded distance and seat
     * capacity; off the server it returns an empty array.
     */
    public static String catalog(LorvifenNpcEntity npc) {
        JsonArray rows = new JsonArray();
        if (npc.level() instanceof ServerLevel level) {
            java.util.ArrayList<Entity> candidates = new java.util.ArrayList<>();
            level.getEntities(EntityTypeTest.forClass(Entity.class), npc.getBoundingBox().inflate(32.0D),
                    e -> e != npc && e.isAlive() && !e.isPassenger() && NpcVehicleSeats.supported(e)
                            && NpcActionRange.allows(npc, e.blockPosition()), candidates, 64);
            candidates.sort(Comparator.comparingDouble(npc::distanceToSqr));
            for (Entity entity : candidates) {
                JsonObject row = new JsonObject();
                row.addProperty("uuid", entity.getUUID().toString());
                row.addProperty("name", entity.getDisplayName().getString()
                        .substring(0, Math.min(160, entity.getDisplayName().getString().length())));
                row.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                row.addProperty("distance", Math.round(npc.distanceTo(entity)));
                row.addProperty("seats", NpcVehicleSeats.capacity(entity));
                rows.add(row);
            }
        }
        return rows.toString();
    }
}
