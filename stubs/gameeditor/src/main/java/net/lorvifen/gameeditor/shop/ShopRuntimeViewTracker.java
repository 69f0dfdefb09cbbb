// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.shop;

import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.minecraft.server.level.ServerPlayer;

public final class ShopRuntimeViewTracker {
    public static void releaseAll(ServerPlayer player) {
        DialogueRuntimeManager.releaseAll(player);
    }
}
