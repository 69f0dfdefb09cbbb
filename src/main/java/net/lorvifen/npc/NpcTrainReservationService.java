/*
 * Links NPCs to the shared reservation policy, holding one NpcTrainReservations session per server
 * instance. Each call checks the server thread and, except for release, that the owner is this
 * live, registered, authorised NPC. Seat and door calls also check the live train through a
 * stopped frame before they pass to the policy with the overworld game time as the clock. stopping
 * closes and clears the session so later grants, ownership checks, heartbeats and ticks do
 * nothing, and stopped removes it. A call after that lazily creates a fresh session.
 */
package net.lorvifen.npc;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.npc.compat.NpcCreateTrainAccess;
import net.lorvifen.npc.compat.NpcCreateWalkAccess;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy;
import net.lorvifen.npc.core.NpcTrainReservations;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/** Server-thread adapter that rechecks live identity, authority, Create world, and clocks. */
public final class NpcTrainReservationService {
    private NpcTrainReservationService() {
    }

    private static final class Session {
        final NpcTrainReservations policy = new NpcTrainReservations();
        boolean closed;
    }

    /**
     * Keyed by instance identity and not synchronised, which is why each entry point first
     * requires the server thread.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();

    private static void thread(final MinecraftServer server) {
        if (server == null
                || !server.isSameThread()) {
            throw new IllegalStateException("train_reservation_thread");
        }
    }

    /**
     * This overworld game time is the only clock passed to the reservation policy.
     */
    private static long now(final MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * The owner must name this NPC, which must be alive and the registered original. Its epoch
     * must be current with live authority, or otherwise NpcCreateLiveExit must still accept it as
     * the reservation owner.
     */
    private static boolean original(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner
    ) {
        final MinecraftServer server = npc.level().getServer();
        thread(server);
        return owner != null
                && owner.actor().equals(npc.getUUID())
                && !npc.isRemoved()
                && npc.isAlive()
                && NpcActorAuthorityService.registeredOriginal(server, npc.getUUID()) == npc
                && ((owner.epoch() == npc.actorAuthorityEpoch() && NpcActorAuthorityService.canLive(npc))
                || NpcCreateLiveExit.reservationOwner(npc, owner));
    }

    /**
     * Creates the session on first use. A closed session is returned as null, so grants fail
     * between stopping and stopped.
     */
    private static Session session(final MinecraftServer server) {
        thread(server);
        final Session result = SESSIONS.computeIfAbsent(server, ignored -> new Session());
        return result.closed ? null : result;
    }

    /**
     * Door identity combines the seat's train, carriage and dimension with the entrance block
     * position.
     */
    private static NpcTrainReservations.Door door(
            final NpcCreatePassengerPolicy.Seat seat,
            final BlockPos position
    ) {
        return new NpcTrainReservations.Door(
                seat.train(),
                seat.carriage(),
                seat.dimension(),
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }

    public static NpcTrainReservations.View seat(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner,
            final NpcCreatePassengerPolicy.Seat seat,
            final UUID station
    ) {
        // A seat can be claimed only by an NPC that is not riding, not frozen by a live exit, and
        // allowed to act.
        if (!original(npc, owner)
                || seat == null
                || station == null
                || npc.isPassenger()
                || NpcCreateLiveExit.frozen(npc)
                || !NpcActorAuthorityService.canAffect(npc)) {
            return null;
        }
        final MinecraftServer server = npc.level().getServer();
        final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(server, seat, station);
        if (frame == null || frame.carrier().level() != npc.level()) {
            return null;
        }
        // The game's own seat must be uncontested before the policy records a claim.
        if (NpcCreateTrainAccess.vacantSeat(frame.model(), seat.index())
                != NpcCreateTrainAccess.SeatClaim.UNCONTESTED) {
            return null;
        }
        final Session session = session(server);
        return session == null ? null : session.policy.seat(owner, seat, station, now(server));
    }

    /**
     * Grants a door passage once the entrance is a valid door of the stopped carrier. The door
     * need not be open at this point.
     */
    public static NpcTrainReservations.View door(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner,
            final NpcCreatePassengerPolicy.Seat seat,
            final UUID station,
            final BlockPos entrance,
            final NpcTrainReservations.Direction direction
    ) {
        if (!original(npc, owner)
                || seat == null
                || station == null
                || entrance == null
                || direction == null) {
            return null;
        }
        final MinecraftServer server = npc.level().getServer();
        final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(server, seat, station);
        if (frame == null || frame.carrier().level() != npc.level()
                || !NpcCreateWalkAccess.door(frame, entrance).valid()) {
            return null;
        }
        final Session session = session(server);
        return session == null ? null
                : session.policy.door(owner, door(seat, entrance), station, direction, now(server));
    }

    public static boolean ownsSeat(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner,
            final NpcCreatePassengerPolicy.Seat seat,
            final UUID station,
            final UUID permit
    ) {
        if (!original(npc, owner)
                || seat == null
                || station == null
                || permit == null
                || npc.isPassenger()
                || NpcCreateLiveExit.frozen(npc)
                || !NpcActorAuthorityService.canAffect(npc)) {
            return false;
        }
        final MinecraftServer server = npc.level().getServer();
        // Uses get instead of session, so an ownership check never creates a session.
        final Session session = SESSIONS.get(server);
        if (session == null || session.closed) {
            return false;
        }
        final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(server, seat, station);
        // Ownership also needs the seat still uncontested in the live train, not only the policy's
        // record.
        return frame != null
                && frame.carrier().level() == npc.level()
                && NpcCreateTrainAccess.vacantSeat(frame.model(), seat.index())
                == NpcCreateTrainAccess.SeatClaim.UNCONTESTED
                && session.policy.ownsSeat(owner, seat, station, permit, now(server));
    }

    public static boolean ownsDoor(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner,
            final NpcCreatePassengerPolicy.Seat seat,
            final UUID station,
            final BlockPos entrance,
            final NpcTrainReservations.Direction direction,
            final UUID permit
    ) {
        if (!original(npc, owner)
                || seat == null
                || station == null
                || entrance == null
                || direction == null
                || permit == null) {
            return false;
        }
        final MinecraftServer server = npc.level().getServer();
        final Session session = SESSIONS.get(server);
        if (session == null || session.closed) {
            return false;
        }
        final NpcCreateWalkAccess.Frame frame = NpcCreateWalkAccess.stopped(server, seat, station);
        if (frame == null || frame.carrier().level() != npc.level()) {
            return false;
        }
        final NpcCreateWalkAccess.Door opening = NpcCreateWalkAccess.door(frame, entrance);
        // Unlike granting, proving ownership requires the door to be open now.
        return opening.valid()
                && opening.open()
                && session.policy.ownsDoor(
                owner,
                door(seat, entrance),
                station,
                direction,
                permit,
                now(server)
        );
    }

    public static void heartbeat(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner
    ) {
        // Heartbeats from an owner that fails the identity and authority checks are ignored.
        if (!original(npc, owner)) {
            return;
        }
        final MinecraftServer server = npc.level().getServer();
        final Session session = SESSIONS.get(server);
        if (session != null && !session.closed) {
            session.policy.heartbeat(owner, now(server));
        }
    }

    /**
     * Releases without the identity and authority checks, so a claim can be dropped after the NPC
     * loses authority. It also works on a closed session.
     */
    public static void release(
            final LorvifenNpcEntity npc,
            final NpcTrainReservations.Owner owner
    ) {
        if (owner == null || !owner.actor().equals(npc.getUUID())) {
            return;
        }
        final MinecraftServer server = npc.level().getServer();
        thread(server);
        final Session session = SESSIONS.get(server);
        if (session != null) {
            session.policy.release(owner);
        }
    }

    public static NpcTrainReservations.Counts counts(final MinecraftServer server) {
        thread(server);
        final Session session = SESSIONS.get(server);
        // With no session, all six counts are zero.
        return session == null ? new NpcTrainReservations.Counts(0, 0, 0, 0, 0, 0)
                : session.policy.counts();
    }

    public static void tick(final MinecraftServer server) {
        thread(server);
        final Session session = SESSIONS.get(server);
        if (session != null && !session.closed) {
            // Advances the policy to the current game time; nothing advances while the session is
            // missing or closed.
            session.policy.advance(now(server));
        }
    }

    public static void stopping(final MinecraftServer server) {
        thread(server);
        final Session session = SESSIONS.get(server);
        if (session != null) {
            // Marks the session closed before clearing it, so later calls see a closed, empty
            // session until stopped removes it.
            session.closed = true;
            session.policy.clear();
        }
    }

    public static void stopped(final MinecraftServer server) {
        thread(server);
        SESSIONS.remove(server);
    }
}
