// Stand-in for GeckoLib's AnimationState; not served by any registry. Only what the mod calls.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.dataticket.DataTicket;

/** What one frame's animation handlers see: time, movement, data tickets and their controller. */
public class AnimationState<T extends GeoAnimatable> {
    private final double animationTick;
    private final float partialTick;
    private final boolean isMoving;
    private final Map<DataTicket<?>, Object> extraData = new HashMap<>();
    private AnimationController<T> controller;

    public AnimationState(T animatable, double animationTick, float partialTick, boolean isMoving) {
        this.animationTick = animationTick;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    /** The frame time in ticks: the animatable's tick for the entity plus the partial tick. */
    public double getAnimationTick() {
        return animationTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public boolean isMoving() {
        return isMoving;
    }

    /** The controller whose handler is running now. */
    public AnimationController<T> getController() {
        return controller;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) {
        return (D) extraData.get(ticket);
    }

    public <D> void setData(DataTicket<D> ticket, D data) {
        extraData.put(ticket, data);
    }

    /** Asks the current controller to play this animation. */
    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }
}
