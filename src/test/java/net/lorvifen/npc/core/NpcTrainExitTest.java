/*
 * Tests the train exit chain on an authority root. NpcTrainNativeSource binds a natural exit
 * intent to the seated body and its root. NpcTrainExitOperation moves an exit through request,
 * start, veto, retry, effect, checkpoint and completion, writing each step into the root as an
 * annotation that validTransition must accept. NpcTrainExitUpgrade raises only the exit reason of
 * its own source, and every encoding must round-trip.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;
import static net.lorvifen.npc.core.NpcTrainTripTest.*;

import java.util.UUID;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Owner;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Phase;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.State;
import net.lorvifen.npc.core.NpcActorAuthorityPolicy.Token;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy.Intent;
import net.lorvifen.npc.core.NpcCreateLiveExitPolicy.Reason;
import net.lorvifen.npc.core.NpcTrainExitOperation.Stage;
import org.junit.jupiter.api.Test;

/** A natural exit's native source, and the exit operation and priority upgrade annotated on its root. */
class NpcTrainExitTest {
    /**
     * Body text that the root and the source must agree on; a different body breaks the match.
     */
    static final String PAYLOAD = "d".repeat(64);
    /**
     * The intent carries the route claim for JOURNEY, which a native source requires; the
     * four-argument form has no claim.
     */
    static final Intent INTENT = new Intent(UUID.randomUUID(), RECEIPT, Reason.NATURAL, 3,
            ROUTE.claim(JOURNEY));
    static final NpcTrainNativeSource SOURCE = new NpcTrainNativeSource(INTENT, PAYLOAD);
    /**
     * An epoch 7 world root whose execution text is the encoded source.
     */
    static final State ROOT = root(Phase.STABLE, PAYLOAD, SOURCE.encode());

    static State root(Phase phase, String body, String execution) {
        // Only the PREPARED form carries a pending passenger token at epoch 6 and STABLE as its
        // previous phase; the other phases leave both null.
        return new State(new Token(ACTOR, 7, Owner.WORLD_ENTITY), phase,
                phase == Phase.PREPARED ? new Token(ACTOR, 6, Owner.CREATE_PASSENGER) : null,
                phase == Phase.PREPARED ? Phase.STABLE : null, INTENT.operation(), body, 3, AT, execution);
    }

    @Test
    void nativeSourceBindsTheSeatedBodyAndItsRoot() {
        assertEquals(SOURCE, NpcTrainNativeSource.decode(SOURCE.encode()));
        // Only the NS1| prefix is accepted on decode.
        assertThrows(IllegalArgumentException.class, () -> NpcTrainNativeSource.decode(SOURCE.encode().replace("NS1|", "NS2|")));
        assertThrows(IllegalArgumentException.class,
                () -> new NpcTrainNativeSource(new Intent(UUID.randomUUID(), RECEIPT, Reason.FORCED, 3), PAYLOAD));
        assertTrue(SOURCE.matches(ROOT));
        assertTrue(SOURCE.matches(root(Phase.PREPARED, PAYLOAD, SOURCE.encode())));
        assertFalse(SOURCE.matches(root(Phase.STABLE, "e".repeat(64), SOURCE.encode())));
        // A root in phase DELETED never matches, even with the right body.
        assertFalse(SOURCE.matches(root(Phase.DELETED, PAYLOAD, SOURCE.encode())));
        assertTrue(NpcCreateLiveExitPolicy.matches(INTENT, ROOT));
        // The identity holds at epoch 6 with the receipt and intent encodings; a true last flag or
        // epoch 7 both fail.
        assertTrue(SOURCE.nativeIdentity(ACTOR, 6, RECEIPT.encode(), INTENT.encode(), false));
        assertFalse(SOURCE.nativeIdentity(ACTOR, 6, RECEIPT.encode(), INTENT.encode(), true));
        assertFalse(SOURCE.nativeIdentity(ACTOR, 7, RECEIPT.encode(), INTENT.encode(), false));
    }

    @Test
    void operationEscalatesStartsVetoesAppliesAndCompletes() {
        NpcTrainExitOperation initial = NpcTrainExitOperation.initial(ROOT);
        // An operation built from a root whose execution is a native source starts as raw native.
        assertTrue(initial.source().rawNative());
        UUID forced = UUID.randomUUID(), first = UUID.randomUUID(), second = UUID.randomUUID();
        NpcTrainExitOperation raised = initial.request(forced, Reason.FORCED);
        // A NATURAL request after FORCED returns the same instance, because a request never lowers
        // the reason.
        assertSame(raised, raised.request(UUID.randomUUID(), Reason.NATURAL));
        // Reusing the FORCED request id with a different reason is refused.
        assertThrows(IllegalArgumentException.class, () -> raised.request(forced, Reason.DEATH));
        State annotated = raised.annotation(ROOT);
        assertTrue(NpcTrainExitOperation.validTransition(ROOT, annotated));
        NpcTrainExitOperation started = raised.start(first);
        State running = started.annotation(annotated);
        // A veto names the attempt it stops and returns the operation to WAITING; its annotation
        // has no effect on the root.
        NpcTrainExitOperation vetoed = started.veto(first, "e".repeat(64));
        assertEquals(Stage.WAITING, vetoed.stage());
        assertTrue(NpcTrainExitOperation.noEffectAnnotation(running, vetoed.annotation(running)));
        NpcTrainExitOperation retried = vetoed.start(second);
        // The retry is attempt 2 and gets a new effect identity, so its effect cannot be mistaken
        // for that of the vetoed attempt.
        assertEquals(2, retried.ordinal());
        assertNotEquals(started.effectIdentity(), retried.effectIdentity());
        State retrying = retried.annotation(vetoed.annotation(running));
        NpcTrainExitOperation applied = retried.afterEffect(second,
                new NpcTrainExitOperation.Header(UUID.randomUUID(), "f".repeat(64), AT), "1".repeat(64), "2".repeat(64));
        // Applying the effect of a FORCED request puts the operation in mode AFTER_FORCED.
        assertEquals(NpcTrainExitOperation.Mode.AFTER_FORCED, applied.mode());
        // After the effect, advance is refused; the operation must move on through
        // afterCheckpoint.
        assertThrows(IllegalStateException.class, applied::advance);
        State checkpoint = applied.afterCheckpoint(retrying, "f".repeat(64), "2".repeat(64));
        assertTrue(NpcTrainExitOperation.validTransition(retrying, checkpoint));
        State done = applied.completed(checkpoint, UUID.randomUUID(), "2".repeat(64));
        // Completion clears the execution text, so the root no longer carries the exit.
        assertEquals("", done.execution());
        assertTrue(NpcTrainExitOperation.validTransition(checkpoint, done));
        // Completing with the header's own operation id is refused.
        assertThrows(IllegalStateException.class, () -> applied.completed(checkpoint, applied.header().operation(), "2".repeat(64)));
        assertEquals(applied, NpcTrainExitOperation.decode(applied.encode()));
        assertThrows(IllegalArgumentException.class,
                () -> NpcTrainExitOperation.decode(applied.encode().replace("|2|", "|02|")));
    }

    @Test
    void upgradeOnlyRaisesTheReasonOfItsOwnSource() {
        UUID forced = UUID.randomUUID(), death = UUID.randomUUID();
        NpcTrainExitUpgrade upgrade = NpcTrainExitUpgrade.forRoot(ROOT, forced, Reason.FORCED);
        assertTrue(upgrade.sameSource(SOURCE));
        State annotated = upgrade.annotation(ROOT);
        assertTrue(NpcTrainExitUpgrade.validAnnotation(ROOT, annotated));
        // Annotating an already annotated root returns it unchanged.
        assertSame(annotated, upgrade.annotation(annotated));
        // A lower reason returns the same upgrade, while DEATH makes a new, higher one.
        assertSame(upgrade, upgrade.upgrade(UUID.randomUUID(), Reason.NATURAL));
        NpcTrainExitUpgrade higher = upgrade.upgrade(death, Reason.DEATH);
        assertTrue(higher.currentRequest(death, Reason.DEATH));
        assertTrue(higher.matchesRoot(higher.annotation(annotated)));
        NpcTrainExitUpgrade rival = new NpcTrainExitUpgrade(SOURCE, UUID.randomUUID(), Reason.FORCED);
        // An upgrade with another request id cannot annotate a root that already carries a
        // different upgrade.
        assertThrows(IllegalStateException.class, () -> rival.annotation(annotated));
        assertEquals(higher, NpcTrainExitUpgrade.decode(higher.encode()));
        // NATURAL is refused as an upgrade reason.
        assertThrows(IllegalArgumentException.class, () -> new NpcTrainExitUpgrade(SOURCE, death, Reason.NATURAL));
        Intent legacy = new Intent(UUID.randomUUID(), RECEIPT, Reason.FORCED, 3);
        var canonical = new NpcTrainExitUpgrade.Canonical(legacy, PAYLOAD, false);
        // The legacy intent is already FORCED, so an upgrade to FORCED raises nothing and is
        // refused, while DEATH is accepted.
        assertThrows(IllegalArgumentException.class, () -> new NpcTrainExitUpgrade(canonical, death, Reason.FORCED));
        assertTrue(new NpcTrainExitUpgrade(canonical, death, Reason.DEATH).matchesRoot(
                new NpcTrainExitUpgrade(canonical, death, Reason.DEATH).annotation(new State(new Token(ACTOR, 7, Owner.WORLD_ENTITY),
                        Phase.STABLE, null, null, legacy.operation(), PAYLOAD, 3, AT, legacy.encode()))));
    }
}
