// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /** The game folder; the start may point it elsewhere. */
    public static Path root = temp();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return root.resolve(relative);
    }

    /**
     * Unlike NeoForge, the game folder defaults to a new temporary folder.
     */
    private static Path temp() {
        try {
            return Files.createTempDirectory("game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
