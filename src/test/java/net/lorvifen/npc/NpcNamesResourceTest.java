/*
 * Checks that loading the name config copies the bundled name pools into the game folder and that
 * a fresh NPC takes its name from them, including when the game root is reached through a symbolic
 * link.
 */
package net.lorvifen.npc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped name pools seed the server's pool files and name new NPCs. */
class NpcNamesResourceTest {
    @Test
    void shippedPoolsSeedTheConfigAndNameNewNpcs(@TempDir Path game) throws Exception {
        FMLPaths.root = game;
        NpcNames.loadConfig();
        assertEquals("민준", Files.readAllLines(NpcFiles.resolve("names/ko_kr.txt")).get(0));
        // The function answers 0 for any input, so the expected name is the first line of the
        // seeded ko_kr pool, reached here by the bare language code.
        assertEquals("민준", NpcNames.fresh("ko", i -> 0).name);
        // A French locale is expected to give a name from a pool other than the Korean one.
        assertEquals("Alice", NpcNames.fresh("fr_fr", i -> 0).name);

        // A game folder reached through a symbolic link, as on many hosts, is seeded the same way.
        FMLPaths.root = Files.createSymbolicLink(game.resolve("linked"), Files.createDirectory(game.resolve("real")));
        NpcNames.loadConfig();
        // The file is looked up under the link's target, so the seeding is checked where it
        // actually landed on disk.
        assertTrue(Files.isRegularFile(game.resolve("real/config/lorvifen_npc_core/names/ko_kr.txt")));
    }
}
