// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;

public class MovingPistonBlock extends Block {
    /**
     * A fixed full cube here, while Minecraft's shape follows the moving block entity.
     */
    public MovingPistonBlock() { super(-1, Shapes.block(), false); }
}
