// Stand-in for GeckoLib's AnimationController: plays the animations its handler picks, frame by frame.
package software.bernie.geckolib.animation;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;

public class AnimationController<T extends GeoEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger("GeckoLib");

    private final String name;
    private final AnimationStateHandler<T> handler;
    /**
     * Set when an animation (re)starts: the next adjustTick takes that tick as the animation's 0.
     */
    protected boolean shouldResetTick;
    private boolean needsAnimationReload;
    private double tickOffset;
    private State animationState = State.STOPPED;
    private RawAnimation currentAnimation;
    private Set<String> availableAnimations = Set.of();

    /**
     * The stand-in blends nothing, so transitionTickTime has no effect: the placeholder art has
     * no keyframes to blend between.
     */
    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public State getAnimationState() {
        return animationState;
    }

    /**
     * The animation's own time for an animatable tick: ticks since the animation started.
     */
    protected double adjustTick(double tick) {
        if (shouldResetTick) {
            tickOffset = tick;
            shouldResetTick = false;
        }
        return Math.max(tick - tickOffset, 0);
    }

    /**
     * One frame: the handler picks the animation from the names the animation file holds, then
     * the animation's time is taken from adjustTick. That time would select keyframes; the
     * placeholder art has none, so the bones keep the pose they had.
     */
    public void process(AnimationState<T> state, Set<String> animations, double tick) {
        availableAnimations = animations;
        state.controller = this;
        if (handler.handle(state) == PlayState.STOP) stop();
        if (animationState == State.RUNNING) adjustTick(tick);
    }

    void forceAnimationReset() {
        needsAnimationReload = true;
    }

    void setAnimation(RawAnimation animation) {
        if (animation == currentAnimation && !needsAnimationReload) return;
        needsAnimationReload = false;
        for (String stage : animation.getAnimationStages()) {
            if (!availableAnimations.contains(stage)) {
                // As GeckoLib does: the controller stops and the pose stays unanimated.
                LOGGER.warn("Unable to find animation: {} for controller {}", stage, name);
                stop();
                return;
            }
        }
        currentAnimation = animation;
        shouldResetTick = true;
        animationState = State.RUNNING;
    }

    private void stop() {
        currentAnimation = null;
        animationState = State.STOPPED;
    }

    public enum State {
        RUNNING,
        STOPPED
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoEntity> {
        PlayState handle(AnimationState<A> state);
    }
}
