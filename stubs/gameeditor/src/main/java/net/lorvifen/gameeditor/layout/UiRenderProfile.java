// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.layout;

import com.google.gson.JsonObject;

/** The skin settings of a layout, read from its root object. */
public record UiRenderProfile(JsonObject root) {
    public static UiRenderProfile from(JsonObject root) {
        return new UiRenderProfile(root);
    }
}
