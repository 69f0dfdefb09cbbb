// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor;

import net.minecraft.server.level.ServerPlayer;

/** The editor's network: its screens are not part of the stand-in, so nothing is sent. */
public final class LorvifenGameEditorNetwork {
    public static void openLocalEditor() {
    }

    public static void closeRuntimeDialogue(ServerPlayer player) {
    }
}
