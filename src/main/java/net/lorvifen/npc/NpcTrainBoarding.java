/*
 * Decides, on the server thread, whether an NPC may be seated on a stopped train carriage right
 * now, and performs that mount when every gate passes. attempt runs its checks in a fixed order
 * and returns the first failing gate as an Attempt status with no future. Only a confirmed mount
 * yields ENTERING together with the future from NpcCreatePassengerService.enter. The mount call is
 * found per carrier class through a cached public method handle. While that call runs, the NPC
 * sits on a per-thread stack so fenced can report it as mid-boarding.
 */
package net.lorvifen.npc;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.npc.compat.NpcCreateDwellAccess;
import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainDwellPolicy;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.lorvifen.npc.core.NpcTrainWalkGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class NpcTrainBoarding {
    /**
     * Each WAIT_* value names the gate that refused. UNCERTAIN means the mount call ran or threw,
     * but the resulting vehicle and seat could not be confirmed.
     */
    public enum Status {
        WAIT_ACTOR,
        WAIT_TRAIN,
        WAIT_GEOMETRY,
        WAIT_WINDOW,
        WAIT_SEAT,
        WAIT_CONTACT,
        WAIT_STORAGE,
        WAIT_API,
        ENTERING,
        UNCERTAIN
    }

    /**
     * ownership is non-null only for ENTERING; every result built through wait carries null.
     */
    public record Attempt(Status status, CompletableFuture<NpcActorAuthorityPolicy.State> ownership) {
    }

    // Stack of NPCs currently being mounted on this thread.
    private static final ThreadLocal<Entry> ENTERING = new ThreadLocal<>();

    /**
     * Linked stack node: constructing one pushes it onto ENTERING, and close restores the node
     * that was on top before. Instances must therefore close in reverse order of creation, as
     * try-with-resources does.
     */
    private static final class Entry implements AutoCloseable {
        final LorvifenNpcEntity npc;
        final Entry previous;

        Entry(LorvifenNpcEntity npc) {
            this.npc = npc;
            this.previous = ENTERING.get();
            ENTERING.set(this);
        }

        @Override
        public void close() {
            if (previous == null) {
                ENTERING.remove();
            } else {
                ENTERING.set(previous);
            }
        }
    }

    /**
     * True while the NPC's ride state says it awaits train entry, or while an attempt on this
     * thread is inside its mount scope for this same instance. The walk compares by reference, so
     * a different entity object is never matched by UUID.
     */
    static boolean fenced(LorvifenNpcEntity npc) {
        if (npc.ride().awaitingTrainEntry()) {
            return true;
        }
        for (Entry scope = ENTERING.get(); scope != null; scope = scope.previous) {
            if (scope.npc == npc) {
                return true;
            }
        }
        return false;
    }

    // Per carrier class, the public addSittingPassenger(Entity, int) handle if it exists.
    private static final ClassValue<Optional<MethodHandle>> MOUNT =
            new ClassValue<>() {
                @Override
                protected Optional<MethodHandle> computeValue(Class<?> carrier) {
                    // publicLookup resolves only public members of accessible classes. If a
                    // carrier lacks a public method of this exact signature, or lookup fails in
                    // any way including a linkage error, an empty result is cached, and attempt
                    // then reports WAIT_API for that class.
                    try {
                        return Optional.of(MethodHandles.publicLookup().findVirtual(carrier,
                                "addSittingPassenger", MethodType.methodType(
                                        void.class, Entity.class, int.class)));
                    } catch (ReflectiveOperationException | LinkageError absent) {
                        return Optional.empty();
                    }
                }
            };

    private NpcTrainBoarding() {}

    private static Attempt wait(Status status) {
        return new Attempt(status, null);
    }

    /**
     * Every condition that could let something else move or hold the NPC must be clear. It must be
     * the reservation owner's actor at the owner's epoch, under this mod's action move control,
     * and idle: no target, finished navigation and no pending move. It must also not be riding,
     * carrying, sleeping, leashed, editor-held, paused, viewed in an inventory menu, or already
     * walking a train route.
     */
    private static boolean eligible(LorvifenNpcEntity npc, NpcTrainReservations.Owner owner) {
        return npc.getUUID().equals(owner.actor()) && npc.actorAuthorityEpoch() == owner.epoch()
                && NpcActorAuthorityService.canAffect(npc)
                && !NpcAiOwnership.external(npc)
                && npc.isAlive() && !npc.isNoAi()
                && !npc.isPassenger() && !npc.isVehicle() && !npc.isSleeping()
                && !npc.editorHeld() && !npc.interactionPaused()
                && !NpcInventoryMenu.viewing(npc) && npc.getTarget() == null
                && npc.getLeashHolder() == null
                && npc.getNavigation().isDone()
                && npc.getMoveControl() instanceof NpcActionMoveControl
                && !npc.getMoveControl().hasWanted()
                && !npc.ride().trainWalk().active();
    }

    public static Attempt attempt(
            LorvifenNpcEntity npc, NpcTrainReservations.Owner owner,
            NpcCreatePassengerPolicy.Seat seat, UUID station, BlockPos door,
            NpcTrainWalkGeometry.Vec standing, UUID seatPermit
    ) {
        // Public entry point that runs nothing before the mount.
        return attempt(npc, owner, seat, station, door, standing, seatPermit, () -> {});
    }

    /**
     * beforeMount runs inside the entering scope, after all checks and immediately before the
     * mount call. If it throws, the result is UNCERTAIN, as for a failed mount.
     */
    static Attempt attempt(
            LorvifenNpcEntity npc, NpcTrainReservations.Owner owner,
            NpcCreatePassengerPolicy.Seat seat, UUID station, BlockPos door,
            NpcTrainWalkGeometry.Vec standing, UUID seatPermit,
            Runnable beforeMount
    ) {
        // Off-thread calls and any missing argument are refused before any game state is read.
        if (npc == null || !(npc.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || owner == null || seat == null || station == null || door == null
                || standing == null || seatPermit == null) {
            return wait(Status.WAIT_ACTOR);
        }
        if (!eligible(npc, owner)) {
            return wait(Status.WAIT_ACTOR);
        }
        NpcDayCycle.Entry entry = npc.dayEntryInternal();
        if (entry == null || entry.activity != NpcDayCycle.Activity.RIDE) {
            return wait(Status.WAIT_ACTOR);
        }
        // The revision and day entry are captured here so the recheck before mounting can detect
        // that the NPC changed during the queries in between.
        long revision = npc.revision();
        NpcActorAuthorityStore store = NpcActorAuthorityService.store(level.getServer());
        if (!store.available()) {
            return wait(Status.WAIT_STORAGE);
        }
        NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(
                level.getServer(), seat, station);
        if (frame == null || frame.carrier().level() != level) {
            return wait(Status.WAIT_TRAIN);
        }
        var method = MOUNT.get(frame.carrier().getClass());
        if (method.isEmpty()) {
            return wait(Status.WAIT_API);
        }
        Vec3 point = NpcCreateWalkAccess.toGlobal(frame,
                new Vec3(standing.x(), standing.y(), standing.z()));
        // 0.0064 is 0.08 squared, so the NPC must already stand within 0.08 blocks of the standing
        // point converted to world coordinates.
        if (point == null || npc.position().distanceToSqr(point) > 0.0064) {
            return wait(Status.WAIT_GEOMETRY);
        }
        if (NpcTrainWalkRoute.edge(npc, seat, station, door, point)
                != NpcTrainWalkRoute.Check.READY) {
            return wait(Status.WAIT_GEOMETRY);
        }
        if (!NpcTrainDwellPolicy.enough(NpcCreateDwellAccess.remaining(frame), 40L, 20L)) {
            return wait(Status.WAIT_WINDOW);
        }
        if (!NpcTrainReservationService.ownsSeat(
                npc, owner, seat, station, seatPermit)) {
            return wait(Status.WAIT_SEAT);
        }
        AABB body = npc.getBoundingBox();
        if (!NpcCreateWalkAccess.seatContact(frame, body)) {
            return wait(Status.WAIT_CONTACT);
        }
        NpcCreateWalkAccess.Door opened = NpcCreateWalkAccess.door(frame, door);
        // The door is read after the contact check. The train must still be stopped, the door
        // valid and open, and the bounding box identical to the one that passed the contact test.
        if (!NpcCreateWalkAccess.stillStopped(frame)
                || !opened.valid() || !opened.open()
                || !body.equals(npc.getBoundingBox())) {
            return wait(Status.WAIT_ACTOR);
        }
        // Final revalidation just before mounting: a change to revision, day entry, eligibility,
        // storage or seat ownership during the queries above aborts the attempt.
        if (npc.revision() != revision || entry != npc.dayEntryInternal()
                || !eligible(npc, owner) || !store.available()
                || !NpcTrainReservationService.ownsSeat(npc, owner, seat, station, seatPermit)) {
            return wait(Status.WAIT_ACTOR);
        }
        // Refuses when eight or more boarding scopes are already open on this thread, as when
        // beforeMount or the mount re-enters attempt. With seven open scopes, depth reaches seven,
        // and an eighth scope is pushed.
        int depth = 0;
        for (Entry scope = ENTERING.get(); scope != null; scope = scope.previous) {
            if (++depth >= 8) {
                return wait(Status.WAIT_ACTOR);
            }
        }
        try (var ignored = new Entry(npc)) {
            beforeMount.run();
            method.get().invoke(frame.carrier(), npc, seat.index());
            // The mount can return normally without seating the NPC as requested, so success is
            // confirmed from the actual vehicle and from the seat read back from the train.
            if (npc.getVehicle() != frame.carrier() || !seat.equals(
                    NpcCreateTrainAccess.current(npc, true))) {
                return wait(Status.UNCERTAIN);
            }
            return new Attempt(Status.ENTERING, NpcCreatePassengerService.enter(npc));
        } catch (Throwable uncertain) {
            LorvifenNpc.LOGGER.warn(
                    "NPC {} native train boarding requires reconciliation",
                    npc.getUUID(), uncertain);
            return wait(Status.UNCERTAIN);
        }
    }
}
