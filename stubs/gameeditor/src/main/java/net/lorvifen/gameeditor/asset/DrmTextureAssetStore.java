// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.asset;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** PNG textures stored under lorvifen_rpg_maker/textures of a game directory, as texture ids. */
public final class DrmTextureAssetStore {
    public static List<String> list(Path gameDirectory) {
        Path root = gameDirectory.resolve("lorvifen_rpg_maker").resolve("textures");
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".png"))
                    .map(file -> "lorvifen_rpg_maker:textures/" + root.relativize(file).toString().replace('\\', '/'))
                    .sorted().toList();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
