// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

// The block goes beside the clicked face.
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) { super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), new net.minecraft.world.phys.BlockHitResult(null, context.getClickedFace(), context.getClickedPos(), false)); }
    /**
     * This stub always places beside the clicked face. Minecraft keeps the clicked position itself
     * when the block there can be replaced.
     */
    @Override public BlockPos getClickedPos() { return super.getClickedPos().relative(getClickedFace()); }
}
