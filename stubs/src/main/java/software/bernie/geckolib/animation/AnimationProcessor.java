// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.cache.object.GeoBone;

/** The bones of the loaded model, by name. */
public class AnimationProcessor {
    public final Map<String, GeoBone> bones = new HashMap<>();

    public GeoBone getBone(String name) { return bones.get(name); }
}
