// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;

public class PistonBaseBlock extends Block {
    /**
     * Always a full cube here, while Minecraft's base shrinks while the piston is extended.
     */
    public PistonBaseBlock() { super(1.5F, Shapes.block(), false); }
}
