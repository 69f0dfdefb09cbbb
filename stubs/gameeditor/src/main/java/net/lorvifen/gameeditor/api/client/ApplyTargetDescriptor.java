// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.api.client;

/** A target of the apply screen: the JSON kind it binds and the server actions that apply and clear it. */
public record ApplyTargetDescriptor(String id, String labelKey, String actionKey, String jsonKind, String actionOwner,
        String applyAction, String clearAction, String bindingStateId, int sortOrder) {
}
