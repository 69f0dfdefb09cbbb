// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

/** A condition kind that dialogue branches can test. */
public record DialogueConditionType(String id, String labelKey, String helpKey, int sortOrder) {
}
