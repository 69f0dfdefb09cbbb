/*
 * Tests the relation score rules: how an operation turns a current score and an amount into a
 * clamped target, how an NPC's penalty mode picks the death penalty, and which values a delta's
 * validate accepts.
 */
package net.lorvifen.npc.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import net.lorvifen.npc.core.NpcRelationScorePolicy.PenaltyMode;
import org.junit.jupiter.api.Test;

/** Relation score operations, the death penalty and a score delta's bounds. */
class NpcRelationScoreTest {
    @Test
    void operationsClampToTheLimit() {
        // target takes the current score, then the amount, then the operation: add gives 10 + 5,
        // take gives 10 - 5, and remove gives 10 - 15 = -5.
        assertEquals(15, NpcRelationScorePolicy.target(10, 5, "add"));
        assertEquals(5, NpcRelationScorePolicy.target(10, 5, "take"));
        assertEquals(-5, NpcRelationScorePolicy.target(10, 15, "remove"));
        // -1,000,000 + 5,000,000 is clamped to the upper limit of 1,000,000.
        assertEquals(1_000_000, NpcRelationScorePolicy.target(-1_000_000, 5_000_000, "add"));
        // set with Long.MIN_VALUE is clamped to the lower limit of -1,000,000 rather than
        // overflowing.
        assertEquals(-1_000_000, NpcRelationScorePolicy.target(0, Long.MIN_VALUE, "set"));
        assertThrows(IllegalArgumentException.class, () -> NpcRelationScorePolicy.target(0, 1, "multiply"));
        assertThrows(IllegalArgumentException.class, () -> NpcRelationScorePolicy.target(0, 1, null));
    }

    @Test
    void deathPenaltyFollowsTheNpcMode() {
        // INHERIT uses the shared penalty 50 when the enabled flag is true, and gives 0 when it is
        // false.
        assertEquals(50, NpcRelationScorePolicy.effectiveDeathPenalty(PenaltyMode.INHERIT, 7, true, 50));
        assertEquals(0, NpcRelationScorePolicy.effectiveDeathPenalty(PenaltyMode.INHERIT, 7, false, 50));
        assertEquals(0, NpcRelationScorePolicy.effectiveDeathPenalty(PenaltyMode.DISABLED, 7, true, 50));
        // CUSTOM uses the NPC's own 7 whatever the enabled flag is.
        assertEquals(7, NpcRelationScorePolicy.effectiveDeathPenalty(PenaltyMode.CUSTOM, 7, false, 50));
        // A negative penalty is refused.
        assertThrows(IllegalArgumentException.class, () -> NpcRelationScorePolicy.deathPenalty(false, -1));
    }

    @Test
    void deltaRefusesOutOfRangeScores() {
        NpcRelationDelta delta = new NpcRelationDelta();
        delta.revision = 1;
        delta.player = UUID.randomUUID();
        delta.scores.put("friendship", -1_000_000);
        // -1,000,000 is the lowest score validate accepts.
        delta.validate();
        delta.scores.put("rivalry", Integer.MIN_VALUE);
        // Integer.MIN_VALUE lies below the limit, so the delta is refused.
        assertThrows(IllegalArgumentException.class, delta::validate);
        delta.scores.remove("rivalry");
        delta.revision = 0;
        // A delta with revision 0 is refused even though its scores are in range.
        assertThrows(IllegalArgumentException.class, delta::validate);
    }
}
