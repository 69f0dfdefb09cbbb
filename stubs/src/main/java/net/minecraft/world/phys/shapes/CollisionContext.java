// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

// Whose collision is asked for; null for no entity.
public record CollisionContext(Entity entity) {
    private static final CollisionContext EMPTY = new CollisionContext(null);

    public static CollisionContext empty() { return EMPTY; }
    public static CollisionContext of(Entity entity) { return new CollisionContext(entity); }
}
