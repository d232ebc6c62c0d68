// Stand-in for GeckoLib's PlayState; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

/** What a controller's handler answers each frame: keep playing or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
