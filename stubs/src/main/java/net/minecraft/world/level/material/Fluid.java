// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;

// A fluid kind and the block that holds its source.
public class Fluid {
    private final Supplier<BlockState> block;

    public Fluid(Supplier<BlockState> block) { this.block = block; }
    /**
     * Always a source here, even for the empty fluid, unlike Minecraft.
     */
    public FluidState defaultFluidState() { return new FluidState(this, true); }
    BlockState legacyBlock() { return block.get(); }
}
