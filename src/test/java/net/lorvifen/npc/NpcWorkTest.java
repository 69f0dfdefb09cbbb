/*
 * Runs a farming NPC on a live server host and checks which wheat blocks it harvests, and what
 * ends up in its inventory. Each test plants wheat on farmland with place, which records every
 * position. It then creates an NPC through farmer, which saves a whole-day FARM entry through the
 * editor's save path. It advances the world with tick commands and reads crop ages back with age.
 * After each test, cleanUp discards the created NPCs and restores the recorded blocks, so the next
 * test starts on bare ground.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A work task over ticks: a farming day-cycle entry given through the editor's save request. */
class NpcWorkTest {
    /**
     * One server host for the whole test instance, holding the level and player that every helper
     * and assertion works on.
     */
    private final StandInLauncher host;
    /**
     * NPCs created by farmer, kept so cleanUp can discard them even when an assertion fails
     * partway through.
     */
    private final List<LorvifenNpcEntity> made = new ArrayList<>();
    /**
     * Every position written by place, so cleanUp can put back stone or air in those positions.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    NpcWorkTest() throws Exception { host = StandInLauncher.start(null); }

    private void place(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Flag 3 makes a block update and sends the change to clients, so crops and farmland
        // behave as if placed in normal play.
        host.level.setBlock(pos, state, 3);
        placed.add(pos);
    }

    /** Wheat of the age on farmland at (x, 0, z). */
    private void wheat(int x, int z, int age) {
        // The farmland goes one block below the crop, at y = -1; cleanUp relies on that height to
        // restore stone there rather than air.
        place(new BlockPos(x, -1, z), Blocks.FARMLAND.defaultBlockState());
        place(new BlockPos(x, 0, z), ((CropBlock) Blocks.WHEAT).getStateForAge(age));
    }

    private int age(int x, int z) {
        var state = host.level.getBlockState(new BlockPos(x, 0, z));
        // Returns -1 when the block is no longer wheat, so a harvested plot that was not replanted
        // reads as -1, not as age 0.
        return state.is(Blocks.WHEAT) ? state.getValue(CropBlock.AGE) : -1;
    }

    /** Creates a farmer beside (12, 0, -2) and gives it the farming entry through the editor. */
    private LorvifenNpcEntity farmer(String name, java.util.function.Consumer<NpcSettings> change) throws InterruptedException {
        // The NPC stands at (10.5, -4.5), outside the crop rows but within the default radius 4 of
        // the work centre (12, -2).
        LorvifenNpcEntity npc = NpcModesTest.create(host, name, 10.5, -4.5);
        made.add(npc);
        // Day cycle is switched on and the farming entry is added before change runs, so a test
        // can adjust the entry by getFirst().
        NpcModesTest.save(host, npc, s -> { s.dayCycle.enabled = true; s.dayCycle.entries.add(farming()); change.accept(s); });
        return npc;
    }

    /** A day-cycle entry that farms around (12, 0, -2) all day. */
    private static NpcDayCycle.Entry farming() {
        var entry = new NpcDayCycle.Entry();
        entry.activity = NpcDayCycle.Activity.WORK;
        entry.work = NpcDayCycle.Work.FARM;
        // Start 0 and end 23999 cover every tick of the day, so the entry is active whatever the
        // world time is when the test ticks.
        entry.start = 0; entry.end = 23999;
        entry.located = true; entry.x = 12; entry.y = 0; entry.z = -2; entry.radius = 4;
        // Replanting is off by default, so a harvested crop leaves air and age reads -1.
        entry.job.replant = false;
        return entry;
    }

    private static int count(LorvifenNpcEntity npc, net.minecraft.world.item.Item item) {
        int n = 0;
        // Sums the stack sizes of every slot holding the item, so items spread over several slots
        // still count toward one total.
        for (int i = 0; i < npc.inventory().getContainerSize(); i++) if (npc.inventory().getItem(i).is(item)) n += npc.inventory().getItem(i).getCount();
        return n;
    }

    @AfterEach
    void cleanUp() {
        made.forEach(LorvifenNpcEntity::discard);
        // Positions at y = -1 held farmland and go back to stone; all the others held crops and
        // become air.
        for (BlockPos pos : placed) host.level.setBlock(pos, pos.getY() == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
    }

    @Test
    void farmerHarvestsRipeWheatIntoItsInventoryAndLeavesYoungWheat() throws Exception {
        // Two ripe rows at x = 12 (age 7) sit beside two young rows at x = 13 (age 3), all within
        // radius 4 of (12, -2).
        for (int z = -3; z <= -2; z++) { wheat(12, z, 7); wheat(13, z, 3); }
        LorvifenNpcEntity npc = farmer("Fern", s -> {});
        assertEquals(NpcDayCycle.Work.FARM, npc.dayEntry().work);
        // 400 ticks is the time the test allows for the farmer to walk to the crops and work
        // through all four plots.
        host.run("tick 400");
        assertEquals(-1, age(12, -3));
        assertEquals(-1, age(12, -2));
        assertEquals(3, age(13, -3));
        assertEquals(3, age(13, -2));
        // Two ripe crops give 2 wheat in the inventory; the young crops are left untouched at age
        // 3.
        assertEquals(2, count(npc, Items.WHEAT));
    }

    @Test
    void farmerWorksOnlyWithinTheEntryRadius() throws Exception {
        wheat(12, -2, 7); wheat(12, -5, 7); wheat(15, -2, 7);
        // With radius 2, (12, -5) is 3 blocks along z and (15, -2) is 3 blocks along x from (12,
        // -2), so only the centre plot is in range.
        farmer("Fred", s -> s.dayCycle.entries.getFirst().radius = 2);
        host.run("tick 400");
        assertEquals(-1, age(12, -2));
        assertEquals(7, age(12, -5));
        assertEquals(7, age(15, -2));
    }

    @Test
    void harvestWaitsForRoomInTheInventoryAndForASeedToReplant() throws Exception {
        wheat(12, -2, 7);
        // One slot filled with 64 coal leaves no room for wheat, so the harvest must wait.
        LorvifenNpcEntity full = farmer("Flo", s -> s.inventorySlots = 1);
        full.inventory().setItem(0, new ItemStack(Items.COAL, 64));
        host.run("tick 200");
        // After 200 ticks the ripe crop still stands, because the full inventory blocked the
        // harvest.
        assertEquals(7, age(12, -2));
        full.inventory().setItem(0, ItemStack.EMPTY);
        host.run("tick 200");
        // Once the slot is emptied, the next 200 ticks give the harvest, and 1 wheat lands in the
        // freed slot.
        assertEquals(-1, age(12, -2));
        assertEquals(1, count(full, Items.WHEAT));
        full.discard();

        // Replanting takes one seed from the inventory; with none left, a ripe crop stays standing.
        wheat(12, -3, 7); wheat(12, -2, 7);
        LorvifenNpcEntity replanting = farmer("Finn", s -> s.dayCycle.entries.getFirst().job.replant = true);
        replanting.inventory().setItem(0, new ItemStack(Items.WHEAT_SEEDS, 1));
        host.run("tick 400");
        assertEquals(0, count(replanting, Items.WHEAT_SEEDS));
        assertEquals(1, count(replanting, Items.WHEAT));
        // Of the two ripe crops, one is still at age 7, because only one seed was available to
        // replant.
        assertEquals(7, Math.max(age(12, -3), age(12, -2)));
        // The other crop was harvested and replanted from the single seed, so it reads age 0
        // rather than -1.
        assertEquals(0, Math.min(age(12, -3), age(12, -2)));
    }
}
