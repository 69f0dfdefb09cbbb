// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// One roll gives one item, drawn by weight.
public class LootTable {
    public static final LootTable EMPTY = new LootTable(Map.of());
    private final Map<Item, Integer> weights;

    public LootTable(Map<Item, Integer> weights) { this.weights = weights; }
    /**
     * One weighted item per roll; pools, conditions, values and luck are ignored, unlike
     * Minecraft.
     */
    public List<ItemStack> getRandomItems(LootParams params) {
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        if (total <= 0) return List.of();
        int roll = params.level().getRandom().nextInt(total);
        for (Map.Entry<Item, Integer> e : weights.entrySet()) if ((roll -= e.getValue()) < 0) return List.of(new ItemStack(e.getKey()));
        return List.of();
    }
}
