// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One component of a GUI being drawn in the GUI maker's preview. */
public record GuiComponentRenderContext(GuiGraphicsExtractor graphics, JsonObject element, int x, int y,
        int width, int height, UiRenderProfile renderProfile) {
}
