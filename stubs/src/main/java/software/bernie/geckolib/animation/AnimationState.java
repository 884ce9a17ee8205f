// Stand-in for GeckoLib's AnimationState: one frame's state, handed to each controller's handler.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoEntity;

public class AnimationState<T extends GeoEntity> {
    private final float partialTick;
    /**
     * The controller whose handler is running; set by the controller before it calls the handler.
     */
    AnimationController<T> controller;

    public AnimationState(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /**
     * Makes the next animation set on the controller start over, even if it is the current one.
     */
    public void resetCurrentAnimation() {
        controller.forceAnimationReset();
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
