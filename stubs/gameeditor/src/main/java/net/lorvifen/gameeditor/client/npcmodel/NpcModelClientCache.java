// Stand-in for the game editor mod (outside code, not part of this mod): only what the mod calls.
package net.lorvifen.gameeditor.client.npcmodel;

import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.resources.Identifier;

/** Model and animation resources of the editor's stored assets on the client. */
public final class NpcModelClientCache {
    /** A GeckoLib profile draws once it names a model; the stand-in needs nothing else loaded. */
    public static NpcModelRenderReadiness renderReadiness(NpcModelSettings settings) {
        return settings.usesGeckoLib() && !settings.model.isBlank() ? NpcModelRenderReadiness.READY : NpcModelRenderReadiness.MISSING;
    }

    /** The stand-in uploads no stored assets, so the fallback resource is used. */
    public static Identifier modelResource(String model, Identifier fallback) {
        return fallback;
    }

    public static Identifier animationResource(String animation, Identifier fallback) {
        return fallback;
    }
}
