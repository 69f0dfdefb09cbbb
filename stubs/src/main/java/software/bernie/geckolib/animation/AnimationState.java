// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoEntity;

/** One frame of a controller's work: the controller and the partial tick. */
public class AnimationState<T extends GeoEntity> {
    private final AnimationController<T> controller;
    private final float partialTick;

    public AnimationState(AnimationController<T> controller, float partialTick) {
        this.controller = controller;
        this.partialTick = partialTick;
    }

    public AnimationController<T> getController() { return controller; }
    public float getPartialTick() { return partialTick; }
    public void setAnimation(RawAnimation animation) { controller.setAnimation(animation); }
}
