// Stand-in for GeckoLib's AnimatableManager; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** The controllers of one animated instance, by name, in registration order. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar(new ArrayList<>(2));
        animatable.registerControllers(registrar);
        Map<String, AnimationController<T>> byName = new LinkedHashMap<>();
        for (AnimationController<?> controller : registrar.controllers())
            byName.put(controller.getName(), (AnimationController<T>) controller);
        this.controllers = Collections.unmodifiableMap(byName);
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return controllers;
    }

    /** Collects the controllers an animatable registers. */
    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... toAdd) {
            for (AnimationController<?> controller : toAdd)
                controllers.add(controller);
            return this;
        }
    }
}
