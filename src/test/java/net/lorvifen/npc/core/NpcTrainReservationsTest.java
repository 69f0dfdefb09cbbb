/*
 * Tests seat and door reservations, where each resource has one holder. A claim or heartbeat
 * renews a holder's lease, and ownership is checked against owner, stop, permit and time. A holder
 * whose lease has lapsed can be displaced by another claim. advance drops lapsed holds, and clear
 * removes every hold.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;
import static net.lorvifen.npc.core.NpcTrainTripTest.*;

import java.util.UUID;
import net.lorvifen.npc.core.NpcTrainReservations.Direction;
import net.lorvifen.npc.core.NpcTrainReservations.Owner;
import net.lorvifen.npc.core.NpcTrainReservations.Status;
import net.lorvifen.npc.core.NpcTrainReservations.View;
import org.junit.jupiter.api.Test;

/** Seat and door reservations: one holder each, renewed by claims and heartbeats, lapsing after the lease. */
class NpcTrainReservationsTest {
    final NpcTrainReservations reservations = new NpcTrainReservations();
    /**
     * Each owner is an actor, an epoch and a journey; first reuses the trip test's actor at epoch
     * 6.
     */
    final Owner first = new Owner(ACTOR, 6, JOURNEY), second = new Owner(UUID.randomUUID(), 2, UUID.randomUUID());
    final NpcTrainReservations.Door door = new NpcTrainReservations.Door(TRAIN, 0, WORLD, 8, 64, 8);

    @Test
    void seatIsHeldByOneOwnerUntilReleasedOrLapsed() {
        View granted = reservations.seat(first, SEAT, BOARD_STOP, 100);
        assertEquals(Status.GRANTED, granted.status());
        // A repeat claim by the holder at 150 returns the same view, so the same permit, and
        // renews the lease.
        assertEquals(granted, reservations.seat(first, SEAT, BOARD_STOP, 150));
        // A second owner meets OCCUPIED with no permit.
        assertEquals(new View(Status.OCCUPIED, null), reservations.seat(second, SEAT, BOARD_STOP, 150));
        assertTrue(reservations.ownsSeat(first, SEAT, BOARD_STOP, granted.permit(), 250));
        // Ownership also needs the stop, so the exit stop fails with the same permit.
        assertFalse(reservations.ownsSeat(first, SEAT, EXIT_STOP, granted.permit(), 250));
        assertFalse(reservations.ownsSeat(second, SEAT, BOARD_STOP, granted.permit(), 250));
        reservations.heartbeat(first, 250);
        assertTrue(reservations.ownsSeat(first, SEAT, BOARD_STOP, granted.permit(), 350));
        // A heartbeat at 250 keeps the seat through 350, and it lapses at 351, which is 100 ticks
        // after the last renewal.
        assertFalse(reservations.ownsSeat(first, SEAT, BOARD_STOP, granted.permit(), 351));
        View taken = reservations.seat(second, SEAT, BOARD_STOP, 351);
        assertEquals(Status.GRANTED, taken.status());
        // The new holder gets a different permit, so the lapsed holder's permit no longer works.
        assertNotEquals(granted.permit(), taken.permit());
        reservations.release(second);
        // After release, the first owner can claim the seat again.
        assertEquals(Status.GRANTED, reservations.seat(first, SEAT, BOARD_STOP, 360).status());
    }

    @Test
    void doorPermitIsBoundToItsDirectionAndExpiresOnAdvance() {
        View board = reservations.door(first, door, BOARD_STOP, Direction.BOARD, 0);
        // The door has one holder whatever the direction, so the second owner is refused.
        assertEquals(Status.OCCUPIED, reservations.door(second, door, BOARD_STOP, Direction.ALIGHT, 10).status());
        View alight = reservations.door(first, door, BOARD_STOP, Direction.ALIGHT, 20);
        assertNotEquals(board.permit(), alight.permit());
        // Claiming ALIGHT gives a new permit and ends the BOARD one, so a permit only works for
        // its own direction.
        assertFalse(reservations.ownsDoor(first, door, BOARD_STOP, Direction.BOARD, board.permit(), 20));
        assertTrue(reservations.ownsDoor(first, door, BOARD_STOP, Direction.ALIGHT, alight.permit(), 20));
        reservations.seat(second, SEAT, BOARD_STOP, 100);
        // At 121 the door claim made at 20 has lapsed, while the seat claim made at 100 is still
        // held.
        reservations.advance(121);
        assertEquals(new NpcTrainReservations.Counts(1, 0, 1, 3, 1, 1), reservations.counts());
        reservations.clear();
        assertEquals(0, reservations.counts().seats());
    }
}
