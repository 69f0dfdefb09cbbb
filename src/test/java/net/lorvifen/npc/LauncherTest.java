package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void createsEditsAndTicksAnNpcThroughTheLauncher() throws Exception {
        StandInLauncher host = StandInLauncher.start(null);
        String created = host.run("/dnpc create Ann");
        var npcs = host.level.getEntitiesOfClass(LorvifenNpcEntity.class, host.player.getBoundingBox().inflate(8));
        assertEquals(1, npcs.size());
        LorvifenNpcEntity ann = npcs.getFirst();
        assertEquals("Ann", ann.settings().name);
        assertTrue(created.contains("payload to client: Response[action=open"), created);
        assertTrue(created.contains("screen: NpcEditorScreen"), created);
        assertTrue(host.run("/dnpc info").contains("feedback: " + ann.getUUID() + " / STAND / Standalone"));

        // The name field of the open editor gets typed text; Save sends it to the server.
        host.run("click Name");
        host.run("type  Bob");
        assertTrue(host.run("click Save").contains("payload to client: Response[action=saved"));
        assertEquals("Ann Bob", ann.settings().name);

        String invalid = host.run("/dnpc mode fly");
        assertTrue(invalid.contains("error: "), invalid);
        assertFalse(invalid.contains("lorvifen_npc.error"), invalid);
        int ticks = ann.tickCount;
        host.run("tick 20");
        assertEquals(ticks + 20, ann.tickCount);
    }
}
