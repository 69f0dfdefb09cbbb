/*
 * Drives each work kind through the host's tick command and then checks blocks, containers and
 * inventories. A test builds a layout through place or chest, makes an NPC with worker, runs some
 * ticks and asserts. Several tests change the loadout or settings midway and tick again, so one
 * test covers both the refused case and the allowed one. Every block set through place and every
 * entity added to made is undone by cleanUp after each test, which also drops loose items, the
 * fishing table override and the player's position.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.npc.core.NpcNatureWorkSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The other work kinds over ticks, each given through the editor's save request: lumber, mining,
 * hauling between containers, fishing, hunting, beekeeping, gathering and patrol; and the
 * container actions beside them, taking items and moving a block. Cooking needs a
 * station of another mod and is not here. The work area is the floor's corner around (-12, 0, -12).
 */
class NpcWorkKindsTest {
    /**
     * An upright oak log, used for every trunk the tests build.
     */
    private static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    private final StandInLauncher host;
    /**
     * Entities and block positions recorded for cleanUp; placed keeps insertion order so it can be
     * undone back to front.
     */
    private final List<Entity> made = new ArrayList<>();
    private final List<BlockPos> placed = new ArrayList<>();

    NpcWorkKindsTest() throws Exception { host = StandInLauncher.start(null); }

    private void place(int x, int y, int z, BlockState state) {
        BlockPos pos = new BlockPos(x, y, z);
        // Flag 3 updates neighbours and sends the change to clients as well as setting the block.
        host.level.setBlock(pos, state, 3);
        placed.add(pos);
    }

    /** An oak on dirt at (x, 0, z): a trunk of four logs under a crown of leaves on every side. */
    private void tree(int x, int z) {
        // Dirt at y = -1 under the trunk; cleanUp turns it back into stone, not air.
        place(x, -1, z, Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 4; y++) place(x, y, z, LOG);
        // Leaves on the four horizontal sides at y = 3 and one on top at y = 4; the first
        // lumberjack test expects the top one to be left standing.
        for (Direction side : Direction.Plane.HORIZONTAL) place(x + side.getStepX(), 3, z + side.getStepZ(), Blocks.OAK_LEAVES.defaultBlockState());
        place(x, 4, z, Blocks.OAK_LEAVES.defaultBlockState());
    }

    /** Creates an NPC at (x, z) with the item in its main-hand loadout slot and gives it the one work entry through the editor. */
    private LorvifenNpcEntity worker(String name, double x, double z, Item tool, Consumer<NpcDayCycle.Entry> work) throws InterruptedException {
        LorvifenNpcEntity npc = NpcModesTest.create(host, name, x, z);
        made.add(npc);
        // As the NPC's inventory menu puts it in the main-hand loadout slot.
        npc.initializeLoadout();
        npc.loadout().setItem(0, new ItemStack(tool));
        // Every loadout edit in this class is followed by loadoutChanged, including the tool swaps
        // made midway through tests.
        npc.loadoutChanged();
        var entry = new NpcDayCycle.Entry();
        entry.activity = NpcDayCycle.Activity.WORK;
        // Start 0 and end 23999 span the whole day, so the entry applies whatever the time.
        entry.start = 0; entry.end = 23999;
        // Each test's layout is built around this centre (-12, 0, -12) and radius 4.
        entry.located = true; entry.x = -12; entry.y = 0; entry.z = -12; entry.radius = 4;
        // The caller's changes come after these defaults, so a test can shrink the radius or move
        // the centre's y.
        work.accept(entry);
        // The day cycle is switched on in the same save that adds the entry.
        NpcModesTest.save(host, npc, s -> { s.dayCycle.enabled = true; s.dayCycle.entries.add(entry); });
        return npc;
    }

    private static int count(LorvifenNpcEntity npc, Item item) {
        int n = 0;
        // Adds up every slot holding the item, so split stacks are counted together.
        for (int i = 0; i < npc.inventory().getContainerSize(); i++) if (npc.inventory().getItem(i).is(item)) n += npc.inventory().getItem(i).getCount();
        return n;
    }

    private static int count(Container container, Item item) {
        int n = 0;
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).is(item)) n += container.getItem(i).getCount();
        return n;
    }

    private Container chest(int x, int z) {
        place(x, 0, z, Blocks.CHEST.defaultBlockState());
        // The block entity exists once setBlock returns, and it is the container the test fills
        // and reads.
        return (Container) host.level.getBlockEntity(new BlockPos(x, 0, z));
    }

    @AfterEach
    void cleanUp() {
        made.forEach(Entity::discard);
        // Undone back to front; positions at y = -1 are floor and go back to stone, every other
        // position goes back to air.
        for (BlockPos pos : placed.reversed()) host.level.setBlock(pos, pos.getY() == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // Drops loose items in the box around the work area, such as those left by felling, mining
        // or the gatherer test.
        host.level.getEntitiesOfClass(ItemEntity.class, new AABB(-20, -2, -20, -4, 8, -4)).forEach(Entity::discard);
        // The fishing tests put their own fishing table in the host's reloadable registries, so it
        // is removed after every test.
        host.server.reloadableRegistries().lootTables.remove(BuiltInLootTables.FISHING);
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
    }

    @Test
    void lumberjackFellsTheWholeTrunkIntoItsInventoryAndLeavesTheLeaves() throws Exception {
        tree(-12, -12);
        // The NPC starts at (-9.5, -14.5), inside the radius but a few blocks from the trunk.
        LorvifenNpcEntity npc = worker("Lars", -9.5, -14.5, Items.IRON_AXE, e -> e.work = NpcDayCycle.Work.LUMBER);
        host.run("tick 600");
        for (int y = 0; y < 4; y++) assertTrue(air(-12, y, -12), "log at " + y);
        assertTrue(host.level.getBlockState(new BlockPos(-12, 4, -12)).is(Blocks.OAK_LEAVES));
        // All four logs, and only those, must end up in the inventory.
        assertEquals(4, count(npc, Items.OAK_LOG));
    }

    @Test
    void lumberjackNeedsAnAxeAndFellsOnlyWholeTreesWithinItsRadius() throws Exception {
        tree(-12, -12);
        // The second trunk is at z = -5, seven blocks from the centre, past radius 4.
        tree(-12, -5);
        // A trunk of four logs at (-14, -14) with no leaves, inside the radius.
        place(-14, -1, -14, Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 4; y++) place(-14, y, -14, LOG);
        // Items.AIR leaves the main hand empty, so the first 300 ticks show that nothing is felled
        // without an axe.
        LorvifenNpcEntity npc = worker("Lee", -9.5, -14.5, Items.AIR, e -> e.work = NpcDayCycle.Work.LUMBER);
        host.run("tick 300");
        assertFalse(air(-12, 0, -12));
        // Handing the axe over midway must start the work without saving the entry again.
        npc.loadout().setItem(0, new ItemStack(Items.IRON_AXE));
        npc.loadoutChanged();
        host.run("tick 600");
        assertTrue(air(-12, 0, -12));
        // A bare trunk without leaves is no tree, and the tree 7 blocks away lies beyond the radius (4).
        assertFalse(air(-14, 0, -14));
        assertFalse(air(-12, 0, -5));
    }

    @Test
    void lumberjackDeliversItsLogsToTheOutputChestInBatches() throws Exception {
        tree(-12, -12);
        Container output = chest(-9, -9);
        LorvifenNpcEntity npc = worker("Lou", -9.5, -14.5, Items.IRON_AXE, e -> {
            // With delivery on and a batch of 2, logs go to the chest at (-9, 0, -9) two at a
            // time.
            e.work = NpcDayCycle.Work.LUMBER; e.job.deliver = true; e.job.batch = 2;
            e.job.outputSet = true; e.job.output.x = -9; e.job.output.y = 0; e.job.output.z = -9; });
        host.run("tick 800");
        assertTrue(air(-12, 3, -12));
        // After 800 ticks all four logs are in the chest and none are left in the NPC's inventory.
        assertEquals(4, count(output, Items.OAK_LOG));
        assertEquals(0, count(npc, Items.OAK_LOG));
    }

    /** Dirt under the mining area around (-12, -12), so that the floor is no stone to mine. */
    private void dirtFloor() {
        // A 5 by 5 dirt floor from -14 to -10 on both axes, which covers radius 2 around the
        // centre.
        for (int x = -14; x <= -10; x++) for (int z = -14; z <= -10; z++) place(x, -1, z, Blocks.DIRT.defaultBlockState());
    }

    private boolean air(int x, int y, int z) { return host.level.getBlockState(new BlockPos(x, y, z)).isAir(); }

    @Test
    void minerBreaksTheAllowedBlocksInItsAreaAndCollectsTheDrops() throws Exception {
        dirtFloor();
        place(-12, 0, -12, Blocks.STONE.defaultBlockState());
        place(-11, 0, -12, Blocks.STONE.defaultBlockState());
        // Magma sits inside the area but is not listed, so it must stay.
        place(-12, 0, -11, Blocks.MAGMA_BLOCK.defaultBlockState());
        LorvifenNpcEntity npc = worker("Mia", -9.5, -14.5, Items.IRON_PICKAXE, e -> {
            // Only stone is listed, and radius 2 shrinks the area to the dirt floor.
            e.work = NpcDayCycle.Work.MINE; e.blocks.add("minecraft:stone"); e.radius = 2; });
        host.run("tick 600");
        assertTrue(air(-12, 0, -12));
        assertTrue(air(-11, 0, -12));
        assertTrue(host.level.getBlockState(new BlockPos(-12, 0, -11)).is(Blocks.MAGMA_BLOCK));
        // The dirt under the mined stone must stay, since dirt is not listed.
        assertTrue(host.level.getBlockState(new BlockPos(-12, -1, -12)).is(Blocks.DIRT));
        // Two stone items, one for each block mined.
        assertEquals(2, count(npc, Items.STONE));
    }

    @Test
    void minerLeavesBlocksItsToolCannotHarvestAndThoseOutsideItsArea() throws Exception {
        dirtFloor();
        place(-12, 0, -12, Blocks.STONE.defaultBlockState());
        // (-8, -12) is four blocks from the centre, outside radius 2.
        place(-8, 0, -12, Blocks.STONE.defaultBlockState());
        // With an empty hand the stone cannot be harvested, so the first check expects it still
        // standing.
        LorvifenNpcEntity npc = worker("Moe", -9.5, -14.5, Items.AIR, e -> {
            e.work = NpcDayCycle.Work.MINE; e.blocks.add("minecraft:stone"); e.radius = 2; });
        host.run("tick 300");
        assertFalse(air(-12, 0, -12));
        npc.loadout().setItem(0, new ItemStack(Items.IRON_PICKAXE));
        npc.loadoutChanged();
        host.run("tick 400");
        assertTrue(air(-12, 0, -12));
        assertFalse(air(-8, 0, -12));

        // A tool filter that the held item does not match stops the work altogether.
        place(-12, 0, -12, Blocks.STONE.defaultBlockState());
        // The tool list is replaced with one naming only an iron axe, while the NPC still holds
        // the iron pickaxe.
        NpcModesTest.save(host, npc, s -> s.dayCycle.entries.getFirst().tools = new ArrayList<>(List.of("minecraft:iron_axe")));
        host.run("tick 300");
        assertFalse(air(-12, 0, -12));
    }

    @Test
    void npcRelativeAreaCentresOnTheCustomSiteOrWhereTheActionBegan() throws Exception {
        // (-12, -11) is within radius 1 of the custom point, while (-10, -14) lies outside it,
        // though close to where the NPC starts.
        place(-12, 0, -11, Blocks.MAGMA_BLOCK.defaultBlockState());
        place(-10, 0, -14, Blocks.MAGMA_BLOCK.defaultBlockState());
        // A custom site: the NPC walks there first and works within the radius (1) around it.
        LorvifenNpcEntity npc = worker("Rey", -9.5, -14.5, Items.IRON_PICKAXE, e -> {
            // relativeToNpc with radius 1; the work site's origin decides what the area centres
            // on.
            e.work = NpcDayCycle.Work.MINE; e.blocks.add("minecraft:magma_block"); e.radius = 1; e.relativeToNpc = true;
            e.workSite.origin = NpcWorkSiteSettings.Origin.CUSTOM; e.workSite.point.x = -12; e.workSite.point.z = -12; });
        host.run("tick 300");
        assertTrue(air(-12, 0, -11));
        assertFalse(air(-10, 0, -14));
        // Anchored at the start: the area stays around the block where the NPC stood when the action began.
        npc.snapTo(-9.5, 0, -14.5, 0, 0);
        NpcModesTest.save(host, npc, s -> s.dayCycle.entries.getFirst().workSite.origin = NpcWorkSiteSettings.Origin.START);
        npc.snapTo(-9.5, 0, -14.5, 0, 0);
        // Five ticks let the action begin and record its anchor at that block.
        host.run("tick 5");
        // The new magma block is placed after the anchor is set, and the NPC is moved onto its
        // column.
        place(-13, 0, -9, Blocks.MAGMA_BLOCK.defaultBlockState());
        npc.snapTo(-12.5, 0, -8.5, 0, 0);
        host.run("tick 300");
        // (-10, -14) is one block from the anchor (-10, -15), so it is inside radius 1 and mined.
        assertTrue(air(-10, 0, -14));
        // (-13, -9) is six blocks from the anchor, so it stays although the NPC now stands there.
        assertFalse(air(-13, 0, -9));
    }

    @Test
    void haulerCarriesItemsFromTheContainersInItsAreaToTheOutputChest() throws Exception {
        place(-13, 0, -12, Blocks.BARREL.defaultBlockState());
        // The barrel is one block from the centre, inside radius 2; the output chest at (-8, -12)
        // lies four blocks away, outside it.
        Container source = (Container) host.level.getBlockEntity(new BlockPos(-13, 0, -12)), output = chest(-8, -12);
        source.setItem(0, new ItemStack(Items.COAL, 10));
        worker("Hal", -10.5, -14.5, Items.AIR, e -> {
            // With ALL_AVAILABLE, all ten coal are expected to move, not a set count.
            e.work = NpcDayCycle.Work.HAUL; e.radius = 2; e.transfer.amount = NpcTransferSettings.Amount.ALL_AVAILABLE;
            e.job.outputSet = true; e.job.output.x = -8; e.job.output.y = 0; e.job.output.z = -12; });
        host.run("tick 600");
        assertEquals(0, count(source, Items.COAL));
        assertEquals(10, count(output, Items.COAL));
    }

    @Test
    void haulerTakesOnlyFilteredItemsInItsAreaAndKeepsWhatAFullOutputRefuses() throws Exception {
        // beyond at (-12, -8) is four blocks from the centre, outside radius 2, so its four coal
        // must stay.
        Container source = chest(-13, -12), output = chest(-8, -12), beyond = chest(-12, -8);
        source.setItem(0, new ItemStack(Items.COAL, 10));
        source.setItem(1, new ItemStack(Items.BOOK, 1));
        beyond.setItem(0, new ItemStack(Items.COAL, 4));
        LorvifenNpcEntity npc = worker("Hank", -10.5, -14.5, Items.AIR, e -> {
            e.work = NpcDayCycle.Work.HAUL; e.radius = 2; e.transfer.amount = NpcTransferSettings.Amount.ALL_AVAILABLE;
            // INCLUDE with only coal, so the book stays in the source chest.
            e.transfer.filter.mode = NpcActionFilter.Mode.INCLUDE; e.transfer.filter.ids = new ArrayList<>(List.of("minecraft:coal"));
            e.job.outputSet = true; e.job.output.x = -8; e.job.output.y = 0; e.job.output.z = -12; });
        host.run("tick 600");
        assertEquals(10, count(output, Items.COAL));
        assertEquals(1, count(source, Items.BOOK));
        assertEquals(4, count(beyond, Items.COAL));

        // Every output slot is filled with 64 charcoal, leaving no room for coal.
        for (int i = 0; i < output.getContainerSize(); i++) output.setItem(i, new ItemStack(Items.CHARCOAL, 64));
        source.setItem(0, new ItemStack(Items.COAL, 6));
        host.run("tick 600");
        assertEquals(0, count(source, Items.COAL));
        // The six coal are still taken from the source and kept in the NPC's inventory when the
        // output refuses them.
        assertEquals(6, count(npc, Items.COAL));
    }

    @Test
    void takingItemsMovesOneBatchOfTheFirstKindsFromTheChestIntoTheInventory() throws Exception {
        Container chest = chest(-12, -12);
        chest.setItem(0, new ItemStack(Items.COAL, 10));
        chest.setItem(1, new ItemStack(Items.BOOK, 5));
        LorvifenNpcEntity npc = worker("Tia", -9.5, -14.5, Items.AIR, e -> {
            // With kinds 1 and count 4 only coal, the first kind in the chest, is touched, four at
            // a time; with interval 1200 a single batch is expected in 300 ticks.
            e.activity = NpcDayCycle.Activity.TAKE_ITEMS; e.transfer.kinds = 1; e.transfer.count = 4; e.transfer.interval = 1200; });
        host.run("tick 300");
        assertEquals(4, count(npc, Items.COAL));
        assertEquals(6, count(chest, Items.COAL));
        assertEquals(5, count(chest, Items.BOOK));
    }

    @Test
    void movingABlockCarriesTheChestWithItsContentsToTheDestination() throws Exception {
        Container chest = chest(-12, -12);
        chest.setItem(0, new ItemStack(Items.COAL, 10));
        // The destination is added to placed so cleanUp also clears the moved chest.
        placed.add(new BlockPos(-9, 0, -9));
        worker("Max", -9.5, -14.5, Items.AIR, e -> {
            // Radius 1 around the centre holds only the chest as a block to pick up; it is carried
            // to (-9, 0, -9).
            e.activity = NpcDayCycle.Activity.MOVE_BLOCK; e.radius = 1; e.transfer.destinationSet = true;
            e.transfer.destination.x = -9; e.transfer.destination.y = 0; e.transfer.destination.z = -9; });
        host.run("tick 400");
        assertTrue(air(-12, 0, -12));
        assertTrue(host.level.getBlockState(new BlockPos(-9, 0, -9)).is(Blocks.CHEST));
        // The coal arrives inside the moved chest, so the block entity's contents travel with the
        // block.
        assertEquals(10, count((Container) host.level.getBlockEntity(new BlockPos(-9, 0, -9)), Items.COAL));
    }

    /** A pond of water source blocks, two deep, in the floor from (-14, -14) to (-10, -10). */
    private void pond() {
        // Both layers go through place, so cleanUp turns y = -1 back to stone and y = -2 to air.
        for (int x = -14; x <= -10; x++) for (int z = -14; z <= -10; z++) { place(x, -1, z, Blocks.WATER.defaultBlockState()); place(x, -2, z, Blocks.WATER.defaultBlockState()); }
    }

    /** A fisher on the bank at (-12.5, -8.5), working the pond around its surface centre. */
    private LorvifenNpcEntity fisher(String name, Item rod) throws InterruptedException {
        return worker(name, -12.5, -8.5, rod, e -> {
            // y = -1 puts the centre at the water's surface, radius 5 reaches the pond from the
            // bank, and equal minimum and maximum fix each wait at 20 ticks.
            e.work = NpcDayCycle.Work.FISHER; e.y = -1; e.radius = 5; e.nature.fishingMinTicks = 20; e.nature.fishingMaxTicks = 20; });
    }

    @Test
    void fisherCastsIntoOpenWaterAndReelsInTheCatch() throws Exception {
        // A fishing table holding only cod makes the catch predictable; cleanUp removes it again.
        host.server.reloadableRegistries().lootTables.put(BuiltInLootTables.FISHING, new LootTable(Map.of(Items.COD, 1)));
        pond();
        LorvifenNpcEntity npc = fisher("Finn", Items.FISHING_ROD);
        host.run("tick 400");
        assertTrue(count(npc, Items.COD) >= 2, "cod " + count(npc, Items.COD));
        // The water block at the centre must still be there after fishing.
        assertEquals(Blocks.WATER, host.level.getBlockState(new BlockPos(-12, -1, -12)).getBlock());
    }

    @Test
    void fisherNeedsARodAndRoomForTheCatch() throws Exception {
        host.server.reloadableRegistries().lootTables.put(BuiltInLootTables.FISHING, new LootTable(Map.of(Items.COD, 1)));
        pond();
        LorvifenNpcEntity npc = fisher("Flo", Items.AIR);
        host.run("tick 300");
        assertEquals(0, count(npc, Items.COD));
        // One inventory slot, filled with 64 coal below, leaves no room for a catch.
        NpcModesTest.save(host, npc, s -> s.inventorySlots = 1);
        npc.inventory().setItem(0, new ItemStack(Items.COAL, 64));
        npc.loadout().setItem(0, new ItemStack(Items.FISHING_ROD));
        npc.loadoutChanged();
        host.run("tick 300");
        assertEquals(0, count(npc, Items.COD));
        // Emptying the slot makes room, and fishing must resume.
        npc.inventory().setItem(0, ItemStack.EMPTY);
        host.run("tick 300");
        assertTrue(count(npc, Items.COD) >= 1);
    }

    /** A pig at (x, 0, z), its type registered under the vanilla name when the host has none yet. */
    private Pig pig(double x, double z) {
        // The pig type is looked up by id and registered, with a 0.9 by 0.9 size, only when
        // absent, so later tests reuse the same type.
        Identifier id = Identifier.withDefaultNamespace("pig");
        @SuppressWarnings("unchecked")
        EntityType<Pig> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<Pig>) BuiltInRegistries.ENTITY_TYPE.getValue(id)
                : BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        Pig pig = type.create(host.level, EntitySpawnReason.COMMAND);
        pig.snapTo(x, 0, z, 0, 0);
        // The pig is positioned before it is added, and recorded in made so cleanUp discards it.
        host.level.addFreshEntity(pig);
        made.add(pig);
        return pig;
    }

    @Test
    void hunterKillsTheListedPreyInItsArea() throws Exception {
        Pig pig = pig(-12.5, -12.5);
        // Prey is listed by entity id, and the hunter works with an empty hand.
        worker("Hunt", -9.5, -14.5, Items.AIR, e -> { e.work = NpcDayCycle.Work.HUNT; e.job.huntTargets.add("minecraft:pig"); });
        host.run("tick 400");
        assertFalse(pig.isAlive());
    }

    @Test
    void hunterLeavesPreyOutsideItsAreaAndTypesNotListed() throws Exception {
        // far at z = -4.5 is eight blocks from the centre, outside radius 4.
        Pig near = pig(-12.5, -12.5), far = pig(-12.5, -4.5);
        // At first only cows are listed, so the pig near the centre must survive.
        LorvifenNpcEntity npc = worker("Hugh", -9.5, -14.5, Items.AIR, e -> { e.work = NpcDayCycle.Work.HUNT; e.job.huntTargets.add("minecraft:cow"); });
        host.run("tick 300");
        assertTrue(near.isAlive());
        // Listing pigs instead lets the near one be hunted while far stays alive.
        NpcModesTest.save(host, npc, s -> s.dayCycle.entries.getFirst().job.huntTargets = new ArrayList<>(List.of("minecraft:pig")));
        host.run("tick 400");
        assertFalse(near.isAlive());
        assertTrue(far.isAlive());
    }

    @Test
    void idleWorkerRoamsItsAreaOrWalksBackToTheStartAsSet() throws Exception {
        // Nothing to mine: with returnToStart the NPC walks back to the work centre and stays.
        LorvifenNpcEntity npc = worker("Ida", -9.5, -14.5, Items.IRON_PICKAXE, e -> {
            // Redstone blocks are listed but none is placed, so there is nothing to mine.
            e.work = NpcDayCycle.Work.MINE; e.blocks.add("minecraft:redstone_block"); e.workSite.returnToStart = true; });
        host.run("tick 300");
        // The centre block (-12, -12) has its middle at (-11.5, -11.5); within 1.5 of it counts as
        // back at the start.
        assertTrue(npc.position().distanceTo(new Vec3(-11.5, 0, -11.5)) < 1.5, "at " + npc.position());
        // Without it, the NPC roams the work area.
        NpcModesTest.save(host, npc, s -> s.dayCycle.entries.getFirst().workSite.returnToStart = false);
        double farthest = 0;
        // Ticked one at a time to record the farthest the NPC gets from the centre over 600 ticks.
        for (int i = 0; i < 600; i++) { host.tick(); farthest = Math.max(farthest, npc.position().distanceTo(new Vec3(-11.5, 0, -11.5))); }
        // Beyond 1.5 shows it left the centre, and under 6 shows it stayed close to the radius-4
        // area.
        assertTrue(farthest > 1.5 && farthest < 6, "farthest " + farthest);
    }

    @Test
    void beekeeperBottlesTheHoneyOfASmokedFullHive() throws Exception {
        // The lit campfire sits directly under the full hive, honey level 5, at y = 1.
        place(-12, 0, -12, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        place(-12, 1, -12, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        // Above the same smoke, a hive not yet full; away from it, a full hive without smoke.
        place(-12, 2, -12, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 3));
        // The full hive at (-14, 1, -12) has no campfire below it.
        place(-14, 1, -12, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        LorvifenNpcEntity npc = worker("Bea", -9.5, -14.5, Items.AIR, e -> {
            e.work = NpcDayCycle.Work.BEEKEEPER; e.nature.honeyProduct = NpcNatureWorkSettings.HoneyProduct.HONEY_BOTTLE; });
        // Two empty bottles: only one hive qualifies, so one is filled and one is left.
        npc.inventory().setItem(0, new ItemStack(Items.GLASS_BOTTLE, 2));
        host.run("tick 300");
        assertEquals(0, host.level.getBlockState(new BlockPos(-12, 1, -12)).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(3, host.level.getBlockState(new BlockPos(-12, 2, -12)).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(5, host.level.getBlockState(new BlockPos(-14, 1, -12)).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(1, count(npc, Items.HONEY_BOTTLE));
        assertEquals(1, count(npc, Items.GLASS_BOTTLE));
    }

    @Test
    void gathererPicksUpTheItemsLyingInItsArea() throws Exception {
        // Three coal dropped as a loose item at the centre block.
        ItemEntity loose = new ItemEntity(host.level, -12.5, 0, -12.5, new ItemStack(Items.COAL, 3));
        host.level.addFreshEntity(loose);
        LorvifenNpcEntity npc = worker("Gail", -9.5, -14.5, Items.AIR, e -> e.work = NpcDayCycle.Work.GATHER);
        host.run("tick 300");
        assertFalse(loose.isAlive());
        assertEquals(3, count(npc, Items.COAL));
    }

    @Test
    void patrolWalksFromPointToPointInTurn() throws Exception {
        LorvifenNpcEntity npc = worker("Pat", -9.5, -14.5, Items.AIR, e -> {
            e.work = NpcDayCycle.Work.PATROL;
            // Two points at opposite corners of the area, (-14, -14) and then (-9, -9).
            for (int[] at : new int[][] {{-14, -14}, {-9, -9}}) { var p = new NpcDayCycle.Point(); p.x = at[0]; p.z = at[1]; e.patrol.add(p); }
        });
        boolean first = false, second = false;
        // The loop stops as soon as the second point has been reached after the first.
        for (int i = 0; i < 600 && !second; i++) {
            host.tick();
            first |= npc.blockPosition().equals(new BlockPos(-14, 0, -14));
            // second only turns true once first has, so standing on (-9, -9) before visiting (-14,
            // -14) does not count.
            second |= first && npc.blockPosition().equals(new BlockPos(-9, 0, -9));
        }
        assertTrue(second, "at " + npc.position());
    }
}
