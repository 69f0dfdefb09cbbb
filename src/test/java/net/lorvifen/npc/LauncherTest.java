/*
 * Starts its own host, creates an NPC by command, edits its name through the editor screen that
 * opens, checks that a bad mode command reports an error, and ticks 20 times. The entity id is
 * read from the command output with NpcCommandsTest.opened, and the test closes the screen and
 * discards the NPC at the end.
 */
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
        // Puts the player at a fixed spot and facing before the NPC is created.
        host.player.snapTo(0.5, 0, 0.5, 0, 0);
        String created = host.run("/dnpc create Ann");
        LorvifenNpcEntity ann = (LorvifenNpcEntity) host.level.getEntity(NpcCommandsTest.opened(created));
        assertEquals("Ann", ann.settings().name);
        assertTrue(created.contains("payload to client: Response[action=open"), created);
        assertTrue(created.contains("screen: NpcEditorScreen"), created);
        // No game editor is registered in this JVM, so info reports Standalone.
        assertTrue(host.run("/dnpc info").contains("feedback: " + ann.getUUID() + " / STAND / Standalone"));

        // The name field of the open editor gets typed text; Save sends it to the server.
        host.run("click Name");
        // The two spaces mean the text " Bob" is typed after the existing "Ann", giving "Ann Bob"
        // once saved.
        host.run("type  Bob");
        assertTrue(host.run("click Save").contains("payload to client: Response[action=saved"));
        assertEquals("Ann Bob", ann.settings().name);

        String invalid = host.run("/dnpc mode fly");
        assertTrue(invalid.contains("error: "), invalid);
        // The error shows translated text, not a raw key.
        assertFalse(invalid.contains("lorvifen_npc.error"), invalid);
        int ticks = ann.tickCount;
        host.run("tick 20");
        // tickCount must advance by exactly the 20 ticks run.
        assertEquals(ticks + 20, ann.tickCount);
        host.client.gui.screen().onClose();
        ann.discard();
    }
}
