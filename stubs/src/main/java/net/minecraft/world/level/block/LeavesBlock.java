// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class LeavesBlock extends Block {
    /**
     * No DISTANCE or PERSISTENT states here.
     */
    public LeavesBlock() { super(0.2F, Shapes.block(), false); }
}
