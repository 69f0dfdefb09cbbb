/*
 * Narrows a LorvifenNpcEntity's walking path neighbours to nodes at the Y level from
 * NpcNativeWorkService.pathFloor. Other mobs, or a null floor, keep every neighbour.
 */
package net.lorvifen.npc;

import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/** Restricts path neighbours to the work's floor height when one is set. */
final class NpcWorkNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public int getNeighbors(Node[] choices, Node from) {
        int count = super.getNeighbors(choices, from);
        Integer floor = mob instanceof LorvifenNpcEntity npc
            ? NpcNativeWorkService.pathFloor(npc) : null;
        if (floor == null) return count;
        int accepted = 0;
        // Kept nodes are moved forward in order, and the leftover slots are cleared.
        for (int i = 0; i < count; i++) if (choices[i].y == floor) choices[accepted++] = choices[i];
        for (int i = accepted; i < count; i++) choices[i] = null;
        return accepted;
    }
}
