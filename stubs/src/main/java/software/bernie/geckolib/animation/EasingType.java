// Stand-in for GeckoLib's EasingType; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

/** Easing curves a controller may use for its transitions (the stand-in samples no keyframes, so none is applied). */
public enum EasingType {
    EASE_IN_OUT_SINE
}
