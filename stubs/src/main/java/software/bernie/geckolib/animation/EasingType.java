// Stand-in for GeckoLib's EasingType; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

/** Easing curves a controller may use for its transitions (0..1 in, 0..1 out). */
public enum EasingType {
    LINEAR {
        @Override
        public double apply(double t) {
            return t;
        }
    },
    EASE_IN_OUT_SINE {
        @Override
        public double apply(double t) {
            return -(Math.cos(Math.PI * t) - 1) / 2;
        }
    };

    public abstract double apply(double t);
}
