// Stand-in for NeoForge (outside code, not part of this mod): only what the mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
