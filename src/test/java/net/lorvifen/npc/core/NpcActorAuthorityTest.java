/*
 * Tests the epoch rules of actor authority. A prepare, an abort or a retire each raise the token's
 * epoch, while a repeated prepare or commit returns the same state. admission then grades a
 * caller's epoch as LEGACY, PENDING, OTHER_OWNER, STALE_EPOCH or CURRENT against that state. The
 * actor, time and location constants come from NpcTrainTripTest.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;
import static net.lorvifen.npc.core.NpcTrainTripTest.*;

import java.util.UUID;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Admission;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Owner;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Phase;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.State;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Token;
import org.junit.jupiter.api.Test;

/** Authority epochs: each prepare and abort raises the epoch, so older snapshots turn stale. */
class NpcActorAuthorityTest {
    /**
     * Epoch 0 with the world entity as owner is the token a prepare starts from when no state
     * exists yet.
     */
    static final Token LEGACY = new Token(ACTOR, 0, Owner.WORLD_ENTITY);

    @Test
    void prepareCommitAndAbortMoveTheEpoch() {
        // With no stored state, epoch 0 is admitted as LEGACY.
        assertEquals(Admission.LEGACY, NpcActorAuthorityPolicy.admission(null, ACTOR, 0));
        UUID operation = UUID.randomUUID();
        // Preparing the passenger handover from the legacy token raises the epoch from 0 to 1.
        State prepared = NpcActorAuthorityPolicy.prepare(null, LEGACY, Owner.CREATE_PASSENGER, operation, "a".repeat(64), 2, AT, false);
        assertEquals(1, prepared.token().epoch());
        // The same prepare with the same operation returns the very same instance, so a retried
        // prepare changes nothing.
        assertSame(prepared, NpcActorAuthorityPolicy.prepare(prepared, LEGACY, Owner.CREATE_PASSENGER, operation, "a".repeat(64), 2, AT, false));
        assertEquals(Admission.PENDING, NpcActorAuthorityPolicy.admission(prepared, ACTOR, 1));
        State committed = NpcActorAuthorityPolicy.commit(prepared, prepared);
        assertSame(committed, NpcActorAuthorityPolicy.commit(committed, prepared));
        // After commit, the passenger owns the actor, so a world caller at epoch 1 gets
        // OTHER_OWNER.
        assertEquals(Admission.OTHER_OWNER, NpcActorAuthorityPolicy.admission(committed, ACTOR, 1));
        State aborted = NpcActorAuthorityPolicy.abort(prepared, prepared);
        // Aborting the prepared state hands the actor back to the world entity and raises the
        // epoch again, from 1 to 2.
        assertEquals(new Token(ACTOR, 2, Owner.WORLD_ENTITY), aborted.token());
        assertEquals(Admission.STALE_EPOCH, NpcActorAuthorityPolicy.admission(aborted, ACTOR, 1));
        assertEquals(Admission.CURRENT, NpcActorAuthorityPolicy.admission(aborted, ACTOR, 2));
        // Once aborted, the prepared state can be neither committed nor prepared again under the
        // same operation.
        assertThrows(IllegalStateException.class, () -> NpcActorAuthorityPolicy.commit(aborted, prepared));
        assertThrows(IllegalStateException.class,
                () -> NpcActorAuthorityPolicy.prepare(aborted, LEGACY, Owner.CREATE_PASSENGER, operation, "a".repeat(64), 2, AT, false));
    }

    @Test
    void pendingExitsBlockGenericTransitions() {
        // A STABLE state whose execution text starts with NX1| counts as a pending exit.
        State exiting = new State(new Token(ACTOR, 3, Owner.WORLD_ENTITY), Phase.STABLE, null, null, UUID.randomUUID(),
                "a".repeat(64), 2, AT, "NX1|pending");
        // Even at its current epoch 3, a caller meets PENDING while the exit is outstanding.
        assertEquals(Admission.PENDING, NpcActorAuthorityPolicy.admission(exiting, ACTOR, 3));
        assertThrows(IllegalStateException.class, () -> NpcActorAuthorityPolicy.checkpoint(exiting, exiting, "b".repeat(64), 2, AT,
                "", UUID.randomUUID()));
        State stable = new State(exiting.token(), Phase.STABLE, null, null, UUID.randomUUID(), "a".repeat(64), 2, AT, "");
        // With no exit pending, a checkpoint still fails when its integer argument 1 is lower than
        // the state's 2.
        assertThrows(IllegalStateException.class, () -> NpcActorAuthorityPolicy.checkpoint(stable, stable, "b".repeat(64), 1, AT,
                "", UUID.randomUUID()));
        // Retiring raises the epoch from 3 to 4.
        assertEquals(4, NpcActorAuthorityPolicy.retire(stable, stable.token(), UUID.randomUUID(), "", 2, AT).token().epoch());
    }
}
