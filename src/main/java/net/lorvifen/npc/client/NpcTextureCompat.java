/*
 * Routes every call into the optional DRM texture store and cache through a two-step guard. Each
 * public method first checks available() for its feature, then runs the matching private api*
 * method through NpcOptionalApi.call with a default value. When DRM is absent, the default is
 * false, an empty list, an empty finished page, or the caller's fallback identifier.
 * NpcTextureCatalog uses local() for the local-server index and page() for the remote server
 * folder.
 */
package net.lorvifen.npc.client;

import java.nio.file.Path;
import java.util.List;

import net.lorvifen.gameeditor.asset.DrmTextureAssetStore;
import net.lorvifen.gameeditor.client.DrmTextureAssetCache;
import net.lorvifen.npc.LorvifenNpc;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.minecraft.resources.Identifier;

/**
 * Keeps the NPC GUI's optional DRM integration behind a readiness probe of
 * each API method, falling back to defaults when it is unavailable.
 */
final class NpcTextureCompat {
    /**
     * Unknown names report false, and nothing is probed while LorvifenNpc.drm() is false.
     */
    static boolean available(String name) {
        // The strings name this class and its private api methods, so renaming one of those
        // methods must be mirrored here.
        return LorvifenNpc.drm() && switch (name) {
            case "Retired" -> ready("drm.texture.Retired", "apiRetired");
            case "Local" -> ready("drm.texture.Local", "apiLocal");
            case "Page" -> ready("drm.texture.Page", "apiPage");
            case "Texture" -> ready("drm.texture.Texture", "apiTexture");
            default -> false;
        };
    }

    private static boolean ready(String feature, String method) {
        return NpcOptionalApi.readyMethod(feature,
                "net.lorvifen.npc.client.NpcTextureCompat", method);
    }

    static boolean retired(String id) {
        return available("Retired") && NpcOptionalApi.call("drm.texture.Retired",
                () -> apiRetired(id), false);
    }

    static List<String> local(Path root) {
        return available("Local") ? NpcOptionalApi.call("drm.texture.Local",
                () -> apiLocal(root), List.of()) : List.of();
    }

    /**
     * The default page has loading set to false, so RemoteCatalog treats it as a finished empty
     * result and stops requesting.
     */
    static TextureAssetPage page(String search, int offset, int limit) {
        return available("Page") ? NpcOptionalApi.call("drm.texture.Page",
                () -> apiPage(search, offset, limit),
                new TextureAssetPage(search, offset, limit, 0, List.of(), false))
                : new TextureAssetPage(search, offset, limit, 0, List.of(), false);
    }

    static Identifier texture(String id, Identifier fallback) {
        return available("Texture") ? NpcOptionalApi.call("drm.texture.Texture",
                () -> apiTexture(id, fallback), fallback) : fallback;
    }

    private static boolean apiRetired(String id) {
        return false;
    }

    /**
     * Receives the game directory from warm(), and its entries are merged into the local snapshot.
     */
    private static List<String> apiLocal(Path root) {
        return DrmTextureAssetStore.list(root);
    }

    private static Identifier apiTexture(String id, Identifier fallback) {
        return DrmTextureAssetCache.textureOrFallback(id, fallback);
    }

    /**
     * A null cache page becomes an empty page with loading set to true, so RemoteCatalog keeps
     * polling instead of marking itself complete.
     */
    private static TextureAssetPage apiPage(String search, int offset, int limit) {
        DrmTextureAssetCache.CatalogPage page =
                DrmTextureAssetCache.catalogPage(search, offset, limit);
        return page == null ? new TextureAssetPage(search, offset, limit, 0, List.of(), true)
                : new TextureAssetPage(search, offset, limit, page.total(),
                page.entries(), page.loading());
    }
}
