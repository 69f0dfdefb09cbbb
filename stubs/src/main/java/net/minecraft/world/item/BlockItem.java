// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.TagValueOutput;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) { super(properties); this.block = block; }
    public Block getBlock() { return block; }
    // Placing a stack's block entity data is the host's; the stand-in keeps none on the stack.
    public static void setBlockEntityData(ItemStack stack, BlockEntityType<?> type, TagValueOutput output) {}
}
