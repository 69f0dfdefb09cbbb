/*
 * Guards Curios use so the mod runs without Curios installed. Each method checks that the mod is
 * loaded and that NpcOptionalApi reports the needed integration ready, and layout falls back to an
 * empty string otherwise.
 */
package net.lorvifen.npc;

import net.lorvifen.npc.compat.NpcOptionalApi;
import net.neoforged.fml.ModList;

public final class NpcCuriosAccess {
    public static boolean available() { return ModList.get().isLoaded("curios") && NpcOptionalApi.ready("curios.core", "net.lorvifen.npc.NpcCurios"); }
    public static boolean rendering() { return available() && NpcOptionalApi.ready("curios.render", "net.lorvifen.npc.client.NpcCuriosLayer"); }
    public static String layout(LorvifenNpcEntity npc) {
        // An empty string is returned both when Curios is unavailable and, as the given fallback,
        // when NpcOptionalApi.call does not complete the call.
        return available() ? NpcOptionalApi.call("curios.core", () -> NpcCurios.layout(npc), "") : "";
    }
}
