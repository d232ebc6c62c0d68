// Stand-in for GeckoLib's GeoAnimatable; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/** Anything GeckoLib can animate: it registers its controllers and owns an instance cache. */
public interface GeoAnimatable {
    /** Called once per animated instance, when its manager is created. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock (in ticks) for the given object. */
    double getTick(Object object);
}
