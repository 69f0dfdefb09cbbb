/*
 * Fixed per-tick budgets and pause lengths for NPC AI work. initialScanDelay spreads target scans
 * by entity id across the TARGET_SCAN_TICKS window.
 */
package net.lorvifen.npc.core;

public final class NpcAiLimits {
    private NpcAiLimits() {}

    public static final int BLOCK_CHECKS_PER_TICK = 512;
    public static final int PATHS_PER_TICK = 8;
    public static final int ENTITY_QUERIES_PER_TICK = 8;
    public static final int TRAIN_WALK_SCENES_PER_TICK = 2;
    public static final int ENTITY_CANDIDATES = 64;
    public static final int TARGET_SCAN_TICKS = 10;
    public static final int EMPTY_WORK_PAUSE = 40;
    public static final int FAILED_TARGET_PAUSE = 200;

    /**
     * floorMod keeps negative ids in range 0..9; for example, -3 gives 7.
     */
    public static int initialScanDelay(int entityId) {
        return Math.floorMod(entityId, TARGET_SCAN_TICKS);
    }
}
