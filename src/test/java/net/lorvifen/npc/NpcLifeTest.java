package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.npc.client.NpcGlobalClient;
import net.lorvifen.npc.core.NpcRelationScorePolicy;
import net.lorvifen.npc.core.NpcRideSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NPC's life beyond modes and work: its day and bed, relations, death and respawn, riding and music. */
class NpcLifeTest {
    private final StandInLauncher host;
    private final List<LorvifenNpcEntity> made = new ArrayList<>();
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<Entity> others = new ArrayList<>();
    /**
     * The day time at the start, restored after each test because tests set it freely.
     */
    private final long dayTime;

    NpcLifeTest() throws Exception {
        host = StandInLauncher.start(null);
        dayTime = host.level.getDayTime();
    }

    @AfterEach
    void cleanUp() {
        made.forEach(LorvifenNpcEntity::discard);
        others.forEach(Entity::discard);
        // Flag 3 both notifies neighbours and sends the change to clients.
        placed.forEach(pos -> host.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
        host.level.setDayTime(dayTime);
        host.player.setShiftKeyDown(false);
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
    }

    private LorvifenNpcEntity npc(String name, Consumer<NpcSettings> change) throws InterruptedException {
        // Most tests use (10.5, -12.5); tests with several NPCs pass their own x so the NPCs do
        // not share a spot.
        return npc(name, 10.5, -12.5, change);
    }

    /** Creates the NPC as the player does, 2 blocks south of (x, z), and saves the change from the editor. */
    private LorvifenNpcEntity npc(String name, double x, double z, Consumer<NpcSettings> change) throws InterruptedException {
        LorvifenNpcEntity npc = NpcModesTest.create(host, name, x, z);
        made.add(npc);
        NpcModesTest.save(host, npc, change);
        return npc;
    }

    /** An entry of the day cycle from start to end at (x, 0, z). */
    private static NpcDayCycle.Entry entry(NpcDayCycle.Activity activity, int start, int end, int x, int z) {
        var entry = new NpcDayCycle.Entry();
        entry.activity = activity; entry.start = start; entry.end = end;
        // located is set so the entry uses its x and z.
        entry.located = true; entry.x = x; entry.z = z;
        return entry;
    }

    /** Sends an editor request for the NPC, again a second later while the server's rate window refuses it; returns what the host printed. */
    private String request(LorvifenNpcEntity npc, String action, long revision, String data) throws InterruptedException {
        String printed;
        do {
            NpcNetwork.sendToServer(new NpcNetwork.Request(action, npc.getId(), npc.getUUID(), revision, data));
            printed = host.run("");
        } while (printed.contains("info=rate") && sleep());
        return printed;
    }

    /** Saves the global settings as the global screen does, with the core in hand. */
    private void global(NpcGlobalSettings next) throws InterruptedException {
        // The held item is put back after sending, so the test's own hand is left as it was.
        ItemStack held = host.player.getMainHandItem();
        host.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(LorvifenNpc.CORE));
        String printed;
        do {
            // The current stored revision is sent each time, so the save is not refused as
            // conflict.
            NpcGlobalClient.send("config", NpcGlobalStore.get(host.server).revision, next.toJson());
            printed = host.run("");
        } while (printed.contains("info=rate") && sleep());
        host.player.setItemSlot(EquipmentSlot.MAINHAND, held);
        assertTrue(printed.contains("info=saved"), printed);
    }

    private static boolean sleep() throws InterruptedException { Thread.sleep(1000); return true; }

    /** Adds an entity of the type (registered under the vanilla name when the host has none yet) at (x, 0, z). */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T spawn(String name, EntityType.EntityFactory<T> factory, double x, double z) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // Reuses the type already registered under the vanilla name; otherwise it registers a
        // 0.9-block MISC type built from the factory.
        EntityType<T> type = BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.getValue(id)
                : BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.of(factory, MobCategory.MISC).sized(0.9F, 0.9F)
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        T entity = type.create(host.level, EntitySpawnReason.COMMAND);
        entity.snapTo(x, 0, z, 0, 0);
        host.level.addFreshEntity(entity);
        // Listed so that cleanUp discards it.
        others.add(entity);
        return entity;
    }

    /** Places a bed with its foot at the position and its head one block south; returns the head. */
    private BlockPos bed(BlockPos foot) {
        BlockPos head = foot.relative(Direction.SOUTH);
        // Both halves face south; with the foot at the given position, the head sits one block
        // further toward +z.
        var bed = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH);
        host.level.setBlock(foot, bed.setValue(BedBlock.PART, BedPart.FOOT), 3);
        host.level.setBlock(head, bed.setValue(BedBlock.PART, BedPart.HEAD), 3);
        placed.add(foot); placed.add(head);
        return head;
    }

    @Test
    void npcKeepsItsDayAndSleepsInTheBedThePlayerBoundAtNight() throws Exception {
        // A foot at (13, 0, -10) puts the head at (13, 0, -9).
        BlockPos foot = new BlockPos(13, 0, -10), head = bed(foot);
        LorvifenNpcEntity npc = npc("Nell", s -> {
            s.dayCycle.enabled = true;
            // Waiting runs from 0 to 12000 at (9, -14), and sleeping from 12000 to 0, which wraps
            // to the next dawn.
            s.dayCycle.entries.add(entry(NpcDayCycle.Activity.WAIT, 0, 12000, 9, -14));
            s.dayCycle.entries.add(entry(NpcDayCycle.Activity.SLEEP, 12000, 0, 0, 0));
        });

        // The editor's "assign bed" sends the draft with the house; the player then sneaks and uses the bed's foot.
        JsonObject draft = JsonParser.parseString(npc.settings().toJson()).getAsJsonObject();
        // The draft names the NPC's first house, which the bed is bound to.
        draft.addProperty("houseId", npc.settings().houses.getFirst().id);
        assertTrue(request(npc, "bind_bed", npc.revision(), draft.toString()).contains("action=bind_bed"));
        host.player.setShiftKeyDown(true);
        // The foot's position is packed into one long by asLong; the bound bed is then stored as
        // the head, even though the foot was selected.
        assertTrue(request(npc, "select_bed", 0, Long.toString(foot.asLong())).contains("action=bed_bound"));
        assertEquals(head, npc.residenceBed());

        host.level.setDayTime(1000);
        // At day time 1000, inside the wait entry, 200 ticks give the NPC time to walk to (9,
        // -14).
        host.run("tick 200");
        assertEquals(new BlockPos(9, 0, -14), npc.blockPosition());
        assertEquals("wait", npc.activity());
        assertFalse(npc.isSleeping());

        // 13000 falls inside the sleep entry.
        host.level.setDayTime(13000);
        host.run("tick 200");
        assertTrue(npc.isSleeping());
        assertEquals(head, npc.getSleepingPos().orElseThrow());

        // In the morning it gets up beside the bed and goes back to its waiting place.
        host.level.setDayTime(24000);
        host.run("tick 1");
        assertFalse(npc.isSleeping());
        // Within about 1.45 blocks (squared 2.1) of the bottom centre of the head.
        assertTrue(npc.distanceToSqr(Vec3.atBottomCenterOf(head)) <= 2.1, "woke at " + npc.position());
        host.run("tick 200");
        assertEquals(new BlockPos(9, 0, -14), npc.blockPosition());
    }

    @Test
    void npcFightsBackAtAMobThatHurtsIt() throws Exception {
        LorvifenNpcEntity npc = npc("Rhea", s -> s.aggression = NpcSettings.Aggression.RETALIATE);
        Pig pig = spawn("pig", Pig::new, npc.getX() + 2, npc.getZ());
        // doHurtTarget returns true when the hit landed, so the NPC really took damage from the
        // pig.
        assertTrue(pig.doHurtTarget(host.level, npc));
        assertTrue(npc.getHealth() < npc.getMaxHealth());
        host.run("tick 40");
        assertSame(pig, npc.getTarget());
        assertTrue(pig.getHealth() < pig.getMaxHealth(), "pig health " + pig.getHealth());
    }

    @Test
    void killingAFactionNpcCostsThePlayerItsFavourAndTheFactionTurnsOnThePlayer() throws Exception {
        // Two copies: before is restored in finally, and next receives the test's faction.
        NpcGlobalSettings before = NpcGlobalStore.get(host.server).copy(), next = before.copy();
        next.factions.put("lifeguards", new LinkedHashMap<>());
        var score = new NpcRelationScore();
        // A penalty of 100 takes the score to -100 after one kill, past the hostile value of -50,
        // and the guard in the same group turns hostile.
        score.hostile = -50; score.deathPenaltyEnabled = true; score.deathPenalty = 100;
        next.playerRelations.put("lifeguards", score);
        global(next);
        try {
            LorvifenNpcEntity victim = npc("Vic", s -> s.relations.group = "lifeguards");
            LorvifenNpcEntity guard = npc("Gwen", 13.5, -12.5, s -> { s.relations.group = "lifeguards"; s.mode = NpcSettings.Mode.GUARD; });
            assertEquals(NpcRelations.Attitude.NEUTRAL, guard.relationTo(host.player));
            // A player-attack source credits the kill to the host player.
            victim.hurtServer(host.level, new DamageSource(DamageTypes.PLAYER_ATTACK, host.player), 100);
            assertFalse(victim.isAlive());
            assertEquals(-100, NpcWorldData.score(host.server, host.player.getUUID(), "lifeguards"));
            assertEquals(NpcRelations.Attitude.HOSTILE, guard.relationTo(host.player));
            // The guard leaves a creative player alone, and attacks one in survival.
            host.run("tick 40");
            assertNull(guard.getTarget());
            host.player.creative = false;
            host.run("tick 40");
            assertSame(host.player, guard.getTarget());
            assertTrue(host.player.getHealth() < host.player.getMaxHealth());
        } finally {
            // Resets creative mode and health before restoring the globals, so the player is left
            // as found even when an assertion fails midway.
            host.player.creative = true;
            host.player.setHealth(host.player.getMaxHealth());
            global(before);
        }
    }

    /** The stacks dropped within 2 blocks of the position, taken out of the level. */
    private List<ItemStack> drops(Vec3 at) {
        // A box reaching 2 blocks out from the spot on every side.
        List<ItemEntity> items = host.level.getEntitiesOfClass(ItemEntity.class, new AABB(at, at).inflate(2));
        // The items are discarded as they are read, so later drops near the same place are not
        // counted twice.
        items.forEach(Entity::discard);
        return items.stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void deadNpcDropsItsItemsAndComesBackHomeAfterTheDelay() throws Exception {
        LorvifenNpcEntity npc = npc("Dru", s -> {
            var wheat = new NpcDeathDrops.Rule();
            // One rule drops 2 wheat by naming the item; the other draws from inventory slot 0.
            wheat.item = "minecraft:wheat"; wheat.count = 2;
            var carried = new NpcDeathDrops.Rule();
            carried.source = NpcDeathDrops.Source.INVENTORY; carried.slot = 0;
            s.deathDrops.rules.addAll(List.of(wheat, carried));
            s.respawn.delaySeconds = 2; s.respawn.location = NpcRespawnSettings.Location.HOME;
        });
        // Three coal in slot 0; the inventory rule drops 1 and leaves 2, as the checks below show.
        npc.inventory().setItem(0, new ItemStack(Items.COAL, 3));
        BlockPos home = npc.getHomePosition();
        // Moved away from home so the respawn position shows it came back home.
        npc.snapTo(13.5, 0, -8.5, 0, 0);
        npc.hurtServer(host.level, new DamageSource(DamageTypes.PLAYER_ATTACK, host.player), 100);

        List<ItemStack> dropped = drops(npc.position());
        assertEquals(2, dropped.size());
        assertTrue(dropped.stream().anyMatch(stack -> stack.is(Items.WHEAT) && stack.getCount() == 2));
        assertTrue(dropped.stream().anyMatch(stack -> stack.is(Items.COAL) && stack.getCount() == 1));
        assertEquals(2, npc.inventory().getItem(0).getCount());

        // The body waits where it fell for the 2 seconds, then the NPC stands at home with full health.
        host.run("tick 30");
        // After 30 ticks (1.5 seconds at 20 ticks a second), the 2-second delay has not yet
        // passed.
        assertTrue(npc.awaitingRespawn());
        assertFalse(npc.isRemoved());
        // Another 40 ticks take the wait past 2 seconds.
        host.run("tick 40");
        assertTrue(npc.isAlive());
        assertEquals(npc.getMaxHealth(), npc.getHealth());
        assertEquals(home, npc.blockPosition());
    }

    @Test
    void npcBoardsAMinecartForItsRideAndGetsOffWhenTheRideEnds() throws Exception {
        // The cart at (13.5, -7.5) is about 1.6 blocks from the ride point (12, -8), inside the
        // radius of 4.
        Minecart cart = spawn("minecart", Minecart::new, 13.5, -7.5);
        LorvifenNpcEntity npc = npc("Rory", s -> {
            var ride = entry(NpcDayCycle.Activity.RIDE, 0, 12000, 12, -8);
            ride.ride.radius = 4;
            s.dayCycle.enabled = true; s.dayCycle.entries.add(ride);
        });
        host.level.setDayTime(1000);
        host.run("tick 100");
        assertSame(cart, npc.getVehicle());
        assertEquals("ride.mounted", npc.ride().status());

        // 12000 is where the ride entry ends.
        host.level.setDayTime(12000);
        host.run("tick 20");
        assertFalse(npc.isPassenger());
        assertTrue(cart.getPassengers().isEmpty());
        assertEquals("ride.idle", npc.ride().status());
    }

    @Test
    void aMusicEntryIsBlockedAndTheNpcStaysWhereItIs() throws Exception {
        LorvifenNpcEntity npc = npc("Mel", s -> {
            var music = entry(NpcDayCycle.Activity.PLAY_MUSIC, 0, 12000, 14, -14);
            music.music.melody = "immersive_melodies:lullaby";
            s.dayCycle.enabled = true; s.dayCycle.entries.add(music);
        });
        BlockPos start = npc.blockPosition();
        host.level.setDayTime(1000);
        host.run("tick 200");
        // The entry is the NPC's current one, and the schedule goal stops there without playing.
        assertEquals(NpcDayCycle.Activity.PLAY_MUSIC, npc.dayEntryInternal().activity);
        assertEquals(start, npc.blockPosition());
        assertTrue(npc.getNavigation().isDone());
        // A music state of 0 and an empty activity show nothing is playing.
        assertEquals(0, npc.musicState());
        assertEquals("", npc.activity());
    }

    @Test
    void dayCyclePicksTheEntryOfTheHourAndItsActionsByDayAndRefusesOverlaps() {
        var cycle = new NpcDayCycle();
        // The night from 18000 to 6000 wraps past midnight; the day from 6000 to 18000 holds two
        // actions taken in turn.
        var night = entry(NpcDayCycle.Activity.SLEEP, 18000, 6000, 0, 0);
        var day = entry(NpcDayCycle.Activity.WORK, 6000, 18000, 0, 0);
        var waiting = entry(NpcDayCycle.Activity.WAIT, 0, 1, 0, 0);
        var wandering = entry(NpcDayCycle.Activity.WANDER, 0, 1, 0, 0);
        day.selection = NpcDayCycle.Selection.SEQUENTIAL; day.actions.addAll(List.of(waiting, wandering));
        cycle.entries.addAll(List.of(night, day));
        // A disabled cycle picks nothing.
        assertNull(cycle.at(7000));
        cycle.enabled = true;
        // The two entries tile the day without overlap, so validation passes.
        cycle.validate();
        // The night wraps past midnight and keeps its count there.
        assertSame(night, cycle.at(23000));
        // 24000 + 5999 is 5999 on the next day, still before 6000.
        assertSame(night, cycle.at(24000 + 5999));
        // 20000 and 27000 (3000 on the next day) fall in the same night, so both give the same
        // occurrence.
        assertEquals(cycle.occurrence(20000, night), cycle.occurrence(27000, night));
        // Sequential actions take turns day by day; an action counts its days from its entry's start.
        assertSame(waiting, cycle.at(7000));
        assertSame(wandering, cycle.at(24000 + 7000));
        assertSame(waiting, cycle.at(48000 + 7000));
        // On the second day the action is wandering, and its count is 1, measured from the day
        // entry's start.
        assertEquals(1, cycle.occurrence(24000 + 7000, wandering));
        // A random pick holds for the whole window; chances under 100 may pick nothing.
        day.selection = NpcDayCycle.Selection.RANDOM;
        waiting.chance = 50.0; wandering.chance = 50.0;
        // For a given seed, the pick at the window's first tick, 6000, is the same as at its last,
        // 17999.
        for (long seed = 0; seed < 20; seed++) assertSame(cycle.at(6000, seed), cycle.at(17999, seed));
        waiting.chance = 0.0; wandering.chance = 0.0;
        // With both chances at 0, seed 3 picks no action.
        assertNull(cycle.at(7000, 3));
        // Actions defined and left empty mean nothing to do.
        day.actions.clear(); day.actionsDefined = true;
        assertNull(cycle.at(7000));

        // 17000 to 19000 overlaps both the end of the day and the start of the night.
        cycle.entries.add(entry(NpcDayCycle.Activity.WAIT, 17000, 19000, 0, 0));
        assertEquals("cycle_overlap", assertThrows(IllegalArgumentException.class, cycle::validate).getMessage());
        // An entry whose start equals its end is invalid.
        assertEquals("cycle", assertThrows(IllegalArgumentException.class, entry(NpcDayCycle.Activity.WAIT, 5, 5, 0, 0)::validate).getMessage());
    }

    @Test
    void scoreJournalReplaysWholeFramesDropsATornTailAndRefusesABadChecksum(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("scores.journal");
        var journal = new NpcScoreJournal(file);
        journal.append(NpcScoreJournal.encode("{\"a\":1}"));
        journal.append(NpcScoreJournal.encode("{\"b\":2}"));
        // The size with two whole frames, to compare with after replay trims the fragment.
        long whole = Files.size(file);
        // A crash in the middle of a third frame leaves a fragment behind.
        Files.write(file, new byte[] {0, 0, 0, 9, 1, 2}, StandardOpenOption.APPEND);
        List<String> seen = new ArrayList<>();
        journal = new NpcScoreJournal(file);
        // Replay on a new journal yields only the two whole frames and cuts the file back to their
        // size.
        journal.replay(seen::add);
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), seen);
        assertEquals(whole, journal.size());
        // The next frame overwrites the fragment.
        journal.append(NpcScoreJournal.encode("{\"c\":3}"));
        seen.clear();
        new NpcScoreJournal(file).replay(seen::add);
        assertEquals(3, seen.size());
        assertEquals("{\"c\":3}", seen.getLast());

        byte[] bytes = Files.readAllBytes(file);
        // Flipping one stored bit makes a checksum fail, and replay throws rather than skipping
        // the frame.
        bytes[9] ^= 1;
        Files.write(file, bytes);
        assertEquals("score_journal_checksum", assertThrows(IOException.class, () -> new NpcScoreJournal(file).replay(seen::add)).getMessage());
        // checkpoint empties the file, even after a failed replay.
        journal.checkpoint();
        assertEquals(0, Files.size(file));
        // Encoding the empty string is refused with an IOException.
        assertThrows(IOException.class, () -> NpcScoreJournal.encode(""));
    }

    @Test
    void sleepNeedsItsHoursAndAFreeBedAndEndsWhenTheBedGoesOrTheNpcIsHit() throws Exception {
        LorvifenNpcEntity npc = npc("Sid", s -> { s.sleepEnabled = true; s.aggression = NpcSettings.Aggression.RETALIATE; });
        BlockPos head = bed(new BlockPos(13, 0, -10));
        // Binds the first house and the bed head directly, without the editor requests.
        npc.bindResidence(npc.settings().houses.getFirst().id, head);
        host.level.setDayTime(1000);
        // At 1000, by day, the NPC stays awake.
        host.run("tick 100");
        assertFalse(npc.isSleeping());
        // At night a bed someone else lies in is no bed for it.
        host.level.setDayTime(13000);
        // Marks the head occupied, as if someone lay in it.
        host.level.setBlock(head, host.level.getBlockState(head).setValue(BedBlock.OCCUPIED, true), 3);
        host.run("tick 100");
        assertFalse(npc.isSleeping());
        host.level.setBlock(head, host.level.getBlockState(head).setValue(BedBlock.OCCUPIED, false), 3);
        host.run("tick 100");
        assertTrue(npc.isSleeping());

        var bed = host.level.getBlockState(head);
        // Removing the bed wakes the NPC within one tick; putting the same block back lets it
        // sleep again.
        host.level.setBlock(head, Blocks.AIR.defaultBlockState(), 3);
        host.run("tick 1");
        assertFalse(npc.isSleeping());
        host.level.setBlock(head, bed, 3);
        host.run("tick 100");
        assertTrue(npc.isSleeping());

        Pig pig = spawn("pig", Pig::new, npc.getX() + 1, npc.getZ());
        // The pig's hit wakes it within 12 ticks, and with RETALIATE it targets the pig.
        pig.doHurtTarget(host.level, npc);
        host.run("tick 12");
        assertFalse(npc.isSleeping());
        assertSame(pig, npc.getTarget());
    }

    @Test
    void npcFightsBackOnlyWhenItsSettingsLetItAndNeverAtFriendsOrCreativePlayers() throws Exception {
        // Pax never fights, Fay turns retaliation off, Fritz counts the pig as a friend, Una
        // refuses player damage, and Hal is hit by the creative host player.
        LorvifenNpcEntity passive = npc("Pax", s -> s.aggression = NpcSettings.Aggression.PASSIVE);
        LorvifenNpcEntity forgiving = npc("Fay", 8.5, -12.5, s -> { s.aggression = NpcSettings.Aggression.RETALIATE; s.retaliate = false; });
        Pig pig = spawn("pig", Pig::new, 10.5, -8.5);
        LorvifenNpcEntity friend = npc("Fritz", 12.5, -12.5, s -> {
            s.aggression = NpcSettings.Aggression.RETALIATE;
            var rule = new NpcRelations.Rule();
            rule.scope = NpcRelations.Scope.INDIVIDUAL; rule.target = pig.getUUID().toString(); rule.attitude = NpcRelations.Attitude.FRIENDLY;
            s.relations.rules.add(rule);
        });
        LorvifenNpcEntity untouchable = npc("Una", 14.5, -12.5, s -> { s.aggression = NpcSettings.Aggression.RETALIATE; s.allowPlayerDamage = false; });
        for (LorvifenNpcEntity npc : List.of(passive, forgiving, friend)) assertTrue(pig.doHurtTarget(host.level, npc));
        // A player attack on Una returns false and leaves her health full, while generic damage
        // still lands.
        assertFalse(untouchable.hurtServer(host.level, new DamageSource(DamageTypes.PLAYER_ATTACK, host.player), 5));
        assertEquals(untouchable.getMaxHealth(), untouchable.getHealth());
        assertTrue(untouchable.hurtServer(host.level, untouchable.damageSources().generic(), 5));
        var hit = npc("Hal", 12.5, -6.5, s -> s.aggression = NpcSettings.Aggression.RETALIATE);
        assertTrue(hit.hurtServer(host.level, new DamageSource(DamageTypes.PLAYER_ATTACK, host.player), 5));
        host.run("tick 40");
        for (LorvifenNpcEntity npc : List.of(passive, forgiving, friend, untouchable, hit)) assertNull(npc.getTarget(), npc.settings().name);
        // No NPC struck back, so the pig keeps full health.
        assertEquals(pig.getMaxHealth(), pig.getHealth());

        // Same non-blank groups are friends, blank ones are not; an NPC's own rule comes before its group.
        NpcRelations relations = passive.settings().relations;
        // Both groups are blank, so the attitude is neutral.
        assertEquals(NpcRelations.Attitude.NEUTRAL, relations.toward(passive, forgiving));
        // passive's group is set in memory and forgiving's is saved through the editor, so both
        // end up in group band.
        relations.group = "band";
        NpcModesTest.save(host, forgiving, s -> s.relations.group = "band");
        assertEquals(NpcRelations.Attitude.FRIENDLY, relations.toward(passive, forgiving));
        var rule = new NpcRelations.Rule();
        rule.scope = NpcRelations.Scope.INDIVIDUAL; rule.target = forgiving.getUUID().toString(); rule.attitude = NpcRelations.Attitude.HOSTILE;
        relations.rules.add(rule);
        assertEquals(NpcRelations.Attitude.HOSTILE, relations.toward(passive, forgiving));
    }

    @Test
    void deathPenaltyCountsOnlyPlayerKillsOfFactionNpcsAndFollowsEachNpcsOverride() throws Exception {
        NpcGlobalSettings before = NpcGlobalStore.get(host.server).copy(), next = before.copy();
        next.factions.put("wardens", new LinkedHashMap<>());
        var score = new NpcRelationScore();
        // No hostile value is set here; only the penalty of 100 is at stake.
        score.deathPenaltyEnabled = true; score.deathPenalty = 100;
        next.playerRelations.put("wardens", score);
        global(next);
        try {
            var player = new DamageSource(DamageTypes.PLAYER_ATTACK, host.player);
            // DISABLED: a player kill costs nothing, so no score is recorded.
            npc("Dot", 8.5, -12.5, s -> { s.relations.group = "wardens"; s.relations.deathPenaltyMode = NpcRelationScorePolicy.PenaltyMode.DISABLED; })
                    .hurtServer(host.level, player, 100);
            assertNull(NpcWorldData.score(host.server, host.player.getUUID(), "wardens"));
            // CUSTOM uses 30 in place of the faction's 100, so the score becomes -30.
            npc("Cus", 10.5, -12.5, s -> { s.relations.group = "wardens"; s.relations.deathPenaltyMode = NpcRelationScorePolicy.PenaltyMode.CUSTOM; s.relations.deathPenalty = 30; })
                    .hurtServer(host.level, player, 100);
            assertEquals(-30, NpcWorldData.score(host.server, host.player.getUUID(), "wardens"));
            LorvifenNpcEntity inheriting = npc("Ina", 12.5, -12.5, s -> s.relations.group = "wardens");
            // Killed by generic damage rather than by a player, so the score stays at -30 even
            // though the NPC inherits the faction penalty.
            inheriting.hurtServer(host.level, inheriting.damageSources().generic(), 100);
            assertFalse(inheriting.isAlive());
            assertEquals(-30, NpcWorldData.score(host.server, host.player.getUUID(), "wardens"));
            // strangers is not a faction in the global settings, so no score is recorded.
            npc("Ona", 14.5, -12.5, s -> s.relations.group = "strangers").hurtServer(host.level, player, 100);
            assertNull(NpcWorldData.score(host.server, host.player.getUUID(), "strangers"));
        } finally {
            global(before);
        }
    }

    @Test
    void respawnWaitsForItsTimeOfDayAndPlaceAndWithoutItTheBodyGoes() throws Exception {
        var rule = new NpcDeathDrops.Rule();
        // A rule with chance 0 never drops, so the check for no drops holds.
        rule.chance = 0;
        LorvifenNpcEntity gone = npc("Ada", 8.5, -12.5, s -> { s.respawn.enabled = false; s.deathDrops.rules.add(rule); });
        LorvifenNpcEntity dayBorn = npc("Bo", 12.5, -12.5, s -> {
            // Respawns only by day, at the custom point (14, -14), after 1 second.
            s.respawn.delaySeconds = 1; s.respawn.time = NpcRespawnSettings.Time.DAY;
            s.respawn.location = NpcRespawnSettings.Location.CUSTOM; s.respawn.point.x = 14; s.respawn.point.z = -14;
        });
        // Both die at night, at 13000.
        host.level.setDayTime(13000);
        for (LorvifenNpcEntity npc : List.of(gone, dayBorn)) npc.hurtServer(host.level, npc.damageSources().generic(), 100);
        assertTrue(drops(gone.position()).isEmpty());
        // After 60 ticks (3 seconds), Ada's body, with respawn off, is gone; Bo's delay has passed
        // but it is night, so Bo stays dead.
        host.run("tick 60");
        assertTrue(gone.isRemoved());
        assertFalse(dayBorn.isAlive());
        host.level.setDayTime(1000);
        host.run("tick 20");
        assertTrue(dayBorn.isAlive());
        assertEquals(new BlockPos(14, 0, -14), dayBorn.blockPosition());

        // An inventory slot drains under one rule only, and a chance is a probability.
        var drops = new NpcDeathDrops();
        // Two inventory rules left on the same slot clash; moving the second to slot 1 makes the
        // set valid.
        for (int i = 0; i < 2; i++) { var slot = new NpcDeathDrops.Rule(); slot.source = NpcDeathDrops.Source.INVENTORY; drops.rules.add(slot); }
        assertEquals("drop_rule", assertThrows(IllegalArgumentException.class, drops::validate).getMessage());
        drops.rules.getLast().slot = 1;
        drops.validate();
        // 1.5 lies outside the range of a probability and is refused.
        drops.rules.getLast().chance = 1.5;
        assertThrows(IllegalArgumentException.class, drops::validate);
    }

    @Test
    void rideSearchesOnlyUntilItsTimeoutAndCanKeepItsSeatAfterwards() throws Exception {
        LorvifenNpcEntity late = npc("Tim", 8.5, -12.5, s -> {
            var ride = entry(NpcDayCycle.Activity.RIDE, 0, 12000, 8, -10);
            // Radius 3 around (8, -10) and a search timeout of 20 ticks.
            ride.ride.radius = 3; ride.ride.timeout = 20;
            s.dayCycle.enabled = true; s.dayCycle.entries.add(ride);
        });
        LorvifenNpcEntity staying = npc("Sol", 13.5, -12.5, s -> {
            var ride = entry(NpcDayCycle.Activity.RIDE, 0, 12000, 13, -10);
            ride.ride.radius = 3; ride.ride.dismountAtEnd = false;
            s.dayCycle.enabled = true; s.dayCycle.entries.add(ride);
        });
        // The cart at (14.5, -8.5) is about 2.1 blocks from Sol's point (13, -10) but about 6.7
        // from Tim's (8, -10), so only Sol can reach it.
        Minecart cart = spawn("minecart", Minecart::new, 14.5, -8.5);
        host.level.setDayTime(1000);
        host.run("tick 5");
        assertEquals("ride.searching", late.ride().status());
        // Thirty ticks in all have passed, beyond the 20-tick timeout.
        host.run("tick 25");
        assertEquals("ride.timeout", late.ride().status());
        // This cart is about 1.6 blocks from Tim's point, inside the radius, yet Tim ignores it
        // once timed out.
        Minecart second = spawn("minecart", Minecart::new, 8.5, -8.5);
        host.run("tick 60");
        assertFalse(late.isPassenger());
        assertTrue(second.getPassengers().isEmpty());

        assertSame(cart, staying.getVehicle());
        host.level.setDayTime(12000);
        // With dismountAtEnd false, Sol keeps the seat after 12000.
        host.run("tick 20");
        assertSame(cart, staying.getVehicle());
        assertEquals("ride.mounted", staying.ride().status());

        var settings = new NpcRideSettings();
        // An upper-case UUID string is refused as a ride target.
        settings.target = cart.getUUID().toString().toUpperCase();
        assertEquals("ride_target", assertThrows(IllegalArgumentException.class, settings::validate).getMessage());
    }

    @Test
    void aBodySavedWhileWaitingLoadsStillWaitingAndComesBackOnTime() throws Exception {
        LorvifenNpcEntity npc = npc("Laz", s -> s.respawn.delaySeconds = 3);
        npc.hurtServer(host.level, npc.damageSources().generic(), 100);
        // One second (20 ticks) into the 3-second wait.
        host.run("tick 20");
        var tag = new CompoundTag();
        // Saves the waiting body to NBT, discards it and loads the tag into a fresh entity, as a
        // world load would.
        NpcNbt.save(npc, tag);
        npc.discard();
        LorvifenNpcEntity loaded = LorvifenNpc.NPC.create(host.level, EntitySpawnReason.LOAD);
        loaded.load(NpcNbt.input(tag, loaded.registryAccess()));
        made.add(loaded);
        assertTrue(loaded.awaitingRespawn());
        host.level.addFreshEntity(loaded);
        // 20 ticks before saving plus 30 now make 2.5 seconds, still short of 3; the 20 more ticks
        // below reach 3.5, which shows the wait carried over from the save instead of restarting.
        host.run("tick 30");
        assertFalse(loaded.isAlive());
        host.run("tick 20");
        assertTrue(loaded.isAlive());
        assertEquals(npc.getUUID(), loaded.getUUID());
    }
}
