// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;

// Decides which cells a mob may step to from a cell.
public abstract class NodeEvaluator {
    protected Mob mob;
    protected boolean canPassDoors, canOpenDoors;

    public void prepare(Mob mob) { this.mob = mob; }
    public void setCanPassDoors(boolean can) { canPassDoors = can; }
    public void setCanOpenDoors(boolean can) { canOpenDoors = can; }
    public abstract int getNeighbors(Node[] choices, Node from);
}
