/*
 * Tests a train trip state as its controller steps it: walk to the stop, board, ride, exit
 * natively and walk off, or cancel by walking back. Each step returns a new state, and same checks
 * that its encoding decodes back to an equal state. The shared constants here are used by the
 * authority, exit and reservation tests.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Owner;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.State;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Token;
import net.lorvifen.npc.core.NpcCreatePassengerPolicy.Point;
import net.lorvifen.npc.core.NpcTrainJourneyPlan.Stage;
import net.lorvifen.npc.core.NpcTrainTripState.Phase;
import net.lorvifen.npc.core.NpcTrainWalkGeometry.Vec;
import org.junit.jupiter.api.Test;

/** Train trip: its walk plan, phases and encodings, as the trip controller drives them. */
class NpcTrainTripTest {
    static final String WORLD = "minecraft:overworld";
    /**
     * Fixed ids shared with the other train tests, so receipts, owners and routes all refer to the
     * same actor and journey.
     */
    static final UUID ACTOR = UUID.randomUUID(), JOURNEY = UUID.randomUUID(), ACTION = UUID.randomUUID(),
            TRAIN = UUID.randomUUID(), BOARD_STOP = UUID.randomUUID(), EXIT_STOP = UUID.randomUUID(), NONCE = UUID.randomUUID();
    static final NpcActorAuthorityPolicy.Location AT = new NpcActorAuthorityPolicy.Location(WORLD, 10, 64, 10);
    /**
     * The seat's train and index match ROUTE's TRAIN, 0 and 2.
     */
    static final NpcCreatePassengerPolicy.Seat SEAT = new NpcCreatePassengerPolicy.Seat(TRAIN, 0, 2, WORLD, 10, 64, 10,
            NpcCreatePassengerPolicy.catalog(List.of(new Point(10, 64, 10))));
    /**
     * The three boarding walk points; A and B are the ones a cancelled trip walks back over.
     */
    static final Vec A = new Vec(8.5, 64, 8.5), B = new Vec(9.5, 64, 9.25), C = new Vec(10.5, 64, 10.5);
    static final NpcTrainTripRoute ROUTE = new NpcTrainTripRoute(TRAIN, 0, 2, WORLD,
            new NpcTrainTripRoute.Stop(BOARD_STOP, new Point(8, 64, 8)), new NpcTrainTripRoute.Stop(EXIT_STOP, new Point(30, 64, 8)),
            List.of(A, B, C), List.of(new Vec(10.5, 64, 11), new Vec(30.5, 64, 8.5)));
    /**
     * A passenger receipt for epoch 6.
     */
    static final NpcCreatePassengerPolicy.Receipt RECEIPT = new NpcCreatePassengerPolicy.Receipt(ACTOR, 6, NONCE, SEAT, 3, true);
    /**
     * The passenger-owned root at epoch 6 that boarded expects together with the receipt.
     */
    static final State PASSENGER = new State(new Token(ACTOR, 6, Owner.CREATE_PASSENGER), NpcActorAuthorityPolicy.Phase.STABLE, null, null,
            UUID.randomUUID(), "a".repeat(64), 3, AT, RECEIPT.encode());

    static NpcTrainTripState same(NpcTrainTripState trip) {
        assertEquals(trip, NpcTrainTripState.decode(trip.encode()));
        return trip;
    }

    /** Walks every remaining point of the current walk, checking the cursor after each. */
    static NpcTrainTripState walk(NpcTrainTripState trip) {
        while (trip.walk().stage() != Stage.ARRIVED) {
            int cursor = trip.walk().cursor();
            // Each point needs walking before arrived, and arrived must name the current cursor.
            trip = same(trip.walking()).arrived(cursor);
            assertEquals(cursor + 1, trip.walk().cursor());
        }
        return same(trip);
    }

    @Test
    void boardRideAndExit() {
        NpcTrainTripState trip = same(NpcTrainTripState.begin(ACTOR, JOURNEY, ACTION, 1, 3, 5, SEAT, ROUTE));
        assertEquals(Stage.WAIT_STOP, trip.walk().stage());
        trip = walk(trip);
        // Walking all three boarding points leaves the cursor at 3.
        assertEquals(3, trip.walk().cursor());
        trip = same(trip.boarding()).boarded(RECEIPT, PASSENGER);
        assertEquals(Phase.RIDING, same(trip).phase());
        assertEquals(Stage.SEATED, trip.walk().stage());
        assertFalse(trip.cancelRequested());
        // The ride moves on through a native departure to waiting for the native exit.
        trip = same(trip.departedNative().awaitingNativeExit());
        NpcCreateLiveExitPolicy.Intent intent = new NpcCreateLiveExitPolicy.Intent(UUID.randomUUID(), RECEIPT,
                NpcCreateLiveExitPolicy.Reason.NATURAL, 3, trip.claim());
        State world = new State(new Token(ACTOR, 7, Owner.WORLD_ENTITY), NpcActorAuthorityPolicy.Phase.STABLE, null, null, UUID.randomUUID(),
                "c".repeat(64), 3, AT, "");
        // The world root at epoch 7 becomes the trip's epoch, and the exit walk starts at cursor
        // 1.
        trip = same(trip.nativeExitApplied(new NpcTrainSourceRetirement(intent, "b".repeat(64), 0), world));
        assertEquals(Phase.EXIT_WALK, trip.phase());
        assertEquals(1, trip.walk().cursor());
        assertEquals(7, trip.epoch());
        trip = same(walk(trip).completed());
        assertEquals(Phase.COMPLETE, trip.phase());
        assertEquals(Stage.COMPLETE, trip.walk().stage());
    }

    @Test
    void cancelWalksBackOrStopsAtThePlatform() {
        NpcTrainTripState start = NpcTrainTripState.begin(ACTOR, JOURNEY, ACTION, 1, 3, 5, SEAT, ROUTE);
        // After reaching A and B, the trip starts toward C and is paused back to WAIT_STOP.
        NpcTrainTripState trip = start.walking().arrived(0).walking().arrived(1).walking().pauseWalking();
        assertEquals(Stage.WAIT_STOP, trip.walk().stage());
        trip = same(trip.cancelBacktrack());
        assertEquals(Phase.RETURN_WALK, trip.phase());
        // The return walk takes the walked points in reverse, B then A.
        assertEquals(List.of(B, A), trip.walk().points());
        trip = same(walk(trip).returnedToPlatform());
        assertEquals(Phase.CANCELLED, trip.phase());
        assertEquals(Stage.COMPLETE, trip.walk().stage());
        assertEquals(Stage.CANCELLED, same(start.cancelAtPlatform()).walk().stage());
        // A trip that has walked nothing cannot backtrack.
        assertThrows(IllegalStateException.class, start::cancelBacktrack);
        NpcTrainTripState newer = same(start.worldRevisionForCancel(4));
        // Cancel moves the walk's revision from 3 to 4 and marks the cancel request.
        assertEquals(4, newer.walk().revision());
        assertTrue(newer.cancelRequested());
        // A revision lower than the current 4 is refused.
        assertThrows(IllegalStateException.class, () -> newer.worldRevisionForCancel(3));
    }

    @Test
    void walkAndPhaseRulesRefuseOutOfOrderSteps() {
        NpcTrainTripState trip = NpcTrainTripState.begin(ACTOR, JOURNEY, ACTION, 1, 3, 5, SEAT, ROUTE);
        // arrived(1) before point 0 is refused.
        assertThrows(IllegalStateException.class, () -> trip.walking().arrived(1));
        // Arriving without walking first is refused.
        assertThrows(IllegalStateException.class, () -> trip.arrived(0));
        assertThrows(IllegalStateException.class, trip::boarding);
        assertThrows(IllegalStateException.class, trip::completed);
        NpcTrainTripState boarding = walk(trip).boarding();
        // A receipt for epoch 5 does not match the epoch 6 passenger root.
        NpcCreatePassengerPolicy.Receipt stale = new NpcCreatePassengerPolicy.Receipt(ACTOR, 5, NONCE, SEAT, 3, true);
        assertThrows(IllegalStateException.class, () -> boarding.boarded(stale, PASSENGER));
        NpcTrainJourneyPlan walk = trip.walk();
        // Cursor 3 is past all three points, so a plan still marked WALKING is refused.
        assertThrows(IllegalArgumentException.class, () -> new NpcTrainJourneyPlan(ACTOR, JOURNEY, TRAIN, 0, BOARD_STOP, 2,
                walk.door(), 3, 5, walk.direction(), walk.points(), 3, Stage.WALKING));
        // A walk bound to another revision does not fit the trip.
        assertThrows(IllegalArgumentException.class, () -> new NpcTrainTripState(ACTOR, JOURNEY, ACTION, 1, 4, 5, SEAT, ROUTE,
                Phase.BOARD_WALK, walk, false, false, null));
    }

    @Test
    void encodingsAcceptOnlyCanonicalText() {
        NpcTrainTripState trip = NpcTrainTripState.begin(ACTOR, JOURNEY, ACTION, 1, 3, 5, SEAT, ROUTE);
        String plan = trip.walk().encode();
        // Coordinates are encoded as hexadecimal floating text; 8.5 is written as 0x1.1p3.
        assertTrue(plan.contains("0x1.1p3"));
        assertEquals(trip.walk(), NpcTrainJourneyPlan.decode(plan));
        // Decimal text for the same value is refused.
        assertThrows(IllegalArgumentException.class, () -> NpcTrainJourneyPlan.decode(plan.replace("0x1.1p3", "8.5")));
        // A changed stage no longer agrees with the rest of the plan, so decoding fails.
        assertThrows(IllegalArgumentException.class, () -> NpcTrainJourneyPlan.decode(plan.replace("|WAIT_STOP|", "|ARRIVED|")));
        assertEquals(ROUTE, NpcTrainTripRoute.decode(ROUTE.encode()));
        assertThrows(IllegalArgumentException.class, () -> NpcTrainTripRoute.decode(ROUTE.encode().replace("|2|", "|02|")));
        // A leading plus sign is refused.
        assertThrows(IllegalArgumentException.class, () -> NpcTrainTripState.decode(trip.encode().replace("|1|", "|+1|")));
        NpcTrainTripRuntime adopted = NpcTrainTripRuntime.adopt(ACTOR, JOURNEY, ACTION, 1, 3, RECEIPT, PASSENGER, ROUTE);
        // A runtime built with adopt from an existing receipt and passenger root is flagged as
        // adopted.
        assertTrue(adopted.adoptedPassenger());
        assertEquals(adopted, NpcTrainTripRuntime.decode(adopted.encode()));
        assertThrows(IllegalArgumentException.class, () -> new NpcTrainTripRuntime(trip, null, null));
    }
}
