// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/** Model and animation files under the editor's model folder of the game directory. */
public final class NpcModelAssetStore {
    public static List<String> list() throws IOException {
        Path root = FMLPaths.GAMEDIR.get().resolve("lorvifen_rpg_maker").resolve("models");
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(file -> root.relativize(file).toString().replace('\\', '/'))
                    .filter(path -> isGeometryPath(path) || isAnimationPath(path)).sorted().toList();
        }
    }

    public static boolean isGeometryPath(String path) {
        return safe(path) && path.endsWith(".geo.json");
    }

    public static boolean isAnimationPath(String path) {
        return safe(path) && path.endsWith(".animation.json");
    }

    /** A relative path inside the folder: no absolute path, backslash or parent step. */
    private static boolean safe(String path) {
        return !path.startsWith("/") && !path.contains("\\") && !path.contains(":")
                && !List.of(path.split("/")).contains("..");
    }
}
