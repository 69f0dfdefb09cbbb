// Stand-in for GeckoLib (outside code, not part of this mod): only what the mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A sequence of named animations, each played once, looped or held on its last frame. */
public class RawAnimation {
    public final List<String> stages = new ArrayList<>();

    public static RawAnimation begin() { return new RawAnimation(); }
    public RawAnimation thenPlay(String name) { return then("play " + name); }
    public RawAnimation thenLoop(String name) { return then("loop " + name); }
    public RawAnimation thenPlayAndHold(String name) { return then("hold " + name); }

    private RawAnimation then(String stage) {
        stages.add(stage);
        return this;
    }
}
