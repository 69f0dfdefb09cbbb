// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP
}
