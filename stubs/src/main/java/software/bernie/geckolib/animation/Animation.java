// Stand-in for GeckoLib's Animation; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

/**
 * One clip of an animation json: its name, its length in ticks (animation_length seconds x 20)
 * and the loop mode the json gives it. Keyframes are not kept.
 */
public record Animation(String name, double length, LoopType loopType) {

    /** How a clip behaves when it reaches its end. DEFAULT means: as the animation json says. */
    public enum LoopType {
        DEFAULT,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME,
        LOOP
    }
}
