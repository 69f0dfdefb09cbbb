// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
