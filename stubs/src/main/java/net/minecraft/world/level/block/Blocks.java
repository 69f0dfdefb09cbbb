// Stand-in for Minecraft (outside code, not part of this mod): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

// The vanilla blocks the mod names (in code or in its default settings), with their hardness and shape.
public class Blocks {
    public static final Block AIR = register("air", new Block(0, Shapes.empty(), false));
    public static final Block STONE = register("stone", new Block(1.5F, Shapes.block(), true));
    public static final Block DIRT = register("dirt", new Block(0.5F, Shapes.block(), false));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6F, Shapes.block(), false));
    public static final Block DIRT_PATH = register("dirt_path", new Block(0.65F, Shapes.box(0, 0, 0, 1, 0.9375, 1), false));
    public static final Block FARMLAND = register("farmland", new Block(0.6F, Shapes.box(0, 0, 0, 1, 0.9375, 1), false));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(0.5F, Shapes.block(), true));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(5, Shapes.block(), true));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(0.7F, Shapes.block(), false));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new Block(0.7F, Shapes.block(), false));
    /**
     * The game's cactus collision box stops at 0.9375 high while its outline reaches 1; here both
     * are one box of height 1.
     */
    public static final Block CACTUS = register("cactus", new Block(0.4F, Shapes.box(0.0625, 0, 0.0625, 0.9375, 1, 0.9375), false));
    public static final Block FIRE = register("fire", new Block(0, Shapes.empty(), false));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(0, Shapes.empty(), false));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA));
    /**
     * Empty for every entity here; the game gives powder snow a solid top for some entities, such
     * as one wearing leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(0.25F, Shapes.empty(), false));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(0, Shapes.empty(), false));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(0, Shapes.empty(), false));
    public static final Block LILY_PAD = register("lily_pad", new Block(0, Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.09375, 0.9375), false));
    public static final Block LEVER = register("lever", new Block(0.5F, Shapes.empty(), false));
    public static final Block STONE_BUTTON = register("stone_button", new Block(0.5F, Shapes.empty(), false));
    public static final Block OAK_BUTTON = register("oak_button", new Block(0.5F, Shapes.empty(), false));
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new LeavesBlock());
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new LeavesBlock());
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(2));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(3));
    public static final Block RED_BED = register("red_bed", new BedBlock());
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock());
    public static final Block WHEAT = register("wheat", new CropBlock());
    public static final Block CARROTS = register("carrots", new CropBlock());
    public static final Block POTATOES = register("potatoes", new CropBlock());
    /**
     * Beetroots here grow to age 7 like wheat; in the game they have ages 0 to 3 only.
     */
    public static final Block BEETROOTS = register("beetroots", new CropBlock());

    // The game's own block tags, as its data pack gives them, for the blocks above.
    static {
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LOGS, List.of(OAK_LOG));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.LEAVES, List.of(OAK_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.WOODEN_DOORS, List.of(OAK_DOOR));
        BuiltInRegistries.BLOCK.bindTag(BlockTags.DIRT, List.of(DIRT, GRASS_BLOCK));
    }

    private static Block register(String name, Block block) { return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block); }
}
