// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// The cells to walk through, which one is next, and whether the last one reaches the target.
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = nodes; this.target = target; this.reached = reached; }
    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int i) { return nodes.get(i); }
    public BlockPos getNodePos(int i) { return nodes.get(i).asBlockPos(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public boolean canReach() { return reached; }
    public BlockPos getTarget() { return target; }
    // The middle of the next cell's floor, where the entity heads.
    public Vec3 getNextEntityPos(Entity entity) {
        Node n = nodes.get(nextNodeIndex);
        return new Vec3(n.x + (int) (entity.getBbWidth() + 1) * 0.5, n.y, n.z + (int) (entity.getBbWidth() + 1) * 0.5);
    }
}
