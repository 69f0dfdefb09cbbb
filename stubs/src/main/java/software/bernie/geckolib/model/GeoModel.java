// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.Identifier;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;

/** Names a model's geometry, texture and animation files and poses its bones each frame. */
public abstract class GeoModel<T extends GeoEntity> {
    /**
     * Has no bones unless they are put in directly; GeckoLib fills it from the loaded model.
     */
    private final AnimationProcessor processor = new AnimationProcessor();

    public abstract Identifier getModelResource(T animatable);
    public abstract Identifier getTextureResource(T animatable);
    public abstract Identifier getAnimationResource(T animatable);
    public AnimationProcessor getAnimationProcessor() { return processor; }
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) { }
}
