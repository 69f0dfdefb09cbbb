/*
 * Shows cooking on an NPC by setting its activity and the tool item it holds, and clears both
 * afterwards.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.core.NpcCookingToolPolicy;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class NpcCookingTools {
    static void pose(LorvifenNpcEntity npc, String action, ItemStack display, int interval) {
        // The cooking motion restarts only when the activity changes, so repeated calls with the
        // same action do not reset it.
        if (!npc.activity().equals(action)) { npc.activity(action); npc.cookingMotionStart(); }
        // The tool duration is interval plus 30, held between 35 and 1225: an interval of 0 gives
        // 35, 100 gives 130, and 2000 gives 1225.
        npc.cookingTool(display, Math.max(35, Math.min(1225, interval + 30)));
    }

    static void cooking(LorvifenNpcEntity npc, NpcCookingStation station, NpcCookingRecipes.Recipe recipe, int interval) {
        String id = NpcCookingToolPolicy.item(station.kind);
        ItemStack display = ItemStack.EMPTY;
        if (!id.isEmpty()) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
            if (item != null) display = new ItemStack(item);
        }
        // Pots get a stirring pose and other stations a waiting pose. An empty or unknown tool id
        // leaves the hand empty.
        pose(npc, station.pot() ? "cook_stir" : "cook_wait", display, interval);
    }

    static void clear(LorvifenNpcEntity npc) {
        npc.cookingTool(ItemStack.EMPTY, 0);
        // Only activities starting with "cook_" are cleared, so other activities set meanwhile
        // survive.
        if (npc.activity().startsWith("cook_")) npc.activity("");
    }

    private NpcCookingTools() {
    }
}
