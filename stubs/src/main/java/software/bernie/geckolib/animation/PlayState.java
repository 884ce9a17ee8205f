// Stand-in for GeckoLib's PlayState: whether a controller's handler keeps its animation playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
