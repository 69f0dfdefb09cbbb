// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
