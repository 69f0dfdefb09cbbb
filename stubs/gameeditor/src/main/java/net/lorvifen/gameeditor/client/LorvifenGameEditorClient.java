// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client;

/** The editor's client. Its apply screen is not part of the stand-in, so returning to it shows nothing. */
public final class LorvifenGameEditorClient {
    public static void returnToNpcApplyScreen(int entityId) {
    }
}
