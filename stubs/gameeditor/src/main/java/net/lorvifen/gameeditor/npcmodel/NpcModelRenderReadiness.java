// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.npcmodel;

public enum NpcModelRenderReadiness {
    READY, MISSING
}
