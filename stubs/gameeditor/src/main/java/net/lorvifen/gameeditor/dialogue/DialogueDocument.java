// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.dialogue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A dialogue set as the editor stores it. */
public record DialogueDocument(boolean server, JsonObject json) {
    public static DialogueDocument defaults() {
        return new DialogueDocument(false, new JsonObject());
    }

    public static DialogueDocument fromJson(boolean server, String json) {
        return new DialogueDocument(server, JsonParser.parseString(json).getAsJsonObject());
    }
}
