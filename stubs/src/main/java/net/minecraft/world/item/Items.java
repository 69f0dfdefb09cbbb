// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// The vanilla items the mod names, registered under their ids.
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item CHARCOAL = register("charcoal", 64);
    public static final Item NAME_TAG = register("name_tag", 64);
    public static final Item GLASS_BOTTLE = register("glass_bottle", 64);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item HONEY_BOTTLE = register("honey_bottle", 16);
    public static final Item HONEYCOMB = register("honeycomb", 64);
    public static final Item FISHING_ROD = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("fishing_rod"), new FishingRodItem(properties("fishing_rod").stacksTo(1)));
    public static final Item COMPARATOR = register("comparator", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item ARMOR_STAND = register("armor_stand", 16);
    // A ripe crop drops its own item; its seeds are the item that plants the crop.
    public static final Item WHEAT = register("wheat", 64);
    public static final Item WHEAT_SEEDS = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("wheat_seeds"), new BlockItem(net.minecraft.world.level.block.Blocks.WHEAT, properties("wheat_seeds")));
    // A cut log and a mined block drop their own item; a fish is what the fishing loot gives.
    public static final Item OAK_LOG = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("oak_log"), new BlockItem(net.minecraft.world.level.block.Blocks.OAK_LOG, properties("oak_log")));
    public static final Item STONE = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("stone"), new BlockItem(net.minecraft.world.level.block.Blocks.STONE, properties("stone")));
    public static final Item COD = register("cod", 64);
    // Tools: an axe (in the axes tag) and a pickaxe, the right tool for every block that needs one.
    public static final Item IRON_AXE = register("iron_axe", 1);
    /**
     * Here any block that needs the right tool gets speed 6 and counts as mined correctly. In
     * Minecraft the iron pickaxe's speed and correctness come from block tags and its tier, so it
     * is not the right tool for obsidian.
     */
    public static final Item IRON_PICKAXE = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("iron_pickaxe"), new Item(properties("iron_pickaxe").stacksTo(1)) {
        @Override public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return state.requiresCorrectToolForDrops() ? 6F : 1F; }
        @Override public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return state.requiresCorrectToolForDrops(); }
    });

    static { BuiltInRegistries.ITEM.bindTag(net.minecraft.tags.ItemTags.AXES, java.util.List.of(IRON_AXE)); }

    private Items() {}

    private static Item.Properties properties(String name) { return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name))); }
    private static Item register(String name, int stackSize) { return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item(properties(name).stacksTo(stackSize))); }
}
