/*
 * Holds per-group relationship score settings: a starting score, hostile and friendly thresholds,
 * and an optional death penalty.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcRelationScorePolicy;

public final class NpcRelationScore {
    public int initial = 0;
    public int hostile = -500;
    public int friendly = 500;
    public boolean deathPenaltyEnabled = false;
    public int deathPenalty = 100;

    public void validate() {
        NpcRelationScorePolicy.deathPenalty(deathPenaltyEnabled, deathPenalty);
        // Casting to long keeps Math.abs(Integer.MIN_VALUE) from staying negative; hostile must be
        // strictly below friendly.
        if (Math.abs((long) initial) > NpcRelationScorePolicy.LIMIT || Math.abs((long) hostile) > NpcRelationScorePolicy.LIMIT || Math.abs((long) friendly) > NpcRelationScorePolicy.LIMIT || hostile >= friendly) throw new IllegalArgumentException("relation_score");
    }
}
