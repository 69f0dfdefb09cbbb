/*
 * Reports whether GeckoLib models can be used: it needs the models capability, a ready check on
 * `apiAvailable`, and a guarded call that falls back to false.
 */
package net.lorvifen.npc.client;

import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;

final class NpcGeckoAccess {
    static boolean available() {
        return DrmCapabilities.models() && NpcOptionalApi.readyMethod(
                "drm.gecko.available", "net.lorvifen.npc.client.NpcGeckoAccess", "apiAvailable")
                && NpcOptionalApi.call("drm.gecko.available", NpcGeckoAccess::apiAvailable, false);
    }

    private static boolean apiAvailable() {
        return GeckoLibCompat.isAvailable();
    }
}
