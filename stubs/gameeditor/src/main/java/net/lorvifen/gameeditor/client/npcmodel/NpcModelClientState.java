// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client.npcmodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Model signatures received per entity, and the animation command each one plays. */
public final class NpcModelClientState {
    /** An animation command sent by the editor: the provider's clip, played as told. */
    public record Signal(String provider, String clip, String playback, double speed, long sequence) {}

    private static final Map<Integer, String> SIGNATURES = new ConcurrentHashMap<>();

    public static void receive(int entityId, String signature) {
        SIGNATURES.put(entityId, signature);
    }

    /** The stand-in's editor sends no animation commands. */
    public static Signal animation(int entityId, int tick) {
        return null;
    }
}
