// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.cache;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import software.bernie.geckolib.loading.object.BakedAnimations;

/** The animation files loaded, by id. */
public class GeckoLibCache {
    /**
     * Starts empty here and is filled only by direct puts; GeckoLib fills it when resources
     * reload.
     */
    private static final Map<Identifier, BakedAnimations> ANIMATIONS = new HashMap<>();

    public static Map<Identifier, BakedAnimations> getBakedAnimations() { return ANIMATIONS; }
}
