// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoEntity;

/** Asks its handler each frame which animation to play, at what speed. */
public class AnimationController<T extends GeoEntity> {
    private final T animatable;
    private final String name;
    /**
     * Stored but never called here, and transitionTicks is dropped; GeckoLib calls the handler
     * each frame to choose the animation.
     */
    private final AnimationStateHandler<T> handler;
    private RawAnimation animation;
    private double speed = 1;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.handler = handler;
    }

    public void setAnimationSpeed(double speed) { this.speed = speed; }
    public void forceAnimationReset() { animation = null; }
    void setAnimation(RawAnimation animation) { this.animation = animation; }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoEntity> {
        PlayState handle(AnimationState<A> state);
    }
}
