// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.gameeditor.asset.DrmTextureAssetStore;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The editor's texture catalog, read from the textures stored in the game directory. */
public final class DrmTextureAssetCache {
    public record CatalogPage(int total, List<String> entries, boolean loading) {}

    /** The stand-in uploads no textures, so the fallback is drawn. */
    public static Identifier textureOrFallback(String id, Identifier fallback) {
        return fallback;
    }

    /** The ids containing the search text, case-insensitively, from offset, at most limit. */
    public static CatalogPage catalogPage(String search, int offset, int limit) {
        String query = search.toLowerCase(Locale.ROOT);
        List<String> matches = DrmTextureAssetStore.list(Minecraft.getInstance().gameDirectory.toPath()).stream()
                .filter(id -> id.toLowerCase(Locale.ROOT).contains(query)).toList();
        int from = Math.min(Math.max(0, offset), matches.size());
        return new CatalogPage(matches.size(), matches.subList(from, Math.min(matches.size(), from + Math.max(0, limit))), false);
    }
}
