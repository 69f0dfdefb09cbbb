/*
 * Round-trips an NPC through NpcNbt. saved writes an entity into an empty CompoundTag, and loaded
 * makes a new NPC with the LOAD reason and feeds it the tag. Each test starts with an NPC named
 * Sal at (-10.5, -12.5), which cleanUp discards before putting the player back at (0.5, 0, 0.5).
 * The tests cover a full round trip, the world directory kept by NpcWorldData, an older tag whose
 * home and bed keys become a house, malformed keys that fall back while their raw value is kept,
 * and a work journal cut off inside a character.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving an NPC as the game saves an entity, and loading the tag into a fresh entity. */
class NpcSaveLoadTest {
    /**
     * Started in the constructor, which JUnit runs for each test method by default.
     */
    private final StandInLauncher host;
    private LorvifenNpcEntity npc;

    NpcSaveLoadTest() throws Exception { host = StandInLauncher.start(null); }

    @BeforeEach
    void createNpc() {
        npc = NpcModesTest.create(host, "Sal", -10.5, -12.5);
    }

    @AfterEach
    void cleanUp() {
        npc.discard();
        // Moves the player back to its starting spot so the next test does not begin where this
        // one left it.
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
    }

    private CompoundTag saved(LorvifenNpcEntity entity) {
        CompoundTag tag = new CompoundTag();
        // The tag starts empty, so it holds only what NpcNbt.save writes.
        NpcNbt.save(entity, tag);
        return tag;
    }

    private LorvifenNpcEntity loaded(CompoundTag tag) {
        // The new entity gets its own UUID when it is created; the round trip passes only if load
        // overwrites it with the saved one.
        LorvifenNpcEntity fresh = LorvifenNpc.NPC.create(host.level, EntitySpawnReason.LOAD);
        // The tag goes through NpcNbt.input with the entity's registry access, which the saved
        // item stacks need to decode.
        fresh.load(NpcNbt.input(tag, fresh.registryAccess()));
        return fresh;
    }

    @Test
    void savedNpcLoadsWithItsSettingsInventoryModeAndWork() throws Exception {
        // Run as the host's player, so follow mode takes that player as the one to follow, which
        // the copy must keep.
        host.run("/dnpc mode follow");
        NpcModesTest.save(host, npc, s -> {
            s.title = "Keeper of keys";
            s.dayCycle.enabled = true;
            var entry = new NpcDayCycle.Entry();
            // Start is left at its default; end 23999 reaches the last tick of the day.
            entry.work = NpcDayCycle.Work.FARM; entry.end = 23999; entry.relativeToNpc = true;
            s.dayCycle.entries.add(entry);
        });
        npc.inventory().setItem(3, new ItemStack(Items.COAL, 5));
        // Working a while records where the NPC-relative work area is anchored.
        host.run("tick 5");
        // The saved work sites are passed as the failure message, so they are printed when the
        // dimension id is missing.
        assertTrue(npc.workSites().save().contains("minecraft:overworld"), npc.workSites().save());

        LorvifenNpcEntity copy = loaded(saved(npc));
        assertEquals(npc.getUUID(), copy.getUUID());
        assertEquals(npc.position(), copy.position());
        // Comparing the JSON of both settings covers every setting at once; the checks after it
        // pin specific values.
        assertEquals(npc.settings().toJson(), copy.settings().toJson());
        assertEquals(NpcSettings.Mode.FOLLOW, copy.settings().mode);
        assertEquals(host.player.getUUID(), copy.followPlayer());
        assertEquals("Keeper of keys", copy.npcTitle());
        assertEquals(NpcDayCycle.Work.FARM, copy.dayEntry().work);
        assertEquals(npc.workSites().save(), copy.workSites().save());
        assertTrue(copy.inventory().getItem(3).is(Items.COAL));
        assertEquals(5, copy.inventory().getItem(3).getCount());
        assertEquals(npc.getHomePosition(), copy.getHomePosition());
        // The revision counter must come back unchanged as well.
        assertEquals(npc.revision(), copy.revision());
    }

    @Test
    void theWorldDirectoryWrittenAtServerStopHoldsTheNpcAndDropsItOnceDeleted() {
        // Lets the world tick so the mod has recorded the NPC in its world directory before it is
        // cleared.
        host.run("tick 20");
        // At server stop the mod writes its world directory and drops it from memory; the next read loads the file.
        NpcWorldData.clear();
        NpcWorldData.Actor actor = NpcWorldData.get(host.server).actors.get(npc.getUUID());
        assertEquals("Sal", actor.name);
        assertEquals(npc.blockPosition(), new BlockPos(actor.x, actor.y, actor.z));
        // After the discard and a second clear, the directory read back from the file must no
        // longer list the NPC.
        npc.discard();
        NpcWorldData.clear();
        assertNull(NpcWorldData.get(host.server).actors.get(npc.getUUID()));
    }

    @Test
    void anOlderTagIsUpgradedOnLoad() {
        // The NPC's own keys stand beside the entity's.
        CompoundTag root = saved(npc);
        // Settings from before houses were kept in them, with the home and bed stored apart.
        var settings = com.google.gson.JsonParser.parseString(NpcWire.unpack(root.getStringOr("LorvifenNpcSettings", ""))).getAsJsonObject();
        settings.remove("houses");
        settings.remove("homeConfigured");
        // The edited settings are written back unpacked, so loading has to accept plain JSON as
        // well.
        root.putString("LorvifenNpcSettings", settings.toString());
        // The home and bed go in as BlockPos.asLong values, beside a separate bed dimension.
        root.putLong("LorvifenNpcHome", new BlockPos(-9, 0, -9).asLong());
        root.putLong("LorvifenNpcBed", new BlockPos(-8, 0, -9).asLong());
        root.putString("LorvifenNpcBedDimension", "minecraft:overworld");
        LorvifenNpcEntity copy = loaded(root);
        // The loader must turn the loose keys into exactly one house with id legacy_home, at the
        // old home, with the bed assigned at the old bed position.
        var house = copy.settings().houses.getFirst();
        assertEquals(1, copy.settings().houses.size());
        assertEquals("legacy_home", house.id);
        assertEquals(new BlockPos(-9, 0, -9), house.position());
        assertTrue(house.bedAssigned);
        assertEquals(new BlockPos(-8, 0, -9), house.bed());
        // The name must survive the upgrade, so the other settings are not reset while the house
        // is built.
        assertEquals("Sal", copy.settings().name);
    }

    @Test
    void malformedPartsFallBackWhileTheOriginalDataIsKept() {
        // The NPC's own keys stand beside the entity's.
        CompoundTag root = saved(npc);
        // Three bad values at once: settings that are not JSON, work cargo stored as the wrong tag
        // type, and a negative respawn due time.
        root.putString("LorvifenNpcSettings", "{not json");
        root.put("LorvifenNpcWorkCargo", IntTag.valueOf(7));
        root.putLong("LorvifenNpcRespawnDue", -50L);
        LorvifenNpcEntity copy = loaded(root);
        // Broken settings fall back to those of a new NpcSettings, shown by its default name.
        assertEquals(new NpcSettings().name, copy.settings().name);
        // The cargo is quarantined rather than dropped, and saving the copy writes the same IntTag
        // back unchanged.
        assertTrue(copy.workCargo().quarantined);
        assertEquals(IntTag.valueOf(7), saved(copy).get("LorvifenNpcWorkCargo"));
        // The negative time is saved as 0; the default of 1 would show if the key were missing
        // altogether.
        assertEquals(0L, saved(copy).getLongOr("LorvifenNpcRespawnDue", 1L));
    }

    @Test
    void aWorkJournalCutInsideACharacterStillOpens(@TempDir Path folder) throws Exception {
        // A crash during a write can cut the last line inside a multi-byte character; that line is dropped.
        Files.write(folder.resolve("work.log"), new byte[] {'{', '"', (byte) 0xC3});
        // try-with-resources closes the store; with the broken last line dropped, no entry
        // remains.
        try (NpcWorkStore store = new NpcWorkStore(folder)) {
            assertEquals(0, store.size());
        }
    }
}
