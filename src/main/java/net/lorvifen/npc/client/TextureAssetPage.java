/*
 * Immutable page of texture asset names for one search, carrying offset, limit, total, entries and
 * a loading flag; empty() gives zero total and no entries.
 */
package net.lorvifen.npc.client;

import java.util.List;

public record TextureAssetPage(String search, int offset, int limit, int total, List<String> entries,
                               boolean loading) {
    public static TextureAssetPage empty(String search, int offset, int limit) {
        return new TextureAssetPage(search, offset, limit, 0, List.of(), false);
    }
}
