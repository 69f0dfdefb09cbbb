// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api;

/** What an apply target has bound on an entity, for the apply screen. */
public record ApplyBindingState(String targetId, String ownerId, boolean bound, String kind, String path, String label) {
    public static ApplyBindingState none(String targetId, String ownerId) {
        return new ApplyBindingState(targetId, ownerId, false, "", "", "");
    }
}
