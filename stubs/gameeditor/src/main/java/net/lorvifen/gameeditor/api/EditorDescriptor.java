// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

/** An editor listed in the editor's selector. */
public record EditorDescriptor(String id, String titleKey, int sortOrder, boolean entityTarget, String category) {
}
