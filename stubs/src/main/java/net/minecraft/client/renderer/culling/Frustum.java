// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view; with no camera every box is in sight. */
public class Frustum {
    public boolean isVisible(AABB box) { return true; }
}
