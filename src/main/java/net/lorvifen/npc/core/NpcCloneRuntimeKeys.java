/*
 * Tells whether a data key belongs to a fixed set of names or contains the marker ".runtime."
 * anywhere in it.
 */
package net.lorvifen.npc.core;

import java.util.Set;

public final class NpcCloneRuntimeKeys {
    /**
     * Set.of rejects duplicates, so adding a name that is already listed fails class
     * initialisation with an error.
     */
    private static final Set<String> KEYS = Set.of(
            "LorvifenNpcTrainExitHistory", "LorvifenNpcTrainTrip",
            "LorvifenNpcTrainRetiredSources", "LorvifenNpcTrainAlightApplied",
            "LorvifenNpcCreateLiveExit", "LorvifenNpcCreateExit", "LorvifenNpcCreatePassenger",
            "LorvifenNpcAuthorityEpoch", "LorvifenNpcWorkOrdinal", "LorvifenNpcMiningProgress",
            "LorvifenNpcWorkCargo", "LorvifenNpcBackgroundPlan",
            "drm_spawn_control:spawner", "lorvifen_rpg_maker:spawner",
            "drm:natural_spawned", "drm:spawn_profile_id", "drm:spawn_target_id",
            "drm:spawn_time", "drm:spawn_owner_or_player_context",
            "drm:no_player_since", "drm:spawn_group_id", "drm:spawn_squad_id",
            "CobbleBattleSchedulerRun", "CobbleSpawnerLease", "lorvifen_battleworks.summon_owner",
            "lorvifen_battleworks.summon_group", "LorvifenNpcBlockCargo", "LorvifenNpcRideSession",
            "LorvifenNpcKineticWork", "LorvifenNpcCreateJobs", "LorvifenNpcMusicSession");

    private NpcCloneRuntimeKeys() {
    }

    public static boolean contains(String key) {
        // The marker needs dots on both sides: "a.runtime.b" matches, but "runtime.b" does not. A
        // null key throws, because Set.of sets reject null lookups.
        return KEYS.contains(key) || key.contains(".runtime.");
    }
}
