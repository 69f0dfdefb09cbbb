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
        // Cast to long so Math.abs(Integer.MIN_VALUE) cannot stay negative and pass. Hostile must
        // be strictly below friendly.
        if (Math.abs((long) initial) > 1_000_000 || Math.abs((long) hostile) > 1_000_000 || Math.abs((long) friendly) > 1_000_000 || hostile >= friendly) throw new IllegalArgumentException("relation_score");
    }
}
