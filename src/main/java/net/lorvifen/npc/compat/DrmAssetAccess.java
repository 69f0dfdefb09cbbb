/*
 * Pass-through to the editor's model asset store and server JSON storage. DrmCapabilities probes
 * this class and each method by name and catches LinkageError around its calls.
 */
package net.lorvifen.npc.compat;

import java.io.IOException;
import java.util.List;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.npcmodel.NpcModelAssetStore;

final class DrmAssetAccess {
    static List<String> models() throws IOException {
        return NpcModelAssetStore.list();
    }

    static List<String> sources(String kind) throws IOException {
        return ServerJsonStorage.list(kind);
    }

    static boolean path(String path, boolean animation) {
        return animation ? NpcModelAssetStore.isAnimationPath(path)
                : NpcModelAssetStore.isGeometryPath(path);
    }
}
