/*
 * Holds an NPC in place only when it is marked fixed, nothing outside is moving it, and either it
 * does not own its AI or it has neither a schedule nor a carried block.
 */
package net.lorvifen.npc.core;

/** Decides whether a fixed-position NPC is held at its tile. */
public final class NpcPlacementPolicy {
    private NpcPlacementPolicy() {}

    public static boolean positionLocked(boolean fixedPosition, boolean ownsAi, boolean scheduled,
                                         boolean carryingBlock) {
        // The shorter form assumes no external movement.
        return positionLocked(fixedPosition, ownsAi, scheduled, carryingBlock, false);
    }

    public static boolean positionLocked(boolean fixedPosition, boolean ownsAi, boolean scheduled,
                                         boolean carryingBlock, boolean externalMovement) {
        // Example: fixed, owns AI, scheduled, not carrying and no external movement gives false,
        // so a scheduled NPC with its own AI is free to move; the same NPC without a schedule is
        // locked.
        return fixedPosition && !externalMovement && (!ownsAi || !scheduled && !carryingBlock);
    }
}
