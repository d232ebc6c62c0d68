// Stand-in for GeckoLib's GeoModel; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.model;

import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Names the geo, texture and animation resources of an animatable, and runs its animation pass:
 * bones back to their rest pose, every controller of the instance, then
 * {@link #setCustomAnimations}. {@link #getBone} reads the model this instance last baked.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private BakedGeoModel currentModel;

    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    /** Further animation files searched, in order, for a clip the main file lacks. */
    public class_2960[] getAnimationResourceFallbacks(T animatable) {
        return new class_2960[0];
    }

    /** Loads (once) and returns the baked geo model; it becomes the one {@link #getBone} reads. */
    public BakedGeoModel getBakedModel(class_2960 location) {
        BakedGeoModel model = GeckoLibCache.getBakedModel(location);
        this.currentModel = model;
        return model;
    }

    public Optional<GeoBone> getBone(String name) {
        return currentModel == null ? Optional.empty() : currentModel.getBone(name);
    }

    /**
     * The clip of that name from the animation file or, failing that, the first fallback file
     * that has it; null when none has it. Throws when not one file of the chain exists.
     */
    public Animation getAnimation(T animatable, String name) {
        class_2960 main = getAnimationResource(animatable);
        class_2960[] fallbacks = getAnimationResourceFallbacks(animatable);
        boolean anyFile = false;
        for (int i = -1; i < (fallbacks == null ? 0 : fallbacks.length); i++) {
            class_2960 res = i < 0 ? main : fallbacks[i];
            if (res == null) continue;
            Map<String, Animation> clips = GeckoLibCache.getAnimations(res);
            if (clips == null) continue;
            anyFile = true;
            Animation clip = clips.get(name);
            if (clip != null) return clip;
        }
        if (!anyFile)
            throw new IllegalStateException("Unable to find animation file: " + (main == null ? "null" : GeckoLibCache.key(main)));
        return null;
    }

    /** One frame's animation pass for one instance, on the model last baked by this instance. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        if (currentModel != null) {
            for (GeoBone bone : currentModel.allBones()) bone.resetToInitialPose();
        }
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values())
            controller.process(this, state);
        setCustomAnimations(animatable, instanceId, state);
    }

    /** Hook run after the controllers each frame, to pose bones by code. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
