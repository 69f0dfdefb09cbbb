// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

/** A baked animation: its name and its length in ticks. */
public record Animation(String name, double length) {
}
