/*
 * When a server player kills a custom NPC, takes the effective death penalty from that player's
 * relationship score with the NPC's group. Nothing happens if there is no server, no player
 * killer, a blank group, or a group missing from the global factions. Storage and runtime errors
 * are logged instead of thrown, so handling of the death goes on.
 */
package net.lorvifen.npc;

import java.io.IOException;

import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

final class NpcRelationDeaths {
    private NpcRelationDeaths() {}

    static void apply(LorvifenNpcEntity npc, DamageSource source) {
        var server = npc.level().getServer();
        if (server == null || source == null || !(source.getEntity() instanceof ServerPlayer killer)) return;
        var relations = npc.aiSettings().relations;
        var group = relations.group;
        if (group == null || group.isBlank()) return;
        try {
            var global = NpcGlobalStore.get(server);
            if (!global.factions.containsKey(group)) return;
            var score = global.playerRelations.get(group);
            // The NPC's own penalty mode and amount are combined with the group's global score
            // settings; when the group has no score entry, that counts as disabled with a penalty
            // of 0.
            int amount = NpcRelationScorePolicy.effectiveDeathPenalty(relations.deathPenaltyMode, relations.deathPenalty,
                    score != null && score.deathPenaltyEnabled, score == null ? 0 : score.deathPenalty);
            if (amount > 0) NpcWorldData.applyRelationScore(server, killer.getUUID(), group, "take", amount);
        } catch (IOException | RuntimeException error) {
            LorvifenNpc.LOGGER.error("Cannot apply NPC death relationship penalty for group {}", group, error);
        }
    }
}
