// Stand-in for GeckoLib's RawAnimation: the animations to play, by name, in order.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    // Looping and holding differ only past an animation's end, which matters only for keyframes;
    // the stand-in samples none, so both just queue the animation.
    public RawAnimation thenLoop(String animation) {
        stages.add(animation);
        return this;
    }

    public RawAnimation thenPlayAndHold(String animation) {
        stages.add(animation);
        return this;
    }

    List<String> getAnimationStages() {
        return stages;
    }
}
