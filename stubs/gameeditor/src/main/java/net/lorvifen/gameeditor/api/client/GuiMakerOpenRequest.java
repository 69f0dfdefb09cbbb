// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.screens.Screen;

/** What the GUI maker opens: a layout file of a GUI type, returning to the owner screen. */
public record GuiMakerOpenRequest(int entityId, DialogueDocument document, String guiType, String path, Screen owner) {
}
